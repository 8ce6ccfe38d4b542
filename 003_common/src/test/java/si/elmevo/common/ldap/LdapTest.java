/*
 * Runs the LDAP clients and LdapUtil.checkPassword against an in-memory directory that is started
 * once for the class. The directory holds the base entry and five inetOrgPerson users. Their
 * userPassword is stored plain, {SHA1}, {SHA256}, salted {SSHA} and {CRYPT}. A groupOfNames holds
 * the first two users. Each test builds its client through client(), which points it at the
 * listener's port and binds as the admin account. Passwords are checked first by binding as the
 * user, then, after setCheckPasswordViaAuth(false), by comparing against the stored value.
 */
package si.elmevo.common.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.apache.commons.codec.digest.UnixCrypt;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** UnboundID in-memory directory on 127.0.0.1; every user's password is "secret". */
class LdapTest {

	private static final String BASE = "dc=example,dc=com";

	/**
	 * Shared by every test; started in startServer and shut down in stopServer.
	 */
	private static InMemoryDirectoryServer server;

	@BeforeAll
	static void startServer() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		config.addAdditionalBindCredentials("cn=admin", "adminpw");
		// Port 0 lets the listener take a free loopback port, which client() reads back with
		// getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		server = new InMemoryDirectoryServer(config);
		server.add("dn: " + BASE, "objectClass: domain", "dc: example");
		// For {SSHA} the stored value is the SHA-1 digest of password plus salt, followed by the
		// salt itself, all Base64-encoded.
		byte[] salt = { 1, 2, 3, 4 };
		byte[] salted = MessageDigest.getInstance("SHA-1").digest(concat("secret".getBytes(StandardCharsets.UTF_8), salt));
		addUser("alice", "secret");
		addUser("bob", "{SHA1}" + hash("SHA-1", "secret".getBytes(StandardCharsets.UTF_8)));
		addUser("carol", "{SHA256}" + hash("SHA-256", "secret".getBytes(StandardCharsets.UTF_8)));
		addUser("dave", "{SSHA}" + Base64.getEncoder().encodeToString(concat(salted, salt)));
		// UnixCrypt takes a two-character salt.
		addUser("erin", "{CRYPT}" + UnixCrypt.crypt("secret", "ab"));
		// Only the first two users are members, so the group test expects a non-member with the
		// right password to be refused.
		server.add("dn: cn=staff," + BASE, "objectClass: groupOfNames", "cn: staff",
				"member: uid=alice," + BASE, "member: uid=bob," + BASE);
		server.startListening();
	}

	@AfterAll
	static void stopServer() {
		server.shutDown(true);
	}

	@Test
	void searchFindsTheUsers() throws Exception {
		LdapClientImpl client = client(new LdapClientImpl());
		// All five users are inetOrgPerson entries; the base entry and the group are not.
		assertEquals(5, client.search("(objectClass=inetOrgPerson)").size());
		assertEquals(1, client.search("(uid=dave)").size());
	}

	@Test
	void authenticatesByBindAndByHashCompare() throws Exception {
		LdapAuthenticationClientImpl client = new LdapAuthenticationClientImpl();
		client.setAuthSearchFilter("(uid={username})");
		client(client);
		assertTrue(client.authenticateUser("alice", "secret"));
		assertFalse(client.authenticateUser("alice", "wrong"));

		// From here each stored scheme is exercised once with the right password and once with a
		// wrong one; the user name is passed as the assertion message.
		client.setCheckPasswordViaAuth(false);
		for (String user : new String[] { "alice", "bob", "carol", "dave", "erin" }) {
			assertTrue(client.authenticateUser(user, "secret"), user);
			assertFalse(client.authenticateUser(user, "wrong"), user);
		}
	}

	@Test
	void groupClientLetsInMembersOnly() throws Exception {
		LdapAuthenticationGroupClientImpl client = new LdapAuthenticationGroupClientImpl();
		client.setGroupSearchFilter("(objectClass=groupOfNames)");
		client(client);
		assertTrue(client.authenticateUser("alice", "secret"));
		assertFalse(client.authenticateUser("alice", "wrong"));

		client.setCheckPasswordViaAuth(false);
		assertTrue(client.authenticateUser("bob", "secret"));
		// The right password, but the user is not in the group.
		assertFalse(client.authenticateUser("carol", "secret"));
	}

	@Test
	void checksRfc2307ShaPassword() throws Exception {
		// {SHA} carries the same Base64 SHA-1 digest that is stored under {SHA1} for the second
		// user.
		String entry = "{SHA}" + hash("SHA-1", "secret".getBytes(StandardCharsets.UTF_8));
		assertTrue(LdapUtil.checkPassword("secret", entry));
		assertFalse(LdapUtil.checkPassword("wrong", entry));
	}

	/**
	 * Sets the connection settings and calls afterPropertiesSet last. It returns the same instance
	 * with its own type, so callers can keep using subclass setters.
	 */
	private static <T extends LdapClientImpl> T client(T client) throws Exception {
		client.setHostname("127.0.0.1");
		client.setPort(server.getListenPort());
		client.setUsername("cn=admin");
		client.setPassword("adminpw");
		client.setSearchBase(BASE);
		client.afterPropertiesSet();
		return client;
	}

	private static void addUser(String uid, String password) throws Exception {
		// uid, cn and sn all take the uid value, and userPassword is stored exactly as given.
		server.add("dn: uid=" + uid + "," + BASE, "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + uid, "sn: " + uid,
				"userPassword: " + password);
	}

	/**
	 * Returns the Base64 text of the digest, the form that follows the {SHA1}, {SHA256} and {SHA}
	 * prefixes.
	 */
	private static String hash(String algorithm, byte[] data) throws Exception {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(data));
	}

	/**
	 * Returns a new array holding a followed by b.
	 */
	private static byte[] concat(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}
