/*
 * Builds and runs an embedded Jetty server from settings that the setters and add methods collect
 * before start(). start() turns the port sets into plain or TLS connectors on a fixed-size thread
 * pool. It converts the servlet, filter and mapping descriptions into Jetty holders on one
 * ServletHandler, and always puts a multipart config filter ahead of the caller's filters.
 * Everything is wrapped in a single ServletContextHandler at contextPath. When a SessionManager is
 * supplied, the session handler's id manager and cache are replaced by adapters that delegate to
 * it. stop() tears these pieces down and clears the fields, so start() can build them again.
 */
package si.elmevo.common.httpserver;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.Arrays;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLContext;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.servlet.SessionHandler;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.session.SessionManager;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.ExecutorThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.utils.CollectionUtil;
import si.elmevo.common.utils.MapUtil;

public class HttpServer {
	private static final Logger LOGGER = LoggerFactory.getLogger(HttpServer.class);

	/**
	 * Ports are kept in insertion order without duplicates; while this stays null, no plain HTTP
	 * connector is created.
	 */
	private Set<Integer> httpPorts;
	/**
	 * Same rule for TLS ports; each one gets its own connector, and all of them share sslContext
	 * and the client-auth flags.
	 */
	private Set<Integer> httpsPorts;
	/**
	 * The accept backlog applied to every connector, HTTP and HTTPS alike.
	 */
	private int acceptQueueSize = 1024;
	/**
	 * Used as both the minimum and the maximum thread count of the pool built in start().
	 */
	private int threadCount = 64;
	private String contextPath = "/";
	/**
	 * These four lists only grow: both the set and add methods append, and nothing here removes
	 * entries.
	 */
	private List<Servlet> servlets = new LinkedList<>();
	private List<ServletMapping> servletMappings = new LinkedList<>();
	private List<Filter> filters = new LinkedList<>();
	private List<FilterMapping> filterMappings = new LinkedList<>();
	/**
	 * Only read when httpsPorts is set; the same context backs every HTTPS connector.
	 */
	private SSLContext sslContext;
	private boolean wantClientAuth = false;
	private boolean needClientAuth = false;
	private Map<String, String> contextInitParameters = new LinkedHashMap<>();
	private List<EventListener> eventListeners = new LinkedList<>();
	/**
	 * When false, the context is built with NO_SESSIONS and both sessionHandler and sessionManager
	 * are left unused.
	 */
	private boolean useSessions = true;
	/**
	 * An optional handler supplied by the caller; start() creates a default one when sessions are
	 * on and this is null.
	 */
	private SessionHandler sessionHandler;
	/**
	 * When set, start() wires it into the session handler and starts it before the server; stop()
	 * stops it and clears this field.
	 */
	private SessionManager sessionManager;
	private String fileUploadTempPath = null;
	/**
	 * These size limits reach the multipart filter as strings. The products are evaluated in int
	 * arithmetic: 96 * 1024 * 1024 = 100663296 and 128 * 1024 * 1024 = 134217728, both within int
	 * range.
	 */
	private long maxFileSize = 96 * 1024 * 1024;
	private long maxRequestSize = 128 * 1024 * 1024;
	private int fileSizeThreshold = 128 * 1024 * 1024;

	/**
	 * Non-null from start() until the next stop(); start() uses it as its already-started guard.
	 */
	private Server server;
	private ExecutorThreadPool threadPool;
	private ServletHandler servletHandler;

	public HttpServer() {
		super();
	}

	/**
	 * A shortcut for a single plain HTTP port; HTTPS still needs setHttpsPort and setSslContext.
	 */
	public HttpServer(int httpPort) {
		this.httpPorts = new LinkedHashSet<Integer>(Arrays.asList(httpPort));
	}

	/**
	 * Replaces any earlier port set and collapses duplicates, e.g. setHttpPort(8080, 8080, 8081)
	 * yields connectors for 8080 and 8081 only. Calling it with no arguments leaves an empty set
	 * and therefore no HTTP connector.
	 */
	public void setHttpPort(int... httpPort) {
		this.httpPorts = new LinkedHashSet<>();
		for (int port : httpPort) {
			this.httpPorts.add(port);
		}
	}

