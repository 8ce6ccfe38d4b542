/*
 * Exports a Greeter over HTTP in three ways and calls each one through an
 * HttpServiceProxyFactoryBean proxy: ServiceHttpHandler on the JDK HttpServer, ServiceHttpServlet
 * with a Spring web context, and ServiceController under MockMvc. Only the first case opens a real
 * socket. The other two use a RestClient subclass that turns the request into Spring mock servlet
 * objects and passes them to the given Container. Each case checks a normal call and the return of
 * the service's own exception, and checks that a GET is answered with 405.
 */
package si.elmevo.common.remoting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.StaticWebApplicationContext;

import com.sun.net.httpserver.HttpServer;

import si.elmevo.common.restclient.RestClient;
import si.elmevo.common.restclient.RestRequest;
import si.elmevo.common.restclient.RestResponse;

class HttpRemotingTest {

	/**
	 * Turns a mock request into a mock response; client wraps anything serve throws in an
	 * IOException.
	 */
	private interface Container {
		MockHttpServletResponse serve(MockHttpServletRequest request) throws Exception;
	}

	/**
	 * Configures the factory through setters, then calls afterPropertiesSet, then getObject, in
	 * the same order a Spring container would.
	 */
	private static Greeter proxy(String endpoint, String serviceName, RestClient restClient) {
		HttpServiceProxyFactoryBean factory = new HttpServiceProxyFactoryBean();
		factory.setEndpoint(endpoint);
		factory.setServiceName(serviceName);
		factory.setServiceInterface(Greeter.class);
		factory.setRestClient(restClient);
		factory.afterPropertiesSet();
		return (Greeter) factory.getObject();
	}

	/** A RestClient that hands the request to a servlet container stand-in (Spring's mocks). */
	private static RestClient client(Container container) {
		return new RestClient() {
			@Override
			public RestResponse execute(RestRequest restRequest) throws IOException {
				// The request URL is dropped and the path is always "/", so the endpoint given to
				// proxy has no effect on these two cases.
				MockHttpServletRequest request = new MockHttpServletRequest(restRequest.getMethod(), "/");
				request.setContentType(restRequest.getContentType());
				request.setContent(restRequest.getBody());
				try {
					MockHttpServletResponse response = container.serve(request);
					// Status, Content-Type and body are copied into the same shape the real
					// RestClient returns.
					return new RestResponse(response.getStatus(), response.getContentType(), response.getContentAsByteArray());
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
		};
	}

	private static RestRequest get(String url) {
		RestRequest request = new RestRequest();
		request.setUrl(url);
		request.setMethod("GET");
		return request;
	}

	@Test
	void handlerOnJdkHttpServer() throws Exception {
		ServiceHttpHandler handler = new ServiceHttpHandler();
		handler.setServiceExporters(new ServiceExporter("greeter", new GreeterImpl(), Greeter.class));
		// Port 0 lets the system pick a free port, read back below; a backlog of 0 leaves the
		// queue length to the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/remoting", handler);
		server.start();
		try {
			String endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/remoting";
			RestClient restClient = new RestClient();
			restClient.setConnectTimeout(5000);
			restClient.setReadTimeout(5000);
			GreeterImpl.assertRemote(proxy(endpoint, "greeter", restClient), "Ana");

			// the wrong method is answered and ended, so the client reads to the end instead of timing out
			assertEquals(405, restClient.execute(get(endpoint)).getResponseCode());
			// An unknown service name on this handler comes back as HTTP 500, which the proxy
			// raises as RemoteExecutionException with the status in its message.
			RemoteExecutionException e = assertThrows(RemoteExecutionException.class,
					() -> proxy(endpoint, "nobody", restClient).greet("Ana"));
			assertEquals("Invalid response status 500", e.getMessage());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void servletInContainer() throws Exception {
		StaticWebApplicationContext context = new StaticWebApplicationContext();
		// The exporter reaches the servlet only as a singleton bean of this context, which is
		// handed to the servlet below.
		context.getBeanFactory().registerSingleton("greeter", new ServiceExporter("greeter", new GreeterImpl(), Greeter.class));
		context.refresh();
		ServiceHttpServlet servlet = new ServiceHttpServlet();
		servlet.setApplicationContext(context);
		// init runs once with an empty config before any request is served.
		servlet.init(new MockServletConfig());
		RestClient restClient = client(request -> {
			MockHttpServletResponse response = new MockHttpServletResponse();
			servlet.service(request, response);
			return response;
		});

		GreeterImpl.assertRemote(proxy("http://127.0.0.1/remoting", "greeter", restClient), "Ana");
		assertEquals(405, restClient.execute(get("http://127.0.0.1/remoting")).getResponseCode());
		// a missing service comes back as the exception of the result
		RemoteExecutionException e = assertThrows(RemoteExecutionException.class,
				() -> proxy("http://127.0.0.1/remoting", "nobody", restClient).greet("Ana"));
		assertEquals("Service 'nobody' not found", e.getMessage());
	}

	@Test
	void controllerInDispatcherServlet() throws Exception {
		ServiceController controller = new ServiceController();
		controller.setServiceExporters(new ServiceExporter("greeter", new GreeterImpl(), Greeter.class));
		MockMvc mockMvc = MockMvcBuilders.standaloneSetup(controller).build();
		// The RequestBuilder lambda ignores the servlet context and returns the already filled
		// request.
		RestClient restClient = client(request -> mockMvc.perform(servletContext -> request).andReturn().getResponse());

		GreeterImpl.assertRemote(proxy("http://127.0.0.1/", "greeter", restClient), "Ana");
		assertEquals(405, restClient.execute(get("http://127.0.0.1/")).getResponseCode());
	}

}
