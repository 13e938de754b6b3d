/*
 * Tests the JDBC user storage provider and its factory against an in-memory H2 database, with
 * Keycloak's session and realm mocked. createUsers runs once before the tests and seeds two users:
 * alice, who is enabled and has a BCrypt hash, and bob, who is disabled and has an upper-case
 * SHA-256 hex hash. Each test builds a ComponentModel through model() and varies only the hash
 * algorithm, the lookup query or the database password. It then gets a provider or validation
 * result from the same factory instance.
 */
package ir.welvavo.keycloak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.keycloak.common.util.MultivaluedHashMap;
import org.keycloak.component.ComponentModel;
import org.keycloak.component.ComponentValidationException;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.cache.CachedUserModel;
import org.keycloak.models.credential.OTPCredentialModel;
import org.keycloak.provider.ProviderConfigProperty;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

class JdbcUserStorageProviderTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after the seeding connection
     * closes, so connections opened later by providers still see the table. DATABASE_TO_LOWER
     * folds unquoted identifiers to lower case, matching the lower-case column names in the
     * config.
     */
    private static final String DB_URL = "jdbc:h2:mem:users;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
    /**
     * The single placeholder receives the username being looked up.
     */
    private static final String QUERY = "select * from users where user_name = ?";
    // sha256 of "secret", stored in upper case
    private static final String SHA256_SECRET = "2BB55716C50F5EA36B72593E691495A358154FF7F9628F40D2967FAF59F99F55";

    /**
     * Plain Mockito mocks with no stubbing, passed wherever the API requires a session or realm.
     */
    private final KeycloakSession session = mock(KeycloakSession.class);
    private final RealmModel realm = mock(RealmModel.class);
    private final JdbcUserStorageProviderFactory factory = new JdbcUserStorageProviderFactory();

    /**
     * Runs once for the whole class. BCrypt salts each encode, so alice's stored hash differs
     * between runs, and only a match check can verify it.
     */
    @BeforeAll
    static void createUsers() throws SQLException {
        try (Connection connection = DriverManager.getConnection(DB_URL, "sa", "");
             Statement statement = connection.createStatement()) {
            statement.execute("create table users (user_name varchar primary key, password varchar,"
                    + " enabled_flg boolean, email varchar, dept varchar)");
            statement.execute("insert into users values ('alice', '" + new BCryptPasswordEncoder().encode("secret")
                    + "', true, 'alice@example.org', null), ('bob', '" + SHA256_SECRET + "', false, null, 'sales')");
        }
    }

    /**
     * Keys mirror the factory's configuration property names. The id "component" becomes part of
     * storage ids such as f:component:bob.
     */
    private static ComponentModel model(String hashAlgorithm, String query, String dbPassword) {
        MultivaluedHashMap<String, String> config = new MultivaluedHashMap<>();
        config.putSingle("db-url", DB_URL);
        config.putSingle("db-username", "sa");
        // An empty string matches the H2 "sa" account that createUsers connected with; any other
        // value makes the connection fail.
        config.putSingle("db-password", dbPassword);
        config.putSingle("find-user-query", query);
        config.putSingle("username-column", "user_name");
        config.putSingle("password-column", "password");
        config.putSingle("enabled-column", "enabled_flg");
        config.putSingle("hash-algorithm", hashAlgorithm);
        ComponentModel model = new ComponentModel();
        model.setId("component");
        model.setConfig(config);
        return model;
    }

    private JdbcUserStorageProvider provider(String hashAlgorithm) {
        return factory.create(session, model(hashAlgorithm, QUERY, ""));
    }

    @Test
    void offersTheEightSettings() {
        assertEquals(List.of("db-url", "db-username", "db-password", "find-user-query", "username-column",
                        "password-column", "enabled-column", "hash-algorithm"),
                factory.getConfigProperties().stream().map(ProviderConfigProperty::getName).collect(Collectors.toList()));
    }

    @Test
    void savingChecksTheDatabase() {
        factory.validateConfiguration(session, realm, model("BCrypt", QUERY, ""));
        // Validation opens a real connection with the configured credentials, so a bad database
        // password must surface as a ComponentValidationException carrying the driver's
        // authentication message.
        ComponentValidationException ex = assertThrows(ComponentValidationException.class,
                () -> factory.validateConfiguration(session, realm, model("BCrypt", QUERY, "wrong")));
        assertTrue(ex.getMessage().contains("Wrong user name or password"), ex.getMessage());
    }

    @Test
    void findsUsersByUsernameAndStorageId() {
        JdbcUserStorageProvider provider = provider("BCrypt");
        UserModel alice = provider.getUserByUsername(realm, "alice");
        assertEquals("alice", alice.getUsername());
        assertTrue(alice.isEnabled());
        assertEquals("alice@example.org", alice.getFirstAttribute("email"));
        // Keycloak storage ids take the form f:<component id>:<external id>, so the provider must
        // resolve this to the row whose username is bob.
        UserModel bob = provider.getUserById(realm, "f:component:bob");
        // dept is not among the configured columns, yet it comes back as an attribute read from
        // the row.
        assertEquals("sales", bob.getFirstAttribute("dept"));
        assertFalse(bob.isEnabled());
    }

    @Test
    void unknownUsernameIsNoUser() {
        assertNull(provider("BCrypt").getUserByUsername(realm, "nobody"));
    }

    @Test
    void queryWithoutPasswordColumnIsRefused() {
        JdbcUserStorageProvider provider = factory.create(session,
                model("BCrypt", "select user_name, email from users where user_name = ?", ""));
        // The provider wraps the underlying failure, so the expected message is checked on the
        // cause rather than the thrown exception.
        RuntimeException ex = assertThrows(RuntimeException.class, () -> provider.getUserByUsername(realm, "alice"));
        assertEquals("invalid query string for search user", ex.getCause().getMessage());
    }

    @Test
    void checksBCryptPasswords() {
        JdbcUserStorageProvider provider = provider("BCrypt");
        UserModel alice = provider.getUserByUsername(realm, "alice");
        assertTrue(provider.isValid(realm, alice, UserCredentialModel.password("secret")));
        assertFalse(provider.isValid(realm, alice, UserCredentialModel.password("wrong")));
        // A non-password credential type must be rejected even when its value equals the correct
        // password.
        assertFalse(provider.isValid(realm, alice, new UserCredentialModel(null, OTPCredentialModel.TYPE, "secret")));
    }

    @Test
    void checksSha256PasswordsStoredInUpperCase() {
        JdbcUserStorageProvider provider = provider("SHA-256");
        UserModel bob = provider.getUserByUsername(realm, "bob");
        assertTrue(provider.isValid(realm, bob, UserCredentialModel.password("secret")));
        assertFalse(provider.isValid(realm, bob, UserCredentialModel.password("wrong")));
    }

    @Test
    void unknownHashAlgorithmRejectsEveryPassword() {
        JdbcUserStorageProvider provider = provider("MD5");
        // With MD5 configured, a correct password yields false rather than an exception.
        assertFalse(provider.isValid(realm, provider.getUserByUsername(realm, "bob"), UserCredentialModel.password("secret")));
    }

    @Test
    void checksPasswordsOfCachedUsers() {
        JdbcUserStorageProvider provider = provider("BCrypt");
        CachedUserModel cached = mock(CachedUserModel.class);
        // A real map is returned so that onCache has somewhere to store the loaded data. isValid
        // on the cached model can then check the password without the original model.
        when(cached.getCachedWith()).thenReturn(new ConcurrentHashMap<>());
        provider.onCache(realm, cached, provider.getUserByUsername(realm, "alice"));
        assertTrue(provider.isValid(realm, cached, UserCredentialModel.password("secret")));
    }
}
