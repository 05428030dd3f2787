package com.calsator;

import com.calsator.util.PropertiesRegistry;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;

import idp.IdpStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The gateway as the tests run it: the web application in an embedded Tomcat 9 (web.xml, Spring,
 * Struts, CXF), the sample directory in UnboundID's in-memory server and the IdP stand-in. One
 * instance serves the whole test run; {@link #reset()} brings settings, logs, history, directory
 * and IdP back to a first install.
 */
public final class Gateway {

    /**
     * The project root, taken from Maven's basedir property when it is set and otherwise from the
     * working directory.
     */
    public static final String BASEDIR = System.getProperty("basedir", new File("").getAbsolutePath());
    /**
     * The classes folder of the deployed web application, resolved against user.dir. reset
     * rewrites the settings, audit-log and history files here.
     */
    public static final Path CLASSES = Path.of(System.getProperty("user.dir"), "webapps", "calsator", "WEB-INF", "classes");
    public static final String ADMIN = "admin@example.com";
    public static final String ADMIN_PASSWORD = "AdminPass1";
    /**
     * The bind DN in the sample directory; configurationForm pairs it with the password
     * BindPass123.
     */
    public static final String BIND_DN = "cn=Gateway Bind,ou=Users,dc=example,dc=com";

    /**
     * Created once and shared by every test class; get's synchronization guards its creation.
     */
    private static Gateway instance;

    public final InMemoryDirectoryServer directory;
    public final int ldapsPort;
    public final String baseUrl;
    public IdpStandIn idp;
    public int idpPort;
    /**
     * This client keeps cookies, so requests sent through it share one web session.
     */
    private HttpClient browser;
    /**
     * Counts the client connections open on the plain directory listener, taken from its access
     * log. The LDAPS server is not counted.
     */
    private final AtomicInteger directoryConnections = new AtomicInteger();

    private Gateway() throws Exception {
        // The classes folder must exist before the settings file is written into it.
        Files.createDirectories(CLASSES);
        writeSettings();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // A null schema turns off schema checking, so the sample LDIF's entries load whatever
        // their object classes.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", freePort()));
        config.setAccessLogHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Each CONNECT record adds one and each DISCONNECT record subtracts one, so the
                // counter equals the number of connections held open.
                if (record.getMessage().contains("] CONNECT ")) {
                    directoryConnections.incrementAndGet();
                } else if (record.getMessage().contains("] DISCONNECT ")) {
                    directoryConnections.decrementAndGet();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        directory = new InMemoryDirectoryServer(config);
        // The true argument clears any existing entries before the import.
        directory.importFromLDIF(true, BASEDIR + "/stubs/directory.ldif");
        directory.startListening();
        // The LDAPS port is kept so that the trust-store test can fetch its certificate.
        ldapsPort = startLdaps();

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Path.of(BASEDIR, "target", "tomcat-test").toString());
        tomcat.setPort(freePort());
        // getConnector creates the default HTTP connector on the port set above; Tomcat 9 opens no
        // port without it.
        tomcat.getConnector();
        Context webapp = tomcat.addWebapp("/calsator", new File(BASEDIR, "src/main/webapp").getAbsolutePath());
        ((StandardJarScanner) webapp.getJarScanner()).setScanManifest(false);
        tomcat.start();
        // Quartz threads take the class loader of the thread that creates the scheduler; in Tomcat
        // that is the web application's, under which Spring registered its context for UserSyncJob.
        ClassLoader testLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(webapp.getLoader().getClassLoader());
        StdSchedulerFactory.getDefaultScheduler();
        // The test's own loader is put back so that later test code runs under it.
        Thread.currentThread().setContextClassLoader(testLoader);
        // Once Tomcat has started, getLocalPort answers the port the connector is bound to.
        baseUrl = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/calsator";
    }

    /** The LDAPS twin of the directory, with a self-signed certificate. */
    private static int startLdaps() throws Exception {
        // Answers the generated key store file together with its password.
        ObjectPair<File, char[]> keyStore = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("calsator", "JKS");
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // The server presents the generated certificate; the trust-manager argument is null.
        SSLUtil serverSsl = new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(), keyStore.getSecond()), null);
        int port = freePort();
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", port, serverSsl.createSSLServerSocketFactory()));
        // The server object is not kept, so this listener runs for the rest of the JVM. It holds
        // no entries, because nothing is imported into it.
        new InMemoryDirectoryServer(config).startListening();
        return port;
    }

    /**
     * The first call builds the stack. Every call, the first included, resets it, so each test
     * starts from a first install.
     */
    public static synchronized Gateway get() throws Exception {
        if (instance == null) {
            instance = new Gateway();
        }
        instance.reset();
        return instance;
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the system choose a free port; the socket is closed again before the
        // number is answered.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The shipped settings as a first install has them, with no pause between sync batches. */
    private static void writeSettings() throws IOException {
        String shipped = Files.readString(Path.of(BASEDIR, "src/main/resources/application.properties"));
        // Only timeout lines that have nothing after the equals sign are replaced, so a shipped
        // file that already holds values keeps them.
        Files.writeString(CLASSES.resolve("application.properties"), shipped
                .replace("sync.thread.timeout=\n", "sync.thread.timeout=0\n")
                .replace("sync.thread.timeout.max=\n", "sync.thread.timeout.max=0\n"));
    }

    public void reset() throws Exception {
        // Drops every Quartz job and trigger left behind by earlier tests.
        StdSchedulerFactory.getDefaultScheduler().clear();
        writeSettings();
        // The audit log starts empty and the history starts as an empty JSON object.
        Files.writeString(CLASSES.resolve("gatwaylogs.txt"), "");
        Files.writeString(CLASSES.resolve("gatewayhistory.txt"), "{}");
        Properties shipped = new Properties();
        try (InputStream in = new FileInputStream(CLASSES.resolve("application.properties").toFile())) {
            shipped.load(in);
        }
        // A new PropertiesRegistry is built from the rewritten file; constructing it reloads the
        // static settings that setting() reads.
        new PropertiesRegistry(shipped);
        directory.clear();
        // Clearing and re-importing brings back any sample entries that earlier tests removed or
        // changed.
        directory.importFromLDIF(true, BASEDIR + "/stubs/directory.ldif");
        if (idp != null) {
            idp.stop();
        }
        idpPort = freePort();
        idp = new IdpStandIn(idpPort, ADMIN, ADMIN_PASSWORD).start();
        // A new client drops the previous test's session cookies.
        browser = newBrowser();
    }

    /** The connections that clients hold open to the sample directory now. */
    public int directoryConnections() {
        return directoryConnections.get();
    }

    /** Waits up to two seconds for the directory's open connections to fall to the given number; answers how many are open. */
    public int directoryConnectionsSettledAt(int expected) throws InterruptedException {
        // Twenty waits of 100 ms make up the two seconds; the loop stops as soon as the count is
        // at or below the expected number.
        for (int i = 0; i < 20 && directoryConnections.get() > expected; i++) {
            Thread.sleep(100);
        }
        return directoryConnections.get();
    }

    public String idpUrl() {
        return "http://localhost:" + idpPort + "/moas";
    }

    public String ldapUrl() {
        return "ldap://localhost:" + directory.getListenPort();
    }

    public static HttpClient newBrowser() {
        // Redirects are followed, so a response's uri() is the final page, which the tests check
        // paths against.
        return HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    /** A fresh browser session, as a second user would have. */
    public void newSession() {
        browser = newBrowser();
    }

    public HttpResponse<String> get(String action) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(baseUrl + "/" + action)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Posts a form; params are name, value pairs. */
    public HttpResponse<String> post(String action, String... params) throws Exception {
        StringJoiner form = new StringJoiner("&");
        // Params are read two at a time, so an odd count throws on the last name.
        for (int i = 0; i < params.length; i += 2) {
            // Names and values are URL-encoded in UTF-8; for example "a b" becomes "a+b".
            form.add(URLEncoder.encode(params[i], StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return browser.send(HttpRequest.newBuilder(URI.create(baseUrl + "/" + action))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Signs in through the IdP stand-in as a new install does, typing its URL. */
    public HttpResponse<String> login() throws Exception {
        // A first install types the IdP URL. Tests that post adminLogin without idpUrl rely on the
        // URL already saved.
        return post("adminLogin", "username", ADMIN, "password", ADMIN_PASSWORD, "idpUrl", idpUrl());
    }

    /** The LDAP configuration form for the sample directory, with the given identifier; extra pairs replace or add fields. */
    public String[] configurationForm(String identifier, String... extra) {
        // Insertion order keeps the default field order, and a later put on the same name replaces
        // the value in place.
        Map<String, String> form = new LinkedHashMap<>();
        String[] fields = {"identifier", identifier, "serverUrl", ldapUrl(), "bindAccountDN", BIND_DN,
                "bindAccountPassword", "BindPass123", "searchBase", "ou=Users,dc=example,dc=com",
                "searchBaseForGroups", "ou=Groups,dc=example,dc=com",
                "searchFilter", "(&(|(samaccountname=?)(userprincipalname=?)(mail=?))(objectClass=user))",
                "domainName", "example.com", "firstNameAttribute", "givenName", "lastNameAttribute", "sn",
                "emailAttribute", "mail", "usernameAttribute", "samaccountname", "phoneAttribute", "telephonenumber",
                "ldapAttributes", "", "groupAttribute", "", "groupNameAttribute", "", "addToScheduler", "true",
                "ldapbinduserstoreoperation", "addldapconfig"};
        // Defaults are put first and the extra pairs second, so extra wins on a repeated name. For
        // example, "domainName","corp.example.com" replaces example.com.
        for (String[] pairs : new String[][]{fields, extra}) {
            for (int i = 0; i < pairs.length; i += 2) {
                form.put(pairs[i], pairs[i + 1]);
            }
        }
        // Flattened back into name, value pairs, the shape that post takes.
        return form.entrySet().stream().flatMap(e -> Stream.of(e.getKey(), e.getValue())).toArray(String[]::new);
    }

    /** Signs in and saves the sample directory's configuration under the given identifier. */
    public void loginAndConfigure(String identifier) throws Exception {
        // Signs in first, because saving a configuration needs the admin session.
        login();
        post("saveLdapConfig", configurationForm(identifier));
    }

    public static String setting(String key) {
        // Reads the same static registry that the web application writes, so a value saved through
        // a page shows up here.
        return PropertiesRegistry.getPropertyForKey(key);
    }
}
