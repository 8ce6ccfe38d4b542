/*
 * FrameworkServlet form of the remoting endpoint. At initialization it collects every
 * ServiceExporter bean of its web application context into a map keyed by service name. Each POST
 * carrying a serialized RemoteMethodInvocation is dispatched to the matching exporter and answered
 * with a serialized RemoteMethodInvocationResult. Errors during decoding or invocation travel back
 * inside that result with status 200; a wrong method gets a bare 405, and a wrong content type a
 * bare 400.
 */
package si.elmevo.common.remoting;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.FrameworkServlet;

import si.elmevo.common.restclient.RestClientUtil;
import si.elmevo.common.utils.CloseUtil;
import si.elmevo.common.utils.ObjectUtil;

public class ServiceHttpServlet extends FrameworkServlet {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceHttpServlet.class);

	protected static final String CONTENT_TYPE = "application/x-java-serialized-object";

	/**
	 * Filled once in initFrameworkServlet and only read by doService after that.
	 */
	private Map<String, ServiceExporter> serviceExporters = new HashMap<String, ServiceExporter>();

	@Override
	protected void initFrameworkServlet() {
		// getBeansOfType sees only this servlet's own context, not its ancestors; when two
		// exporters share a service name, only the one iterated last stays in the map.
		Collection<ServiceExporter> serviceExportersList = getWebApplicationContext().getBeansOfType(
				ServiceExporter.class).values();
		for (ServiceExporter serviceExporter : serviceExportersList)
			this.serviceExporters.put(serviceExporter.getServiceName(), serviceExporter);
	}

	@Override
	public void doService(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!"POST".equals(request.getMethod())) {
			response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}
		// The MIME type is extracted first, so parameters after it do not cause a mismatch.
		if (!CONTENT_TYPE.equalsIgnoreCase(RestClientUtil.extractMimeType(request.getContentType()))) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		ServletInputStream servletInputStream = null;
		RemoteMethodInvocationResult remoteMethodInvocationResult = new RemoteMethodInvocationResult();
		try {
			servletInputStream = request.getInputStream();
			RemoteMethodInvocation remoteMethodInvocation = (RemoteMethodInvocation) ObjectUtil
					.deserializeObject(servletInputStream);

			remoteMethodInvocationResult.setId(remoteMethodInvocation.getId());
			ServiceExporter serviceExporter = serviceExporters.get(remoteMethodInvocation.getServiceName());
			if (serviceExporter == null)
				throw new RemoteExecutionException("Service '" + remoteMethodInvocation.getServiceName() + "' not found");
			Object result = serviceExporter.invoke(remoteMethodInvocation.getMethodName(),
					remoteMethodInvocation.getParameterTypes(), remoteMethodInvocation.getArguments());
			remoteMethodInvocationResult.setResult(result);
		} catch (InvocationTargetException e) {
			// The cause is what the service method threw, so the client can rethrow it unchanged.
			remoteMethodInvocationResult.setException(e.getCause());
		} catch (RemoteExecutionException e) {
			remoteMethodInvocationResult.setException(e);
		} catch (Throwable t) {
			LOGGER.debug("Error executing remove service call", t);
			// Only the message survives; the original exception type and stack trace are logged at
			// debug level and not sent.
			remoteMethodInvocationResult.setException(new RemoteExecutionException(t.getMessage()));
		} finally {
			CloseUtil.close(servletInputStream);
		}

		ServletOutputStream servletOutputStream = null;
		try {
			// Content type and status must be set before the output stream is obtained and
			// written.
			response.setContentType(CONTENT_TYPE);
			response.setStatus(HttpServletResponse.SC_OK);

			servletOutputStream = response.getOutputStream();
			ObjectUtil.serializeObject(remoteMethodInvocationResult, servletOutputStream);
			servletOutputStream.flush();
		} finally {
			CloseUtil.close(servletOutputStream);
		}
	}

}
