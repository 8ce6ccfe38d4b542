/*
 * Holds connection settings for an LDAP directory, which afterPropertiesSet validates and turns
 * into a JNDI environment. That method must run, as a Spring InitializingBean callback or by hand,
 * before any search. Every search opens a new context with that environment, reads all results
 * into a list and closes the context, so no connection is kept between calls. The shorter search
 * overloads fill in the configured base and subtree scope, then delegate to the four-argument
 * version.
 */
package si.elmevo.common.ldap;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class LdapClientImpl implements InitializingBean, LdapClient {

	private final static Logger log = LoggerFactory.getLogger(LdapClientImpl.class);

	/**
	 * When set, this takes precedence over hostname and port.
	 */
	private String providerUrl = null;
	private String hostname = null;
	private int port = 389;
	private String username = null;
	private String password = null;
	private String searchBase = null;

	/**
	 * Built once in afterPropertiesSet and shared by all searches; it is null until then.
	 */
	private Hashtable<String, Object> env;

	public void setProviderUrl(String providerUrl) {
		this.providerUrl = providerUrl;
	}

	/**
	 * After initialisation this also returns a URL built from hostname and port, which the
	 * authentication subclasses use for user binds.
	 */
	public String getProviderUrl() {
		return providerUrl;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSearchBase(String searchBase) {
		this.searchBase = searchBase;
	}

	@Override
	public void afterPropertiesSet() throws Exception {

		if(providerUrl == null && hostname == null) {
			throw new IllegalArgumentException("Property 'providerUrl' or 'hostname' is required");
		}

		if(searchBase == null) {
			throw new IllegalArgumentException("Property 'searchBase' is required");
		}

		if(providerUrl == null) {
			providerUrl = "ldap://" + hostname + ":" + port;
			log.debug("Generated provider url: [{}]", providerUrl);
		}

		env = new Hashtable<String, Object>();
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, providerUrl);

		// Without a username or password no principal or credentials are set on the context.
		if(username != null) {
			env.put(Context.SECURITY_PRINCIPAL, username);
		}

		if(password != null) {
			env.put(Context.SECURITY_CREDENTIALS, password);
		}

		// checks the server and credentials at start; each search opens its own context
		new InitialLdapContext(env, null).close();

	}

	@Override
	public List<SearchResult> search(String searchFilter) {
		SearchControls searchControls = new SearchControls();
		// Subtree scope replaces the one-level default, so entries anywhere below the base are
		// found.
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		return this.search(searchBase, searchFilter, searchControls);
	}

	@Override
	public List<SearchResult> search(String searchBase, String searchFilter) {
		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		return this.search(searchBase, searchFilter, searchControls);
	}

	@Override
	public List<SearchResult> search(String searchFilter, SearchControls searchControls) {
		return this.search(searchBase, searchFilter, searchControls);
	}

	@Override
	public List<SearchResult> search(String searchBase, String searchFilter, SearchControls searchControls) {

		LdapContext ctx = null;

		try {

			List<SearchResult> searchResults = new LinkedList<>();

			// A new context per call means each search binds again with the configured
			// credentials.
			ctx = new InitialLdapContext(env, null);

			NamingEnumeration<SearchResult> results = ctx.search(searchBase, searchFilter, searchControls);

			// All results are read before the context is closed in finally.
			while(results.hasMore()) {
				SearchResult searchResult = results.next();
				searchResults.add(searchResult);
			}

			return searchResults;

		} catch(Exception e) {
			// Any failure, including a malformed filter or an unknown base, reaches callers as a
			// RuntimeException.
			throw new RuntimeException("Error executing ldap search", e);
		} finally {
			if(ctx != null) {
				try {
					ctx.close();
				} catch(Exception e) {
					// Close failures are only logged, so they never replace the returned results.
					log.debug("Error closing ldap context", e);
				}
			}
		}

	}

}
