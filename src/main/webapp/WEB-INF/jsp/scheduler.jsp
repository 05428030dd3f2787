<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<html>
<head><title>Sync</title></head>
<body>
<%@ include file="menu.jspf" %>
<h1>Sync</h1>
<s:if test="!isAddToScheduler"><p>No LDAP configuration has sync turned on.</p></s:if>
<form action="saveSyncSchedule" method="post">
    <p>Start at <s:select name="syncHours" list="syncHoursList" headerKey="" headerValue="--" value="syncHours"/> :
        <s:select name="syncMins" list="syncMinList" headerKey="" headerValue="--" value="syncMins"/>
       every <s:select name="syncInterval" list="syncIntervalList" headerKey="" headerValue="--" value="syncInterval"/> minutes</p>
    <p><input type="checkbox" name="isSyncEnabled" value="true" <s:if test="isSyncEnabled">checked</s:if>/> Sync users</p>
    <p><input type="checkbox" name="syncGroupsCreate" value="true" <s:if test="syncGroupsCreate">checked</s:if>/> Create groups</p>
    <p><input type="checkbox" name="syncGroupsEnable" value="true" <s:if test="syncGroupsEnable">checked</s:if>/> Sync group membership</p>
    <p><input type="checkbox" name="importNestedGroups" value="true" <s:if test="importNestedGroups">checked</s:if>/> Import nested groups</p>
    <p><input type="checkbox" name="enableDeleteSync" value="true" <s:if test="enableDeleteSync">checked</s:if>/> Delete IdP users missing from LDAP</p>
    <p><input type="checkbox" name="enableDisableStatusSync" value="true" <s:if test="enableDisableStatusSync">checked</s:if>/> Sync disabled status</p>
    <p><input type="checkbox" name="enableLockoutStatusSync" value="true" <s:if test="enableLockoutStatusSync">checked</s:if>/> Sync lockout status</p>
    <p>Users kept from deletion (comma-separated)
        <input type="text" name="miniorangeUsersList" size="60" value="<s:iterator value="usernameEmailList" status="st"><s:property/><s:if test="!#st.last">,</s:if></s:iterator>"/></p>
    <p><input type="submit" value="Save"/></p>
</form>
<p>Scheduled sync is <b><s:property value="enableScheduledSync ? 'on' : 'off'"/></b></p>
<form action="runScheduledSyncType" method="post" style="display:inline">
    <input type="submit" name="enable_scheduled_sync_button" value="Enable scheduled sync"/></form>
<form action="runScheduledSyncType" method="post" style="display:inline">
    <input type="submit" value="Disable scheduled sync"/></form>
<form action="runOneTimeSyncType" method="post" style="display:inline"><input type="submit" value="Run once now"/></form>
<form action="stopSync" method="post" style="display:inline"><input type="submit" value="Stop"/></form>
<form action="runEveryMinuteSync" method="post" style="display:inline"><input type="submit" value="Sync every minute"/></form>
<p><a href="showMiniorangeUsers">IdP users missing from LDAP</a></p>
</body>
</html>
