/*
 * Adds a check of a username and password pair to directory searching.
 */
package si.elmevo.common.ldap;

public interface LdapAuthenticationClient extends LdapClient {

	boolean authenticateUser(String username, String password);

}
