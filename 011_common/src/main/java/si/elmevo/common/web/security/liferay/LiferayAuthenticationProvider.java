/*
 * Spring Security provider that checks a username and password against Liferay's user store.
 * authenticate goes through the Liferay companies, or only the one set with setCompanyId, and
 * looks the username up as an email address before comparing the password. On success it puts the
 * user ID and a permission checker in Liferay's thread locals. It then returns an authenticated
 * token whose authorities are the user's role names.
 */
package si.elmevo.common.web.security.liferay;

import com.liferay.portal.NoSuchUserException;
import com.liferay.portal.model.Company;
import com.liferay.portal.model.Role;
import com.liferay.portal.model.User;
import com.liferay.portal.security.auth.PrincipalThreadLocal;
import com.liferay.portal.security.permission.PermissionChecker;
import com.liferay.portal.security.permission.PermissionCheckerFactoryUtil;
import com.liferay.portal.security.permission.PermissionThreadLocal;
import com.liferay.portal.security.pwd.PasswordEncryptorUtil;
import com.liferay.portal.service.CompanyLocalServiceUtil;
import com.liferay.portal.service.RoleServiceUtil;
import com.liferay.portal.service.UserLocalServiceUtil;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * authenticate user from liferay database
 */
public class LiferayAuthenticationProvider implements AuthenticationProvider {
	private static final Logger log = LoggerFactory.getLogger(LiferayAuthenticationProvider.class);
	/**
	 * When this is null, every company is searched; otherwise only the company whose ID equals
	 * this value is searched.
	 */
	private Long companyId = null;

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	/**
	 * An already authenticated token is returned unchanged. The method returns null rather than
	 * throwing for several cases: a token of another type, an inactive or locked user, no matching
	 * company or password, or any exception, which is logged.
	 */
	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		log.debug("Checking authorization {}", authentication);
		// authenticate user and return authenticated Authentication

		if (!authentication.isAuthenticated()) {
			if (authentication instanceof UsernamePasswordAuthenticationToken) {
				try {
					UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = (UsernamePasswordAuthenticationToken) authentication;
					String username = usernamePasswordAuthenticationToken.getPrincipal().toString();
					String password = usernamePasswordAuthenticationToken.getCredentials().toString();

					// Companies are tried in the order the service returns them. An inactive or
					// locked user ends the search with null, while a wrong password moves on to
					// the next company.
					for (Company company : CompanyLocalServiceUtil.getCompanies()) {
						if ((companyId == null) || (company.getCompanyId() == companyId)) {
							// get authenticated user
							User user = null;
							try {
								// The principal's text is used as an email address, so a user
								// found in one company does not block the lookup in the others.
								user = UserLocalServiceUtil.getUserByEmailAddress(company.getCompanyId(), username);

							} catch (NoSuchUserException e) {
								// user is not registered in this company
							}
							// user is not registered in this company, try the next one
							if (user == null)
								continue;
							// user is not active or is locked, refuse access
							if (!user.isActive() || user.isLockout())
								return null;

							boolean passwordValid = false;

							// if password is encrypted we must encrypt this password with user salt
							if (user.isPasswordEncrypted()) {
								log.debug("Password is encrypted");
								// The stored password is passed to encrypt, and the result must
								// match it exactly for the password to count as valid.
								String encryptedPassword = PasswordEncryptorUtil.encrypt(password, user.getPassword());
								passwordValid = user.getPassword().equals(encryptedPassword);
							} else {
								log.debug("Password is not encrypted");
								passwordValid = user.getPassword().equals(password);
							}

							// user was authenticated
							if (passwordValid) {
								// set user in thread
								PrincipalThreadLocal.setName(user.getUserId());
								PermissionChecker permissionChecker = PermissionCheckerFactoryUtil.create(user);
								PermissionThreadLocal.setPermissionChecker(permissionChecker);

								// set user authorities
								List<GrantedAuthority> authorities = new LinkedList<GrantedAuthority>();
								for (Role role : RoleServiceUtil.getUserRoles(user.getUserId())) {
									authorities.add(new SimpleGrantedAuthority(role.getName()));
								}

								// The three-argument constructor marks the token authenticated, so
								// passing it back in returns it at the first check.
								return new UsernamePasswordAuthenticationToken(username, password, authorities);
							}
						}
					}
				} catch (Exception e) {
					log.error("Error while authentication via liferay user database", e);
				}
			} else {
				log.warn("Unsupported authentication {}", authentication);
			}
		} else
			return authentication;

		// unable to authenticate user
		return null;
	}

	@Override
	public boolean supports(Class<?> authentication) {
		log.debug("Checking support for authentication {}", authentication);
		// isAssignableFrom is called on the argument, so this is true for
		// UsernamePasswordAuthenticationToken and its supertypes. For example,
		// Authentication.class gives true.
		return authentication.isAssignableFrom(UsernamePasswordAuthenticationToken.class);
	}
}
