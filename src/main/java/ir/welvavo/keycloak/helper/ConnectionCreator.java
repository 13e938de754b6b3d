/*
 * Opens JDBC connections using the URL, username and password from a user store's component
 * config, which are read once when the creator is built.
 */
package ir.welvavo.keycloak.helper;

import ir.welvavo.keycloak.model.ConfigKeys;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.function.Supplier;

import org.jboss.logging.Logger;
import org.keycloak.common.util.MultivaluedHashMap;
import org.keycloak.component.ComponentModel;

public class ConnectionCreator implements Supplier<Connection> {
    private static final Logger logger = Logger.getLogger(ConnectionCreator.class);

    final String dbUrl;
    final String dbUsername;
    final String dbPassword;

    public ConnectionCreator(ComponentModel componentModel) {
        MultivaluedHashMap<String, String> config = componentModel.getConfig();
        dbUrl = config.getFirst(ConfigKeys.dbUrl);
        dbUsername = config.getFirst(ConfigKeys.dbUsername);
        dbPassword = config.getFirst(ConfigKeys.dbPassword);
    }

    @Override
    public Connection get() {
        try {
            // Each call opens a new connection through DriverManager, which picks a driver that
            // accepts the URL. The caller owns that connection and must close it.
            return DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
        } catch (SQLException ex) {
            // Only the URL is logged here; the credentials are not.
            logger.debugf("try connect to database [%s]", dbUrl);
            logger.error(ex.getMessage(), ex);
            logger.error("SQLState: " + ex.getSQLState());
            logger.error("VendorError: " + ex.getErrorCode());
            // Connection failures are rethrown unchecked, with the SQLException as the cause.
            throw new RuntimeException(ex);
        }
    }
}
