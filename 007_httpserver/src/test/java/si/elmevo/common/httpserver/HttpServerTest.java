/*
 * Starts real HttpServer instances on free local ports and sends requests to them with
 * java.net.http.HttpClient. The tests cover servlets with context parameters and listeners, a
 * filter limited to one path, HTTPS with required or optional client certificates, multipart size
 * limits, the filesystem and classpath resource servlets, a busy port, and sessions shared with
 * another server's session handler. Each test configures a server, adds servlets and mappings,
 * starts it and then sends requests. Whatever a test starts is kept in server or other so
 * stopServers stops it even after a failed assertion.
 */
package si.elmevo.common.httpserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.ee10.servlet.SessionHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpServerTest {

	/**
	 * JUnit supplies a new temporary directory for each test. It holds the keystore, the upload
	 * temp files and the served files.
	 */
	@TempDir
	Path dir;

	private HttpServer server;
	private HttpServer other;

	@AfterEach
	void stopServers() {
		// Either field may be null, because most tests start only one server.
		for (HttpServer s : new HttpServer[] { server, other }) {
			if (s != null) {
				s.stop();
			}
		}
	}

	/** Echoes the context init parameter, the listener's mark and the filter's request attribute. */
	static class EchoServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Concatenating a missing value prints "null". The expected bodies use this to show
			// which of parameter, mark and filter attribute were present.
			resp.getWriter().print(getServletContext().getInitParameter("p") + "," + getServletContext().getAttribute("mark")
					+ "," + req.getAttribute("filtered"));
		}
	}

	public static class TagFilter implements jakarta.servlet.Filter {
		private String tag;

		@Override
		public void init(FilterConfig filterConfig) {
			// The tag is read once, from the init parameters given to the Filter bean.
			tag = filterConfig.getInitParameter("tag");
		}

		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, jakarta.servlet.ServletException {
			// The attribute is set before the chain continues, so the servlet behind the filter
			// sees it.
			request.setAttribute("filtered", tag);
			chain.doFilter(request, response);
		}
	}

	/**
	 * Port 0 lets the system choose a free port. The socket is closed before returning, so the
	 * server can bind that port.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Registers the servlet under the name "s", maps it to the path and starts the server. The
	 * server is returned so callers can start it and store it in one expression.
	 */
	private HttpServer start(HttpServer httpServer, String path, jakarta.servlet.Servlet servlet) throws Exception {
		httpServer.addServlet(new Servlet("s", servlet));
		httpServer.addServletMapping(new ServletMapping("s", path));
		httpServer.start();
		return httpServer;
	}

	private static HttpResponse<String> get(HttpClient client, String url) throws Exception {
		// The body is read as a string, which is enough for every text response checked here.
		return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> get(String url) throws Exception {
		return get(HttpClient.newHttpClient(), url);
	}

	@Test
	void servesServletsWithContextParametersAndListenersAndStopFreesPort() throws Exception {
		int port = freePort();
		// The port constructor serves plain HTTP; the HTTPS test uses the no-argument constructor
		// with setHttpsPort.
		server = new HttpServer(port);
		server.addContextInitParameter("p", "v");
		// The listener sets "mark" when the context starts, before any request arrives.
		server.addEventListener(new ServletContextListener() {
			@Override
			public void contextInitialized(ServletContextEvent sce) {
				sce.getServletContext().setAttribute("mark", "up");
			}
		});
		start(server, "/x/*", new EchoServlet());

		HttpResponse<String> response = get("http://127.0.0.1:" + port + "/x/a");
		assertEquals(200, response.statusCode());
		// Init parameter "v", listener mark "up", and no filter, hence "null".
		assertEquals("v,up,null", response.body());
		// "/y" matches no mapping, so it returns 404.
		assertEquals(404, get("http://127.0.0.1:" + port + "/y").statusCode());

		server.stop();
		// the connector's sockets close asynchronously; give a loaded machine a moment
		for (int tries = 0; ; tries++) {
			try {
				// Binding succeeds only once the stopped server has released the port. After 50
				// retries of 100 ms, about 5 s, the bind error is rethrown.
				new ServerSocket(port).close();
				break;
			} catch (BindException e) {
				if (tries == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@Test
	void filterByClassNameRunsOnItsPathOnly() throws Exception {
		int port = freePort();
		server = new HttpServer(port);
		// The filter is given by class name, so the server creates it and calls init with the map,
		// giving tag "t1".
		server.addFilter(new Filter("f", TagFilter.class.getName(), Map.of("tag", "t1")));
		server.addFilterMapping(new FilterMapping("f", "/x/*"));
		server.addServlet(new Servlet("s", new EchoServlet()));
		server.addServletMapping(new ServletMapping("s", "/x/*"), new ServletMapping("s", "/y/*"));
		server.start();

		// No context parameter or listener is set here, so only the filter's "t1" appears, and
		// only under /x.
		assertEquals("null,null,t1", get("http://127.0.0.1:" + port + "/x/a").body());
		assertEquals("null,null,null", get("http://127.0.0.1:" + port + "/y/a").body());
	}

	@Test
	void httpsPassesClientAuthThrough() throws Exception {
		File keystoreFile = dir.resolve("ks.p12").toFile();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "s",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keystoreFile.getPath(), "-storepass", "secret").inheritIO().start();
		// Exit code 0 means the keystore was written; inheritIO shows keytool's output in the test
		// log.
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance(keystoreFile, "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The trust managers come from the same store, so the self-signed certificate is trusted
		// on both sides.
		tmf.init(keyStore);
		// the same key pair serves as server key, client key and the trusted certificate on both sides
		SSLContext withKey = SSLContext.getInstance("TLS");
		withKey.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// With no key managers, this context cannot present a client certificate.
		SSLContext trustOnly = SSLContext.getInstance("TLS");
		trustOnly.init(null, tmf.getTrustManagers(), null);

		// The first pass requires a client certificate; the second only asks for one.
		for (boolean need : new boolean[] { true, false }) {
			int port = freePort();
			server = new HttpServer();
			server.setHttpsPort(port);
			server.setSslContext(withKey);
			server.setNeedClientAuth(need);
			server.setWantClientAuth(!need);
			start(server, "/*", new HttpServlet() {
				@Override
				protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
					// The servlet reports whether the request came over TLS and whether a client
					// certificate chain reached the standard request attribute.
					Object certificates = req.getAttribute("jakarta.servlet.request.X509Certificate");
					resp.getWriter().print(req.isSecure() + "," + (certificates != null));
				}
			});
			String url = "https://127.0.0.1:" + port + "/a";

			// A client with the key presents its certificate, so both passes answer "true,true".
			assertEquals("true,true", get(HttpClient.newBuilder().sslContext(withKey).build(), url).body());
			if (need) {
				// When the certificate is required, the handshake fails without one, and the
				// client sees an IOException.
				assertThrows(IOException.class, () -> get(HttpClient.newBuilder().sslContext(trustOnly).build(), url));
			} else {
				// When the certificate is only wanted, the request succeeds without one:
				// "true,false".
				assertEquals("true,false", get(HttpClient.newBuilder().sslContext(trustOnly).build(), url).body());
			}
			// Stopped inside the loop because the next pass stores a new server in the same field,
			// and stopServers sees only the last one.
			server.stop();
		}
	}

	@Test
	void multipartPartsAndMaxFileSize() throws Exception {
		int port = freePort();
		server = new HttpServer(port);
		// Parts are buffered in the test's temporary directory.
		server.setFileUploadTempPath(dir.toString());
		// A limit of 10 lets the 5-byte part through and rejects the 20-byte one.
		server.setMaxFileSize(10);
		start(server, "/*", new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, jakarta.servlet.ServletException {
				for (Part part : req.getParts()) {
					resp.getWriter().print(part.getName() + "=" + part.getSize() + ";");
				}
			}
		});

		// The part is named "f" and holds 5 bytes.
		assertEquals("f=5;", post(port, "12345").body());
		// the part over the limit makes getParts() fail: Jetty answers "bad multipart"
		assertEquals(400, post(port, "12345678901234567890").statusCode());
	}

	private static HttpResponse<String> post(int port, String content) throws Exception {
		// Hand-built multipart body with boundary "b" and one file part named "f", using CRLF line
		// ends and closed by "--b--".
		String body = "--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"f.txt\"\r\nContent-Type: text/plain\r\n\r\n"
				+ content + "\r\n--b--\r\n";
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/up"))
				.header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void filesystemServlet() throws Exception {
		// Files are served from a subdirectory, so secret.txt sits one level above the served
		// root.
		Path base = Files.createDirectory(dir.resolve("base"));
		Files.writeString(base.resolve("a.txt"), "hello");
		Files.writeString(dir.resolve("secret.txt"), "secret");
		File unreadable = Files.writeString(base.resolve("u.txt"), "u").toFile();
		// Clears read permission for every user, not only the owner.
		unreadable.setReadable(false, false);
		int port = freePort();
		// FilesystemServlet accepts the root as a File here and as a String below.
		server = start(new HttpServer(port), "/*", new FilesystemServlet(base.toFile()));
		String url = "http://127.0.0.1:" + port;

		HttpResponse<String> response = get(url + "/a.txt");
		assertEquals(200, response.statusCode());
		// "hello" is served as text/plain with a length of 5.
		assertEquals("text/plain", response.headers().firstValue("Content-Type").orElse(null));
		assertEquals("5", response.headers().firstValue("Content-Length").orElse(null));
		assertEquals("hello", response.body());
		// A file missing under the root gives 404.
		assertEquals(404, get(url + "/b.txt").statusCode());
		// Jetty itself refuses a path above the root (400) before the servlet sees it
		assertEquals(400, get(url + "/../secret.txt").statusCode());
		// root reads every file, so the 403 shows only for a user without that privilege
		assertEquals(unreadable.canRead() ? 200 : 403, get(url + "/u.txt").statusCode());

		int otherPort = freePort();
		// A root directory that does not exist still starts, and every request then gets 404.
		other = start(new HttpServer(otherPort), "/*", new FilesystemServlet(dir.resolve("missing").toString()));
		assertEquals(404, get("http://127.0.0.1:" + otherPort + "/a.txt").statusCode());
	}

	@Test
	void filesystemServletDecodesTheName() throws Exception {
		Path base = Files.createDirectory(dir.resolve("base"));
		Files.writeString(base.resolve("a b.txt"), "hello");
		int port = freePort();
		server = start(new HttpServer(port), "/*", new FilesystemServlet(base.toFile()));
		// "%20" is decoded to a space before the file lookup, so "a b.txt" is found.
		assertEquals("hello", get("http://127.0.0.1:" + port + "/a%20b.txt").body());
	}

	@Test
	void startFailsOnBusyPort() throws Exception {
		try (ServerSocket busy = new ServerSocket(0)) {
			server = new HttpServer(busy.getLocalPort());
			// The socket stays bound inside the try, so start must fail with an IOException.
			assertThrows(IOException.class, server::start);
		}
	}

	@Test
	void resourceServletFromDirectoryAndJar() throws Exception {
		int port = freePort();
		server = new HttpServer(port);
		// Two ResourceServlets, each reading under its own classpath prefix. One points at this
		// package's compiled classes, the other at a package inside the jetty-http jar. The
		// extension mappings decide which servlet answers.
		server.addServlet(new Servlet("classes", new ResourceServlet("/si/elmevo/common/httpserver")),
				new Servlet("jar", new ResourceServlet("/org/eclipse/jetty/http")));
		server.addServletMapping(new ServletMapping("classes", "*.class"), new ServletMapping("jar", "*.properties"));
		server.start();
		String url = "http://127.0.0.1:" + port;

		HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/ResourceServlet.class")).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, response.statusCode());
		// The served bytes must equal the class file read directly from the class path.
		assertArrayEquals(bytes("/si/elmevo/common/httpserver/ResourceServlet.class"), response.body());
		// mime.properties lies inside jetty-http's jar
		HttpResponse<String> fromJar = get(url + "/mime.properties");
		assertEquals(200, fromJar.statusCode());
		assertEquals(new String(bytes("/org/eclipse/jetty/http/mime.properties")), fromJar.body());
		// "*.properties" sends the request to the jar servlet, which answers 404 for a resource it
		// cannot find.
		assertEquals(404, get(url + "/missing.properties").statusCode());
	}

	private static byte[] bytes(String resource) throws IOException {
		try (InputStream in = HttpServerTest.class.getResourceAsStream(resource)) {
			// Reads the same resource through the class loader, giving the expected bytes.
			return in.readAllBytes();
		}
	}

	/** Counts requests in the session. */
	static class CountServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// getSession(true) creates a session on the first request, and its cookie goes back to
			// the client.
			HttpSession session = req.getSession(true);
			Integer count = (Integer) session.getAttribute("count");
			// There is no count on the first request, so it starts at 1; each later request adds
			// one.
			count = count == null ? 1 : count + 1;
			session.setAttribute("count", count);
			resp.getWriter().print(count);
		}
	}

	@Test
	void externallyManagedSessions() throws Exception {
		// the manager is the session handler of another server, whose sessions this server shares
		SessionHandler manager = new SessionHandler();
		int managerPort = freePort();
		other = new HttpServer(managerPort);
		other.setSessionHandler(manager);
		start(other, "/*", new CountServlet());
		int port = freePort();
		server = new HttpServer(port);
		server.setSessionManager(manager);
		start(server, "/*", new CountServlet());
		// Cookies are matched by host, not port, so the CookieManager sends the same session
		// cookie to both servers on 127.0.0.1.
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

		assertEquals("1", get(client, "http://127.0.0.1:" + managerPort + "/a").body());
		// The count goes on from 1 to 2 on the other port, which shows that both servers read the
		// same session.
		assertEquals("2", get(client, "http://127.0.0.1:" + port + "/a").body());
		assertEquals("3", get(client, "http://127.0.0.1:" + port + "/a").body());
	}
}
