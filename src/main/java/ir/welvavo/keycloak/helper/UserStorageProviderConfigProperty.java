/*
 * Defines, once per class load, the settings an administrator fills in for the JDBC user store and
 * hands that list to the factory. They cover the database connection, the lookup query, the three
 * column names with their defaults, and the password hash algorithm.
 */
package ir.welvavo.keycloak.helper;

import ir.welvavo.keycloak.model.ConfigKeys;

import java.util.Arrays;
import java.util.List;

import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.provider.ProviderConfigurationBuilder;

public class UserStorageProviderConfigProperty {
    /**
     * Each name is a ConfigKeys entry read back elsewhere: the connection settings by
     * ConnectionCreator, the column names by UserModelMapper, and the query and hash algorithm by
     * the provider. The database password is marked secret. The query must take the username as
     * its only parameter and return the username and password columns named here; any other column
     * becomes a user attribute. The hash list offers exactly the two values isValid recognises,
     * with BCrypt as the default.
     */
    private static final List<ProviderConfigProperty> configProperties = ProviderConfigurationBuilder.create()
            .property()
            .name(ConfigKeys.dbUrl)
            .type(ProviderConfigProperty.STRING_TYPE)
            .required(true)
            .label("JDBC URL")
            .helpText("JDBC URL")
            .add()
            .property()
            .name(ConfigKeys.dbUsername)
            .type(ProviderConfigProperty.STRING_TYPE)
            .required(true)
            .label("db username")
            .helpText("database username")
            .add()
            .property()
            .name(ConfigKeys.dbPassword)
            .type(ProviderConfigProperty.PASSWORD)
            .required(true)
            .secret(true)
            .label("db password")
            .helpText("database password")
            .add()
            .property()
            .name(ConfigKeys.findUserQuery)
            .type(ProviderConfigProperty.TEXT_TYPE)
            .required(true)
            .label("findUserQuery")
            .helpText("jdbc query for find user by username")
            .add()
            .property()
            .name(ConfigKeys.usernameColumn)
            .type(ProviderConfigProperty.STRING_TYPE)
            .required(true)
            .label("username Column")
            .defaultValue("user_name")
            .helpText("Column name that holds the usernames")
            .add()
            .property()
            .name(ConfigKeys.passwordColumn)
            .type(ProviderConfigProperty.STRING_TYPE)
            .required(true)
            .label("password Column")
            .defaultValue("password")
            .helpText("Column name that holds the passwords")
            .add()
            .property()
            .name(ConfigKeys.enabledColumn)
            .type(ProviderConfigProperty.STRING_TYPE)
            .required(true)
            .label("enabled Column")
            .defaultValue("enabled_flg")
            .helpText("Column name for detect user is enabled")
            .add()
            .property()
            .name(ConfigKeys.hashAlgorithm)
            .required(true)
            .type(ProviderConfigProperty.LIST_TYPE)
            .label("Hash Algorithm")
            .defaultValue(ConfigKeys.HashAlgorithms.BCrypt.getVal())
            .options(Arrays.asList(ConfigKeys.HashAlgorithms.BCrypt.getVal(), ConfigKeys.HashAlgorithms.SHA256.getVal()))
            .helpText("Algorithm used for password hashing")
            .add()
            .build();

    public static List<ProviderConfigProperty> configProperties() {
        // Every call returns the same list instance, built when the class loads.
        return configProperties;
    }
}
