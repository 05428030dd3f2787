/*
 * Holds the constants the gateway shares: property-file keys, LDAP attribute names and search
 * filters, REST paths, message keys and keystore settings. Every field in an interface is
 * implicitly public static final, and each nested interface is implicitly static, so callers read
 * a value as Constants.GROUP.NAME without an instance. Most values are keys or paths rather than
 * data. Changing a string therefore breaks whatever file, bundle or server expects the old text,
 * and the compiler cannot catch it.
 */
package com.calsator.util;

public interface Constants {

    interface PACKAGE_LOGGERS {
        String MO_GATEWAY="com.calsator.log.level";
        /**
         * name() gives the enum constant's identifier, so this default stays in step with
         * AllowedLogLevel.ERROR rather than a retyped literal.
         */
        String MO_GATEWAY_DEFAULT_LEVEL = AllowedLogLevel.ERROR.name();
    }

    interface GATEWAY_ESSENTIALS {
        String DELETE_IDENTIFIER = "::::";
    }

    interface IDP_URL_CONFIG {
        /**
         * Same key string as MINIORANGE_HOST in the REST-path group, so both constants name one
         * and the same property.
         */
        String CURRENT_IDP_URL = "customer.miniorange.url";
        String IS_GATEWAY_URL_INITIALIZED = "gateway.url.initialized";
        /**
         * The trailing dot marks a prefix, so a full key forms only after a suffix is appended,
         * e.g. "cloud.zone." + "eu" gives "cloud.zone.eu".
         */
        String CLOUD_ZONE_PREFIX = "cloud.zone.";
    }

    interface ROLES {
        String ADMIN = "ADMIN";
        String ADDITIONAL_ADMIN = "ADDITIONAL_ADMIN";
    }

    /**
     * Field and header names for the REST API, which must match exactly, including case.
     * CUSTOMER_KEY_HEADER is an HTTP header name, and the others are request or response field
     * names.
     */
    interface IDP_API_PARAMS {
        String CUSTOMER_ID = "customerId";
        String CUSTOMER_KEY = "customerKey";
        String CUSTOMER_KEY_HEADER = "Customer-Key";
        String REQUESTED_CUSTOMER_KEY = "requestCustomerId";
        String USERNAME = "username";
        String BULK_UPLOAD_ENDUSER_LIST = "bulkUploadEndUserList";
        String BATCH_SIZE = "batchSize";
        String BATCH_NO = "batchNo";
        String EMAIL = "email";
        String FIRST_NAME = "firstName";
        String LAST_NAME = "lastName";
        String PHONE = "phone";
        String PASSWORD = "password";
        String SEND_EMAIL = "sendEmail";
        String GROUPS = "groups";
        String LDAP_GATEWAY = "LDAP_GATEWAY";
    }

    interface LDAP_SEARCH_FILTERS {
        /**
         * The '?' appears three times, once each for samaccountname, userprincipalname and mail,
         * so one login value matches whichever of those attributes holds it. objectClass=user
         * limits matches to user entries.
         */
        String BASIC_USER_FILTER = "(&(|(samaccountname=?)(userprincipalname=?)(mail=?))(objectClass=user))";
        /**
         * Same as BASIC_USER_FILTER plus a negated UserAccountControl bit-match clause, so entries
         * for which that bit test holds are left out.
         */
        String ENABLED_USER_FILTER = "(&(|(samaccountname=?)(userprincipalname=?)(mail=?))(objectClass=user)(!(UserAccountControl:1.2.840.113556.1.4.803:=2)))";
        /**
         * <group-dn> is literal placeholder text that must be replaced with a full distinguished
         * name before the filter is sent.
         */
        String USER_IN_SINGLE_GROUP = "(&(memberof=<group-dn>)(|(samaccountname=?)(userprincipalname=?)(mail=?))(objectClass=user)(!(UserAccountControl:1.2.840.113556.1.4.803:=2)))";
        /**
         * The two memberof clauses are ORed, so a user in either group matches. More groups mean
         * more memberof terms inside that (|...).
         */
        String USER_IN_MULTIPLE_GROUP = "(&(|(memberof=<group1-dn>)(memberof=<group2-dn>))(|(samaccountname=?)(userprincipalname=?)(mail=?))(objectClass=user)(!(UserAccountControl:1.2.840.113556.1.4.803:=2)))";

    }

