/*
 * Exposes a service object over one or more TCP servers. On setup it installs a connection handler
 * on each server, and every accepted connection gets its own daemon thread that reads messages in
 * a loop. Each message carries an ExecuteMethodMessage, whose method is checked against the
 * service interface and then invoked on the service through Spring's remote invocation support.
 * The result or thrown exception is sent back on the same connection, tagged with the request's
 * message id. The active flag is set in afterPropertiesSet and cleared in destroy, and it ends the
 * read loops.
 */
package si.elmevo.common.remoting.tcp;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.task.TaskExecutor;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationBasedExporter;

import si.elmevo.common.network.NetworkException;
import si.elmevo.common.network.NetworkMessage;
import si.elmevo.common.network.tcp.ConnectionEstablishedHandler;
import si.elmevo.common.network.tcp.TcpNetworkConnection;
import si.elmevo.common.network.tcp.TcpNetworkServer;
import si.elmevo.common.remoting.ServiceExporter;

public class TcpNetworkServiceExporter extends RemoteInvocationBasedExporter implements InitializingBean,
		DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(TcpNetworkServiceExporter.class);

	/**
	 * Filled by either setter; the single-server setter wraps its argument in a one-element array,
	 * so whichever setter is called last wins.
	 */
	private TcpNetworkServer[] tcpNetworkServers;
	private TaskExecutor taskExecutor = null;

	/**
	 * Checked by every connection thread before each receive; once false, a loop exits after
	 * finishing its current message.
	 */
	private boolean active = false;

	public void setTcpNetworkServer(TcpNetworkServer tcpNetworkServer) {
		this.tcpNetworkServers = new TcpNetworkServer[] { tcpNetworkServer };
	}

	public void setTcpNetworkServers(TcpNetworkServer[] tcpNetworkServers) {
		this.tcpNetworkServers = tcpNetworkServers;
	}

	public void setTaskExecutor(TaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// These checks run before active is set or any handler is installed, so a missing property
		// leaves the servers untouched.
		if (tcpNetworkServers == null)
			throw new IllegalArgumentException("Property 'tcpNetworkServer' is required");
		if (getServiceInterface() == null)
			throw new IllegalArgumentException("Property 'serviceInterface' is required");
		if (getService() == null)
			throw new IllegalArgumentException("Property 'service' is required");

		// Captured so the nested runnable can reach the private invoke, because inside the
		// anonymous classes this refers to the inner object.
		final TcpNetworkServiceExporter exporter = this;

		active = true;

		for (TcpNetworkServer tcpNetworkServer : tcpNetworkServers) {
			// Captured only to name the threads, for example "Request handler thread on port
			// 8080".
			final int port = tcpNetworkServer.getPort();

			tcpNetworkServer.setConnectionEstablishedHandler(new ConnectionEstablishedHandler() {
				@Override
				public void connectionAccepted(final TcpNetworkConnection networkConnection) {
					Thread thread = new Thread("Request handler thread on port " + port) {
						@Override
						public void run() {
							while (active) {
								try {
									final NetworkMessage networkMessage = networkConnection.receiveMessage();

									Runnable runnable = new Runnable() {
										@Override
										public void run() {
											ExecuteMethodMessage executeMethodMessage = (ExecuteMethodMessage) networkMessage
													.getData();
											String methodName = executeMethodMessage.getMethodName();
											Class<?>[] parameterTypes = executeMethodMessage.getParameterTypes();
											Object[] arguments = executeMethodMessage.getArguments();

											MethodExecutedResponse methodExecutedResponse = new MethodExecutedResponse();
											methodExecutedResponse.setMessageId(executeMethodMessage.getMessageId());

											try {
												Object result = exporter.invoke(methodName, parameterTypes, arguments);
												methodExecutedResponse.setResult(result);
											} catch (InvocationTargetException e) {
												// Unwraps the reflection wrapper so the client
												// receives the exception that the service method
												// itself threw.
												methodExecutedResponse.setThrowable(e.getCause());
											} catch (Exception e) {
												log.trace("Error executing method", e);
												methodExecutedResponse.setThrowable(e);
											}
											try {
												networkConnection.sendMessage(methodExecutedResponse);
											} catch (Exception e) {
												log.trace("Error sending message reply", e);
											}
										}
									};

									// With an executor, calls run concurrently and replies may go
									// out in a different order than the requests arrived; each
									// reply carries its request's id. Without one, the next
									// receive waits until the current call has replied.
									if (taskExecutor != null) {
										taskExecutor.execute(runnable);
									} else {
										runnable.run();
									}
								} catch (NetworkException e) {
									// the connection is closed, so no message comes any more
									break;
								} catch (Exception e) {
									log.trace("Error handling message", e);
								}
							}
						}
					};
					// Daemon, so these per-connection threads do not keep the JVM alive.
					thread.setDaemon(true);
					thread.start();
				}
			});
		}
	}

	@Override
	public void destroy() throws Exception {
		active = false;
	}

	private Object invoke(String methodName, Class<?>[] parameterTypes, Object[] arguments)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Rejects methods that are not on the exported interface before anything is invoked.
		ServiceExporter.checkExported(getServiceInterface(), methodName, parameterTypes);
		RemoteInvocation remoteInvocation = new RemoteInvocation(methodName, parameterTypes, arguments);
		return super.invoke(remoteInvocation, this.getService());
	}
}
