<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<html>
<head><title>Test login and attributes</title></head>
<body>
<%@ include file="menu.jspf" %>
<h1>Test login and attributes</h1>
<h3>Test a user's login</h3>
<form action="testLDAPConfig" method="post">
    <p>Configuration <s:select name="testIdentifier" list="ldapIdentifiers"/></p>
    <p>Username <input type="text" name="testUsername"/></p>
    <p>Password <input type="password" name="testPassword"/></p>
    <p><input type="submit" value="Test login"/></p>
</form>
<h3>Test attribute mapping</h3>
<form action="testLDAPAttributeConfiguration" method="post">
    <p>Configuration <s:select name="testIdentifier" list="ldapIdentifiers"/></p>
    <p>Username <input type="text" name="testUsername"/></p>
    <p><input type="submit" value="Show attributes as JSON"/></p>
</form>
</body>
</html>
