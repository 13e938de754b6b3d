/*
 * Registers the JDBC user store with Keycloak under the id jdbc-find-users and supplies its admin
 * settings. It checks a new configuration by opening a real database connection and builds one
 * JdbcUserStorageProvider per session.
 */
package ir.welvavo.keycloak;

import ir.welvavo.keycloak.helper.ConnectionCreator;
import ir.welvavo.keycloak.helper.UserStorageProviderConfigProperty;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.component.ComponentModel;
import org.keycloak.component.ComponentValidationException;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.storage.UserStorageProviderFactory;

public class JdbcUserStorageProviderFactory implements UserStorageProviderFactory<JdbcUserStorageProvider> {
    public static final String PROVIDER_NAME = "jdbc-find-users";
    private static final Logger logger = Logger.getLogger(JdbcUserStorageProviderFactory.class);

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        return UserStorageProviderConfigProperty.configProperties();
    }

    @Override
    public String getId() {
        return PROVIDER_NAME;
    }

    @Override
    public void validateConfiguration(KeycloakSession session, RealmModel realm, ComponentModel model) throws ComponentValidationException {
        // Saving the settings opens a real connection with the given URL and credentials. Any
        // failure becomes a ComponentValidationException, so a database that can't be reached is
        // rejected when the settings are saved.
        try (Connection connection = new ConnectionCreator(model).get()) {
            // Asks the driver to check the connection, waiting at most three seconds.
            connection.isValid(3);
        } catch (SQLException ex) {
            logger.error(ex.getMessage(), ex);
            logger.error("SQLState: " + ex.getSQLState());
            logger.error("VendorError: " + ex.getErrorCode());
            throw new ComponentValidationException(ex.getMessage());
        } catch (RuntimeException ex) {
            // ConnectionCreator has logged the SQLException it wraps.
            throw new ComponentValidationException(ex.getCause().getMessage());
        }
    }


    @Override
    public JdbcUserStorageProvider create(KeycloakSession session, ComponentModel model) {
        // Each provider gets the session and the component config it reads all its settings from.
        return new JdbcUserStorageProvider(session, model);
    }
}
