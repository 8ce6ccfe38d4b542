/*
 * Runs LiferayAuthenticationProvider against portal services built as dynamic proxies and
 * registered through the static PortalBeanLocatorUtil and PermissionCheckerFactoryUtil. The user
 * exists only in the second of two companies. This shows the provider searching every company when
 * none is set, filling the portal's principal and permission-checker thread locals on success, and
 * returning null for a wrong password, an unknown user or the wrong company.
 */
package si.elmevo.common.web.security.liferay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

import com.liferay.portal.NoSuchUserException;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.model.Company;
import com.liferay.portal.model.Role;
import com.liferay.portal.model.User;
import com.liferay.portal.security.auth.PrincipalThreadLocal;
import com.liferay.portal.security.permission.PermissionChecker;
import com.liferay.portal.security.permission.PermissionCheckerFactory;
import com.liferay.portal.security.permission.PermissionCheckerFactoryUtil;
import com.liferay.portal.security.permission.PermissionThreadLocal;
import com.liferay.portal.service.CompanyLocalService;
import com.liferay.portal.service.RoleService;
import com.liferay.portal.service.UserLocalService;

/**
 * The portal is a host program: its services are handed to the provider as plain stand-ins.
 */
class LiferayAuthenticationProviderTest {

	/**
	 * Answers a proxied call from only the method name and its arguments.
	 */
	interface Answer {
		Object answer(String method, Object[] args) throws Throwable;
	}

	@SuppressWarnings("unchecked")
	static <T> T standIn(Class<T> type, Answer answer) {
		// Object's own methods are answered here, so a proxy equals only itself, as the
		// permission-checker assertion expects, and prints as its interface's simple name.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> switch (method.getName()) {
			case "hashCode" -> System.identityHashCode(proxy);
			case "equals" -> proxy == args[0];
			case "toString" -> type.getSimpleName();
			// Every other method goes to the answer by name alone, so overloads are not told
			// apart.
			default -> answer.answer(method.getName(), args);
		});
	}

	@Test
	void portalUserLogsInWithRoles() {
		// Each company proxy answers any call with one number, 1 or 2; the user lookup below reads
		// that number as the company id.
		Company company1 = standIn(Company.class, (m, a) -> 1L);
		Company company2 = standIn(Company.class, (m, a) -> 2L);
		User user = standIn(User.class, (m, a) -> switch (m) {
			// Only isActive answers true: the account is active, its password not marked
			// encrypted, and it is not locked out.
			case "isActive", "isPasswordEncrypted", "isLockout" -> m.equals("isActive");
			case "getPassword" -> "secret";
			case "getUserId" -> 7L;
			// Any other method throws, so an unexpected call shows up as a failure.
			default -> throw new UnsupportedOperationException(m);
		});
		Role role = standIn(Role.class, (m, a) -> "Administrator");
		PermissionChecker permissionChecker = standIn(PermissionChecker.class, (m, a) -> null);
		Map<String, Object> services = Map.of(
				CompanyLocalService.class.getName(), standIn(CompanyLocalService.class, (m, a) -> List.of(company1, company2)),
				UserLocalService.class.getName(), standIn(UserLocalService.class, (m, a) -> {
					if ((Long) a[0] == 2L && "joe".equals(a[1]))
						return user;
					throw new NoSuchUserException();
				}),
				RoleService.class.getName(), standIn(RoleService.class, (m, a) -> (Long) a[0] == 7L ? List.of(role) : List.of()));
		// locate returns the service registered under the requested class name; any other call
		// gets the test's class loader.
		PortalBeanLocatorUtil.setBeanLocator(standIn(BeanLocator.class, (m, a) -> m.equals("locate") ? services.get(a[0]) : getClass().getClassLoader()));
		new PermissionCheckerFactoryUtil().setPermissionCheckerFactory(standIn(PermissionCheckerFactory.class, (m, a) -> permissionChecker));

		// without a company id every company is searched: joe is found in the second one
		LiferayAuthenticationProvider provider = new LiferayAuthenticationProvider();
		Authentication authentication = provider.authenticate(new UsernamePasswordAuthenticationToken("joe", "secret"));
		assertTrue(authentication.isAuthenticated());
		assertEquals("joe", authentication.getPrincipal());
		assertEquals(List.of(new SimpleGrantedAuthority("Administrator")), List.copyOf(authentication.getAuthorities()));
		// The portal principal is the user id 7 as text, not the login name.
		assertEquals("7", PrincipalThreadLocal.getName());
		assertEquals(permissionChecker, PermissionThreadLocal.getPermissionChecker());

		assertNull(provider.authenticate(new UsernamePasswordAuthenticationToken("joe", "wrong")));
		assertNull(provider.authenticate(new UsernamePasswordAuthenticationToken("ann", "secret")));
		provider.setCompanyId(1L);
		// With company 1 fixed, only that company is searched, and the user lives in company 2.
		assertNull(provider.authenticate(new UsernamePasswordAuthenticationToken("joe", "secret")));
	}
}
