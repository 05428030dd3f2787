<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<html>
<head><title>Audit logs</title></head>
<body>
<%@ include file="menu.jspf" %>
<h1>Audit logs</h1>
<form action="deleteAllLogs" method="post"><input type="submit" value="Clear audit log"/></form>
<table border="1">
    <tr><th>Time</th><th>Address</th><th>User</th><th>Action</th></tr>
    <s:iterator value="gatewayLogs">
        <tr><td><s:property value="timestamp"/></td><td><s:property value="ipAddress"/></td><td><s:property value="username"/></td><td><s:property value="action"/></td></tr>
    </s:iterator>
</table>
</body>
</html>
