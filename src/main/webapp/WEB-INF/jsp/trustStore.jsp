<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<html>
<head><title>Trust store</title></head>
<body>
<%@ include file="menu.jspf" %>
<h1>Trust store</h1>
<p>Fetches the certificate of an LDAPS server into the Java trust store of this gateway.</p>
<form action="addCertificatesToTrustStore" method="post">
    <p>Host <input type="text" name="hostname" value="<s:property value="hostname"/>"/></p>
    <p>Port <input type="text" name="port" value="636"/></p>
    <p>Alias <input type="text" name="alias" value="<s:property value="alias"/>"/></p>
    <p>Trust store password <input type="password" name="password"/></p>
    <p><input type="submit" value="Fetch certificate"/></p>
</form>
</body>
</html>
