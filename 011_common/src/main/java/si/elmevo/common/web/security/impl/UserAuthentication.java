/*
 * Spring Authentication that carries a username as principal, a UserData record as credentials,
 * LoginDetails as details and a mutable list of authorities. UserAuthenticationProvider fills
 * these in and sets the authenticated flag. getName returns the fixed text UserAuthentication, not
 * the username.
 */
package si.elmevo.common.web.security.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

import si.elmevo.common.web.security.UserData;

public class UserAuthentication implements Authentication
{
	private static final long serialVersionUID = -3764394695664274360L;

	private String username;
	private UserData userData;
	private LoginDetails loginDetails;
	private List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();

	private boolean autenticated = false;

	public void setUserData(UserData userData)
	{
		this.userData = userData;
	}

	public UserData getUserData()
	{
		return userData;
	}

	public String getName()
	{
		return "UserAuthentication";
	}

	/**
	 * Returns the list itself, so the provider adds authorities by calling addAll on it.
	 */
	public Collection<GrantedAuthority> getAuthorities()
	{
		return authorities;
	}

	public UserData getCredentials()
	{
		return userData;
	}

	public LoginDetails getDetails()
	{
		return loginDetails;
	}

	public void setDetails(LoginDetails loginDetails)
	{
		this.loginDetails = loginDetails;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPrincipal()
	{
		return username;
	}

	public boolean isAuthenticated()
	{
		return autenticated;
	}

	public void setAuthenticated(boolean autenticated) throws IllegalArgumentException
	{
		this.autenticated = autenticated;
	}

	@Override
	public String toString()
	{
		// Leaves out the username; userData and loginDetails print through their own toString.
		return "UserAuthentication [userData=" + userData + ", loginDetails=" + loginDetails + ", authorities="
		    + authorities + ", autenticated=" + autenticated + "]";
	}
}
