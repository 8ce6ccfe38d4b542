/*
 * Directory searches that return all results as a list; overloads let callers override the search
 * base and the SearchControls.
 */
package si.elmevo.common.ldap;

import java.util.List;

import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public interface LdapClient {

	List<SearchResult> search(String searchFilter);
	List<SearchResult> search(String searchBase, String searchFilter);
	List<SearchResult> search(String searchFilter, SearchControls searchControls);
	List<SearchResult> search(String searchBase, String searchFilter, SearchControls searchControls);

}
