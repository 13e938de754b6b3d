/*
 * Represents one externally stored user as a read-only Keycloak user. The username, password value
 * and enabled flag are fixed at construction. Attributes live in a local multivalued map seeded
 * with the username, and the overridden attribute reads use that map instead of the base class's
 * federated storage.
 */
package ir.welvavo.keycloak.model;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.keycloak.common.util.MultivaluedHashMap;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.storage.adapter.AbstractUserAdapterFederatedStorage;

public class CustomUserModel extends AbstractUserAdapterFederatedStorage {
    private final String username;
    private final String password;
    private final boolean enabled;
    private final MultivaluedHashMap<String, String> attributes;

    public CustomUserModel(String username, String password, boolean enabled, Map<String, List<String>> extraUserAttributes, KeycloakSession session, RealmModel realm, ComponentModel componentModel) {
        super(session, realm, componentModel);
        this.username = username;
        this.password = password;
        this.enabled = enabled;
        attributes = new MultivaluedHashMap<>();
        // The username goes in before the extra attributes, so a USERNAME entry in
        // extraUserAttributes replaces it, because putAll overwrites whole value lists.
        attributes.add(UserModel.USERNAME, getUsername());
        attributes.putAll(extraUserAttributes);
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
    }

    public String getPassword() {
        return password;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public Map<String, List<String>> getAttributes() {
        return attributes;
    }

    @Override
    public String getFirstAttribute(String name) {
        return attributes.getFirst(name);
    }

    @Override
    public Stream<String> getAttributeStream(String name) {
        List<String> value = attributes.get(name);
        // A missing attribute yields an empty stream, not null.
        return value != null ? value.stream() : Stream.empty();
    }
}
