<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<html>
<head><title>Profile</title></head>
<body>
<%@ include file="menu.jspf" %>
<h1>Profile</h1>
<table border="1">
    <tr><td>User name</td><td><s:property value="userName"/></td></tr>
    <tr><td>Customer id</td><td><s:property value="customerId"/></td></tr>
    <tr><td>API key</td><td><s:property value="apiKey"/></td></tr>
    <tr><td>Token key</td><td><s:property value="tokenKey"/></td></tr>
    <tr><td>Domain</td><td><s:property value="domainName"/></td></tr>
    <tr><td>Build version</td><td><s:property value="buildVersion"/></td></tr>
    <tr><td>IdP URL</td><td><s:property value="currentIdpUrl"/></td></tr>
</table>
<form action="saveProfileDomain" method="post">
    <p>Domain <input type="text" name="domainName" value="<s:property value="domainName"/>"/> <input type="submit" value="Save domain"/></p>
</form>
<form action="saveIdpUrl" method="post">
    <p>IdP URL <input type="text" name="idpUrl" list="cloudZones" size="60" value="<s:property value="currentIdpUrl"/>"/> <input type="submit" value="Change IdP URL"/></p>
    <datalist id="cloudZones">
        <s:iterator value="cloudZonesUrls"><option value="<s:property value="value"/>"><s:property value="key"/></option></s:iterator>
    </datalist>
</form>
<form action="changeLogLevelForGateway" method="post">
    <p>Log level <s:select name="currentLogLevel" list="allowedLogLevels" listKey="key" listValue="value" value="currentLogLevel"/> <input type="submit" value="Change log level"/></p>
</form>
<h3>Configuration history</h3>
<s:iterator value="allConfigHistory">
    <table border="1">
        <tr><th>Saved</th><th>By</th><th>Changed fields</th></tr>
        <s:iterator>
            <tr><td><s:date name="savedAt" format="yyyy-MM-dd HH:mm:ss"/></td><td><s:property value="actor"/></td>
                <td><s:iterator value="changes"><s:property value="key"/> </s:iterator></td></tr>
        </s:iterator>
    </table>
</s:iterator>
</body>
</html>
