/*
 * Exports directory users created within a date range as an in-memory CSV stream, and converts
 * between domain names and directory DNs. getUsersInByteArray drives the export: it loads the
 * configuration, binds with getConnection, runs a subtree search on whenCreated, and hands the
 * results to writeUsersToCsv, which emits one fixed-layout row per usable entry. Every call
 * rebuilds its settings through getGatewayConfiguration by decrypting stored properties, so
 * nothing is cached between calls. getSearchBaseForAllUsers and getDomainName are independent
 * helpers that work the opposite ways between dotted domains and dc components.
 */
package com.calsator.handler;

import au.com.bytecode.opencsv.CSVWriter;

import com.calsator.dto.GatewayConfiguration;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.PropertiesRegistry;
import com.calsator.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no state besides the logger, so instances can be shared; each public call builds its own
 * configuration and, for the export, its own connection.
 */
public class UserManagementHandler {

    static final Logger LOGGER = LogManager.getLogger(UserManagementHandler.class);

    /**
     * Connects to the LDAP Server using a simple bind.
     *
     * @param userName   not used for the bind.
     * @param password   password is used to authenticate to the LDAP Server.
     * @param searchBase DN used as the security principal for the bind.
     * @param ldapServer LDAP Server URL.
     * @throws NamingException Naming Exception
     */
    public DirContext getConnection(String userName, String password, String searchBase, String ldapServer) throws NamingException {

        Hashtable<String, String> ldapEnv = new Hashtable<>(11);
        ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        ldapEnv.put(Context.PROVIDER_URL, ldapServer);

        ldapEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
        if (ldapServer.startsWith("ldaps") || ldapServer.contains(":636"))
            ldapEnv.put(Context.SECURITY_PROTOCOL, "ssl");

        // The bind identity is the DN supplied as searchBase, not userName, so callers must pass a
        // full DN here.
        ldapEnv.put(Context.SECURITY_PRINCIPAL, searchBase);
        ldapEnv.put(Context.SECURITY_CREDENTIALS, password);
        return new InitialDirContext(ldapEnv);
    }

    /**
     * Returns Users as Byte Array Input Stream.
     *
     * @param fromDate from date
     * @param toDate   to date
     * @return ByteArrayInputStream.
     * @throws NamingException Naming Exception
     */
    public ByteArrayInputStream getUsersInByteArray(String fromDate, String toDate) throws NamingException, ParseException {

        LOGGER.debug("getUsersInByteArray");
        GatewayConfiguration gatewayConfiguration = getGatewayConfiguration();
        String searchBase =  gatewayConfiguration.getSearchBase();
        LOGGER.debug("searchBase : " + searchBase);

        // The admin username is passed but the bind uses the bind account DN and its password.
        DirContext ldapContext = getConnection(gatewayConfiguration.getAdminUsername(), gatewayConfiguration.getBindAccountPassword(), gatewayConfiguration.getBindAccountDN(), gatewayConfiguration.getLdapServer());
        // The connection and the search are closed on every path, including a failed export.
        try {
            SearchControls searchControls = new SearchControls();
            // The attribute names come from configuration, so the columns read later in
            // writeUsersToCsv must use the same getters to find these values.
            String[] returnedAtts = {gatewayConfiguration.getFirstNameAttribute(), gatewayConfiguration.getLastNameAttribute(), gatewayConfiguration.getEmailAttribute(), gatewayConfiguration.getPhoneAttribute(), "cn"};
            searchControls.setReturningAttributes(returnedAtts);
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // The two bounds are converted with different flags; the filter below compares with >=
            // and <= so both ends of the range are inclusive.
            String fromLdapDate = Utilities.getDateInLdapFormat(fromDate, false);
            String toLdapDate = Utilities.getDateInLdapFormat(toDate, true);

            // With bounds F and T this yields (&(objectClass=*)(whenCreated>=F)(whenCreated<=T));
            // objectClass=* matches any entry, so only the creation date narrows the results.
            String searchFilter = "(&(objectClass=*)"
                    + "(whenCreated>=" + fromLdapDate + ")"
                    + "(whenCreated<=" + toLdapDate + "))";
            System.out.println("Search Filter: " + searchFilter);
            NamingEnumeration<SearchResult> searchResults = ldapContext.search(searchBase, searchFilter, searchControls);

            // Stays null when writing the CSV fails with an IOException, so callers can receive
            // null instead of an exception.
            ByteArrayInputStream decodedInputCSVReport = null;
            try {
                ByteArrayOutputStream baos = writeUsersToCsv(searchResults);
                decodedInputCSVReport = new ByteArrayInputStream(baos.toByteArray());
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            } finally {
                // The enumeration is closed before the method returns, whether or not writing
                // succeeded.
                searchResults.close();
            }
            return decodedInputCSVReport;
        } finally {
            ldapContext.close();
        }
    }

