<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<html>
<head><title>Configuration history</title></head>
<body>
<%@ include file="menu.jspf" %>
<h1>Configuration history</h1>
<form action="getHistory" method="get">
    <p>Configuration <select name="ldapIdentifier">
        <s:iterator value="ldapIdentifiers"><option><s:property/></option></s:iterator>
        <s:iterator value="deletedIdentifierMap"><option><s:property value="key"/></option></s:iterator>
    </select> <input type="submit" value="Show history"/></p>
</form>
<s:if test="forLdapIdentifier != ''">
<h3>History of <s:property value="forLdapIdentifier"/></h3>
<table border="1">
    <tr><th>Saved</th><th>By</th><th>Changes</th><th></th></tr>
    <s:iterator value="changeSummariesForIdentifier">
        <tr>
            <td><s:date name="savedAt" format="yyyy-MM-dd HH:mm:ss"/></td>
            <td><s:property value="actor"/></td>
            <td><s:iterator value="changes"><s:property value="key"/>: <s:property value="value.previous"/> &rarr; <s:property value="value.current"/><br/></s:iterator></td>
            <td><form action="restoreChange" method="post">
                <input type="hidden" name="ldapIdentifier" value="<s:property value="forLdapIdentifier"/>"/>
                <input type="hidden" name="historyIdentifier" value="<s:property value="historyId"/>"/>
                <input type="submit" value="Restore"/></form></td>
        </tr>
    </s:iterator>
</table>
</s:if>
</body>
</html>