    interface USER_ACCOUNT_CONTROL {
        /**
         * Kept as decimal strings, not ints, so numeric use needs parsing first.
         */
        String ENABLED_PASSWORD_NOT_REQUIRED = "544";
        String NORMAL_ACCOUNT = "512";

    }

    /**
     * LDAP compares attribute names case-insensitively, so the mixed casing here does not change
     * which attribute is read.
     */
    interface LDAP_ATTRIBUTES {
        String FIRST_NAME = "givenName";
        String LAST_NAME = "sn";
        String MAIL = "mail";
        String USERNAME = "samaccountname";
        String PHONE = "telephonenumber";
        String LOGON_NAME = "userPrincipalName";
        String COMMON_NAME = "cn";
        String DISPLAY_NAME = "displayName";
        String USER_CLASS = "objectclass";
        String GROUP = "memberof";
        String PWD_LAST_SET = "pwdLastSet";
        String USER_PASSWORD = "UnicodePwd";
        String USER_ACCOUNT_CONTROL = "useraccountcontrol";
        String USER_LOCKOUT_TIME = "lockoutTime";
    }

    interface EXTERNAL_FILES {
        String APPLICATION_PROPERTIES_FILE = "application.properties";
        String GATEWAY_LOGS_FILE = "gatwaylogs.txt";
        String GATEWAY_HISTORY_FILE = "gatewayhistory.txt";
    }

    interface MISC {
        /**
         * A number kept as a string, so callers must parse it before numeric use.
         */
        String RATE_PER_SEC = "12";
        String REQUEST_CONTENT_TYPE = "application/json";
        String POST_REQUEST_ERROR = "Error in sending Post request";
        String EDIT_IDENTIFIER = "edit_identifier";
    }

    /**
     * Property keys that PasswordGenerator reads in its constructor. Each string must match the
     * properties file exactly, and REQ_LOWER follows a different spelling pattern ("required",
     * "lowecase") from the other three.
     */
    interface PASS {
        String MIN_CHAR = "password.min.length";
        String MAX_CHAR = "password.max.length";
        String REQ_LOWER = "password.required.lowecase";
        String REQ_UPPER = "password.require.uppercase";
        String REQ_NUMBER = "password.require.number";
        String REQ_SYMBOL = "password.require.symbol";
    }

    /**
     * Mostly property keys for sync settings. SYNC_PAGE_SIZE is the one literal int value rather
     * than a key.
     */
    interface SYNC {

        String ENABLE_SCHEDULED_SYNC = "enable.scheduled.sync";
        String SYNC_USERS_ENABLE = "sync.enable";
        String SYNC_GROUPS_CREATE = "sync.groups.create";
        String SYNC_GROUPS_MEMBERSHIP = "sync.groups";
        String SYNC_INTERVAL = "sync.interval";
        String SYNC_TIME = "sync.time";
        String SYNC_LAST_RUN = "sync.last.run";

        String SYNC_DELETE_ENABLE = "sync.delete.enable";
        String USERS_EXCLUDED = "users.excluded";
        String USERS_ENABLE_DISABLE = "users.enable.disable";
        String USERS_LOCK_UNLOCK = "users.lock.unlock";
        int SYNC_PAGE_SIZE = 500;
        String SYNC_THREAD_TIMEOUT = "sync.thread.timeout";
        String SYNC_THREAD_TIMEOUT_MAX = "sync.thread.timeout.max";
        String NESTED_GROUPS_IMPORT = "import.nested.group";
    }

    interface MINIORANGE_URLS {
        String MINIORANGE_HOST = "customer.miniorange.url";

        /**
         * Paths only, with no host, so each must be joined to the base URL held under the host key
         * above.
         */
        String CREATE_USER_URL = "/api/admin/users/create";
        String UPDATE_USERS_URL = "/api/admin/users/update";
        String DELETE_USERS_URL = "/api/admin/users/delete";
        String GET_ALL_USERS = "/api/admin/users/getall";
        String CREATE_GROUP_URL = "/api/admin/groups/create";
        String GET_ALL_GROUPS = "/api/admin/groups/getall";
        String CREATE_USER_STORE_URL = "/api/ldap/update-config";
        String GET_CUSTOMER_KEY = "/rest/customer/key";
        /**
         * A count kept as a string, unlike the int SYNC_PAGE_SIZE of the same value, so it needs
         * parsing before numeric use.
         */
        String GET_USERS_BATCH_SIZE = "500";
        String CREATE_BULK_USER_URL = "/api/admin/users/bulkcreate";
        String UPDATE_BULK_USERS_URL = "/api/admin/users/bulkupdate";
        String DELETE_BULK_USERS_URL = "/api/admin/users/bulkdelete";