    /**
     * Writes Active Directory data in CSV format.
     *
     * @param searchResults List of search results
     * @return ByteArrayOutputStream.
     * @throws IOException     IO Exception.
     * @throws NamingException Naming Exception.
     */
    private ByteArrayOutputStream writeUsersToCsv(NamingEnumeration<SearchResult> searchResults) throws IOException, NamingException {

        LOGGER.debug("Write Csv");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Values are written as read from the directory, one comma-separated row per line. Each
        // value is quoted (a quote inside doubled), so a comma or line break stays in its column.
        CSVWriter writer = new CSVWriter(new OutputStreamWriter(baos), ',', CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_QUOTE_CHARACTER, "\n");
        // One list is reused for every row and cleared after each write, so it must never carry
        // values over from a skipped entry.
        List<String> listToWrite = new ArrayList<>();

        // Loaded again rather than passed in, so it must decrypt to the same attribute names that
        // were requested in the search.
        GatewayConfiguration gatewayConfiguration =  getGatewayConfiguration();

        while (searchResults.hasMore()) {
            SearchResult searchResult = searchResults.next();
            if (searchResult != null) {
                Attributes attrs = searchResult.getAttributes();

                //If firstName and email is null don't add record to CSV
                if (attrs.get(gatewayConfiguration.getFirstNameAttribute()) == null && attrs.get(gatewayConfiguration.getEmailAttribute()) == null)
                    continue;

                // Each row has eight columns in this order: customer key placeholder, "add",
                // phone, email, first name, last name, "yes", "password".
                listToWrite.add("<CustomerKey>");
                listToWrite.add("add");

                // Absent attributes become angle-bracket placeholders; present ones contribute
                // only their first value, so extra values of a multi-valued attribute are dropped.
                listToWrite.add(ObjectUtils.equals(attrs.get(gatewayConfiguration.getPhoneAttribute()), null) ? "<PhoneNumber>" : attrs.get(gatewayConfiguration.getPhoneAttribute()).get(0).toString());
                listToWrite.add(ObjectUtils.equals(attrs.get(gatewayConfiguration.getEmailAttribute()), null) ? "<EmailId>" : attrs.get(gatewayConfiguration.getEmailAttribute()).get(0).toString());
                listToWrite.add(ObjectUtils.equals(attrs.get(gatewayConfiguration.getFirstNameAttribute()), null) ? "<FirstName>" : attrs.get(gatewayConfiguration.getFirstNameAttribute()).get(0).toString());
                listToWrite.add(ObjectUtils.equals(attrs.get(gatewayConfiguration.getLastNameAttribute()), null) ? "<LastName>" : attrs.get(gatewayConfiguration.getLastNameAttribute()).get(0).toString());
                listToWrite.add("yes");
                listToWrite.add("password");

                writer.writeNext(listToWrite.toArray(new String[listToWrite.size()]));
                listToWrite.clear();
            }
        }
        // Closing flushes the writer's buffer into baos; returning baos before this could leave
        // rows unwritten.
        writer.close();
        return baos;
    }

    /**
     * Calculates the search base of the Users container for a domain.
     *
     * @param domainName domain name
     * @return for a domain a.b it returns cn=Users,dc=a,dc=b
     */
    public String getSearchBaseForAllUsers(String domainName) {

        String searchBase = "cn=Users";
        // Splits on literal dots, so "a.b.c" gives "cn=Users,dc=a,dc=b,dc=c"; an empty name gives
        // "cn=Users,dc=".
        for (String retval : domainName.split("\\."))
            searchBase += ",dc=" + retval;
        return searchBase;
    }

