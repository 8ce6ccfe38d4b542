/*
 * Provides persistent remember-me login for Spring Security and clears it on logout. When a
 * successful login requests it, loginSuccess stores a token holding the username, a random series
 * and a SHA-1 signature over series, key and username, and sends a cookie carrying series:key.
 * autoLogin later finds the token by its series, recomputes the signature from the cookie key,
 * checks the token's age and the account state, refreshes the stored date and returns a
 * UserAuthentication naming the user. While an additional security filter has not passed, a
 * session flag postpones creation of the cookie. logout deletes the user's tokens and clears the
 * cookie.
 */
package si.elmevo.common.web.security.impl;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Random;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.codec.Hex;
import org.springframework.security.web.authentication.RememberMeServices;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;

import si.elmevo.common.web.servlet.security.AdditionalSecurityFilter;

public class TokenBasedRememberMeService implements RememberMeServices, LogoutHandler
{
	private static final Logger log = LoggerFactory.getLogger(TokenBasedRememberMeService.class);

	/**
	 * Session attribute marking a remember-me request that a not-yet-passed additional security
	 * filter has postponed; while it is present, a later loginSuccess proceeds without the request
	 * parameter.
	 */
	private static final String ATTRIBUTE_LAZY = "TBRMS_lazy";

	private PersistentTokenRepository persistentTokenRepository;
	private UserDetailsService userDetailsService;
	private String cookiePrefix = "";
	/**
	 * Seconds; 1209600 is 14 days. Sets both the cookie max age and, multiplied by 1000, how long
	 * after its stored date a token is accepted.
	 */
	private int cookieExpiryTime = 1209600;
	/**
	 * Null makes the cookie path follow the context path, see getCookiePath.
	 */
	private String cookiePath = null;
	/**
	 * Only the presence of this request parameter is checked, never its value.
	 */
	private String parameterName = "remember_me";

	private AdditionalSecurityFilter[] additionalSecurityFilters;

	public void setPersistentTokenRepository(PersistentTokenRepository persistentTokenRepository)
	{
		this.persistentTokenRepository = persistentTokenRepository;
	}

	public void setUserDetailsService(UserDetailsService userDetailsService)
	{
		this.userDetailsService = userDetailsService;
	}

	public void setCookiePrefix(String cookiePrefix)
	{
		this.cookiePrefix = cookiePrefix;
	}

	public void setCookieExpiryTime(int cookieExpiryTime)
	{
		this.cookieExpiryTime = cookieExpiryTime;
	}

	public void setCookiePath(String cookiePath)
	{
		this.cookiePath = cookiePath;
	}

	private String getCookieName()
	{
		return cookiePrefix + "REMEMBER_ME";
	}

	public void setParameterName(String parameterName)
	{
		this.parameterName = parameterName;
	}

	public void setAdditionalSecurityFilters(AdditionalSecurityFilter[] additionalSecurityFilters)
	{
		this.additionalSecurityFilters = additionalSecurityFilters;
	}

