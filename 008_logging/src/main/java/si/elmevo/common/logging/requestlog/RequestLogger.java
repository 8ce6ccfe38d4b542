/*
 * Records method calls caught by an AspectJ around advice into database tables: one row per call,
 * plus rows for each flattened argument and the return value. logRequest gathers the call data on
 * the caller thread and runs the target. It then decides from the global settings and
 * MethodLoggerConfig annotations whether to keep the record, and hands the Request to an executor
 * whose task writes it through saveToDatabase. JDBC connections sit in a small pool shared between
 * save tasks and locked on the list itself. afterPropertiesSet must run before any call is
 * intercepted, and destroy stops the internal executor and closes idle connections. Arguments and
 * results are walked by reflection into name paths such as "arg>field>[0]", pruned by
 * ParameterLoggerConfig, excluded classes and excluded names.
 */
package si.elmevo.common.logging.requestlog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class RequestLogger implements InitializingBean, DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(RequestLogger.class);
	/**
	 * Idle connections for save tasks, taken from and returned to the head, so the most recently
	 * used one is reused first. Null until afterPropertiesSet and again after destroy, which
	 * saveToDatabase reads as a signal to stop saving.
	 */
	private LinkedList<Connection> connections = null;

	/**
	 * True only when afterPropertiesSet built the executor, so destroy shuts down its own pool and
	 * leaves an injected executor to its owner.
	 */
	private boolean internalExecutor = false;
	private Executor executor = null;

	/**
	 * SimpleDateFormat pattern applied when a logged value is a Date or a Calendar.
	 */
	private String dateFormatText = "yyyy/MM/dd HH:mm:ss.SSS Z";

	private String driver;
	private String url;
	private String username;
	private String password;

	/**
	 * Free-form label stored in the MachineName column next to the detected host name and
	 * addresses.
	 */
	private String machineName;

	/**
	 * Read only for the PostgreSQL and Oracle drivers, where the request id comes from this
	 * sequence instead of a generated key.
	 */
	private String sequenceName = "RequestIdSeq";
	/**
	 * Table names are concatenated into the SQL text rather than bound, so they must be valid
	 * identifiers for the target database.
	 */
	private String requestsTable = "Requests";
	private String requestDatasTable = "RequestDatas";
	private String responseDatasTable = "ResponseDatas";

	/**
	 * Global switches; a call is kept only when the switch here and the matching
	 * MethodLoggerConfig attribute both allow it.
	 */
	private boolean logWithoutError = true;
	private boolean logWithError = true;

	/**
	 * Milliseconds. The default Integer.MIN_VALUE lets every duration pass, and a call must also
	 * reach the per-method annotation minimum.
	 */
	private int minDurationToLog = Integer.MIN_VALUE;

	/**
	 * When set, a sequence-based id gets the request's date placed in front of its digits; see
	 * getNextRequestId.
	 */
	private boolean addDatePrefixToRequestId = false;

	/**
	 * Matched with Set.contains against the declared parameter, field or return type, so only that
	 * exact class is excluded, not its subclasses.
	 */
	private Set<Class<?>> excludeClasses = null;

	/**
	 * Matched against plain parameter and field names at any depth of the walk, not against the
	 * full path.
	 */
	private Set<String> excludeNames = null;

	public RequestLogger() {
	}

	public void setExecutor(final Executor executor) {
		this.executor = executor;
	}

	public void setDateFormat(final String dateFormat) {
		this.dateFormatText = dateFormat;
	}

	public void setDriver(final String driver) {
		this.driver = driver;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public void setUsername(final String username) {
		this.username = username;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public void setMachineName(final String machineName) {
		this.machineName = machineName;
	}

	public void setSequenceName(final String sequenceName) {
		this.sequenceName = sequenceName;
	}

	public void setRequestsTable(final String requestsTable) {
		this.requestsTable = requestsTable;
	}

	public void setRequestDatasTable(final String requestDatasTable) {
		this.requestDatasTable = requestDatasTable;
	}

	public void setResponseDatasTable(final String responseDatasTable) {
		this.responseDatasTable = responseDatasTable;
	}

	public void setLogWithError(final boolean logWithError) {
		this.logWithError = logWithError;
	}

	public void setLogWithoutError(final boolean logWithoutError) {
		this.logWithoutError = logWithoutError;
	}

	public void setMinDurationToLog(final int minDurationToLog) {
		this.minDurationToLog = minDurationToLog;
	}

	public void setAddDatePrefixToRequestId(final boolean addDatePrefixToRequestId) {
		this.addDatePrefixToRequestId = addDatePrefixToRequestId;
	}

	public void setExcludeClasses(final Set<Class<?>> excludeClasses) {
		this.excludeClasses = excludeClasses;
	}

	public void setExcludeNames(final Set<String> excludeNames) {
		this.excludeNames = excludeNames;
	}

	/**
	 * Spring calls this once all properties are set; logRequest and saveToDatabase rely on the
	 * executor and the connection list existing from then on.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// create executor
		if (executor == null) {
			internalExecutor = true;
			// One worker thread with an unbounded queue, so saves run one at a time in submission
			// order and submitting never blocks the intercepted call.
			executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}
		// init connections
		connections = new LinkedList<Connection>();
	}

	/**
	 * After shutdown, new submissions are rejected, and logRequest catches that; tasks still
	 * queued find connections null and return without saving.
	 */
	@Override
	public void destroy() throws Exception {
		// destroy executor
		if (internalExecutor) {
			((ThreadPoolExecutor) executor).shutdown();
		}
		// close connections
		if (connections != null) {
			// Locking the same list the save tasks lock keeps a task from taking or returning a
			// connection while the list is being closed out.
			synchronized (connections) {
				// Only idle connections are in the list; one held by a running save is not in it
				// and is not closed here.
				for (Connection connection : connections) {
					try {
						connection.close();
					} catch (Exception ex) {
						// nothing
					}
				}
				connections.clear();
				connections = null;
			}
		}
	}

	/**
	 * Around-advice body that always returns or rethrows exactly what the target produced; the
	 * logging is only a side effect.
	 */
	public Object logRequest(final ProceedingJoinPoint point) throws Throwable {
		// track method call ?
		boolean trackRequest = isTrack(point);
		if (!trackRequest) {
			// A method annotated with MethodLoggerConfig whose value is false skips all capture
			// and runs directly.
			return point.proceed();
		}
		// proceed request
		Object result = null;
		Throwable error = null;
		final Request request = new Request();
		request.setRequestDate(Calendar.getInstance().getTime());
		request.setMethodId(generateMethodId(point));
		request.setBeanName(getBeanName(point));
		request.setThreadName(Thread.currentThread().getName());
		request.setWithoutError(Boolean.TRUE);
		// Arguments are turned into strings now, before the call, so changes the target later
		// makes to them are not recorded.
		request.setRequestDatas(generateRequestDataList(point));
		long startTime = System.currentTimeMillis();
		try {
			// Any Throwable is held so the record can still be built; it is rethrown unchanged at
			// the end.
			result = point.proceed();
		} catch (Throwable e) {
			error = e;
			request.setErrorData(generateErrorText(e));
			request.setWithoutError(Boolean.FALSE);
		}
		long duration = System.currentTimeMillis() - startTime;
		request.setDuration((int) duration);
		// check if we log
		boolean logRequest = true;
		// The empty branches leave logRequest true: a success is kept when both success switches
		// allow it, a failure when both error switches allow it, and anything else is dropped.
		if (logWithoutError && request.getWithoutError() && isLogWithoutError(point)) {
			// logWithoutError
		} else if (logWithError && !request.getWithoutError() && isLogWithError(point)) {
			// logWithError
		} else {
			logRequest = false;
		}
		// Both minimums must be met; for example, a global 100 and an annotation 500 mean a 300 ms
		// call is not logged.
		if (logRequest && duration >= minDurationToLog && duration >= getMinDurationToLog(point)) {
			// The result is captured on the caller thread, before it can change. An empty list is
			// used when the response is excluded, so the save loop needs no null check.
			if (isLogMethodResponse(point)) {
				request.setResponseDatas(generateResponseDataList(result));
			} else {
				request.setResponseDatas(new LinkedList<RequestParameter>());
			}
			try {
				// Only the database write moves to the executor; the caller pays just for building
				// the Request.
				executor.execute(new Runnable() {
					@Override
					public void run() {
						saveToDatabase(request);
					}
				});
			} catch (RejectedExecutionException e) {
				// A rejected task loses only this record; the call's own result or error still
				// reaches the caller.
				log.error("Error queuing request save", e);
			}
		}
		// throw error or return result
		if (error != null) {
			throw error;
		}
		return result;
	}

	/**
	 * Runs on the executor thread. It writes one request row and its data rows in one transaction
	 * on a pooled connection; on any failure it rolls back and discards that connection instead of
	 * pooling it.
	 */
	private void saveToDatabase(final Request request) {
		// destroy has already run, so nothing is saved.
		if (connections == null) {
			return;
		}
		// get machine data
		String machineIp4 = null;
		String machineIp6 = null;
		String machineHostname = null;
		// JVM runtime name from the management bean, stored as the process name.
		String processName = ManagementFactory.getRuntimeMXBean().getName();
		try {
			machineHostname = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			log.error("Error retriving hostname", e);
		}
		try {
			// Addresses are looked up on every save. Among interfaces that are up, not loopback
			// and not virtual, the last IPv4 and the last IPv6 address seen win; either stays null
			// if none is found.
			Enumeration<NetworkInterface> networkInterfaceEnumerator = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaceEnumerator.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaceEnumerator.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback() && !networkInterface.isVirtual()) {
					Enumeration<InetAddress> addressEnumerator = networkInterface.getInetAddresses();
					while (addressEnumerator.hasMoreElements()) {
						InetAddress address = addressEnumerator.nextElement();
						if (address instanceof Inet4Address) {
							Inet4Address inet4Address = (Inet4Address) address;
							machineIp4 = inet4Address.getHostAddress();
						} else if (address instanceof Inet6Address) {
							Inet6Address inet6Address = (Inet6Address) address;
							machineIp6 = inet6Address.getHostAddress();
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Error retriving machine ip addresses", e);
		}
		// open connection
		Connection connection = null;
		// The lock covers only the removal, not the database work.
		synchronized (connections) {
			if (!connections.isEmpty()) {
				connection = connections.removeFirst();
			}
		}
		if (connection == null) {
			// A new connection opened here joins the pool after a successful save.
			connection = openConnection();
		}
		// save data
		try {
			// save transaction
			connection.setSavepoint();
			// get id
			Long requestId = null;
			// PostgreSQL and Oracle get the id from the sequence before the insert; for other
			// drivers it is read back from generated keys afterwards.
			if (driver.equals("org.postgresql.Driver") || driver.equals("oracle.jdbc.driver.OracleDriver")) {
				requestId = getNextRequestId(connection, request.getRequestDate());
			}
			// save request
			StringBuilder sql;
			sql = new StringBuilder();
			sql.append("insert into ");
			sql.append(requestsTable);
			sql.append(" (");
			// The column list and the placeholders gain RequestId only for the sequence drivers,
			// giving 13 placeholders instead of 12.
			if (driver.equals("org.postgresql.Driver") || driver.equals("oracle.jdbc.driver.OracleDriver")) {
				sql.append("RequestId,");
			}
			sql.append("MethodId,BeanName,RequestDate,ThreadName,Duration,WithoutError,ErrorData,");
			sql.append("MachineIp4,MachineIp6,MachineHostname,MachineName,ProcessName)");
			sql.append(" values (");
			if (driver.equals("org.postgresql.Driver") || driver.equals("oracle.jdbc.driver.OracleDriver")) {
				sql.append("?,");
			}
			sql.append("?,?,?,?,?,?,?,?,?,?,?,?)");
			PreparedStatement preparedStatement;
			// The explicit id, when present, binds first at 1 and shifts every later column by
			// one.
			int parameterCounter = 1;
			if (driver.equals("org.postgresql.Driver") || driver.equals("oracle.jdbc.driver.OracleDriver")) {
				preparedStatement = connection.prepareStatement(sql.toString());
				preparedStatement.setLong(parameterCounter++, requestId);
			} else {
				// Only this path asks the driver to return generated keys.
				preparedStatement = connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			}
			preparedStatement.setString(parameterCounter++, request.getMethodId());
			preparedStatement.setString(parameterCounter++, request.getBeanName());
			preparedStatement.setTimestamp(parameterCounter++, new Timestamp(request.getRequestDate().getTime()));
			preparedStatement.setString(parameterCounter++, request.getThreadName());
			preparedStatement.setInt(parameterCounter++, request.getDuration());
			preparedStatement.setBoolean(parameterCounter++, request.getWithoutError());
			preparedStatement.setString(parameterCounter++, request.getErrorData());
			preparedStatement.setString(parameterCounter++, machineIp4);
			preparedStatement.setString(parameterCounter++, machineIp6);
			preparedStatement.setString(parameterCounter++, machineHostname);
			preparedStatement.setString(parameterCounter++, machineName);
			preparedStatement.setString(parameterCounter++, processName);
			int rowChanged = preparedStatement.executeUpdate();
			// get generated key
			if (rowChanged > 0 && (driver.equals("com.mysql.jdbc.Driver") || driver.equals("com.microsoft.sqlserver.jdbc.SQLServerDriver"))) {
				ResultSet resultSet = preparedStatement.getGeneratedKeys();
				if (resultSet.next()) {
					requestId = resultSet.getLong(1);
				}
				resultSet.close();
			}
			preparedStatement.close();
			// save request data
			for (RequestParameter requestData : request.getRequestDatas()) {
				// Each data row points at the request id found above; a statement is prepared and
				// closed for each row.
				preparedStatement = connection.prepareStatement("insert into " + requestDatasTable
						+ " (RequestId,ParameterName,ParameterValue,ParameterClass) values (?,?,?,?)");
				preparedStatement.setLong(1, requestId);
				preparedStatement.setString(2, requestData.getParameterName());
				preparedStatement.setString(3, requestData.getParameterValue());
				preparedStatement.setString(4, requestData.getParameterClass());
				preparedStatement.executeUpdate();
				preparedStatement.close();
			}
			// save response data
			for (RequestParameter responseData : request.getResponseDatas()) {
				// Same layout as the request data rows, written to the response table.
				preparedStatement = connection.prepareStatement("insert into " + responseDatasTable
						+ " (RequestId,ParameterName,ParameterValue,ParameterClass) values (?,?,?,?)");
				preparedStatement.setLong(1, requestId);
				preparedStatement.setString(2, responseData.getParameterName());
				preparedStatement.setString(3, responseData.getParameterValue());
				preparedStatement.setString(4, responseData.getParameterClass());
				preparedStatement.executeUpdate();
				preparedStatement.close();
			}
			// commit transaction
			connection.commit();
		} catch (Exception e) {
			// Any failure inside the transaction lands here; the record is lost and only logged.
			log.error("Error saving request to database", e);
			// rollback transaction and close connection
			try {
				// Rollback and close failures are ignored because the connection is dropped either
				// way.
				connection.rollback();
			} catch (Exception ex) {
				// do nothing
			}
			try {
				connection.close();
			} catch (Exception ex) {
				// do nothing
			}
			// Null keeps the failed connection out of the pool below.
			connection = null;
		}
		// return connection to pool
		if (connections != null && connection != null) {
			// Returned to the head, so the next save reuses it first.
			synchronized (connections) {
				connections.addFirst(connection);
			}
		}
	}

	/**
	 * Loads the driver class by name, then connects with auto-commit off so saveToDatabase
	 * controls commit and rollback. It logs and returns null if loading or connecting fails.
	 */
	private Connection openConnection() {
		try {
			Class.forName(driver);
			Connection connection;
			connection = DriverManager.getConnection(url, username, password);
			connection.setAutoCommit(false);
			return connection;
		} catch (Exception e) {
			log.error("Error oppening connection", e);
			return null;
		}
	}

	/**
	 * Fetches the next sequence value with PostgreSQL nextval or Oracle's select from dual; any
	 * other driver yields null.
	 */
	private Long getNextRequestId(final Connection connection, final Date date) throws SQLException {
		Long requestId = null;
		if (driver.equals("org.postgresql.Driver")) {
			PreparedStatement preparedStatement = connection.prepareStatement("select nextval('" + sequenceName + "')");
			ResultSet resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				requestId = resultSet.getLong(1);
			}
			preparedStatement.close();
		} else if (driver.equals("oracle.jdbc.driver.OracleDriver")) {
			PreparedStatement preparedStatement = connection.prepareStatement("select " + sequenceName + ".nextval from dual");
			ResultSet resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				requestId = resultSet.getLong(1);
			}
			preparedStatement.close();
		}
		// The prefix adds year times 10^14, month times 10^12 and day times 10^10, so the id reads
		// as YYYYMMDD followed by the sequence value in ten digits; for example, sequence 42 ends
		// in 0000000042.
		if (requestId != null && addDatePrefixToRequestId) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			requestId += calendar.get(Calendar.YEAR) * 100000000000000L;
			// Calendar months start at zero, hence the +1.
			requestId += (calendar.get(Calendar.MONTH) + 1) * 1000000000000L;
			requestId += calendar.get(Calendar.DAY_OF_MONTH) * 10000000000L;
		}
		return requestId;
	}

	/**
	 * Joins the runtime target class, "->" and the method name; for method signatures it also
	 * appends the parameter type names, as in "a.b.Svc->find(java.lang.String,int)". Because the
	 * target's runtime class is used, one method reached through different implementations gets
	 * different ids.
	 */
	private String generateMethodId(final ProceedingJoinPoint point) {
		StringBuilder methodId = new StringBuilder();
		methodId.append(point.getTarget().getClass().getName());
		methodId.append("->");
		methodId.append(point.getSignature().getName());
		if (point.getSignature() instanceof MethodSignature) {
			MethodSignature methodSignature = (MethodSignature) point.getSignature();
			methodId.append("(");
			boolean firstParameter = true;
			for (Class<?> clazz : methodSignature.getParameterTypes()) {
				if (firstParameter) {
					firstParameter = false;
				} else {
					methodId.append(",");
				}
				methodId.append(clazz.getName());
			}
			methodId.append(")");
		}
		return methodId.toString();
	}

	/**
	 * Full stack trace text, including causes, as printStackTrace writes it.
	 */
	private String generateErrorText(final Throwable e) {
		StringWriter buffer = new StringWriter();
		e.printStackTrace(new PrintWriter(buffer));
		return buffer.getBuffer().toString();
	}

	/**
	 * Makes one entry per argument that passes isLogParameter, named by its parameter name and
	 * typed by its runtime class, or by its declared type when null. Each non-null value that is
	 * not a bare Object is then expanded with a fresh identity list, so an object shared by two
	 * arguments is expanded under both.
	 */
	private List<RequestParameter> generateRequestDataList(final ProceedingJoinPoint point) {
		List<RequestParameter> requestDatas = new LinkedList<RequestParameter>();
		if (point.getSignature() instanceof MethodSignature) {
			MethodSignature methodSignature = (MethodSignature) point.getSignature();
			String[] names = methodSignature.getParameterNames();
			Class<?>[] classes = methodSignature.getParameterTypes();
			// Annotations, names, types and getArgs are all indexed by parameter position.
			Annotation[][] annotations = methodSignature.getMethod().getParameterAnnotations();
			for (int i = 0; i < names.length; i++) {
				if (isLogParameter(annotations[i], classes[i], names[i])) {
					Object value = point.getArgs()[i];
					RequestParameter requestData = new RequestParameter();
					requestData.setParameterName(names[i]);
					if (value == null) {
						requestData.setParameterClass(classes[i].getName());
					} else {
						requestData.setParameterClass(value.getClass().getName());
					}
					requestData.setParameterValue(transformFieldValue(value));
					requestDatas.add(requestData);
					if (value != null && !value.getClass().equals(Object.class)) {
						addParametersToRequestDataList(names[i], value, requestDatas, new LinkedList<Object>());
					}
				}
			}
		}
		return requestDatas;
	}

	/**
	 * Flattens obj into entries whose names extend namePrefix: elements add ">[i]" and fields add
	 * ">name", as in "user>roles>[0]>id". processedObjects compares by identity and is shared
	 * across the walk of one argument, so a repeated or cyclic object still gets its own entry but
	 * is expanded only once.
	 */
	@SuppressWarnings("unchecked")
	private void addParametersToRequestDataList(final String namePrefix, final Object obj, final List<RequestParameter> requestDatas,
			final List<Object> processedObjects) {
		// already processed ?
		if (contansObject(obj, processedObjects)) {
			return;
		} else {
			processedObjects.add(obj);
		}
		// if obj is array, or collection
		if (obj instanceof Object[]) {
			Object[] list = (Object[]) obj;
			for (int i = 0; i < list.length; i++) {
				Object value = list[i];
				RequestParameter requestData = new RequestParameter();
				requestData.setParameterName(namePrefix + ">[" + i + "]");
				if (value != null) {
					requestData.setParameterClass(value.getClass().getName());
				}
				requestData.setParameterValue(transformFieldValue(value));
				requestDatas.add(requestData);
				// if not empty object and not real object
				if (value != null && !value.getClass().equals(Object.class)) {
					addParametersToRequestDataList(namePrefix + ">[" + i + "]", value, requestDatas, processedObjects);
				}
			}
		} else if (obj instanceof Collection<?>) {
			Collection<Object> list = (Collection<Object>) obj;
			// The index follows the collection's iteration order.
			int i = 0;
			for (Object value : list) {
				RequestParameter requestData = new RequestParameter();
				requestData.setParameterName(namePrefix + ">[" + i + "]");
				if (value != null) {
					requestData.setParameterClass(value.getClass().getName());
				}
				requestData.setParameterValue(transformFieldValue(value));
				requestDatas.add(requestData);
				// if not empty object and not real object
				if (value != null && !value.getClass().equals(Object.class)) {
					addParametersToRequestDataList(namePrefix + ">[" + i + "]", value, requestDatas, processedObjects);
				}
				i++;
			}
		} else {
			// read all fields and add them it list
			for (Field field : obj.getClass().getDeclaredFields()) {
				if (isLogParameter(field.getAnnotations(), field.getType(), field.getName())) {
					boolean addField = true;
					Object value = null;
					try {
						// The reflection accessible flag is false unless set elsewhere, so values
						// normally come from a public getter found by findGetterMethod, and fields
						// without one are skipped.
						if (field.isAccessible()) {
							value = field.get(obj);
						} else {
							Method getterMethod = findGetterMethod(field);
							if (getterMethod != null) {
								value = getterMethod.invoke(obj);
							} else {
								addField = false;
							}
						}
					} catch (Exception e) {
						// A failing getter skips only that field.
						log.error("Error fetching field value", e);
						addField = false;
					}
					if (addField) {
						RequestParameter requestData = new RequestParameter();
						requestData.setParameterName(namePrefix + ">" + field.getName());
						if (value == null) {
							requestData.setParameterClass(field.getType().getName());
						} else {
							requestData.setParameterClass(value.getClass().getName());
						}
						requestData.setParameterValue(transformFieldValue(value));
						requestDatas.add(requestData);
						// if not empty object and not real object
						if (value != null && !value.getClass().equals(Object.class)) {
							addParametersToRequestDataList(namePrefix + ">" + field.getName(), value, requestDatas, processedObjects);
						}
					}
				}
			}
		}
	}

	/**
	 * Always yields a "return" entry; for a null result its class and value stay unset, and
	 * nothing further is added.
	 */
	private List<RequestParameter> generateResponseDataList(final Object obj) {
		List<RequestParameter> responseDatas = new LinkedList<RequestParameter>();
		RequestParameter responseData = new RequestParameter();
		responseData.setParameterName("return");
		if (obj != null) {
			responseData.setParameterClass(obj.getClass().getName());
			responseData.setParameterValue(transformFieldValue(obj));
		}
		responseDatas.add(responseData);
		// if not empty object and not real object
		if (obj != null && !obj.getClass().equals(Object.class)) {
			addParametersToResponseDataList("return", obj, responseDatas, new LinkedList<Object>());
		}
		return responseDatas;
	}

	/**
	 * Mirrors addParametersToRequestDataList for the result object, with the same naming, identity
	 * tracking and field rules, but writes into the response list.
	 */
	@SuppressWarnings("unchecked")
	private void addParametersToResponseDataList(final String namePrefix, final Object obj, final List<RequestParameter> responseDatas,
			final List<Object> processedObjects) {
		// already processed ?
		if (contansObject(obj, processedObjects)) {
			return;
		} else {
			processedObjects.add(obj);
		}
		// if obj is array, or collection
		if (obj instanceof Object[]) {
			Object[] list = (Object[]) obj;
			for (int i = 0; i < list.length; i++) {
				Object value = list[i];
				RequestParameter responseData = new RequestParameter();
				responseData.setParameterName(namePrefix + ">[" + i + "]");
				if (value != null) {
					responseData.setParameterClass(value.getClass().getName());
				}
				responseData.setParameterValue(transformFieldValue(value));
				responseDatas.add(responseData);
				// if not empty object and not real object
				if (value != null && !value.getClass().equals(Object.class)) {
					addParametersToResponseDataList(namePrefix + ">[" + i + "]", value, responseDatas, processedObjects);
				}
			}
		} else if (obj instanceof Collection<?>) {
			Collection<Object> list = (Collection<Object>) obj;
			int i = 0;
			for (Object value : list) {
				RequestParameter responseData = new RequestParameter();
				responseData.setParameterName(namePrefix + ">[" + i + "]");
				if (value != null) {
					responseData.setParameterClass(value.getClass().getName());
				}
				responseData.setParameterValue(transformFieldValue(value));
				responseDatas.add(responseData);
				// if not empty object and not real object
				if (value != null && !value.getClass().equals(Object.class)) {
					addParametersToResponseDataList(namePrefix + ">[" + i + "]", value, responseDatas, processedObjects);
				}
				i++;
			}
		} else {
			// read all fields and add them it list
			for (Field field : obj.getClass().getDeclaredFields()) {
				if (isLogParameter(field.getAnnotations(), field.getType(), field.getName())) {
					boolean addField = true;
					Object value = null;
					try {
						if (field.isAccessible()) {
							value = field.get(obj);
						} else {
							Method getterMethod = findGetterMethod(field);
							if (getterMethod != null) {
								value = getterMethod.invoke(obj);
							} else {
								addField = false;
							}
						}
					} catch (Exception e) {
						log.error("Error fetching field value", e);
						addField = false;
					}
					if (addField) {
						RequestParameter responseData = new RequestParameter();
						responseData.setParameterName(namePrefix + ">" + field.getName());
						if (value == null) {
							responseData.setParameterClass(field.getType().getName());
						} else {
							responseData.setParameterClass(value.getClass().getName());
						}
						responseData.setParameterValue(transformFieldValue(value));
						responseDatas.add(responseData);
						// if not empty object and not real object
						if (value != null && !value.getClass().equals(Object.class)) {
							addParametersToResponseDataList(namePrefix + ">" + field.getName(), value, responseDatas, processedObjects);
						}
					}
				}
			}
		}
	}

	/**
	 * Null stays null; Date and Calendar use dateFormatText with a new SimpleDateFormat on each
	 * call, because that class is not thread-safe and intercepted calls may overlap. Any other
	 * value uses toString.
	 */
	private String transformFieldValue(final Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			return new SimpleDateFormat(dateFormatText).format((Date) value);
		}
		if (value instanceof Calendar) {
			return new SimpleDateFormat(dateFormatText).format(((Calendar) value).getTime());
		}
		return value.toString();
	}

	/**
	 * Finds a public no-arg method of the field's declaring class named "get" plus the field name,
	 * ignoring case, whose return type can hold the field type. For example, a field "userId"
	 * matches getUserId or getuserid, but a boolean "is" getter never matches. Returns null when
	 * nothing fits.
	 */
	public static Method findGetterMethod(final Field field) {
		final String methodName = "get" + field.getName();
		for (Method method : field.getDeclaringClass().getMethods()) {
			if (method.getParameterTypes().length == 0 && method.getName().equalsIgnoreCase(methodName)
					&& method.getReturnType().isAssignableFrom(field.getType())) {
				return method;
			}
		}
		return null;
	}

	/**
	 * Reads MethodLoggerConfig from the signature's method; without the annotation, or for a join
	 * point that is not a method, the call is tracked.
	 */
	private boolean isTrack(final ProceedingJoinPoint point) {
		if (point.getSignature() instanceof MethodSignature) {
			MethodSignature methodSignature = (MethodSignature) point.getSignature();
			for (Annotation annotation : methodSignature.getMethod().getAnnotations()) {
				if (annotation instanceof MethodLoggerConfig) {
					MethodLoggerConfig methodLoggerConfig = (MethodLoggerConfig) annotation;
					return methodLoggerConfig.value();
				}
			}
		}
		return true;
	}

	/**
	 * Without MethodLoggerConfig, failed calls are allowed to be logged.
	 */
	private boolean isLogWithError(final ProceedingJoinPoint point) {
		if (point.getSignature() instanceof MethodSignature) {
			MethodSignature methodSignature = (MethodSignature) point.getSignature();
			for (Annotation annotation : methodSignature.getMethod().getAnnotations()) {
				if (annotation instanceof MethodLoggerConfig) {
					MethodLoggerConfig methodLoggerConfig = (MethodLoggerConfig) annotation;
					return methodLoggerConfig.logWithError();
				}
			}
		}
		return true;
	}

	/**
	 * Without MethodLoggerConfig, successful calls are allowed to be logged.
	 */
	private boolean isLogWithoutError(final ProceedingJoinPoint point) {
		if (point.getSignature() instanceof MethodSignature) {
			MethodSignature methodSignature = (MethodSignature) point.getSignature();
			for (Annotation annotation : methodSignature.getMethod().getAnnotations()) {
				if (annotation instanceof MethodLoggerConfig) {
					MethodLoggerConfig methodLoggerConfig = (MethodLoggerConfig) annotation;
					return methodLoggerConfig.logWithoutError();
				}
			}
		}
		return true;
	}

	/**
	 * Integer.MIN_VALUE when the annotation is absent, meaning no per-method minimum.
	 */
	private int getMinDurationToLog(final ProceedingJoinPoint point) {
		if (point.getSignature() instanceof MethodSignature) {
			MethodSignature methodSignature = (MethodSignature) point.getSignature();
			for (Annotation annotation : methodSignature.getMethod().getAnnotations()) {
				if (annotation instanceof MethodLoggerConfig) {
					MethodLoggerConfig methodLoggerConfig = (MethodLoggerConfig) annotation;
					return methodLoggerConfig.minDurationToLog();
				}
			}
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Exclusion by type or by name wins over annotations; otherwise the first
	 * ParameterLoggerConfig decides, and its absence means log. A null type or name skips that
	 * check.
	 */
	private boolean isLogParameter(final Annotation[] annotations, final Class<?> parameterType, final String parameterName) {
		if (excludeClasses != null && parameterType != null && excludeClasses.contains(parameterType)) {
			return false;
		}
		if (excludeNames != null && parameterName != null && excludeNames.contains(parameterName)) {
			return false;
		}
		for (Annotation annotation : annotations) {
			if (annotation instanceof ParameterLoggerConfig) {
				ParameterLoggerConfig parameterLoggerConfig = (ParameterLoggerConfig) annotation;
				return parameterLoggerConfig.value();
			}
		}
		return true;
	}

	/**
	 * Checks the return type against excludeClasses and the method's own ParameterLoggerConfig;
	 * the name passed is null, so excludeNames never applies to responses.
	 */
	private boolean isLogMethodResponse(final ProceedingJoinPoint point) {
		if (point.getSignature() instanceof MethodSignature) {
			MethodSignature methodSignature = (MethodSignature) point.getSignature();
			return isLogParameter(methodSignature.getMethod().getAnnotations(), methodSignature.getMethod().getReturnType(), null);
		}
		return true;
	}

	/**
	 * Calls the target's first public no-arg method named getBeanName, in any case, and uses its
	 * result as the bean name. Any exception, including a non-String result, gives null.
	 */
	private String getBeanName(final ProceedingJoinPoint point) throws Exception {
		try {
			Object target = point.getTarget();
			for (Method method : target.getClass().getMethods()) {
				if (method.getName().equalsIgnoreCase("getBeanName") && method.getParameterTypes().length == 0) {
					return (String) method.invoke(target);
				}
			}
		} catch (Exception ex) {
			// nothing
		}
		return null;
	}

	/**
	 * Compares by identity rather than equals, so equal but distinct objects are each expanded;
	 * the scan is linear in the number of objects seen.
	 */
	private static boolean contansObject(final Object obj, final List<Object> processedObjects) {
		for (Object o : processedObjects) {
			if (obj == o) {
				return true;
			}
		}
		return false;
	}

}
