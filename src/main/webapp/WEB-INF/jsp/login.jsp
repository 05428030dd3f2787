<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<html>
<head><title>Gateway login</title></head>
<body>
<h1>Sign in</h1>
<s:actionerror/>
<s:actionmessage/>
<form action="adminLogin" method="post">
    <p>Username <input type="text" name="username"/></p>
    <p>Password <input type="password" name="password"/></p>
    <s:if test="!idpUrlInitialized">
        <p>IdP URL <input type="text" name="idpUrl" list="cloudZones" size="60"/></p>
        <datalist id="cloudZones">
            <s:iterator value="cloudZonesUrls">
                <option value="<s:property value="value"/>"><s:property value="key"/></option>
            </s:iterator>
        </datalist>
    </s:if>
    <p><input type="submit" value="Sign in"/></p>
</form>
</body>
</html>