    /**
     * Returns the domain name derived from the dc components of the bind account DN.
     *
     * @return domain name
     */
    public String getDomainName() {

        GatewayConfiguration gatewayConfiguration = getGatewayConfiguration();
        String bindAccountDN = gatewayConfiguration.getBindAccountDN();

        List<String> allMatches = new ArrayList<>();
        // The leading dot matches any one character before dc=, so a dc component at the very
        // start of the DN is not matched; hyphens and word characters form the value.
        String pattern = "(.dc\\=[\\w-]+)";
        // Lowercasing first lets "DC=" match as well and makes the returned domain lowercase.
        Matcher m = Pattern.compile(pattern).matcher(bindAccountDN.toLowerCase());

        while (m.find()) allMatches.add(m.group());
        System.out.println("Size: " + allMatches.size());
        String domainName = "";

        for (int i = 0; i < allMatches.size(); i++) {
            // Strips the ",dc=" prefix from each match; for "cn=svc,cn=users,dc=a,dc=b" the
            // matches ",dc=a" and ",dc=b" build "a.b.".
            domainName += allMatches.get(i).replaceAll("\\,dc\\=", "") + ".";
        }
        // Removes the trailing dot; if the DN had no matching dc component the string is empty and
        // substring throws StringIndexOutOfBoundsException.
        domainName = domainName.substring(0, domainName.length() - 1);
        System.out.println("domainName: " + domainName);
        return domainName;
    }

    /**
     * Loads one key and decrypts every LDAP property with it into a new configuration object. Any
     * exception is logged and swallowed, so the returned object may be partly filled: settings
     * decrypted before the failure keep their values and later ones stay unset. The username
     * attribute is read through getPropertyForKey, unlike the others.
     */
    GatewayConfiguration getGatewayConfiguration()
    {
        GatewayConfiguration gatewayConfiguration = new GatewayConfiguration();
        try {
            String encryption_key = EncryptionUtils.loadKey();
            gatewayConfiguration.setLdapServer(EncryptionUtils.decrypt2(PropertiesRegistry.getProperty("ldap.server"),encryption_key));
            gatewayConfiguration.setBindAccountDN(EncryptionUtils.decrypt2(PropertiesRegistry.getProperty("ldap.bind.account.distinguished.name"),encryption_key ));
            gatewayConfiguration.setBindAccountPassword(EncryptionUtils.decrypt2(PropertiesRegistry.getProperty("ldap.bind.account.password"),encryption_key ));
            gatewayConfiguration.setDnAttribute(EncryptionUtils.decrypt2(PropertiesRegistry.getProperty("ldap.dn.attribute"),encryption_key ));
            gatewayConfiguration.setLdapSearchFilter(EncryptionUtils.decrypt2(PropertiesRegistry.getProperty("ldap.search.filter"),encryption_key ));
            gatewayConfiguration.setFirstNameAttribute(EncryptionUtils.decrypt2(PropertiesRegistry.getProperty("ldap.first.name.attribute"),encryption_key));
            gatewayConfiguration.setLastNameAttribute(EncryptionUtils.decrypt2(PropertiesRegistry.getProperty("ldap.last.name.attribute"),encryption_key ));
            gatewayConfiguration.setEmailAttribute(EncryptionUtils.decrypt2(PropertiesRegistry.getProperty("ldap.email.attribute"),encryption_key ));
            gatewayConfiguration.setPhoneAttribute(EncryptionUtils.decrypt2(PropertiesRegistry.getProperty("ldap.phone.attribute"),encryption_key ));
            gatewayConfiguration.setUsernameAttribute(EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("ldap.username.attribute"),encryption_key ));
            gatewayConfiguration.setSearchBase(EncryptionUtils.decrypt2(PropertiesRegistry.getProperty("ldap.search.base"),encryption_key ));
            gatewayConfiguration.setLdapAttributes(EncryptionUtils.decrypt2( PropertiesRegistry.getProperty("ldap.search.attributes"),encryption_key ));
            gatewayConfiguration.setGroupAttribute(EncryptionUtils.decrypt2(PropertiesRegistry.getProperty("ldap.group.attribute"),encryption_key ));
            gatewayConfiguration.setGroupNameAttribute(EncryptionUtils.decrypt2( PropertiesRegistry.getProperty("ldap.group.name.attribute"),encryption_key ));

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return gatewayConfiguration;
    }
}