        String VALIDATE_USER_URL = "/api/users/authenticate";

    }

    /**
     * Some labels use a space ("ADD USER") while UPDATE_PASSWORD uses an underscore, so compare
     * against the constant rather than retyped text.
     */
    interface ACTION_TYPES {
        String UPDATE_PASSWORD = "UPDATE_PASSWORD";
        String ADD_USER = "ADD USER";
        String EDIT_USER = "EDIT USER";
        String DELETE_USER = "DELETE USER";
        String GET_USERS = "GET USERS";
        String TEST = "TEST";
        String LOGIN = "LOGIN";
        String ADD = "ADD";
        String UPDATE = "UPDATE";
    }

    /**
     * Dotted keys of the kind Messages looks up in the "messages" bundle. A key missing from the
     * bundle comes back from getMessage as "!key!" rather than as an error, so a typo shows up as
     * bang-wrapped text.
     */
    interface ACTION_MESSAGES {
        String LDAP_CONFIGURATION_SAVED = "ldap.configuration.saved";
        String LDAP_CONFIGURATION_ERROR = "ldap.configuration.error";
        String LDAP_CONNECTION_SUCCESS = "ldap.connection.success";
        String LDAP_AUTHENTICATION_INVALID_SEARCH_BASE = "ldap.authentication.invalid.search.base";
        String LDAP_CONNECTION_FAILURE = "ldap.connection.failure";
        String LDAP_SERVER_CONNECTION_ERROR = "ldap.server.connection.error";
        String LDAP_SERVER_INVALID_URL = "ldap.server.invalid.url";
        String LDAP_BIND_CONNECTION_SUCCESS = "ldap.bind.connection.success";
        String LDAP_BIND_CONNECTION_ERROR = "ldap.bind.connection.error";
        String LDAP_CONNECTION_ERROR = "ldap.connection.error";

        String GATEWAY_TEST_LOGIN_SUCCESS = "gateway.test.login.success";
        String GATEWAY_TEST_LOGIN_ERROR = "gateway.test.login.error";

        String CSV_EXPORT_ERROR = "gateway.csv.export.error";
        String EXPORT_DATE_ERROR = "export.date.error";

        String USERNAME_PASSWORD_BLANK = "error.username.password.blank";
        String BIND_ACCOUNT_NAME_BLANK = "error.bind.account.name.blank";
        String BIND_ACCOUNT_PASSWORD_BLANK = "error.bind.account.password.blank";
        String ONE_TIME_SYNC_SUCCESS = "one.time.sync.success";
        String SCHEDULED_SYNC_ENABLED = "scheduled.sync.enabled";
        String SCHEDULED_SYNC_DISABLED = "scheduled.sync.disabled";
        String LDAP_SYNC_NOT_CONFIGURED = "ldap.sync.not.configured";
        String DOMAIN_NAME_SAVED = "domain.name.saved";
        String SYNC_CONFIG_SAVED = "sync.config.name.saved";

        String LDAP_CONF_UPDATED = "ldap.conf.updated";
        String SYNC_CONF_NOT_SAVED = "sync.config.not.saved";
        String LDAP_CONFIGURATION_NOT_CONFIGURED = "ldap.configuration.not.configured";

        String PROVISIONING_ADD_USER_SUCCESS = "provisioning.add.user.success";
        String PROVISIONING_ADD_USER_ERROR = "provisioning.add.user.error";
        String PROVISIONING_UPDATE_USER_SUCCESS = "provisioning.update.user.success";
        String PROVISIONING_UPDATE_USER_ERROR = "provisioning.update.user.error";
        String PROVISIONING_DELETE_USER_SUCCESS = "provisioning.delete.user.success";
        String PROVISIONING_DELETE_USER_ERROR = "provisioning.delete.user.error";

        String ACCOUNT_LOCKED_OUT = "gateway.test.login.error.account.locked";
        String PASSWORD_EXPIRED = "gateway.test.login.error.pwd.expired";
        String ACCOUNT_DISABLED = "gateway.test.login.error.account.disabled.by.admin";
        String USER_NOT_PERMITTED_LOGIN_OUTSIDE_TIME = "gateway.test.login.error.account.login.not.permitted.outside.time";
        String USER_ACCOUNT_EXPIRED = "gateway.test.login.error.account.login.account.expired";


