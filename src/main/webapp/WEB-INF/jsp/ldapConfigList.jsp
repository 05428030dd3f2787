<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<html>
<head><title>LDAP configurations</title></head>
<body>
<%@ include file="menu.jspf" %>
<h1>LDAP configurations</h1>
<table border="1">
    <tr><th>Identifier</th><th>Server</th><th>Domain</th><th>Sync</th><th></th></tr>
    <s:iterator value="gatewayConfigurationList">
        <tr>
            <td><s:property value="identifier"/></td>
            <td><s:property value="ldapServer"/></td>
            <td><s:property value="domainName"/></td>
            <td><s:property value="addToScheduler"/></td>
            <td>
                <a href="editLdapConfig?identifier=<s:property value="identifier"/>">edit</a>
                <a href="deleteLdapConfig?identifier=<s:property value="identifier"/>">delete</a>
                <a href="updateConfigSync?identifier=<s:property value="identifier"/>">toggle sync</a>
                <a href="getHistory?ldapIdentifier=<s:property value="identifier"/>">history</a>
            </td>
        </tr>
    </s:iterator>
</table>
</body>
</html>
