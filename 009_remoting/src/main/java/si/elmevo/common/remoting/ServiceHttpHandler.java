/*
 * Request processing for the JDK's built-in com.sun.net.httpserver server. handle checks the
 * method and content type, deserializes a RemoteMethodInvocation from the body, dispatches it to
 * the ServiceExporter registered under its service name, and answers with a serialized
 * RemoteMethodInvocationResult. An unknown service name is answered through sendError with a 500
 * and a plain-text message instead of a result object. The exporters must be set before the server
 * calls handle, because the map starts out null.
 */
package si.elmevo.common.remoting;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.utils.CloseUtil;
import si.elmevo.common.utils.ObjectUtil;

public class ServiceHttpHandler implements HttpHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceHttpHandler.class);

	protected static final String CONTENT_TYPE = "application/x-java-serialized-object";

	private Map<String, ServiceExporter> serviceExporters;

	public void setServiceExporters(List<ServiceExporter> serviceExporters) {
		this.serviceExporters = new HashMap<String, ServiceExporter>();
		for (ServiceExporter serviceExporter : serviceExporters)
			this.serviceExporters.put(serviceExporter.getServiceName(), serviceExporter);
	}

	public void setServiceExporters(ServiceExporter... serviceExporters) {
		this.serviceExporters = new HashMap<String, ServiceExporter>();
		for (ServiceExporter serviceExporter : serviceExporters)
			this.serviceExporters.put(serviceExporter.getServiceName(), serviceExporter);
	}

	@Override
	public void handle(HttpExchange httpExchange) throws IOException {
		// The method name is compared case-sensitively. A length of 0 in sendResponseHeaders
		// selects a chunked body, which close then ends empty.
		if (!("POST".equals(httpExchange.getRequestMethod()))) {
			httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, 0);
			httpExchange.close();
			return;
		}
		// The raw header is compared without extractMimeType, so a value carrying parameters after
		// the MIME type, or a missing header, gets 400.
		if (!CONTENT_TYPE.equalsIgnoreCase(httpExchange.getRequestHeaders().getFirst("Content-Type"))) {
			httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, 0);
			httpExchange.close();
			return;
		}

		InputStream inputStream = null;
		RemoteMethodInvocationResult remoteMethodInvocationResult = new RemoteMethodInvocationResult();
		try {
			inputStream = httpExchange.getRequestBody();
			RemoteMethodInvocation remoteMethodInvocation = (RemoteMethodInvocation) ObjectUtil
					.deserializeObject(inputStream);

			remoteMethodInvocationResult.setId(remoteMethodInvocation.getId());
			ServiceExporter serviceExporter = serviceExporters.get(remoteMethodInvocation.getServiceName());
			// Returning inside the try still runs the finally that closes the input, and skips the
			// normal response section below.
			if (serviceExporter == null) {
				sendError(httpExchange, HttpURLConnection.HTTP_INTERNAL_ERROR,
						"Service '" + remoteMethodInvocation.getServiceName() + "' not found");
				return;
			}
			Object result = serviceExporter.invoke(remoteMethodInvocation.getMethodName(),
					remoteMethodInvocation.getParameterTypes(), remoteMethodInvocation.getArguments());
			remoteMethodInvocationResult.setResult(result);
		} catch (InvocationTargetException e) {
			remoteMethodInvocationResult.setException(e.getCause());
		} catch (RemoteExecutionException e) {
			remoteMethodInvocationResult.setException(e);
		} catch (Throwable t) {
			LOGGER.debug("Error executing remove service call", t);
			remoteMethodInvocationResult.setException(new RemoteExecutionException(t.getMessage()));
		} finally {
			CloseUtil.close(inputStream);
		}

		OutputStream outputStream = null;
		try {
			// Headers must be added before sendResponseHeaders fixes them; the 0 length again
			// selects chunked encoding, so the result can be streamed without knowing its size.
			httpExchange.getResponseHeaders().add("Content-Type", CONTENT_TYPE);
			httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);

			outputStream = httpExchange.getResponseBody();
			ObjectUtil.serializeObject(remoteMethodInvocationResult, outputStream);
			outputStream.flush();
		} finally {
			CloseUtil.close(outputStream);
		}
	}

	// Writes a plain-text error body; write and close failures are ignored.
	private void sendError(HttpExchange httpExchange, int responseCode, String message) {
		// The message is sent UTF-8 encoded, using the same chunked-body convention as handle.
		OutputStream output = null;
		try {
			httpExchange.sendResponseHeaders(responseCode, 0);
			output = httpExchange.getResponseBody();
			output.write(message.getBytes("utf8"));
		} catch (Exception e) {
		} finally {
			try {
				if (output != null)
					output.close();
			} catch (Exception e) {
			}
		}
	}

}
