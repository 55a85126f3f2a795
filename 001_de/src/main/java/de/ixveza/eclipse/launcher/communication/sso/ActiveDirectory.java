package de.ixveza.eclipse.launcher.communication.sso;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Reads the attributes of a domain account from the Active Directory of the domain the current
 * Windows user is logged on to (JNDI LDAP, authenticated with the logon's Kerberos ticket).
 */
public final class ActiveDirectory {

    private ActiveDirectory() {
    }


    /**
     * Windows sets USERDNSDOMAIN for users logged on to a domain.
     */
    public static boolean isLocalMachinePossibleDomainMember() {
        return getDomain() != null;
    }


    /**
     * Fills the requested attributes of <code>userInfo</code> from the first account whose
     * <code>attribute</code> equals <code>value</code>; attributes not found stay null.
     */
    public static UserInfo query(UserInfo userInfo, String attribute, String value) throws NamingException {
        String domain = getDomain();
        if (domain == null) {
            throw new NamingException("Not logged on to a domain");
        }

        Hashtable<String, String> environment = new Hashtable<>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, "ldap://" + domain);
        environment.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");

        DirContext context = new InitialDirContext(environment);
        try {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(userInfo.getAttributes().toArray(new String[0]));

            // The value is passed as a filter argument, so it is escaped by the directory context.
            String searchBase = "DC=" + domain.replace(".", ",DC=");
            NamingEnumeration<SearchResult> results = context.search(searchBase,
                    "(&(objectClass=user)(" + attribute + "={0}))", new Object[] { value }, controls);

            userInfo.reset();
            if (results.hasMore()) {
                Attributes attributes = results.next().getAttributes();
                for (String name : userInfo.getAttributes()) {
                    Attribute found = attributes.get(name);
                    if (found != null && found.get() != null) {
                        userInfo.set(name, found.get().toString());
                    }
                }
            }
            results.close();
            return userInfo;
        }
        finally {
            context.close();
        }
    }


    private static String getDomain() {
        String domain = System.getenv("USERDNSDOMAIN");
        return domain == null || domain.isEmpty() ? null : domain;
    }
}
