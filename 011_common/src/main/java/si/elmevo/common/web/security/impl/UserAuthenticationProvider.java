/*
 * Resolves two kinds of login request against UserDatabase. A UserAuthentication that is not yet
 * authenticated, such as the one autoLogin returns, is completed by a username lookup. A
 * UsernamePasswordAuthenticationToken is checked by username and password and replaced by a new
 * UserAuthentication. Both paths attach the user record, fresh LoginDetails and the authorities
 * from the database, then mark the result authenticated. Any failure, including a thrown
 * exception, ends in null.
 */
package si.elmevo.common.web.security.impl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;

import si.elmevo.common.web.security.UserData;
import si.elmevo.common.web.security.UserDatabase;

public class UserAuthenticationProvider implements AuthenticationProvider
{
	private static final Logger log = LoggerFactory.getLogger(UserAuthenticationProvider.class);

	private UserDatabase userDatabase;

	public void setUserDatabase(UserDatabase userDatabase)
	{
		this.userDatabase = userDatabase;
	}

	public Authentication authenticate(Authentication authentication) throws AuthenticationException
	{
		log.debug("Checking authorization [{}]", authentication);
		// An object that is already authenticated is returned unchanged without any lookup.
		if (authentication.isAuthenticated())
		{
			return authentication;
		}
		else if (authentication instanceof UserAuthentication)
		{
			try
			{
				log.debug("Authenticating via login UserAuthentication");
				UserAuthentication userAuthentication = (UserAuthentication) authentication;
				String username = userAuthentication.getPrincipal();
				if (username == null)
				{
					log.debug("Username is null");
					return null;
				}
				// No password is checked on this path; the username from the principal alone
				// identifies the user.
				UserData userData = userDatabase.getUserByUsername(username);
				if (userData == null)
				{
					log.debug("User data not found for username [{}]", username);
					return null;
				}
				userAuthentication.setAuthenticated(true);
				userAuthentication.setUserData(userData);
				userAuthentication.setDetails(new LoginDetails());
				List<GrantedAuthority> grantedAuthoritys = userDatabase.getGrantedAuthoritys(userData);
				userAuthentication.getAuthorities().addAll(grantedAuthoritys);
				return userAuthentication;
			}
			catch (Exception e)
			{
				log.error("Error while authenticating", e);
			}
		}
		else if (authentication instanceof UsernamePasswordAuthenticationToken)
		{
			try
			{
				if (authentication.getPrincipal() == null || authentication.getCredentials() == null)
				{
					log.debug("Username or password is null");
					return null;
				}
				log.debug("Authenticating via login service");
				String username = authentication.getPrincipal().toString();
				String password = authentication.getCredentials().toString();
				UserData userData = userDatabase.getUserByUsernameAndPassword(username, password);
				if (userData == null)
				{
					log.debug("User data not found for username [{}] and password [****]", username);
					return null;
				}
				UserAuthentication userAuthentication = new UserAuthentication();
				userAuthentication.setAuthenticated(true);
				// The principal becomes the username stored in UserData, which need not match the
				// entered text character for character.
				userAuthentication.setUsername(userData.getUsername());
				userAuthentication.setUserData(userData);
				userAuthentication.setDetails(new LoginDetails());
				List<GrantedAuthority> grantedAuthoritys = userDatabase.getGrantedAuthoritys(userData);
				userAuthentication.getAuthorities().addAll(grantedAuthoritys);
				return userAuthentication;
			}
			catch (Exception e)
			{
				log.debug("Error authenticating", e);
			}
		}
		// Null also covers other token types and caught exceptions.
		return null;
	}

	public boolean supports(Class<?> authentication)
	{
		log.debug("Checking support for authentication [{}]", authentication);
		// isAssignableFrom is called on the argument, so it matches when the argument is one of
		// the two classes or a supertype such as Authentication, but not a subclass of them.
		return (authentication.isAssignableFrom(UsernamePasswordAuthenticationToken.class) || authentication
		    .isAssignableFrom(UserAuthentication.class));
	}
}
