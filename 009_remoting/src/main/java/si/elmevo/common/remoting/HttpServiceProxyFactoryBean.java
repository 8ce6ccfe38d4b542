/*
 * Client side of the remoting scheme. This Spring factory bean builds a proxy for the configured
 * interface and routes calls on it to invoke. invoke serializes the method name, declared
 * parameter types and arguments into a RemoteMethodInvocation, POSTs it to the endpoint, and
 * unpacks the RemoteMethodInvocationResult that comes back. afterPropertiesSet must run before
 * getObject: it checks the required properties, creates a RestClient if none was injected, and
 * builds the proxy that getObject returns, which is null until then. The service name goes with
 * each call, so one endpoint can dispatch to several exported services.
 */
package si.elmevo.common.remoting;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.ClassUtils;

import si.elmevo.common.restclient.RestClient;
import si.elmevo.common.restclient.RestClientUtil;
import si.elmevo.common.restclient.RestRequest;
import si.elmevo.common.restclient.RestResponse;
import si.elmevo.common.utils.ObjectUtil;
import si.elmevo.common.utils.StringUtil;

public class HttpServiceProxyFactoryBean implements FactoryBean<Object>, MethodInterceptor, InitializingBean {

	/**
	 * The server-side handlers check for this same value, and a response is rejected unless its
	 * MIME type matches it, ignoring case.
	 */
	protected static final String CONTENT_TYPE = "application/x-java-serialized-object";

	private RestClient restClient;
	private String endpoint;
	private Class<?> serviceInterface;
	private String serviceName;
	/**
	 * Both timeouts reach only a RestClient created in afterPropertiesSet; an injected client
	 * keeps its own settings.
	 */
	private int connectTimeout = 10000;
	private int readTimeout = 60000;
	/**
	 * Built once in afterPropertiesSet and handed to every getObject caller.
	 */
	private Object serviceProxy;
	/**
	 * Class loader that the proxy class is defined in.
	 */
	private ClassLoader beanClassLoader = ClassUtils.getDefaultClassLoader();

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public Class<?> getServiceInterface() {
		return serviceInterface;
	}

	public void setServiceInterface(Class<?> serviceInterface) {
		this.serviceInterface = serviceInterface;
	}

	public void setRestClient(RestClient restClient) {
		this.restClient = restClient;
	}

	public RestClient getRestClient() {
		return restClient;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	@Override
	public void afterPropertiesSet() {
		if (StringUtil.isEmpty(getEndpoint()))
			throw new IllegalArgumentException(String.format("Property '%s' is required", "endpoint"));
		if (StringUtil.isEmpty(getServiceName()))
			throw new IllegalArgumentException(String.format("Property '%s' is required", "serviceName"));
		if (getServiceInterface() == null)
			throw new IllegalArgumentException(String.format("Property '%s' is required", "serviceInterface"));

		// An injected client is used as it is, so together with setRestClient the timeout setters
		// change nothing.
		if (restClient == null) {
			restClient = new RestClient();
			restClient.setConnectTimeout(getConnectTimeout());
			restClient.setReadTimeout(getReadTimeout());
		}

		// The factory bean itself is the only interceptor, so each proxied call arrives in invoke
		// below.
		this.serviceProxy = new ProxyFactory(getServiceInterface(), this).getProxy(this.beanClassLoader);
	}

	@Override
	public Object getObject() {
		return this.serviceProxy;
	}

	@Override
	public Class<?> getObjectType() {
		return this.serviceInterface;
	}

	@Override
	public boolean isSingleton() {
		// One proxy is built in afterPropertiesSet and reused for every request to the factory.
		return true;
	}

	@Override
	public Object invoke(MethodInvocation methodInvocation) throws Throwable {
		String methodName = methodInvocation.getMethod().getName();
		Class<?>[] parameterTypes = methodInvocation.getMethod().getParameterTypes();
		Object[] arguments = methodInvocation.getArguments();

		RemoteMethodInvocation remoteMethodInvocation = new RemoteMethodInvocation();
		remoteMethodInvocation.setServiceName(getServiceName());
		remoteMethodInvocation.setMethodName(methodName);
		remoteMethodInvocation.setParameterTypes(parameterTypes);
		remoteMethodInvocation.setArguments(arguments);

		RestRequest restRequest = new RestRequest();
		restRequest.setUrl(getEndpoint());
		restRequest.setMethod("POST");
		restRequest.setContentType(CONTENT_TYPE);
		restRequest.setBody(ObjectUtil.serializeObject(remoteMethodInvocation));

		RestResponse restResponse = getRestClient().execute(restRequest);
		// Any status other than 200, other 2xx codes included, fails before the body is read; the
		// servers report service failures inside a 200 body rather than through the status.
		if (restResponse.getResponseCode() != 200)
			throw new RemoteExecutionException("Invalid response status " + restResponse.getResponseCode());
		// Unless the MIME type returned by extractMimeType matches CONTENT_TYPE, the body is not
		// deserialized.
		if (!CONTENT_TYPE.equalsIgnoreCase(RestClientUtil.extractMimeType(restResponse.getMimeType())))
			throw new RemoteExecutionException("Unsupported response content type");

		RemoteMethodInvocationResult remoteMethodInvocationResult = (RemoteMethodInvocationResult) ObjectUtil
				.deserializeObject(restResponse.getBody());

		// A server-side exception is rethrown unchanged, so a checked exception from the remote
		// implementation reaches the caller as if the call were local; otherwise the result, which
		// may be null, is returned.
		if (remoteMethodInvocationResult.getException() != null)
			throw remoteMethodInvocationResult.getException();
		return remoteMethodInvocationResult.getResult();
	}

}