	/**
	 * Follows the same replacing, de-duplicating rule as setHttpPort, for TLS ports.
	 */
	public void setHttpsPort(int... httpsPorts) {
		this.httpsPorts = new LinkedHashSet<>();
		for (int port : httpsPorts) {
			this.httpsPorts.add(port);
		}
	}

	public void setAcceptQueueSize(int acceptQueueSize) {
		this.acceptQueueSize = acceptQueueSize;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	/**
	 * Appends to the servlets already added instead of replacing them, as the other list setters
	 * here do.
	 */
	public void setServlets(List<Servlet> servlets) {
		this.servlets.addAll(servlets);
	}

	public void addServlet(Servlet... servlets) {
		for (Servlet servlet : servlets) {
			this.servlets.add(servlet);
		}
	}

	public void setServletMappings(List<ServletMapping> servletMappings) {
		this.servletMappings.addAll(servletMappings);
	}

	public void addServletMapping(ServletMapping... servletMappings) {
		for (ServletMapping servletMapping : servletMappings) {
			this.servletMappings.add(servletMapping);
		}
	}

	public void setFilters(List<Filter> filters) {
		this.filters.addAll(filters);
	}

	public void addFilter(Filter... filters) {
		for (Filter filter : filters) {
			this.filters.add(filter);
		}
	}

	public void setFilterMapping(List<FilterMapping> filterMappings) {
		this.filterMappings.addAll(filterMappings);
	}

	public void addFilterMapping(FilterMapping... filterMappings) {
		for (FilterMapping filterMapping : filterMappings) {
			this.filterMappings.add(filterMapping);
		}
	}

	public void setSslContext(SSLContext sslContext) {
		this.sslContext = sslContext;
	}

	public void setWantClientAuth(boolean wantClientAuth) {
		this.wantClientAuth = wantClientAuth;
	}

	public void setNeedClientAuth(boolean needClientAuth) {
		this.needClientAuth = needClientAuth;
	}

	/**
	 * Merges into the existing parameters: a repeated name takes the new value, and an empty map
	 * changes nothing.
	 */
	public void setContextInitParameters(Map<String, String> contextInitParameters) {
		if (MapUtil.isNotEmpty(contextInitParameters)) {
			this.contextInitParameters.putAll(contextInitParameters);
		}
	}

	/**
	 * Overwrites any earlier value stored under the same name.
	 */
	public void addContextInitParameter(String name, String value) {
		this.contextInitParameters.put(name, value);
	}

	public void setEventListeners(List<EventListener> eventListeners) {
		if (CollectionUtil.isNotEmpty(eventListeners)) {
			this.eventListeners.addAll(eventListeners);
		}
	}

	public void addEventListener(EventListener... eventListener) {
		for (EventListener el : eventListener) {
			this.eventListeners.add(el);
		}
	}

	public void setUseSessions(boolean useSessions) {
		this.useSessions = useSessions;
	}

	/**
	 * Before start() this returns only a handler the caller set. After start() with sessions on,
	 * it returns the handler in use, and after stop() it returns null.
	 */
	public SessionHandler getSessionHandler() {
		return sessionHandler;
	}

	public void setSessionHandler(SessionHandler sessionHandler) {
		this.sessionHandler = sessionHandler;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	/**
	 * Takes effect only if set before start(), which reads it once when wiring the session
	 * adapters.
	 */
	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public String getFileUploadTempPath() {
		return fileUploadTempPath;
	}

	public void setFileUploadTempPath(String fileUploadTempPath) {
		this.fileUploadTempPath = fileUploadTempPath;
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public long getMaxRequestSize() {
		return maxRequestSize;
	}

	public void setMaxRequestSize(long maxRequestSize) {
		this.maxRequestSize = maxRequestSize;
	}

	public int getFileSizeThreshold() {
		return fileSizeThreshold;
	}

	public void setFileSizeThreshold(int fileSizeThreshold) {
		this.fileSizeThreshold = fileSizeThreshold;
	}

	/**
	 * A second call while server is non-null returns at once, so settings changed afterwards apply
	 * only after stop() and a new start().
	 */
	@PostConstruct
	public void start() throws Exception {
		if (this.server != null) {
			return;
		}

		// Minimum and maximum are both threadCount, and the LinkedBlockingQueue has no capacity
		// bound, so tasks beyond the thread count wait in the queue.
		this.threadPool = new ExecutorThreadPool(threadCount, threadCount, new LinkedBlockingQueue<Runnable>());

		try {
			this.threadPool.start();
		} catch (Exception e) {
			LOGGER.error("Error starting thread pool", e);
			stop();
		}

		// The server takes its threads from this pool instead of creating its own.
		this.server = new Server(threadPool);

		List<Connector> connectors = new LinkedList<>();

		// Creates one plain connector per HTTP port, each with the shared accept backlog.
		if (this.httpPorts != null) {
			for (Integer httpPort : this.httpPorts) {
				ServerConnector serverConnector = new ServerConnector(this.server);
				serverConnector.setPort(httpPort);
				serverConnector.setAcceptQueueSize(acceptQueueSize);

				connectors.add(serverConnector);
			}
		}

		if (this.httpsPorts != null) {
			for (Integer httpsPort : this.httpsPorts) {
				// Each HTTPS connector gets its own HttpConfiguration whose secure scheme and port
				// describe that connector; SecureRequestCustomizer adds the TLS details to each
				// request.
				HttpConfiguration httpConfiguration = new HttpConfiguration();
				httpConfiguration.setSecureScheme("https");
				httpConfiguration.setSecurePort(httpsPort);
				httpConfiguration.addCustomizer(new SecureRequestCustomizer());

				SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
				sslContextFactory.setSslContext(this.sslContext);
				sslContextFactory.setWantClientAuth(this.wantClientAuth);
				sslContextFactory.setNeedClientAuth(this.needClientAuth);

				// TLS is decoded first and names HTTP/1.1 as its next protocol, which the
				// HttpConnectionFactory placed after it in the array then serves; the order of the
				// array matters.
				SslConnectionFactory sslConnectionFactory = new SslConnectionFactory(sslContextFactory,
						HttpVersion.HTTP_1_1.asString());
				HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(httpConfiguration);

				ServerConnector serverConnector = new ServerConnector(this.server,
						new ConnectionFactory[] { sslConnectionFactory, httpConnectionFactory });
				serverConnector.setPort(httpsPort);
				serverConnector.setAcceptQueueSize(acceptQueueSize);

				connectors.add(serverConnector);
			}
		}

		// With no ports configured the list stays empty and setConnectors is skipped, so this code
		// binds no port.
		if (!connectors.isEmpty()) {
			Connector[] connectorArray = new Connector[connectors.size()];
			int n = 0;
			for (Connector connector : connectors) {
				connectorArray[n++] = connector;
			}

			this.server.setConnectors(connectorArray);
		}

		if (this.useSessions) {
			if (sessionHandler == null) {
				this.sessionHandler = new SessionHandler();
			}

			// The adapters route session id checks and session lookups to the supplied
			// SessionManager instead of Jetty's own id manager and cache.
			if (sessionManager != null) {
				sessionHandler.setSessionIdManager(new JettySessionIdManager(sessionManager));
				sessionHandler.setSessionCache(new JettySessionCache(sessionManager));
			}
		}

		this.servletHandler = new ServletHandler();

		List<org.eclipse.jetty.ee10.servlet.ServletHolder> servletHolders = new LinkedList<>();
		// Each Servlet description becomes a holder that carries the ready servlet instance; init
		// parameters are copied only when present.
		for (Servlet servlet : this.servlets) {
			org.eclipse.jetty.ee10.servlet.ServletHolder servletHolder = new org.eclipse.jetty.ee10.servlet.ServletHolder();
			servletHolder.setName(servlet.getName());
			servletHolder.setServlet(servlet.getServlet());
			if (servlet.getInitParameters() != null) {
				servletHolder.setInitParameters(servlet.getInitParameters());
			}

			servletHolders.add(servletHolder);
		}

		List<org.eclipse.jetty.ee10.servlet.ServletMapping> servletMappings = new LinkedList<>();
		// Each mapping links a path spec to a servlet through the servlet's name.
		for (ServletMapping servletMapping : this.servletMappings) {
			org.eclipse.jetty.ee10.servlet.ServletMapping mapping = new org.eclipse.jetty.ee10.servlet.ServletMapping();
			mapping.setServletName(servletMapping.getName());
			mapping.setPathSpec(servletMapping.getPath());

			servletMappings.add(mapping);
		}

		List<org.eclipse.jetty.ee10.servlet.FilterHolder> filterHolders = new LinkedList<>();
		// Filters are given by class name, so Jetty creates the filter instances itself.
		for (Filter filter : this.filters) {
			org.eclipse.jetty.ee10.servlet.FilterHolder filterHolder = new org.eclipse.jetty.ee10.servlet.FilterHolder();
			filterHolder.setName(filter.getName());
			filterHolder.setClassName(filter.getClassName());
			if (filter.getInitParameters() != null) {
				filterHolder.setInitParameters(filter.getInitParameters());
			}

			filterHolders.add(filterHolder);
		}

		List<org.eclipse.jetty.ee10.servlet.FilterMapping> filterMappings = new LinkedList<>();
		for (FilterMapping filterMapping : this.filterMappings) {
			org.eclipse.jetty.ee10.servlet.FilterMapping mapping = new org.eclipse.jetty.ee10.servlet.FilterMapping();
			mapping.setFilterName(filterMapping.getName());
			mapping.setPathSpec(filterMapping.getPath());

			filterMappings.add(mapping);
		}

		org.eclipse.jetty.ee10.servlet.ServletHolder[] servletHoldersArray = new org.eclipse.jetty.ee10.servlet.ServletHolder[servletHolders
				.size()];
		int n = 0;
		for (org.eclipse.jetty.ee10.servlet.ServletHolder servletHolder : servletHolders) {
			servletHoldersArray[n++] = servletHolder;
		}

		this.servletHandler.setServlets(servletHoldersArray);

		org.eclipse.jetty.ee10.servlet.ServletMapping[] servletMappingArray = new org.eclipse.jetty.ee10.servlet.ServletMapping[servletMappings
				.size()];
		n = 0;
		for (org.eclipse.jetty.ee10.servlet.ServletMapping servletMapping : servletMappings) {
			servletMappingArray[n++] = servletMapping;
		}

		this.servletHandler.setServletMappings(servletMappingArray);

		org.eclipse.jetty.ee10.servlet.FilterHolder multipartFilterHolder = new org.eclipse.jetty.ee10.servlet.FilterHolder();
		multipartFilterHolder.setName("MultipartConfigFilter");
		multipartFilterHolder.setClassName(MultipartConfigFilter.class.getName());
		Map<String, String> multipartFilterParams = new LinkedHashMap<>();
		multipartFilterParams.put(MultipartConfigFilter.TEMP_DIR_PATH, getFileUploadTempPath());
		multipartFilterParams.put(MultipartConfigFilter.MAX_FILE_SIZE, String.valueOf(getMaxFileSize()));
		multipartFilterParams.put(MultipartConfigFilter.MAX_REQUEST_SIZE, String.valueOf(getMaxRequestSize()));
		multipartFilterParams.put(MultipartConfigFilter.FILE_SIZE_THRESHOLD, String.valueOf(getFileSizeThreshold()));
		multipartFilterHolder.setInitParameters(multipartFilterParams);

		org.eclipse.jetty.ee10.servlet.FilterMapping multipartFilterMapping = new org.eclipse.jetty.ee10.servlet.FilterMapping();
		multipartFilterMapping.setFilterName("MultipartConfigFilter");
		multipartFilterMapping.setPathSpec("/*");

		// The multipart holder takes index 0 and the caller's filters follow it, e.g. two caller
		// filters give an array of length 3, with theirs at indexes 1 and 2.
		org.eclipse.jetty.ee10.servlet.FilterHolder[] filterHolderArray = new org.eclipse.jetty.ee10.servlet.FilterHolder[filterHolders
				.size() + 1];
		filterHolderArray[0] = multipartFilterHolder;
		n = 1;
		for (org.eclipse.jetty.ee10.servlet.FilterHolder filterHolder : filterHolders) {
			filterHolderArray[n++] = filterHolder;
		}

		this.servletHandler.setFilters(filterHolderArray);

		org.eclipse.jetty.ee10.servlet.FilterMapping[] filterMappingArray = new org.eclipse.jetty.ee10.servlet.FilterMapping[filterMappings
				.size() + 1];
		// The mapping array mirrors that order, so on a matching request the multipart filter runs
		// before the caller's filters.
		filterMappingArray[0] = multipartFilterMapping;
		n = 1;
		for (org.eclipse.jetty.ee10.servlet.FilterMapping filterMapping : filterMappings) {
			filterMappingArray[n++] = filterMapping;
		}

		this.servletHandler.setFilterMappings(filterMappingArray);

		ServletContextHandler servletContextHandler;

		// With sessions on, the handler prepared above, possibly backed by the adapters, becomes
		// the context's session handler.
		if (this.useSessions) {
			servletContextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
			servletContextHandler.setSessionHandler(this.sessionHandler);
		} else {
			servletContextHandler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		}

		servletContextHandler.setContextPath(this.contextPath);
		servletContextHandler.setServletHandler(servletHandler);
		if (MapUtil.isNotEmpty(this.contextInitParameters)) {
			for (Map.Entry<String, String> entry : this.contextInitParameters.entrySet()) {
				servletContextHandler.setInitParameter(entry.getKey(), entry.getValue());
			}
		}
		// Listeners are passed only when at least one was added.
		if (CollectionUtil.isNotEmpty(this.eventListeners)) {
			servletContextHandler.setEventListeners(this.eventListeners);
		}
		this.server.setHandler(servletContextHandler);

		// The session manager starts before the server, so the adapters can answer lookups once
		// requests arrive. On failure, everything built so far is stopped and the exception is
		// rethrown to the caller.
		try {
			if (sessionManager != null) {
				this.sessionManager.start();
			}

			this.server.start();
		} catch (Exception e) {
			LOGGER.error("Error starting server", e);
			stop();
			throw e;
		}
	}

	/**
	 * Each step runs only for a non-null field, logs its failure instead of rethrowing it, then
	 * clears the field, so repeated calls do nothing and a later start() builds afresh. Clearing
	 * sessionManager and sessionHandler also drops any the caller supplied, so those must be set
	 * again before the next start().
	 */
	@PreDestroy
	public void stop() {
		if (server != null) {
			try {
				// The server is stopped before the pool it takes its threads from.
				server.stop();
			} catch (Exception e) {
				LOGGER.error("Error stopping server", e);
			}
			this.server = null;
		}

		if (threadPool != null) {
			try {
				threadPool.stop();
			} catch (Exception e) {
				LOGGER.error("Error stopping thread pool", e);
			}
			this.threadPool = null;
		}

		if (sessionManager != null) {
			try {
				sessionManager.stop();
			} catch (Exception e) {
				LOGGER.error("Error stopping session manager", e);
			}
			this.sessionManager = null;
		}

		if (sessionHandler != null) {
			try {
				sessionHandler.stop();
			} catch (Exception e) {
				LOGGER.error("Error stopping session handler", e);
			}
			this.sessionHandler = null;
		}

		if (servletHandler != null) {
			try {
				servletHandler.stop();
			} catch (Exception e) {
				LOGGER.error("Error stopping servlet handler", e);
			}
			this.servletHandler = null;
		}
	}
}
