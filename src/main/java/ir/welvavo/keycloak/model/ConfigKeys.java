/*
 * Defines the string keys for the settings read elsewhere (database connection, user lookup query,
 * column names and hash algorithm), plus an enum of the supported hash algorithms.
 */
package ir.welvavo.keycloak.model;

public class ConfigKeys {
    public static final String dbUrl = "db-url";
    public static final String dbUsername = "db-username";
    public static final String dbPassword = "db-password";
    public static final String findUserQuery = "find-user-query";
    public static final String usernameColumn = "username-column";
    public static final String passwordColumn = "password-column";
    public static final String enabledColumn = "enabled-column";
    public static final String hashAlgorithm = "hash-algorithm";
    public static final String PASSWORD_CACHE_KEY = "PASSWORD_CACHE_KEY";

    public enum HashAlgorithms {
        BCrypt("BCrypt"),
        SHA256("SHA-256");

        private final String val;

        private HashAlgorithms(String val) {
            this.val = val;
        }

        public String getVal() {
            return this.val;
        }

        /**
         * Returns the stored name rather than the constant name, so SHA256 prints as "SHA-256",
         * the standard digest name, while BCrypt prints unchanged.
         */
        public String toString() {
            return this.val;
        }
    }
}
