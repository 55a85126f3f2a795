package de.ixveza.eclipse.launcher.communication.sso;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Objects of this class are able to store names and values of user attributes
 * known to be defined on a system's user data (i.e. domain users in Active
 * Directory).<br>
 * <br>
 * An {@link UserInfo} object must first declare what attributes should be
 * retrieved by a specific search (e.g. in {@link ActiveDirectory}) by
 * invoking {@link #request(String[])}. The results of the search will be stored
 * inside the instance so that the requested attributes can be retrieved via the
 * {@link #get(String)} method. Calling {@link #reset()} will remove all
 * previously retrieved attribute values, while keeping the collection of
 * requested attributes intact.
 */
public class UserInfo {

    /** Attributes known to be available on most windows/domain objects */
    public static enum StandardAttributes {
        /** CN=<ID>,OU=<LOCATION>,DC=<DOMAIN> */
        DISTINGUISHED_NAME("distinguishedName"),
        /** <ID>@<DOMAIN> */
        USER_PRINCIPAL_NAME("userPrincipalName"),
        /** <ID> */
        COMMON_NAME("cn"),
        /** <ID> */
        SAM_ACCOUNT_NAME("sAMAccountName"),
        /** <ID>@<MAIL_DOMAIN> */
        MAIL("mail"),
        /** <FIRSTNAME> <LASTNAME> */
        DISPLAY_NAME("displayName"),
        /** <LASTNAME> */
        SURNAME("sn"),
        /** <FIRSTNAME> */
        GIVEN_NAME("givenName");


        private final String attributeName;


        private StandardAttributes(String attributeName) {
            this.attributeName = attributeName;
        }


        public String attributeName() {
            return this.attributeName;
        }
    }




    /**
     * Keys are the requested attribute names in request order. A null value means requested but
     * not found.
     */
    private final Map<String, String> attributes;


    public UserInfo() {
        this.attributes = new LinkedHashMap<>();
    }


    public UserInfo request(String... attributes) {
        for (String attr : attributes) {
            request(attr);
        }
        return this;
    }


    public UserInfo request(String attribute) {
        // Requesting again keeps an already retrieved value instead of resetting it to null.
        if (!this.attributes.containsKey(attribute)) {
            this.attributes.put(attribute, null);
        }
        return this;
    }


    public UserInfo request(StandardAttributes attribute) {
        return request(attribute.attributeName());
    }


    public UserInfo request(StandardAttributes... attributes) {
        for (StandardAttributes attr : attributes) {
            request(attr.attributeName());
        }
        return this;
    }


    public boolean isRequested(String attribute) {
        return this.attributes.containsKey(attribute);
    }


    public boolean isRequested(StandardAttributes attribute) {
        return this.attributes.containsKey(attribute.attributeName());
    }


    /**
     * Returns false both for attributes never requested and for requested ones without a value.
     */
    public boolean isDefined(String attribute) {
        return this.attributes.get(attribute) != null;
    }


    public boolean isDefined(StandardAttributes attribute) {
        return isDefined(attribute.attributeName());
    }


    /**
     * Values become null but the keys stay, so the same object can be reused for another query.
     */
    public void reset() {
        for (Map.Entry<String, String> entry : this.attributes.entrySet()) {
            entry.setValue(null);
        }
    }


    public String get(String attribute) {
        return this.attributes.get(attribute);
    }


    public String get(StandardAttributes attribute) {
        return get(attribute.attributeName());
    }


    /**
     * Adds the attribute even if it was not requested before.
     */
    public void set(String attribute, String value) {
        this.attributes.put(attribute, value);
    }


    public void put(StandardAttributes attribute, String value) {
        set(attribute.attributeName(), value);
    }


    /**
     * keySet is a live view of the map, so removing from it removes the attribute.
     */
    public Set<String> getAttributes() {
        return this.attributes.keySet();
    }


    /**
     * Returns the backing map itself, so changes to it affect this object.
     */
    public Map<String, String> map() {
        return this.attributes;
    }
}
