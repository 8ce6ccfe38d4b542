/*
 * Checks AdditionalSecurityFilter, a code step that follows a completed login, with each kind of
 * provider: a fixed code, a generated code sent in a message, an authenticator-app time code, and
 * none. One shared routine drives each provider through the same requests: to a data page, to the
 * code page, then a wrong and a right code. It expects redirects to /code, /failed and /home until
 * the code is accepted, and free access afterwards.
 */
package si.elmevo.common.web.servlet.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

class AdditionalSecurityFilterTest {

	@BeforeEach
	void login() {
		// Each test starts with an authenticated user in the thread's security context; this is
		// the principal the providers are asked about.
		SecurityContextHolder.getContext().setAuthentication(
				new UsernamePasswordAuthenticationToken("joe", "secret", List.of(new SimpleGrantedAuthority("ROLE_USER"))));
	}

	@AfterEach
	void logout() {
		SecurityContextHolder.clearContext();
	}

	@Test
	void staticCode() throws Exception {
		StaticCodeSecurityProvider provider = new StaticCodeSecurityProvider();
		provider.setSecurityCode("4711");
		provider.afterPropertiesSet();
		holdsUntilCodeIsAccepted(provider, () -> "4711");
	}

	@Test
	void codeSentInMessage() throws Exception {
		// Collects each code the provider sends, keyed by principal, so the test can post it back.
		Map<Object, String> sent = new HashMap<>();
		MessageSecurityProvider provider = new MessageSecurityProvider();
		provider.setSecurityCodeMessageSender(new SecurityCodeMessageSender() {
			@Override
			public boolean canSendMessage(Object principal) {
				return true;
			}
			@Override
			public void sendSecurityCode(Object principal, String code) {
				sent.put(principal, code);
			}
		});
		provider.setSecurityCodeGenerator(new NumericSecurityCodeGenerator());
		provider.afterPropertiesSet();
		// The code exists only once the filter has had it sent, so the Supplier reads it when it
		// is posted, not now.
		holdsUntilCodeIsAccepted(provider, () -> sent.get("joe"));
		assertEquals(6, sent.get("joe").length());
	}

	@Test
	void authenticatorAppCode() throws Exception {
		String secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
		GoogleAuthSecurityProvider provider = new GoogleAuthSecurityProvider();
		// Knows a secret for one principal and none for any other.
		provider.setGoogleAuthSecretsRepository(principal -> "joe".equals(principal) ? secret : null);
		provider.afterPropertiesSet();
		holdsUntilCodeIsAccepted(provider, () -> totp(secret));
	}

	@Test
	void noSecondFactor() throws Exception {
		AdditionalSecurityFilter filter = filter(new NoneSecurityProvider());
		MockHttpSession session = new MockHttpSession();
		MockFilterChain chain = new MockFilterChain();
		MockHttpServletResponse response = send(filter, session, "GET", "/data", null, chain);
		assertNull(response.getRedirectedUrl());
		assertNotNull(chain.getRequest());
		// With no second factor, opening the code page sends the user straight on to the success
		// page.
		assertEquals("/home", send(filter, session, "GET", "/code", null, new MockFilterChain()).getRedirectedUrl());
	}

	private void holdsUntilCodeIsAccepted(AdditionalSecurityProvider provider, Supplier<String> rightCode) throws Exception {
		AdditionalSecurityFilter filter = filter(provider);
		// One session is reused for every request, so whatever the filter records for it carries
		// from step to step.
		MockHttpSession session = new MockHttpSession();

		assertEquals("/code", send(filter, session, "GET", "/data", null, new MockFilterChain()).getRedirectedUrl());
		MockFilterChain codePage = new MockFilterChain();
		assertNull(send(filter, session, "GET", "/code", null, codePage).getRedirectedUrl());
		assertNotNull(codePage.getRequest());
		// Seven zeros can match neither the four-digit static code nor any six-digit code, so this
		// post always fails.
		assertEquals("/failed", send(filter, session, "POST", "/code", "0000000", new MockFilterChain()).getRedirectedUrl());
		// After a failed code the data page is still held back.
		assertEquals("/code", send(filter, session, "GET", "/data", null, new MockFilterChain()).getRedirectedUrl());
		assertEquals("/home", send(filter, session, "POST", "/code", rightCode.get(), new MockFilterChain()).getRedirectedUrl());

		MockFilterChain dataPage = new MockFilterChain();
		assertNull(send(filter, session, "GET", "/data", null, dataPage).getRedirectedUrl());
		assertNotNull(dataPage.getRequest());
	}

	/** The authenticator app's code of this 30-second interval (RFC 6238, HMAC-SHA1, 6 digits). */
	private static String totp(String secret) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"));
			// The counter is the number of whole 30-second steps since the epoch, written as 8
			// big-endian bytes: at 95,000 ms it is 3.
			byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
			// The low four bits of the hash's last byte choose where to read: with 0xB, the int is
			// taken from bytes 11 to 14.
			int offset = hash[19] & 0xF;
			// Clearing the sign bit and taking the remainder by a million leaves at most six
			// digits, padded on the left with zeros, so 42 becomes 000042.
			return String.format("%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF) % 1000000);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static AdditionalSecurityFilter filter(AdditionalSecurityProvider provider) throws Exception {
		AdditionalSecurityFilter filter = new AdditionalSecurityFilter();
		filter.setBeanName("secondFactor");
		filter.setAdditionalSecurityProvider(provider);
		filter.setLoginPage("/code");
		filter.setSuccessPage("/home");
		filter.setFailurePage("/failed");
		// afterPropertiesSet runs last, once the provider and every page are set.
		filter.afterPropertiesSet();
		return filter;
	}

	private static MockHttpServletResponse send(AdditionalSecurityFilter filter, MockHttpSession session, String method, String uri,
			String code, MockFilterChain chain) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
		request.setSession(session);
		if (code != null) {
			request.setParameter("securityCode", code);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request, response, chain);
		return response;
	}
}
