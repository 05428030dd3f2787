<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<html>
<head><title>LDAP configuration</title></head>
<body>
<%@ include file="menu.jspf" %>
<h1>${param.mode == 'edit' ? 'Edit' : 'Add'} LDAP configuration</h1>
<form action="${param.mode == 'edit' ? 'updateLdapConfig' : 'saveLdapConfig'}" method="post">
    <input type="hidden" name="ldapbinduserstoreoperation" value="${param.mode == 'edit' ? 'editldapconfig' : 'addldapconfig'}"/>
    <p>Identifier <input type="text" name="identifier" value="<s:property value="configuration.identifier"/>"/></p>
    <p>Server URL <input type="text" name="serverUrl" size="50" value="<s:property value="configuration.ldapServer"/>"/>
        <input type="submit" name="test_ldap_connection_button" value="Test connection" formaction="testBindConnection"/></p>
    <p>Bind account DN <input type="text" name="bindAccountDN" size="50" value="<s:property value="configuration.bindAccountDN"/>"/></p>
    <p>Bind account password <input type="password" name="bindAccountPassword" value="<s:property value="configuration.bindAccountPassword"/>"/>
        <input type="submit" name="test_bind_account_button" value="Test bind account" formaction="testBindConnection"/></p>
    <p>Search base (';'-separated) <input type="text" name="searchBase" size="50" value="<s:property value="configuration.searchBase"/>"/></p>
    <p>Search base for groups <input type="text" name="searchBaseForGroups" size="50" value="<s:property value="configuration.searchBaseForGroups"/>"/></p>
    <p>Search filter <input type="text" name="searchFilter" size="80" list="searchFilters" value="<s:property value="configuration.ldapSearchFilter"/>"/></p>
    <p>Domain name <input type="text" name="domainName" value="<s:property value="configuration.domainName"/>"/></p>
    <p>First name attribute <input type="text" name="firstNameAttribute" value="<s:property value="configuration.firstNameAttribute"/>"/></p>
    <p>Last name attribute <input type="text" name="lastNameAttribute" value="<s:property value="configuration.lastNameAttribute"/>"/></p>
    <p>Email attribute <input type="text" name="emailAttribute" value="<s:property value="configuration.emailAttribute"/>"/></p>
    <p>Username attribute <input type="text" name="usernameAttribute" value="<s:property value="configuration.usernameAttribute"/>"/></p>
    <p>Phone attribute <input type="text" name="phoneAttribute" value="<s:property value="configuration.phoneAttribute"/>"/></p>
    <p>Other attributes (';'-separated) <input type="text" name="ldapAttributes" value="<s:property value="configuration.ldapAttributes"/>"/></p>
    <p>Group attribute <input type="text" name="groupAttribute" value="<s:property value="configuration.groupAttribute"/>"/></p>
    <p>Group name attribute <input type="text" name="groupNameAttribute" value="<s:property value="configuration.groupNameAttribute"/>"/></p>
    <p>Sync this configuration <input type="checkbox" name="addToScheduler" value="true" <s:if test="configuration.addToScheduler">checked</s:if>/></p>
    <h3>IdP user profile fields</h3>
    <s:iterator value="configuration.idpUserProfileFieldNames" status="row">
        <p><input type="text" name="idpUserProfileFieldNames[]" list="profileFields" value="<s:property/>"/>
           = <input type="text" name="idpUserProfileFieldValues[]" value="<s:property value="configuration.idpUserProfileFieldValues[#row.index]"/>"/></p>
    </s:iterator>
    <p><input type="text" name="idpUserProfileFieldNames[]" list="profileFields"/>
       = <input type="text" name="idpUserProfileFieldValues[]" placeholder="LDAP attribute"/></p>
    <p><input type="submit" value="Save"/></p>
</form>
<datalist id="searchFilters">
    <s:iterator value="ldapSearchFilterMap"><s:if test="key != 'custom'"><option value="<s:property value="key"/>"><s:property value="value"/></option></s:if></s:iterator>
</datalist>
<datalist id="profileFields">
    <s:iterator value="idpUserProfileFieldsNameList"><option value="<s:property value="key"/>"><s:property value="value"/></option></s:iterator>
</datalist>
</body>
</html>
