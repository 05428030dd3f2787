<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<html>
<head><title>IdP users missing from LDAP</title></head>
<body>
<%@ include file="menu.jspf" %>
<h1>IdP users missing from LDAP</h1>
<form action="saveSyncSchedule" method="post">
    <table border="1">
        <tr><th>Keep</th><th>Username</th><th>Email</th></tr>
        <s:iterator value="usernameEmailMap">
            <tr><td><input type="checkbox" name="keep" value="<s:property value="key"/>" onclick="collect()"/></td>
                <td><s:property value="key"/></td><td><s:property value="value"/></td></tr>
        </s:iterator>
    </table>
    <p>Users kept from deletion <input type="text" id="excluded" name="miniorangeUsersList" size="60"
        value="<s:iterator value="usernameEmailList" status="st"><s:property/><s:if test="!#st.last">,</s:if></s:iterator>"/></p>
    <s:action name="viewSchedules" var="schedule" executeResult="false"/>
    <input type="hidden" name="syncHours" value="<s:property value="#schedule.syncHours"/>"/>
    <input type="hidden" name="syncMins" value="<s:property value="#schedule.syncMins"/>"/>
    <input type="hidden" name="syncInterval" value="<s:property value="#schedule.syncInterval"/>"/>
    <s:iterator value="{'isSyncEnabled','syncGroupsCreate','syncGroupsEnable','importNestedGroups','enableDeleteSync','enableDisableStatusSync','enableLockoutStatusSync'}" var="flag">
        <input type="hidden" name="<s:property value="#flag"/>" value="<s:property value="#schedule[#flag]"/>"/>
    </s:iterator>
    <p><input type="submit" value="Save excluded users"/></p>
</form>
<script>
function collect() {
    var kept = Array.from(document.querySelectorAll('input[name=keep]:checked')).map(function (c) { return c.value; });
    var field = document.getElementById('excluded');
    field.value = Array.from(new Set(field.value.split(',').filter(function (v) { return v; }).concat(kept))).join(',');
}
</script>
</body>
</html>
