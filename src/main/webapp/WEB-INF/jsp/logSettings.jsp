<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<html>
<head><title>Log settings</title></head>
<body>
<%@ include file="menu.jspf" %>
<h1>Log settings</h1>
<form action="saveLogSettings" method="post">
    <p>Rotated log path <input type="text" name="rotatedLogPath" value="<s:property value="rotatedLogPath"/>"/></p>
    <p>Delete old logs <input type="checkbox" name="enableLogRetention" value="true" <s:if test="enableLogRetention">checked</s:if>/></p>
    <p>Keep logs for (days) <input type="text" name="logRetentionPeriod" value="<s:property value="logRetentionPeriod"/>"/></p>
    <p><input type="submit" value="Save log settings"/></p>
</form>
<form action="changeLogLevel" method="post">
    <p>Log level <s:select name="currentLogLevel" list="allowedLogLevels" listKey="key" listValue="value" value="currentLogLevel"/> <input type="submit" value="Change log level"/></p>
</form>
</body>
</html>
