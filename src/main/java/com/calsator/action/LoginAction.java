/*
 * Runs the admin login page, admin login and logout. Each entry point first calls
 * initializeIdpUrlState, which reads the gateway URL flag and, while it is unset, loads the cloud
 * zone URL map for the page. adminLogin may save a submitted IDP URL, then posts the credentials
 * to the remote service. handleLoginResponse sends a successful reply to processAdminCredentials
 * and any other reply to handleUserDetailsResponse, which admits only additional-admin users. A
 * successful login stores username, context and role in the session, which showLoginPage and
 * adminLogout read later.
 */
package com.calsator.action;

import com.calsator.dto.GatewayConfiguration;
import com.calsator.dto.GatewayLogs;
import com.calsator.handler.GatewayConfigurationHandler;
import com.calsator.handler.GatewayLogsHandler;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.Messages;
import com.calsator.util.PropertiesRegistry;
import com.calsator.util.Role;
import com.calsator.util.Utilities;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionSupport;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.SessionMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginAction extends ActionSupport {

	static final Logger LOGGER = LogManager.getLogger(LoginAction.class);
	public GatewayConfiguration gatewayConfiguration;
	private String username;
	private String password;
	private GatewayLogsHandler gatewayLogsHandler;
	private GatewayConfigurationHandler gatewayConfigurationHandler;
	private String encryptionKey;
	/**
	 * Only initializeIdpUrlState assigns this field in this class, and it only ever sets it to
	 * true.
	 */
	private boolean idpUrlInitialized;
	/**
	 * Filled only when the URL is not yet initialized, then serialized by getCloudZonesUrlsJSON
	 * for the page.
	 */
	public Map<String, String> cloudZonesUrls;

	/**
	 * A non-blank session username means a login already happened, so the user skips the form. Any
	 * exception here falls back to LOGIN.
	 */
	public String showLoginPage() {
		LOGGER.debug("LoginAction showLoginPage");
		initializeIdpUrlState();
		try {
			Map session = ActionContext.getContext().getSession();
			if (session != null && session.get("username") != null
					&& StringUtils.isNotBlank(session.get("username").toString())) {
				return "SUCCESS";

			} else {
				return "LOGIN";
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return "LOGIN";
		}

	}

	public String adminLogin() {
		initializeIdpUrlState();
		try {
			String idpUrl = "";
			// On an uninitialized gateway the first login must supply idpUrl. It is saved with the
			// flag true before the credentials are checked, and a failed login undoes this through
			// revertIdpUrlState.
			if (!idpUrlInitialized) {
				idpUrl = ServletActionContext.getRequest().getParameter("idpUrl");
				if (StringUtils.isNotEmpty(idpUrl)) {
					saveCurrentIdpUrlToProps(idpUrl, Boolean.TRUE.toString());
				} else if (StringUtils.isBlank(idpUrl)) {
					// Only null or an empty string reach this branch, because any non-empty value,
					// even whitespace, is saved above.
					addActionError("IDP URL is empty , Please Enter a Valid url");
					return "ERROR";
				}

			}

			LOGGER.debug("LoginAction adminLogin");
			username = ServletActionContext.getRequest().getParameter("username");
			LOGGER.debug("Username: " + username);
			password = ServletActionContext.getRequest().getParameter("password");
			// The remote endpoint receives the username under the key "email".
			JSONObject authRequestObject = getAuthenticationRequest(username, password);
			// The headers are signed with the stored customer id and API key, which are blank
			// before the first registration.
			String response = Utilities.sendPostRequest(
					PropertiesRegistry.getPropertyForKey("customer.miniorange.url") + "/rest/customer/key",
					authRequestObject.toString(), ContentType.APPLICATION_JSON, getRequestHeaders());	

			String loginResponse = handleLoginResponse(response);
			if ("ERROR".equals(loginResponse)) {
				// The URL is reverted only while no customer is registered, so a registered
				// gateway keeps its URL after a wrong password.
				if (!isCustomerAlreadyRegistred()) {
					revertIdpUrlState();
				}
			}
			return loginResponse;

		} catch (Exception e) {
			LOGGER.error("An error occurred during admin login", e);
			// An exception is treated like bad credentials: it gets an audit entry and, while
			// unregistered, the URL is reverted.
			auditInvalidAdminLogin();
			if (!isCustomerAlreadyRegistred()) {
				revertIdpUrlState();
			}
			return "ERROR";
		}
	}

	/**
	 * The status check ignores case. A missing "status", "id", "apiKey" or "token" key makes
	 * json.get throw JSONException, so that reply, like a non-JSON body, falls through to the user
	 * check.
	 */
	private String handleLoginResponse(String response) {
		
		try {
			JSONObject json = new JSONObject(response);

			if (StringUtils.equalsIgnoreCase(json.get("status").toString(), "SUCCESS")) {
				String customerId = json.get("id").toString();
				String apiKey = json.get("apiKey").toString();
				String tokenKey = json.get("token").toString();
				return processAdminCredentials(customerId, apiKey, tokenKey);
			} else {
				
				LOGGER.debug("Admin credentials invalid. Checking user details with second API.");
				return handleUserDetailsResponse();
			}
		} catch (JSONException e) {
			LOGGER.warn("Received non-JSON response: " + response);
			return handleUserDetailsResponse();
		}
	}

	private String processAdminCredentials(String customerId, String apiKey, String tokenKey) {
		try {
			// The stored customer id is read by means of the key from EncryptionUtils.loadKey.
			String savedCustomerId = gatewayConfigurationHandler.getPropertyForKey("customer.id",
					EncryptionUtils.loadKey());

			// A blank stored id marks the first admin login, which stores the returned keys and
			// sets customer.registered to true.
			boolean isFirstLogin = StringUtils.isBlank(savedCustomerId);
			if (isFirstLogin) {
				LOGGER.debug("First-time admin login. Saving credentials.");
				gatewayConfigurationHandler.saveEncryptionKeys(customerId, tokenKey, apiKey, username);
				PropertiesRegistry.updateProperty("customer.registered", Boolean.TRUE.toString());

			} else if (!customerId.equals(savedCustomerId)) {
				LOGGER.debug("Trying to change customer but a customer is already registered.");
				auditInvalidAdminLogin();
				return "ERROR";
			}

			LOGGER.debug("Admin User logging in");

			// These three keys are what showLoginPage and adminLogout read back.
			Map<String, Object> session = ActionContext.getContext().getSession();
			session.put("username", username);
			session.put("context", new Date());
			session.put("role", "ADMIN");

			GatewayLogs logs = new GatewayLogs(ServletActionContext.getRequest().getRemoteAddr(), username,
					"ADMIN LOGIN");
			gatewayLogsHandler.addLogEntry(logs);

			return "SUCCESS";

		} catch (Exception e) {
			LOGGER.error("Error occurred while processing admin credentials.", e);
			auditInvalidAdminLogin();
			return "ERROR";
		}
	}

	private String handleUserDetailsResponse() {

		// Only the exact string "false" counts as unconfigured. A null or any other value goes on
		// to the second API call.
		if (StringUtils.equals(PropertiesRegistry.getPropertyForKey("customer.registered"),
				"false")) {
			LOGGER.debug("User details retrieval failed or customer is invalid.");
			addActionError(Messages.getMessage("admin.not.configured.error"));
			GatewayLogs logs = new GatewayLogs(ServletActionContext.getRequest().getRemoteAddr(), username,
					"ADMIN NOT CONFIGURED");
			gatewayLogsHandler.addLogEntry(logs);
			return "ERROR";
		} else {
			try {
				
				JSONObject userRequestObject = new JSONObject();
				String defaultEncryptionKey = EncryptionUtils.loadKey();
				String customerKey = gatewayConfigurationHandler
						.getPropertyForKey("customer.id", defaultEncryptionKey);
				// The body carries the stored customer id together with the raw username and
				// password.
				userRequestObject.put("customerKey", customerKey);
				userRequestObject.put("username", username);
				userRequestObject.put("password", password);

				String url = PropertiesRegistry.getPropertyForKey("customer.miniorange.url") + "/api/users/authenticate";
				String userResponse = Utilities.sendPostRequest(url, userRequestObject.toString(),
						ContentType.APPLICATION_JSON, getRequestHeaders());

				JSONObject userJson = new JSONObject(userResponse);
				// Unlike the first reply, this status comparison is case-sensitive.
				if ("SUCCESS".equals(userJson.getString("status"))) {
					JSONArray usersArray = userJson.optJSONArray("users");
					if (usersArray != null && usersArray.length() > 0) {
						// Only the first user in the array is examined.
						JSONObject user = usersArray.getJSONObject(0);
						String role = user.optString("role");

						if (Role.isAdditionalAdmin(role)) {
							LOGGER.debug("Valid ADDITIONAL_ADMIN role found for user.");

							Map<String, Object> session = ActionContext.getContext().getSession();
							session.put("username", username);
							session.put("context", new Date());
							session.put("role", "ADDITIONAL_ADMIN");

							GatewayLogs logs = new GatewayLogs(ServletActionContext.getRequest().getRemoteAddr(),
									username, "ADDITIONAL ADMIN LOGIN");
							gatewayLogsHandler.addLogEntry(logs);

							return "SUCCESS";
						} else {
							LOGGER.debug("User does not have ADDITIONAL_ADMIN role.");
							// The audit action joins the role with "ACCESS DENIED". optString
							// gives "" for a missing role, which yields " ACCESS DENIED".
							GatewayLogs logs = new GatewayLogs(ServletActionContext.getRequest().getRemoteAddr(),
									username, role + " " + "ACCESS DENIED");
							gatewayLogsHandler.addLogEntry(logs);
							addActionError("Incorrect Username/Password");
							return "ERROR";
						}
					} else {
						LOGGER.debug("No users found in response.");
						auditInvalidAdminLogin();
						return "ERROR";
					}
				} else {
					LOGGER.debug("Failed to retrieve user details. Status: {}", userJson.optString("status"));
					auditInvalidAdminLogin();
					return "ERROR";
				}
				
		 
			} catch (Exception e) { 
				LOGGER.error("Error occurred while handling user details response.", e);
				auditInvalidAdminLogin();
				addActionError("An unexpected error occurred. Please try again.");
				return "ERROR";
			}

		}

	} 

	/**
	 * Records the remote address and the username, and shows the same generic error text for every
	 * failure path.
	 */
	private void auditInvalidAdminLogin() {
		LOGGER.debug("auditInvalidAdminLogin");
		GatewayLogs logs = new GatewayLogs(ServletActionContext.getRequest().getRemoteAddr(), username,
				"INCORRECT ADMIN CREDENTIALS");
		addActionError("Incorrect Username/Password");
		gatewayLogsHandler.addLogEntry(logs);
	}

	public JSONObject getAuthenticationRequest(String username, String password) {
		LOGGER.debug("LoginAction: getAuthenticationRequest");
		JSONObject authRequest = new JSONObject();
		authRequest.put("email", username);
		authRequest.put("password", password);
		return authRequest;
	}

	/**
	 * The Authorization value can be recomputed from the Customer-Key and Timestamp headers plus
	 * the shared API key. For example, id C1, timestamp 1000 and key K hash the string C11000K.
	 */
	public HashMap<String, String> getRequestHeaders() {
		HashMap<String, String> headers = new HashMap<>();
		String customerID = gatewayConfigurationHandler.getPropertyForKey("customer.id",
				EncryptionUtils.loadKey());
		String apiKey = gatewayConfigurationHandler.getPropertyForKey("customer.api.key",
				EncryptionUtils.loadKey());

		headers.put("Content-Type", "application/json");
		long nowTime = System.currentTimeMillis();
		headers.put("Timestamp", String.valueOf(nowTime));

		// Authorization is the SHA-512 hex of customer id + timestamp + API key
		String inString = customerID + nowTime + apiKey;
		String nowHash = generateSHA512Hash(inString);
		headers.put("Authorization", nowHash);
		headers.put("Customer-Key", customerID);
		return headers;
	}

	/**
	 * Produces lowercase hex, two digits for each byte, so the 64-byte SHA-512 digest becomes 128
	 * characters. It returns null if the algorithm is unavailable.
	 */
	private String generateSHA512Hash(String input) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-512");
			byte[] hashBytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
			StringBuilder hexString = new StringBuilder();
			for (byte b : hashBytes) {
				// %02x keeps leading zeros, so byte 10 becomes "0a". A negative byte is printed as
				// its unsigned value, so -1 becomes "ff".
				hexString.append(String.format("%02x", b));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	private boolean checkIdpUrlInitialized() { 
		String isIdpUrlInitialized = PropertiesRegistry.getPropertyForKey("gateway.url.initialized");
		String isCustomerAlreadyRegistered = PropertiesRegistry.getProperty("customer.registered"); 
		// A blank flag is seeded as "false". The local value stays blank, so the method still
		// returns false.
		if (StringUtils.isBlank(isIdpUrlInitialized)) {
			PropertiesRegistry.addProperty("gateway.url.initialized", Boolean.FALSE.toString());
		}

		// A registered customer forces the flag to true and saves it, so later calls skip the URL
		// prompt.
		if (Boolean.TRUE.toString().equals(isCustomerAlreadyRegistered)) {
			isIdpUrlInitialized = Boolean.TRUE.toString();
			PropertiesRegistry.updateProperty("gateway.url.initialized", Boolean.TRUE.toString());

		}

		LOGGER.debug("has gateway url initialized? {} ", isIdpUrlInitialized);
		return Boolean.TRUE.toString()
				.equals(isIdpUrlInitialized);
	}

	private Map<String, String> getAllCloudZonesUrls() {
		Map<String, String> map = Utilities.getAllCloudZoneUrlsMap();
		LOGGER.debug("map zone {}", map);
		return map;
	}

	private String getCurrentIdpUrl() {
		return PropertiesRegistry.getProperty("customer.miniorange.url");
	}

	private void saveCurrentIdpUrlToProps(String idpUrl, String isGatewayInitialized) {
		Utilities.saveIdpUrlsToProp(idpUrl, isGatewayInitialized);

	}

	/**
	 * Role "ADMIN" logs "ADMIN LOGOUT". Any other role, including none, logs the additional-admin
	 * action. A username must be in the session.
	 */
	public String adminLogout() {

		LOGGER.debug("Logging out");
		initializeIdpUrlState();
		SessionMap session = (SessionMap) ActionContext.getContext().getSession();
		String role = (String) session.get("role");
		String action = StringUtils.equals(role, "ADMIN") ? "ADMIN LOGOUT" : "ADDITIONAL ADMIN LOGOUT";
		GatewayLogs logs = new GatewayLogs(ServletActionContext.getRequest().getRemoteAddr(),
				session.get("username").toString(), action);
		gatewayLogsHandler.addLogEntry(logs);
		// The session is invalidated only after the log entry, because the entry needs the session
		// username.
		session.invalidate();
		return "SUCCESS";
	}

	/**
	 * Called by each public entry point, so the view always has either the flag set or the zone
	 * map.
	 */
	private void initializeIdpUrlState() {
		boolean isUrlInitialized = checkIdpUrlInitialized();
		if (isUrlInitialized) {
			this.idpUrlInitialized = true;
		} else {
			this.cloudZonesUrls = getAllCloudZonesUrls();
		}
	}

	private void revertIdpUrlState() {
		// Clears the URL and sets the flag to false, so the next login page asks for the URL
		// again.
		saveCurrentIdpUrlToProps("", Boolean.FALSE.toString());
	}

	private boolean isCustomerAlreadyRegistred() {
		return Boolean.TRUE.toString().equals(PropertiesRegistry.getProperty("customer.registered"));
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setGatewayConfigurationHandler(GatewayConfigurationHandler gatewayConfigurationHandler) {
		this.gatewayConfigurationHandler = gatewayConfigurationHandler;
	}

	public GatewayConfiguration getGatewayConfiguration() {
		return gatewayConfiguration;
	}

	public void setGatewayConfiguration(GatewayConfiguration gatewayConfiguration) {
		this.gatewayConfiguration = gatewayConfiguration;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	public void setGatewayLogsHandler(GatewayLogsHandler gatewayLogsHandler) {
		this.gatewayLogsHandler = gatewayLogsHandler;
	}

	public boolean isIdpUrlInitialized() {
		return idpUrlInitialized;
	}

	public String getCloudZonesUrlsJSON() {
		return new JSONObject(cloudZonesUrls).toString();
	}

}
