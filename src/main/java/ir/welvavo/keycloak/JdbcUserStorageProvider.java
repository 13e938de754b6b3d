/*
 * Exposes users kept in an external SQL table to Keycloak as a read-only store and checks their
 * passwords. A lookup by id or username opens a fresh JDBC connection from the component config
 * and runs the configured query with the username bound. UserModelMapper then turns the first row
 * into a CustomUserModel that carries the stored password hash. onCache copies that hash into the
 * cache entry, so isValid can still read it once Keycloak hands back a CachedUserModel, and
 * isValid checks the typed password with BCrypt or SHA-256 as the hashAlgorithm setting picks.
 */
package ir.welvavo.keycloak;

import ir.welvavo.keycloak.helper.ConnectionCreator;
import ir.welvavo.keycloak.helper.UserModelMapper;
import ir.welvavo.keycloak.model.ConfigKeys;
import ir.welvavo.keycloak.model.CustomUserModel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.commons.codec.digest.DigestUtils;
import org.jboss.logging.Logger;
import org.keycloak.component.ComponentModel;
import org.keycloak.credential.CredentialInput;
import org.keycloak.credential.CredentialInputValidator;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.cache.CachedUserModel;
import org.keycloak.models.cache.OnUserCache;
import org.keycloak.models.credential.OTPCredentialModel;
import org.keycloak.models.credential.PasswordCredentialModel;
import org.keycloak.storage.StorageId;
import org.keycloak.storage.UserStorageProvider;
import org.keycloak.storage.user.UserLookupProvider;
import org.keycloak.utils.StringUtil;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

public class JdbcUserStorageProvider implements UserStorageProvider, UserLookupProvider,
        CredentialInputValidator, OnUserCache {
    private static final Logger logger = Logger.getLogger(JdbcUserStorageProvider.class);

    /**
     * Built once per provider, with the column names read from config, and reused for every
     * lookup.
     */
    private final UserModelMapper userModelMapper;

    protected KeycloakSession session;
    protected ComponentModel componentModel;

    public JdbcUserStorageProvider(KeycloakSession session, ComponentModel componentModel) {
        this.session = session;
        this.componentModel = componentModel;
        userModelMapper = new UserModelMapper(session, componentModel);
    }

    @Override
    public UserModel getUserById(RealmModel realm, String id) {
        // The external part of the storage id is taken as the username, so an id lookup is a
        // username lookup.
        StorageId storageId = new StorageId(id);
        String username = storageId.getExternalId();
        return getUserByUsername(realm, username);
    }

    @Override
    public UserModel getUserByUsername(RealmModel realm, String username) {
        logger.debugf("getUserByUsername >> [%s] \n", username);
        // Each lookup opens its own connection and closes it when the block ends. A connection
        // failure leaves ConnectionCreator as an unchecked exception and is not caught here.
        try (Connection connection = getConnection()) {
            String query = getQueryUserLookup();
            PreparedStatement preparedStatement = connection.prepareStatement(query);
            // The username goes to the query's first placeholder, so the query must take it as its
            // only parameter.
            preparedStatement.setString(1, username);
            ResultSet rs = preparedStatement.executeQuery();
            // The result is null when the query yields no row. A row lacking a username or
            // password makes the mapper throw SQLException, which is handled below like any
            // database error.
            return userModelMapper.map(realm, rs);
        } catch (SQLException ex) {
            logger.error(ex);
            logger.error("SQLException: " + ex.getMessage());
            logger.error("SQLState: " + ex.getSQLState());
            logger.error("VendorError: " + ex.getErrorCode());
            // Database errors are logged and rethrown unchecked, so the caller sees a failure
            // rather than a missing user.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public UserModel getUserByEmail(RealmModel realm, String email) {
        return null;
    }

    @Override
    public boolean isConfiguredFor(RealmModel realm, UserModel user, String credentialType) {
        // Every user of this store is reported as having a password; the actual check happens in
        // isValid.
        return PasswordCredentialModel.TYPE.equalsIgnoreCase(credentialType);
    }

    @Override
    public boolean supportsCredentialType(String credentialType) {
        return PasswordCredentialModel.TYPE.equalsIgnoreCase(credentialType) ||
                OTPCredentialModel.TYPE.equalsIgnoreCase(credentialType);
    }

    @Override
    public boolean isValid(RealmModel realm, UserModel user, CredentialInput input) {
        // Only a password is checked against the stored hash; any other type, OTP included, is
        // not valid here.
        if (!PasswordCredentialModel.TYPE.equalsIgnoreCase(input.getType())) {
            return false;
        }
        // The hash comes from the cache entry or from the live model. An absent or empty hash
        // rejects the login.
        String encodedPassword = getPassword(user);
        if (StringUtil.isNullOrEmpty(encodedPassword)) {
            return false;
        }

        String inputPassword = input.getChallengeResponse();
        String hashAlgorithm = getConfig(ConfigKeys.hashAlgorithm);
        // BCrypt reads the salt and cost from the stored hash itself, so no other setting is
        // needed.
        if (ConfigKeys.HashAlgorithms.BCrypt.getVal().equals(hashAlgorithm)) {
            BCryptPasswordEncoder bCryptPasswordEncoder = new BCryptPasswordEncoder();
            return bCryptPasswordEncoder.matches(inputPassword, encodedPassword);
        } else if (ConfigKeys.HashAlgorithms.SHA256.getVal().equals(hashAlgorithm)) {
            String hex = DigestUtils.sha256Hex(inputPassword);
            // sha256Hex yields lowercase hex, so the stored hash is lowercased first: a stored
            // "AB12…" matches input that hashes to "ab12…". MessageDigest.isEqual compares the
            // whole arrays instead of stopping at the first differing byte.
            return MessageDigest.isEqual(
                    encodedPassword.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
                    hex.getBytes(StandardCharsets.UTF_8));
        }
        // An unset or unrecognised hashAlgorithm rejects every password.
        return false;
    }

    @Override
    public void onCache(RealmModel realm, CachedUserModel user, UserModel delegate) {
        // The delegate is cast to CustomUserModel, the type the mapper builds. Without this copy,
        // a cached user would have no hash for isValid.
        String password = ((CustomUserModel) delegate).getPassword();
        if (password != null) {
            user.getCachedWith().put(ConfigKeys.PASSWORD_CACHE_KEY, password);
        }
    }

    /**
     * A cached user's hash sits under PASSWORD_CACHE_KEY, put there by onCache; any other user
     * type yields null.
     */
    private String getPassword(UserModel user) {
        String password = null;
        if (user instanceof CachedUserModel) {
            password = (String) ((CachedUserModel) user).getCachedWith().get(ConfigKeys.PASSWORD_CACHE_KEY);
        } else if (user instanceof CustomUserModel) {
            password = ((CustomUserModel) user).getPassword();
        }
        return password;
    }

    @Override
    public void close() {

    }

    private String getQueryUserLookup() {
        return getConfig(ConfigKeys.findUserQuery);
    }

    private String getConfig(String key) {
        return componentModel.getConfig().getFirst(key);
    }

    private Connection getConnection() {
        // The connection settings are read from the component config on every call.
        return new ConnectionCreator(componentModel).get();
    }

}
