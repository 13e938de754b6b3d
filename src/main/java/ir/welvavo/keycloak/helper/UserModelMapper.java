/*
 * Turns the result of the user lookup query into a CustomUserModel. The names of the username,
 * password and enabled columns are read from config once, at construction. They are matched
 * against the result's column names without regard to case. Only the first row counts, and every
 * unmatched column is kept as a single-valued user attribute, so the query decides which extra
 * attributes a user gets.
 */
package ir.welvavo.keycloak.helper;

import ir.welvavo.keycloak.model.ConfigKeys;
import ir.welvavo.keycloak.model.CustomUserModel;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.utils.StringUtil;

public class UserModelMapper {
    private static final Logger logger = Logger.getLogger(UserModelMapper.class);

    /**
     * These config values must equal, ignoring case, the column names the lookup query returns.
     */
    final String usernameColumn;
    final String passwordColumn;
    final String enabledColumn;

    private final KeycloakSession keycloakSession;
    private final ComponentModel componentModel;

    public UserModelMapper(KeycloakSession keycloakSession, ComponentModel componentModel) {
        this.keycloakSession = keycloakSession;
        this.componentModel = componentModel;
        usernameColumn = getConfig(ConfigKeys.usernameColumn);
        passwordColumn = getConfig(ConfigKeys.passwordColumn);
        enabledColumn = getConfig(ConfigKeys.enabledColumn);
    }

    public CustomUserModel map(RealmModel realm, ResultSet resultSet) throws SQLException {
        Map<String, List<String>> extraUserAttributes = new HashMap<>();
        String username = null;
        String password = null;
        boolean enabled = false;

        ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
        int columnCount = resultSetMetaData.getColumnCount();
        // Only the first row is read. With no rows there is no such user.
        if (!resultSet.next()) {
            return null;
        }
        // Known columns fill the user fields; every other column becomes a user attribute
        for (int i = 1; i <= columnCount; i++) {
            String columnName = resultSetMetaData.getColumnName(i);
            if (usernameColumn.equalsIgnoreCase(columnName)) {
                username = resultSet.getString(i);
            } else if (passwordColumn.equalsIgnoreCase(columnName)) {
                password = resultSet.getString(i);
            } else if (enabledColumn.equalsIgnoreCase(columnName)) {
                // getBoolean gives false for SQL NULL, so a null flag reads as a disabled user.
                enabled = resultSet.getBoolean(i);
            } else {
                Object colVal = resultSet.getObject(i);
                // With the default settings, a row with columns user_name, password, enabled_flg
                // and email yields the attribute email holding its value as a one-item list. A
                // NULL value is stored as a null entry rather than an empty list.
                extraUserAttributes.put(columnName,
                        colVal == null ? null : Collections.singletonList(colVal.toString()));
            }
        }

        // A row without a username or password means the query or the column settings don't fit
        // each other. That case is reported as an SQL error instead of returning a user.
        if (StringUtil.isNullOrEmpty(username) || StringUtil.isNullOrEmpty(password)) {
            throw new SQLException("invalid query string for search user");
        }

        logger.debugf("create userModel with username=%s \n", username);
        return new CustomUserModel(username, password, enabled, extraUserAttributes, keycloakSession, realm, componentModel);
    }

    private String getConfig(String key) {
        return componentModel.getConfig().getFirst(key);
    }
}
