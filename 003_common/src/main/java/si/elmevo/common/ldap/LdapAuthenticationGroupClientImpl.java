/*
 * Authenticates a user through group membership. It searches the configured base with the group
 * filter and, for each member value of each group, runs a search rooted at that value to read the
 * member's entry. A member whose username attribute equals the given name exactly has its password
 * checked, by default through a simple bind as that entry's DN, otherwise against the stored
 * password attribute. The first success returns true, and errors for one member or one group are
 * logged before moving on.
 */
package si.elmevo.common.ldap;

import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapAuthenticationGroupClientImpl extends LdapClientImpl implements LdapAuthenticationClient {

	private final static Logger log = LoggerFactory.getLogger(LdapAuthenticationGroupClientImpl.class);

	/**
	 * The filter holds no username, so every matching group is fetched and scanned.
	 */
	private String groupSearchFilter = "objectClass=group";
	/**
	 * Each value of this attribute is used as the base DN of a further search.
	 */
	private String memberPropertyName = "member";
	private String usernameAttribute = LdapAttributes.uid;
	private String passwordAttribute = LdapAttributes.userpassword;
	private boolean checkPasswordViaAuth = true;

	public void setGroupSearchFilter(String groupSearchFilter) {
		this.groupSearchFilter = groupSearchFilter;
	}

	public void setMemberPropertyName(String memberPropertyName) {
		this.memberPropertyName = memberPropertyName;
	}

	public void setUsernameAttribute(String usernameAttribute) {
		this.usernameAttribute = usernameAttribute;
	}

	public void setPasswordAttribute(String passwordAttribute) {
		this.passwordAttribute = passwordAttribute;
	}

	public void setCheckPasswordViaAuth(boolean checkPasswordViaAuth) {
		this.checkPasswordViaAuth = checkPasswordViaAuth;
	}

	@Override
	public boolean authenticateUser(String username, String password) {

		if(username == null || username.isEmpty()) {
			return false;
		}

		if(password == null || password.isEmpty()) {
			return false;
		}

		// A failed group search throws a RuntimeException that leaves this method.
		List<SearchResult> groups = search(groupSearchFilter);

		log.trace("Groups found by filter: {}", groups.size());

		for(SearchResult searchResult: groups) {

			try {

				// A group without the member attribute yields null here, and the resulting
				// exception is caught by the group-level handler below.
				List<Object> members = LdapUtil.getAttributeValues(searchResult, memberPropertyName);

				log.trace("Members count: {}", members.size());

				for(Object memberObject: members) {

					try {

						// A member value that is not a String throws ClassCastException, which the
						// member-level handler catches.
						String memberSearch = (String)memberObject;

						log.debug("Cheking member: {}", memberSearch);

						// Subtree scope rooted at the member DN returns the member entry itself
						// and anything beneath it.
						List<SearchResult> memberResult = search(memberSearch, "objectClass=*");

						for(SearchResult memberSearchResult: memberResult) {


							String resultUsername = this.getAttributeAsString(memberSearchResult, usernameAttribute);
							// Exact, case-sensitive comparison; other members of the group are
							// skipped.
							if(resultUsername == null || !resultUsername.equals(username)) {
								continue;
							}

							log.trace("Find username: {}", resultUsername);

							if(!checkPasswordViaAuth) {

								String resultPassword = this.getAttributeAsString(memberSearchResult, passwordAttribute);
								// A mismatch tries the next result rather than returning false.
								if(resultPassword == null || !LdapUtil.checkPassword(password, resultPassword)) {
									continue;
								}

								return true;
							}

							String dn = memberSearchResult.getNameInNamespace();

							log.trace("DN: {}", dn);

							// The bind uses the member's own DN and the given password, not the
							// service account.
							Hashtable<String, Object> env = new Hashtable<String, Object>();
							env.put(Context.SECURITY_AUTHENTICATION, "simple");
							env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
							env.put(Context.PROVIDER_URL, getProviderUrl());
							env.put(Context.SECURITY_PRINCIPAL, dn);
							env.put(Context.SECURITY_CREDENTIALS, password);

							LdapContext ldapContext = null;

							try {

								// Creating the context performs the bind; success means the
								// credentials were accepted.
								ldapContext = new InitialLdapContext(env, null);
								ldapContext.close();

								return true;

							} catch(Exception e) {
								try {
									ldapContext.close();
								} catch(Exception ee) {}
							}

						}

					} catch(Exception e) {
						// Member errors are logged only at trace level so one bad member does not
						// stop the scan.
						log.trace("Error cheking member", e);
					}

				}

			} catch(Exception e) {
				log.error("Error cheking authentication for user", e);
			}

		}

		return false;
	}

	/**
	 * Returns the first value as a String, decoding byte arrays as UTF-8; other types and errors
	 * give null.
	 */
	private String getAttributeAsString(SearchResult searchResult, String attributeName) {

		try {

			Object value = LdapUtil.getAttributeValue(searchResult, attributeName);

			if(value instanceof String) {
				return (String)value;
			}

			if(!(value instanceof byte[])) {
				return null;
			}

			return new String((byte[])value, "UTF-8");

		} catch(Exception e) {
			log.error("Error fetching attribute", e);
			return null;
		}

	}

}