        String USER_NOT_FOUND = "gateway.test.login.error.account.login.account.not.found";
    }

    /**
     * Settings for KeyStoreUtils. JCEKS is a keystore type that can hold secret-key entries.
     * KEY_STORE_PASSWORD opens and saves the whole file, while CUSTOMER_AES_ENTRY_PASSWORD
     * protects only the one entry stored under the alias CUSTOMER_AES_ENTRY_KEY. The explicit
     * public static final modifiers add nothing inside an interface.
     */
    interface KEY_STORE {
        public static final String KEY_STORE_IMPLEMENTATION = "JCEKS";

        public static final String KEY_STORE_FILE = "gateway.keystore";
        public static final String KEY_STORE_PASSWORD = "<KEYSTORE_PASSWORD>";

        public static final String CUSTOMER_AES_ENTRY_KEY = "customer.aes.key";

        public static final String CUSTOMER_AES_ENTRY_PASSWORD = "<AES_ENTRY_PASSWORD>";

    }

    /**
     * Keys that start with a dot are suffixes, so a full property key forms only when one is
     * appended to a prefix, e.g. "corp" + LDAP_SERVER gives "corp.server". BUILD_VERSION,
     * LDAP_IDENTIFIERS, HISTORY_COUNT and the log4j keys are complete keys.
     * SEARCH_FILTER_FOR_GROUPS is a literal filter, not a key.
     */
    interface GATEWAY_CONFIGURATIONS {
        String BUILD_VERSION = "build.version";
        String LDAP_IDENTIFIERS = "ldap.identifiers";
        String LDAP_SERVER = ".server";
        String DOMAIN_NAME = ".domain.name";
        String LDAP_BIND_ACCOUNT_DN = ".bind.account.distinguished.name";
        String LDAP_BIND_ACCOUNT_PASSWORD = ".bind.account.password";
        String LDAP_DN_ATTRIBUTE = ".dn.attribute";
        String LDAP_SEARCH_FILTER = ".search.filter";
        String LDAP_SEARCH_ATTRIBUTES = ".search.attributes";
        String LDAP_FIRST_NAME_ATTRIBUTE = ".first.name.attribute";
        String LDAP_LAST_NAME_ATTRIBUTE = ".last.name.attribute";
        String LDAP_EMAIL_ATTRIBUTE = ".email.attribute";
        String LDAP_USERNAME_ATTRIBUTE = ".username.attribute";
        String LDAP_PHONE_ATTRIBUTE = ".phone.attribute";
        String LDAP_SEARCH_BASE = ".search.base";
        String LDAP_SEARCH_BASE_FOR_GROUPS = ".search.base.for.groups";
        String LDAP_USER_PROFILE_FIELD_NAMES = ".user.profile.field.names";
        String LDAP_USER_PROFILE_FIELD_VALUES = ".user.profile.field.values";
        String LDAP_ADD_TO_SYNC = ".add.to.sync";
        String LDAP_GROUP_ATTRIBUTE = ".group.attribute";
        String LDAP_GROUP_NAME_ATTRIBUTE = ".group.name.attribute";
        /**
         * Matches an entry whose objectClass is any one of four group classes, so groups stored
         * under differing directory schemas are found with a single search.
         */
        String SEARCH_FILTER_FOR_GROUPS = "(|(objectClass=group)(objectClass=groupOfNames)(objectClass=posixGroup)(objectClass=groupOfUniqueNames))";
        String HISTORY_COUNT = "history.count";

        String ROTATED_LOG_PATH = "log4j.rotated.log.path";
        String ENABLED_LOG_RETENTION = "log4j.log.retention.enabled";
        String LOG_RETENTION_DAYS = "log4j.log.retention.days";

    }

    interface GATEWAY_CONFIGURATION_KEYS {
        /**
         * The constant is named CUSTOMER_KEY but holds the key string "customer.id", so the Java
         * name and the stored property name differ.
         */
        String CUSTOMER_KEY = "customer.id";
        String CUSTOMER_API_KEY = "customer.api.key";
        String CUSTOMER_USERNAME = "customer.username";
        String CUSTOMER_REGISTERED = "customer.registered";
        String DOMAIN_URL = "customer.domain";
    }

}
