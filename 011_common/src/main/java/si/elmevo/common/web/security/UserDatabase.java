/*
 * Lookup contract used by UserAuthenticationProvider: fetch a user by name, with or without a
 * password, and list that user's granted authorities.
 */
package si.elmevo.common.web.security;

import java.util.List;

import org.springframework.security.core.GrantedAuthority;

public interface UserDatabase
{
	public UserData getUserByUsernameAndPassword(String username, String password);

	public UserData getUserByUsername(String username);

	public List<GrantedAuthority> getGrantedAuthoritys(UserData userData);
}
