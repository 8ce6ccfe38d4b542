/*
 * Spring MVC controller that takes serialized RemoteMethodInvocation POST bodies at the root path.
 * It looks up a ServiceExporter by the invocation's service name and writes back a serialized
 * RemoteMethodInvocationResult. One of the setServiceExporters overloads must run before requests
 * arrive, because the map starts out null. Failures in lookup, deserialization or invocation are
 * packed into the result and still answered with status 200; a wrong content type alone gets 400
 * with no body.
 */
package si.elmevo.common.remoting;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

import si.elmevo.common.restclient.RestClientUtil;
import si.elmevo.common.utils.CloseUtil;
import si.elmevo.common.utils.ObjectUtil;

@Controller
@RequestMapping("/")
public class ServiceController {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceController.class);

	protected static final String CONTENT_TYPE = "application/x-java-serialized-object";

	/**
	 * Keyed by ServiceExporter.getServiceName.
	 */
	private Map<String, ServiceExporter> serviceExporters;

	/**
	 * Replaces the whole map; when two exporters share a name, the later one in the list wins.
	 */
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

	@RequestMapping(method = RequestMethod.POST)
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The request's MIME type is extracted with extractMimeType and then compared, ignoring
		// case.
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

			// Copying the id lets the caller match the result to its request.
			remoteMethodInvocationResult.setId(remoteMethodInvocation.getId());
			ServiceExporter serviceExporter = serviceExporters.get(remoteMethodInvocation.getServiceName());
			if (serviceExporter == null)
				throw new RemoteExecutionException("Service '" + remoteMethodInvocation.getServiceName() + "' not found");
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
			// The input is closed before the response is written.
			CloseUtil.close(servletInputStream);
		}

		ServletOutputStream servletOutputStream = null;
		try {
			// Content type and status are set before getOutputStream, because headers cannot
			// change once the body has started.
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
