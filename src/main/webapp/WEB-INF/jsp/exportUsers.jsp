<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<html>
<head><title>Export users</title></head>
<body>
<%@ include file="menu.jspf" %>
<h1>Export users</h1>
<p>Exports the users of the configuration saved under the identifier <b>ldap</b>.</p>
<form action="exportUsers" method="post">
    <p>Created from <input type="date" name="fromDate" value="<s:property value="fromDate"/>"/>
       to <input type="date" name="toDate" value="<s:property value="toDate"/>"/></p>
    <p><input type="submit" value="Export CSV"/></p>
</form>
</body>
</html>
