package si.elmevo.common.logging;

import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.LinkedList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Base log4j appender that stores log event in internal queue and then logs
 * them via background thread. When queue is empty background thread waits.
 * <p/>
 * <h2>Usage</h2>
 * To use a subclass of this appender, place it in log4j.xml like this: <br/>
 * 
 * <pre>
 * &lt;appender name="databaseAppender" class="si.elmevo.common.logging.DatabaseAppender"&gt;
 *   	&lt;param name="machineName" value="example" /&gt;
 * 	&lt;param name="debug" value="false" /&gt; 
 * 	&lt;param name="threshold" value="warn"/&gt; 
 * &lt;/appender&gt;
 * 
 * &lt;root&gt;
 * 	&lt;priority value="info" /&gt;
 * 	&lt;appender-ref ref="databaseAppender"/&gt;
 * &lt;/root&gt;
 * </pre>
 */
public abstract class AbstractBackgroundAppender extends AppenderSkeleton {
	/**
	 * Virtual name of this computer machine. This name will be used in logs
	 * instead of machine hostname. It represents application name.
	 */
	private String machineName = null;

	/**
	 * If true we will write internal appender errors to System.err.
	 */
	private boolean debug = false;

	/**
	 * Internal flag for indicating that appender is closed.
	 */
	private boolean closed = false;

	/**
	 * Used for synchronization of queue.
	 */
	private Object logItemMonitor = new Object();

	/**
	 * And this is our queue. We use LinkedList, because it has best performance
	 * for removing from start (FIFO). Array list is slow for removing from
	 * start.
	 */
	private LinkedList<LogItem> logItems = new LinkedList<LogItem>();

	/**
	 * Sets virtual name of this computer machine. This name will be used in
	 * logs instead of machine hostname. It represents application name.
	 */
	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	/**
	 * Returns true if appender is closed.
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Returns true if debug mode is enabled. If true we will write internal
	 * appender errors to System.err.
	 */
	public boolean isDebug() {
		return debug;
	}

	/**
	 * Sets debug option. If true we will write internal appender errors to
	 * System.err.
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Activates current options. Spawns background thread that accepts log
	 * event and do whole work.
	 */
	public void activateOptions() {

		// first try to connect to server; errors are only printed in debug mode
		try {
			// Connection failures here are swallowed, so the background thread below is always
			// started even when connect() throws.
			connect();
		} catch (Exception e) {
			if (debug)
				e.printStackTrace();
		}

		// and create new thread that will do whole work upon values which will
		// get from buffer, that is filled with "append" in Log4j
		Thread logBackgroundThread = new Thread("Background logger thread") {
			@Override
			public void run() {
				try {
					while (true) {
						// check if user called "close" and we must stop
						if (closed)
							break;

						// variable that will keep value from queue
						LogItem logItem;

						// wait for new log item is added to queue
						synchronized (logItemMonitor) {
							// The loop re-checks the queue after each wake-up, so a spurious
							// wake-up or an interrupt never reaches removeFirst on an empty list.
							while (logItems.isEmpty() && !closed)
								try {
									// wait for new log item is added to queue
									logItemMonitor.wait();
								} catch (Exception e) {
									// this should not happen
								}

							// check if user called "close" and we must stop
							if (closed)
								break;

							// get log item from queue
							logItem = logItems.removeFirst();
						}

						// prepare log item
						String machineIp4 = null;
						String machineIp6 = null;
						String machineHostname = null;
						String processName = ManagementFactory
								.getRuntimeMXBean().getName();
						{
							try {
								machineHostname = InetAddress.getLocalHost()
										.getHostName();
							} catch (Exception e) {
								if (debug)
									e.printStackTrace();
							}

							try {
								Enumeration<NetworkInterface> interfaces = NetworkInterface
										.getNetworkInterfaces();
								// Only the last IPv4 and last IPv6 address seen on an up,
								// non-loopback, non-virtual interface is kept; with none found
								// both stay null.
								while (interfaces.hasMoreElements()) {
									NetworkInterface networkInterface = interfaces
											.nextElement();
									if (networkInterface.isUp()
											&& !networkInterface.isLoopback()
											&& !networkInterface.isVirtual()) {
										Enumeration<InetAddress> addresses = networkInterface
												.getInetAddresses();
										while (addresses.hasMoreElements()) {
											InetAddress address = addresses
													.nextElement();
											if (address instanceof Inet4Address) {
												Inet4Address inet4Address = (Inet4Address) address;
												machineIp4 = inet4Address
														.getHostAddress();
											} else if (address instanceof Inet6Address) {
												Inet6Address inet6Address = (Inet6Address) address;
												machineIp6 = inet6Address
														.getHostAddress();
											}
										}
									}
								}
							} catch (Exception e) {
								if (debug)
									e.printStackTrace();
							}
						}
						// Setting these after the item leaves the queue keeps the work off the
						// logging caller's thread.
						logItem.setMachineIp4(machineIp4);
						logItem.setMachineIp6(machineIp6);
						logItem.setMachineHostname(machineHostname);
						logItem.setProcessName(processName);
						logItem.setMachineName(machineName);

						// log item
						try {
							// A failure in one item is caught here so the loop keeps running for
							// the next item.
							logItem(logItem);
						} catch (Exception e) {
							if (debug)
								e.printStackTrace();
						}
					}
				} catch (Exception e) {
					if (debug)
						e.printStackTrace();
				}
			}
		};
		// As a daemon thread it does not keep the JVM alive, so items still queued at exit can be
		// lost.
		logBackgroundThread.setDaemon(true);
		logBackgroundThread.start();
	}