	public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication)
	{
		if (authentication != null)
		{
			// Removes every token of the user, so other remembered browsers lose their cookie
			// login as well.
			persistentTokenRepository.removeUserTokens(retrieveUserName(authentication));
		}
		cancelCookie(request, response);
	}

	public Authentication autoLogin(HttpServletRequest request, HttpServletResponse response)
	{
		Cookie cookie = extractRememberMeCookie(request);
		if (cookie == null)
		{
			return null;
		}
		String cookieValue = cookie.getValue();
		if (cookieValue == null)
		{
			return null;
		}
		// The cookie value is series:key; parts after a second colon are ignored, and an empty
		// value yields an empty series.
		String[] cookieValueParts = cookieValue.split(":");
		String series = cookieValueParts[0];
		String key = cookieValueParts.length > 1 ? cookieValueParts[1] : null;
		if ((series == null) || (series.isEmpty()))
		{
			log.error("Series is empty");
			return null;
		}
		if ((key == null) || (key.isEmpty()))
		{
			log.error("Key is empty");
			return null;
		}
		PersistentRememberMeToken token = persistentTokenRepository.getTokenForSeries(series);
		if (token == null)
		{
			return null;
		}
		String username = token.getUsername();
		// The stored token keeps only the signature, so the cookie key must hash, together with
		// series and username, to the same hex SHA-1 value.
		String signature = makeTokenSignature(series, key, username);
		if (!(signature.equals(token.getTokenValue())))
		{
			log.error("Token signature is invalid");
			return null;
		}
		// The cast keeps the product in long; with the default the window ends 1209600000 ms after
		// the token's last date.
		long validTo = token.getDate().getTime() + (long) cookieExpiryTime * 1000L;
		if (validTo < System.currentTimeMillis())
		{
			log.error("Token validity expired");
			return null;
		}
		UserDetails userDetails;
		try
		{
			userDetails = userDetailsService.loadUserByUsername(username);
		}
		catch (UsernameNotFoundException e)
		{
			log.error("User not found");
			return null;
		}
		if (!userDetails.isEnabled())
		{
			log.error("User is not enabled");
			return null;
		}
		if (!userDetails.isAccountNonExpired())
		{
			log.error("Account is expired");
			return null;
		}
		if (!userDetails.isAccountNonLocked())
		{
			log.error("Account is locked");
			return null;
		}
		if (!userDetails.isCredentialsNonExpired())
		{
			log.error("Account credentials expired");
			return null;
		}
		// Only the date is renewed while series and signature stay the same, so the same cookie
		// keeps working and the validity window slides forward from this use.
		persistentTokenRepository.updateToken(series, signature, Calendar.getInstance().getTime());
		UserAuthentication userAuthentication = new UserAuthentication();
		userAuthentication.setUsername(username);
		// Re-sends the existing cookie with a fresh max age so the expiry in the browser moves
		// along with the stored date.
		cookie.setMaxAge(cookieExpiryTime);
		cookie.setPath(getCookiePath(request));
		cookie.setSecure(request.isSecure());
		response.addCookie(cookie);
		if (additionalSecurityFilters != null)
		{
			for (AdditionalSecurityFilter additionalSecurityFilter : additionalSecurityFilters)
			{
				additionalSecurityFilter.addUserAuthenticatedFlag(request);
			}
		}
		// The result carries only the username and is not yet marked authenticated;
		// UserAuthenticationProvider completes it through a username lookup.
		return userAuthentication;
	}

	public void loginFail(HttpServletRequest request, HttpServletResponse response)
	{
		cancelCookie(request, response);
	}

	public void loginSuccess(HttpServletRequest request, HttpServletResponse response,
	    Authentication successfulAuthentication)
	{
		// getSession creates a session when none exists, because the lazy flag may need storing.
		HttpSession httpSession = request.getSession();
		if (request.getParameter(parameterName) == null && httpSession.getAttribute(ATTRIBUTE_LAZY) == null)
		{
			log.trace("No remember me parameter present");
			return;
		}
		String username = retrieveUserName(successfulAuthentication);
		// A UsernameNotFoundException is not caught here and propagates to the caller.
		UserDetails userDetails = userDetailsService.loadUserByUsername(username);
		if (userDetails == null)
		{
			log.error("User details are null");
			return;
		}
		if (additionalSecurityFilters != null)
		{
			for (AdditionalSecurityFilter additionalSecurityFilter : additionalSecurityFilters)
			{
				// The first filter that reports the user as not yet authenticated postpones the
				// cookie: the lazy flag is stored, and a later loginSuccess call retries once
				// every filter passes.
				if (!additionalSecurityFilter.isUserAuthenticated(request))
				{
					log.trace("Setting lazy flag");
					httpSession.setAttribute(ATTRIBUTE_LAZY, Boolean.TRUE);
					return;
				}
			}
		}
		// Series and key are each 100 characters from a 36-character alphabet; only the series is
		// stored as it is.
		String series = generateRandomKey(100);
		String key = generateRandomKey(100);
		String signature = makeTokenSignature(series, key, username);
		if (signature == null)
		{
			log.error("Signature is null");
			return;
		}
		PersistentRememberMeToken token = new PersistentRememberMeToken(username, series, signature, Calendar
		    .getInstance().getTime());
		persistentTokenRepository.createNewToken(token);
		String cookieValue = series + ":" + key;
		log.trace("Setting remember me cookie");
		setCookie(cookieValue, request, response);
		// Clearing the flag stops later logins in this session from creating tokens without the
		// parameter.
		httpSession.removeAttribute(ATTRIBUTE_LAZY);
	}

	private String retrieveUserName(Authentication authentication)
	{
		if (authentication.getPrincipal() instanceof UserDetails)
		{
			// User and any other UserDetails give their user name.
			return ((UserDetails) authentication.getPrincipal()).getUsername();
		}
		// Other principals, such as the String principal of UserAuthentication, are read through
		// toString.
		return authentication.getPrincipal().toString();
	}

	private void setCookie(String cookieValue, HttpServletRequest request, HttpServletResponse response)
	{
		Cookie cookie = new Cookie(getCookieName(), cookieValue);
		cookie.setMaxAge(cookieExpiryTime);
		cookie.setPath(getCookiePath(request));
		cookie.setSecure(request.isSecure());
		response.addCookie(cookie);
	}

	private void cancelCookie(HttpServletRequest request, HttpServletResponse response)
	{
		Cookie cookie = new Cookie(getCookieName(), null);
		// A max age of 0 tells the browser to delete the cookie, and the path must match the one
		// setCookie used so the same cookie is hit.
		cookie.setMaxAge(0);
		cookie.setPath(getCookiePath(request));
		response.addCookie(cookie);
	}

	private static final char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

	private Random random = new SecureRandom();

	private String generateRandomKey(int length)
	{
		StringBuilder series = new StringBuilder(length);
		for (int i = 0; i < length; i++)
		{
			// Locks the shared generator for each character so that concurrent requests do not
			// interleave their calls on it.
			synchronized (random)
			{
				series.append(chars[random.nextInt(chars.length)]);
			}
		}
		return series.toString();
	}

	private String makeTokenSignature(String series, String key, String username)
	{
		String signature = null;
		try
		{
			String data = series + ":" + key + ":" + username;
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			// Hex-encoded SHA-1 of series:key:username, 40 characters long; any exception is
			// logged and null is returned.
			signature = new String(Hex.encode(digest.digest(data.getBytes("UTF8"))));
		}
		catch (Exception e)
		{
			log.error("Error generating signature", e);
		}
		return signature;
	}

	private String getCookiePath(HttpServletRequest request)
	{
		if (cookiePath != null)
		{
			return cookiePath;
		}
		String contextPath = request.getContextPath();
		// An application at the root has an empty context path, so / is used instead; /app stays
		// /app.
		return contextPath.length() > 0 ? contextPath : "/";
	}

	private Cookie extractRememberMeCookie(HttpServletRequest request)
	{
		Cookie[] cookies = request.getCookies();
		if ((cookies == null) || (cookies.length == 0))
		{
			return null;
		}
		String cookieName = getCookieName();
		for (Cookie cookie : cookies)
		{
			if (cookieName.equals(cookie.getName()))
			{
				return cookie;
			}
		}
		return null;
	}
}
