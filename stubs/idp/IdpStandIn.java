/*
 * Stand-in for the cloud identity provider (IdP) that the gateway calls. It is not the IdP: a small
 * HTTP server that keeps its accounts, users and groups in memory and answers the calls the gateway
 * makes (admin login, user check, user and group lists, bulk user changes, group create, user-store
 * record), printing each call. It does not check the Authorization header.
 *
 * Run: java -cp <org.json jar> stubs/idp/IdpStandIn.java [port] [admin email] [admin password]
 * Base URL: http://localhost:<port>/moas
 */
package idp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdpStandIn {

    public final String customerId;
    public final String apiKey;
    public final String token;
    private final String adminEmail;
    private final String adminPassword;
    /** Accounts for /api/users/authenticate: username -> {password, role}. */
    private final Map<String, String[]> accounts = new LinkedHashMap<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final List<String> groups = new ArrayList<>();
    private JSONObject userStore;
    private final HttpServer server;

    public IdpStandIn(int port, String adminEmail, String adminPassword) throws IOException {
        // The customer's keys follow from its admin account, so they stay the same across restarts.
        byte[] seed = sha256(adminEmail + ":" + adminPassword);
        String hex = HexFormat.of().formatHex(seed);
        this.customerId = String.valueOf(100000 + Math.floorMod(ByteBuffer.wrap(seed).getInt(), 900000));
        this.apiKey = hex.substring(0, 32);
        this.token = hex.substring(32, 48);
        this.adminEmail = adminEmail;
        this.adminPassword = adminPassword;
        accounts.put(adminEmail, new String[]{adminPassword, "ADMIN"});
        accounts.put("helper@example.com", new String[]{"HelperPass1", "ADDITIONAL_ADMIN"});
        accounts.put("enduser@example.com", new String[]{"EndUserPass1", "END_USER"});
        addUser(adminEmail, adminEmail);
        addUser("olduser", "olduser@example.com");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/moas/", this::handle);
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void addUser(String username, String email) {
        users.put(username, new JSONObject().put("username", username).put("primaryEmail", email));
    }

    public IdpStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/moas".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[idp] " + exchange.getRequestMethod() + " " + path + " " + body);
        JSONObject request = body.isBlank() ? new JSONObject() : new JSONObject(body);
        JSONObject answer = answer(path, request);
        System.out.println("[idp]   -> " + answer);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.has("httpStatus") ? answer.getInt("httpStatus") : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, JSONObject request) {
        JSONObject success = new JSONObject().put("status", "SUCCESS");
        switch (path) {
            case "/rest/customer/key":
                if (adminEmail.equals(request.optString("email")) && adminPassword.equals(request.optString("password"))) {
                    return success.put("id", customerId).put("apiKey", apiKey).put("token", token);
                }
                return new JSONObject().put("status", "FAILED").put("message", "Invalid email or password");
            case "/api/users/authenticate": {
                String[] account = accounts.get(request.optString("username"));
                if (customerId.equals(request.optString("customerKey")) && account != null
                        && account[0].equals(request.optString("password"))) {
                    return success.put("users", new JSONArray().put(
                            new JSONObject().put("username", request.optString("username")).put("role", account[1])));
                }
                return new JSONObject().put("status", "FAILED").put("message", "Invalid username or password");
            }
            case "/api/admin/users/getall":
                return page(request, new ArrayList<>(users.values()), "users");
            case "/api/admin/groups/getall": {
                List<Object> groupObjects = new ArrayList<>();
                groups.forEach(name -> groupObjects.add(new JSONObject().put("groupName", name)));
                return page(request, groupObjects, "groups");
            }
            case "/api/admin/users/bulkcreate":
            case "/api/admin/users/bulkupdate":
            case "/api/admin/users/bulkdelete": {
                JSONArray list = request.optJSONArray("bulkUploadEndUserList");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject user = list.getJSONObject(i);
                    String username = user.optString("username");
                    if (path.endsWith("bulkdelete")) {
                        users.remove(username);
                    } else {
                        users.put(username, user);
                    }
                }
                return success;
            }
            case "/api/admin/groups/create":
                if (!groups.contains(request.optString("groupName"))) {
                    groups.add(request.optString("groupName"));
                }
                return success;
            case "/api/ldap/update-config":
                userStore = request;
                return success;
            default:
                return new JSONObject().put("status", "FAILED").put("message", "Unknown call " + path).put("httpStatus", 404);
        }
    }

    private JSONObject page(JSONObject request, List<Object> all, String name) {
        int size = Math.max(1, Integer.parseInt(request.optString("batchSize", "500")));
        int batchNo = Math.max(1, Integer.parseInt(request.optString("batchNo", "1")));
        int from = Math.min(all.size(), (batchNo - 1) * size);
        int to = Math.min(all.size(), from + size);
        return new JSONObject().put("status", "SUCCESS").put(name, new JSONArray(all.subList(from, to)))
                .put("nextBatch", to < all.size() ? batchNo + 1 : -1);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String email = args.length > 1 ? args[1] : "admin@example.com";
        String password = args.length > 2 ? args[2] : "AdminPass1";
        IdpStandIn idp = new IdpStandIn(port, email, password).start();
        System.out.println("[idp] IdP stand-in at http://localhost:" + port + "/moas");
        System.out.println("[idp] admin " + email + " / " + password + ", customer id " + idp.customerId);
        System.out.println("[idp] additional admin helper@example.com / HelperPass1, end user enduser@example.com / EndUserPass1");
    }
}