	/**
	 * Cleans everything and closes this appender.
	 */
	public void close() {
		// setup closed states (used on many places)
		closed = true;

		// and disconnect
		try {
			// disconnect() runs before the queue is cleared; the background thread sees closed and
			// stops at its next check.
			disconnect();
		} catch (Exception e) {
			if (debug)
				e.printStackTrace();
		}

		// and clean our buffer
		logItems.clear();
	}

	/**
	 * Cleans and closes all we need.
	 */
	@Override
	public void finalize() {
		// use our close method (same procedure)
		close();

		// close() is called first so subclass resources are released even if the appender was
		// never closed explicitly.
		super.finalize();
	}

	/**
	 * {@inheritDoc}
	 */
	protected void append(LoggingEvent event) {
		// convert logging event into log item
		LogItem logItem = new LogItem();
		// The original event is kept because layout-based subclasses format it directly instead of
		// the copied fields.
		logItem.setLoggingEvent(event);
		logItem.setTimeStamp(event.getTimeStamp());
		logItem.setThreadName(event.getThreadName());
		logItem.setCategory(event.getLogger().getName());
		logItem.setLevel(event.getLevel().toString());
		logItem.setMessage(event.getRenderedMessage());
		// Throwable text is flattened now, on the caller's thread, while the event is still
		// current.
		logItem.setThrowable(getThrowableText(event.getThrowableStrRep()));
		// Location information is read on the caller's thread; it describes the code that issued
		// the log call.
		logItem.setLocationClassName(event.getLocationInformation()
				.getClassName());
		logItem.setLocationMethodName(event.getLocationInformation()
				.getMethodName());
		logItem.setLocationLineNumber(event.getLocationInformation()
				.getLineNumber());

		// add log item to buffer and wake up background thread
		synchronized (logItemMonitor) {
			// notifyAll pairs with the wait in the background thread; adding without it would
			// leave the thread asleep on an empty-queue check.
			logItems.add(logItem);
			logItemMonitor.notifyAll();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean requiresLayout() {
		// The base appender builds its own LogItem fields, so no layout is needed; subclasses that
		// format text override this.
		return false;
	}

	/**
	 * Returns machine name. This name is used in logs instead of machine
	 * hostname. It represents application name.
	 */
	public String getMachineName() {
		return machineName;
	}

	/**
	 * Gets the description of the Throwable in the specified logging event and
	 * formats it as a single String.
	 */
	private String getThrowableText(String[] throwableStringRepresentation) {
		String stackText = "";
		if (throwableStringRepresentation != null) {
			StringBuilder sb = new StringBuilder();
			for (String str : throwableStringRepresentation) {
				// Empty lines get no preceding newline; for example {"Ex", "", "at A"} gives
				// "\nEx" + "" + "\nat A".
				if (str.length() > 0) {
					sb.append("\n");
				}
				sb.append(str);
			}
			stackText = sb.toString();
		}
		return stackText;
	}

	/**
	 * Connect to source where we place log items.
	 */
	public abstract void connect();

	/**
	 * Disconnect from source where we place log items.
	 */
	public abstract void disconnect();

	/**
	 * Does appender writing. In this method you can write log items to database,
	 * file, via HTTP, ...
	 */
	public abstract void logItem(LogItem logItem);
}
