/*
 * Checks that XMPPAppender sends a formatted log event as a chat message to a listed user. An
 * embedded Vysper server runs on a loopback-only endpoint and holds two in-memory accounts: one
 * for the appender and one for a Smack client that queues every chat body it receives. A throwaway
 * keystore made with the JDK's keytool lets the server offer STARTTLS. The event must reach the
 * client within 30 seconds, wrapped in the appender's prefix.
 */
package si.elmevo.common.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.StorageProviderRegistry;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMPPAppenderTest {

	/** Vysper's TCPEndpoint binds every interface; this one binds 127.0.0.1 only. */
	static class LoopbackEndpoint implements Endpoint {
		/**
		 * Start hands this context to the I/O handler, so it has to be set before start runs.
		 */
		private ServerRuntimeContext context;
		private NioSocketAcceptor acceptor;

		public void setServerRuntimeContext(ServerRuntimeContext context) {
			this.context = context;
		}

		public void start() throws IOException {
			acceptor = new NioSocketAcceptor();
			acceptor.getFilterChain().addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
			XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
			handler.setServerRuntimeContext(context);
			acceptor.setHandler(handler);
			// Port 0 lets the system pick a free port; the test reads it back from the acceptor
			// once the server has started.
			acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
		}

		public void stop() {
			// Dispose unbinds the port and releases the acceptor's resources.
			acceptor.dispose();
		}
	}

	@Test
	void recipientReceivesEventText(@TempDir Path dir) throws Exception {
		// Vysper offers STARTTLS with the key in this keystore
		Path keystore = dir.resolve("xmpp.jks");
		// The keystore is written to the JUnit temporary directory, and keytool's output is
		// discarded. A two-day validity is enough for a single run.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keyalg", "RSA", "-alias", "xmpp", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "JKS",
				"-keystore", keystore.toString(), "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// An exit code of 0 confirms that the keystore exists before the server is pointed at it.
		assertEquals(0, keytool.waitFor());

		StorageProviderRegistry registry = new MemoryStorageProviderRegistry();
		// The accounts go into the same registry the server is given, so both logins below can
		// succeed.
		AccountManagement accounts = (AccountManagement) registry.retrieve(AccountManagement.class);
		accounts.addUser(EntityImpl.parse("logger@127.0.0.1"), "loggerpw");
		accounts.addUser(EntityImpl.parse("admin@127.0.0.1"), "adminpw");
		LoopbackEndpoint endpoint = new LoopbackEndpoint();
		XMPPServer server = new XMPPServer("127.0.0.1");
		server.addEndpoint(endpoint);
		server.setStorageProviderRegistry(registry);
		server.setTLSCertificateInfo(keystore.toFile(), "secret");
		server.start();
		// The port is only known once the server has started the endpoint.
		int port = endpoint.acceptor.getLocalAddress().getPort();

		XMPPConnection admin = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", port));
		XMPPAppender appender = new XMPPAppender();
		try {
			BlockingQueue<String> received = new LinkedBlockingQueue<String>();
			admin.connect();
			admin.login("admin", "adminpw");
			// The listener is registered before the appender is activated, so the message cannot
			// arrive unheard; the filter passes only chat messages.
			admin.addPacketListener(packet -> received.add(((Message) packet).getBody()),
					new MessageTypeFilter(Message.Type.chat));

			appender.setHostname("127.0.0.1");
			appender.setPort(port);
			appender.setUsername("logger");
			appender.setPassword("loggerpw");
			// The recipient is given as a full JID, user@host.
			appender.setUsers("admin@127.0.0.1");
			appender.setLayout(new PatternLayout("%-5p %c: %m%n"));
			appender.activateOptions();
			Logger logger = Logger.getLogger("xmpp.test");
			logger.addAppender(appender);
			logger.error("disk is full");

			// Poll waits up to 30 seconds and returns null on timeout, which the assertion reports
			// by printing the body.
			String body = received.poll(30, TimeUnit.SECONDS);
			// The assertion requires the layout output to follow an unchecked server part and ":
			// ". ERROR fills the five-character %-5p field, so no padding appears, and the
			// trailing separator from %n must not be in the body.
			assertTrue(body != null && body.startsWith("Log message on server ")
					&& body.endsWith(": ERROR xmpp.test: disk is full"), body);
		} finally {
			appender.close();
			admin.disconnect();
			server.stop();
		}
	}
}
