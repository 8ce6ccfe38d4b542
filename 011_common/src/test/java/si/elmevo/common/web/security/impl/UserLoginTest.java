/*
 * Logs a user in two ways: by username and password through UserAuthenticationProvider backed by a
 * small in-memory UserDatabase, and by a remember-me cookie from TokenBasedRememberMeService,
 * whose tokens sit in an in-memory repository. The cookie test follows one token from start to
 * end: issued at login, rejected when altered, accepted by Spring's
 * RememberMeAuthenticationFilter, then cleared at logout, after which an old copy no longer works.
 */
package si.elmevo.common.web.security.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.authentication.rememberme.InMemoryTokenRepositoryImpl;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationFilter;

import si.elmevo.common.web.security.UserData;
import si.elmevo.common.web.security.UserDatabase;

class UserLoginTest
{
	private final UserData joe = () -> "joe";

	private final UserAuthenticationProvider provider = new UserAuthenticationProvider();
	{
		// This instance initializer runs after the provider field is set and gives it a database
		// that knows one user with one password and grants ROLE_USER to whatever user it is asked
		// about.
		provider.setUserDatabase(new UserDatabase()
		{
			public UserData getUserByUsernameAndPassword(String username, String password)
			{
				return "joe".equals(username) && "secret".equals(password) ? joe : null;
			}

			public UserData getUserByUsername(String username)
			{
				return "joe".equals(username) ? joe : null;
			}

			public List<GrantedAuthority> getGrantedAuthoritys(UserData userData)
			{
				return List.of(new SimpleGrantedAuthority("ROLE_USER"));
			}
		});
	}

	@AfterEach
	void clearContext()
	{
		// The filter test leaves its result in the thread's SecurityContextHolder, which would
		// otherwise carry into the next test.
		SecurityContextHolder.clearContext();
	}

	@Test
	void userStoreLogin()
	{
		Authentication authentication = provider.authenticate(new UsernamePasswordAuthenticationToken("joe", "secret"));
		assertTrue(authentication instanceof UserAuthentication);
		assertTrue(authentication.isAuthenticated());
		assertEquals("joe", authentication.getPrincipal());
		assertEquals(List.of(new SimpleGrantedAuthority("ROLE_USER")), List.copyOf(authentication.getAuthorities()));

		// A wrong password yields null rather than an exception.
		assertNull(provider.authenticate(new UsernamePasswordAuthenticationToken("joe", "wrong")));
	}

	@Test
	void rememberMeCookieLogsInUntilLogout() throws Exception
	{
		TokenBasedRememberMeService service = new TokenBasedRememberMeService();
		service.setPersistentTokenRepository(new InMemoryTokenRepositoryImpl());
		service.setUserDetailsService(new InMemoryUserDetailsManager(User.withUsername("joe").password("{noop}secret").roles("USER").build()));

		MockHttpServletRequest login = new MockHttpServletRequest("POST", "/login");
		// The login request asks for a remember-me cookie through this parameter.
		login.setParameter("remember_me", "on");
		MockHttpServletResponse loginResponse = new MockHttpServletResponse();
		service.loginSuccess(login, loginResponse, provider.authenticate(new UsernamePasswordAuthenticationToken("joe", "secret")));
		Cookie cookie = loginResponse.getCookie("REMEMBER_ME");
		// 1209600 seconds is 14 × 24 × 3600, a two-week cookie.
		assertEquals(1209600, cookie.getMaxAge());

		MockHttpServletRequest forged = new MockHttpServletRequest("GET", "/home");
		// Keeps the cookie's text up to the first colon and replaces what follows, so the value no
		// longer matches what the service issued and autoLogin returns null.
		forged.setCookies(new Cookie("REMEMBER_ME", cookie.getValue().split(":")[0] + ":forged"));
		assertNull(service.autoLogin(forged, new MockHttpServletResponse()));

		MockHttpServletRequest later = new MockHttpServletRequest("GET", "/home");
		later.setCookies(cookie);
		MockHttpServletResponse laterResponse = new MockHttpServletResponse();
		// The filter reads the cookie, has the provider manager check the result and puts the
		// authentication into SecurityContextHolder, where the next line finds it.
		new RememberMeAuthenticationFilter(new ProviderManager(provider), service).doFilter(later, laterResponse, new MockFilterChain());
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		assertTrue(authentication.isAuthenticated());
		assertEquals("joe", authentication.getPrincipal());
		assertEquals(List.of(new SimpleGrantedAuthority("ROLE_USER")), List.copyOf(authentication.getAuthorities()));

		MockHttpServletResponse logoutResponse = new MockHttpServletResponse();
		service.logout(later, logoutResponse, authentication);
		// Logout answers with a cookie of the same name, no value and age 0, which tells the
		// browser to delete it.
		assertEquals(0, logoutResponse.getCookie("REMEMBER_ME").getMaxAge());
		assertNull(logoutResponse.getCookie("REMEMBER_ME").getValue());
		// a copy of the cookie kept from before the logout no longer logs in
		MockHttpServletRequest copied = new MockHttpServletRequest("GET", "/home");
		copied.setCookies(cookie);
		assertNull(service.autoLogin(copied, new MockHttpServletResponse()));
	}
}
