/*
 * Authenticates a user by searching under the configured base with a filter template. It keeps
 * only entries whose username attribute equals the given name exactly and whose attributes match
 * every configured regular expression, then verifies the password. By default verification is a
 * simple bind as the entry's DN; otherwise the stored password attribute is compared through
 * LdapUtil.checkPassword. The first entry that passes returns true, and an error on one entry is
 * logged before the next is tried. The connection settings and search come from LdapClientImpl, so
 * its afterPropertiesSet must have run first.
 */
package si.elmevo.common.ldap;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.utils.PlaceholderUtil;

public class LdapAuthenticationClientImpl extends LdapClientImpl implements LdapAuthenticationClient {

	private final static Logger log = LoggerFactory.getLogger(LdapAuthenticationClientImpl.class);

	/**
	 * Template in which {username} and {password} are replaced with escaped values; the default
	 * has no placeholder, so every inetOrgPerson under the base is returned and the username is
	 * matched in the loop.
	 */
	private String authSearchFilter = "objectClass=inetOrgPerson";
	private String usernameAttribute = LdapAttributes.uid;
	private String passwordAttribute = LdapAttributes.userpassword;
	/**
	 * Maps an attribute name to a regular expression; each entry must match at least one String
	 * value of that attribute.
	 */
	private Map<String, String> additionalFilters = null;
	/**
	 * True checks the password by binding as the user; false compares it with the stored password
	 * attribute.
	 */
	private boolean checkPasswordViaAuth = true;

	public void setAuthSearchFilter(String authSearchFilter) {
		this.authSearchFilter = authSearchFilter;
	}

	public void setUsernameAttribute(String usernameAttribute) {
		this.usernameAttribute = usernameAttribute;
	}

	public void setPasswordAttribute(String passwordAttribute) {
		this.passwordAttribute = passwordAttribute;
	}

	public void setAdditionalFilters(Map<String, String> additionalFilters) {
		this.additionalFilters = additionalFilters;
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

		// Values are escaped before substitution, so with a template such as (uid={username}) a
		// username a*b searches for the literal a*b rather than a wildcard.
		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("username", escapeFilterValue(username));
		placeholders.put("password", escapeFilterValue(password));

		String userSearchFilter = PlaceholderUtil.replacePlaceHolders(authSearchFilter, placeholders, "{", "}");

		// A failed search throws a RuntimeException that is not caught here and leaves this
		// method.
		List<SearchResult> users = search(userSearchFilter);

		log.trace("Users found by filter: {}", users.size());

		for(SearchResult searchResult: users) {

			log.trace("Cheking: {}", searchResult.getName());

			try {

				String resultUsername = this.getAttributeAsString(searchResult, usernameAttribute);
				// The unescaped name is compared exactly and case-sensitively, since the filter
				// may return entries for other users.
				if(resultUsername == null || !resultUsername.equals(username)) {
					continue;
				}

				log.trace("Find username: {}", resultUsername);

				if(additionalFilters != null && !additionalFilters.isEmpty()) {

					boolean matchesAdditionalFilters = true;

					for(Map.Entry<String, String> entry: additionalFilters.entrySet()) {

						boolean matchesAtLeastOne = false;
						// A null list means the attribute is absent, which fails this filter.
						List<Object> values = LdapUtil.getAttributeValues(searchResult, entry.getKey());

						if(values != null) {
							for(Object attributeValue: values) {

								if(attributeValue == null) {
									continue;
								}

								// Binary values are skipped, so an attribute holding only byte
								// arrays never matches.
								if(!(attributeValue instanceof String)) {
									continue;
								}

								// String.matches needs the whole value to match, so the regex
								// admin does not match the value admins.
								if(((String)attributeValue).matches(entry.getValue())) {
									matchesAtLeastOne = true; 
									break;
								}

							}
						}

						if(!matchesAtLeastOne) {
							matchesAdditionalFilters = false;
							break;
						}

					}

					if(!matchesAdditionalFilters) {
						continue;
					}

				}

				if(!checkPasswordViaAuth) {

					String resultPassword = this.getAttributeAsString(searchResult, passwordAttribute);
					// A mismatch moves on to the next candidate rather than returning false.
					if(resultPassword == null || !LdapUtil.checkPassword(password, resultPassword)) {
						continue;
					}

					return true;
				}

				String dn = searchResult.getNameInNamespace();

				log.trace("DN: {}", dn);

				// A separate environment carries the user's DN and password instead of the service
				// account's credentials.
				Hashtable<String, Object> env = new Hashtable<String, Object>();
				env.put(Context.SECURITY_AUTHENTICATION, "simple");
				env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
				env.put(Context.PROVIDER_URL, getProviderUrl());
				env.put(Context.SECURITY_PRINCIPAL, dn);
				env.put(Context.SECURITY_CREDENTIALS, password);

				LdapContext ldapContext = null;

				try {

					// Creating the context performs the bind, so reaching the next lines means the
					// server accepted the credentials.
					ldapContext = new InitialLdapContext(env, null);
					ldapContext.close();

					return true;

				} catch(Exception e) {
					try {
						ldapContext.close();
					} catch(Exception ee) {}
				}

			} catch(Exception e) {
				log.error("Error cheking authentication for user", e);
			}

		}

		// Reached when no candidate passes or none was found.
		return false;
	}

	// Escapes special characters of an LDAP search filter value (RFC 4515)
	private static String escapeFilterValue(String value) {
		StringBuilder escaped = new StringBuilder();
		// Each listed character becomes a backslash and two hex digits, and all others are copied
		// unchanged, e.g. (a*) becomes \28a\2a\29.
		for(char c: value.toCharArray()) {
			switch(c) {
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Reads only the first value: a String is returned as it is, a byte array is decoded as UTF-8,
	 * any other type gives null, and lookup errors are logged and give null.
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
