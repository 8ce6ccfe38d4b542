package si.elmevo.common.logging;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

/**
 * Database Appender that stores log event to database.
 * <p/>
 * <h2>Usage</h2>
 * To use the appender, place it in log4j.xml like this: <br/>
 * 
 * <pre>
 * &lt;appender name="databaseAppender" class="si.elmevo.common.logging.DatabaseAppender"&gt;
 *    	&lt;param name="machineName" value="example" /&gt;
 * 	&lt;param name="debug" value="false" /&gt;
 * 
 * 	&lt;param name="driver" value="com.mysql.jdbc.Driver"/&gt;
 * 	&lt;param name="url" value="jdbc:mysql://127.0.0.1:3306/database"/&gt;
 * 	&lt;param name="username" value="username"/&gt;
 * 	&lt;param name="password" value="password"/&gt;
 * 	&lt;param name="table" value="application_logs"/&gt;
 * 
 * 	&lt;param name="threshold" value="info" /&gt;
 * &lt;/appender&gt;
 * 
 *  &lt;root&gt;
 *  	&lt;priority value="info" /&gt;
 *  	&lt;appender-ref ref="databaseAppender"/&gt;
 *  &lt;/root&gt;
 * </pre>
 * <p>
 * Table that will be used for writing logs looks like this:
 * 
 * <pre>
 * CREATE TABLE `application_logs` (
 *  `Id` bigint NOT NULL AUTO_INCREMENT,
 *  `EventDate` datetime NULL DEFAULT NULL ,
 *  `ThreadName` varchar(255) DEFAULT NULL ,
 *  `Category` varchar(255) DEFAULT NULL ,
 *  `LogLevel` varchar(255) DEFAULT NULL ,
 *  `Message` longtext DEFAULT NULL ,
 *  `Throwable` longtext DEFAULT NULL ,
 *  `LocationClassName` longtext DEFAULT NULL ,
 *  `LocationMethodName` longtext DEFAULT NULL ,
 *  `LocationLineNumber` longtext DEFAULT NULL ,
 *  `MachineIp4` varchar(255) DEFAULT NULL ,
 *  `MachineIp6` varchar(255) DEFAULT NULL ,
 *  `MachineHostname` varchar(255) DEFAULT NULL ,
 *  `MachineName` varchar(255) DEFAULT NULL ,
 *  `ProcessName` varchar(255) DEFAULT NULL,
 *  PRIMARY KEY (`Id`)
 * )
 * </pre>
 * 
 */
public class DatabaseAppender extends AbstractBackgroundAppender {
	/**
	 * This is our connection to database. We store it here, so we
	 * don't have to open and close database for every log event. If
	 * this connection is closed by timeout we can reinitialize it again.
	 */
	private Connection connection = null;

	/**
	 * Driver class that will connect to database. For MySQL this is
	 * "com.mysql.jdbc.Driver"
	 */
	private String driver;
	
	/**
	 * Connection url of database.
	 * <p/>
	 * For MySQL server running on localhost with database called test is <code>jdbc:mysql://127.0.0.1:3306/test</code>
	 */
	private String url;
	
	/**
	 * Username of database.
	 */
	private String username;
	
	/**
	 * Password of database.
	 */
	private String password;
	
	/**
	 * Name of database table. The table must be created first.
	 * <p/>
	 * Create SQL is described in this class description.
	 */
	private String table;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void connect() {
		// connect is called automatically on first event
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void disconnect() {
		// disconnect database
		try {
			// Closing may throw; the field is reset to null afterwards regardless so the next item
			// reconnects.
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
			if (isDebug())
				e.printStackTrace();
		}
		// A null connection makes getConnection open a fresh one on the next item.
		connection = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logItem(LogItem logItem) {
		// get connection
		Connection connection = getConnection();

		// and write to database
		try {
			// create prepared statement
			PreparedStatement preparedStatement = connection
					.prepareStatement("insert into "
							+ table
							+ " (EventDate,ThreadName,Category,LogLevel,Message,Throwable,LocationClassName,LocationMethodName,LocationLineNumber,MachineIp4,MachineIp6,MachineHostname,MachineName,ProcessName"
							+ ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			// setup prepared statement - it's simple index
			preparedStatement.setTimestamp(1, new Timestamp(logItem
					.getTimeStamp()));
			preparedStatement.setString(2, logItem.getThreadName());
			preparedStatement.setString(3, logItem.getCategory());
			preparedStatement.setString(4, logItem.getLevel());
			preparedStatement.setString(5, logItem.getMessage());
			preparedStatement.setString(6, logItem.getThrowable());
			preparedStatement.setString(7, logItem.getLocationClassName());
			preparedStatement.setString(8, logItem.getLocationMethodName());
			// The line number is stored as a string, as given by log4j location information.
			preparedStatement.setString(9, logItem.getLocationLineNumber());
			preparedStatement.setString(10, logItem.getMachineIp4());
			preparedStatement.setString(11, logItem.getMachineIp6());
			preparedStatement.setString(12, logItem.getMachineHostname());
			preparedStatement.setString(13, logItem.getMachineName());
			preparedStatement.setString(14, logItem.getProcessName());

			// and execute
			preparedStatement.executeUpdate();
			preparedStatement.close();
		} catch (Exception e) {
			// maybe db is down
			if (isDebug())
				e.printStackTrace();
			// Dropping the connection after any failure forces a reconnect on the next item, which
			// covers a database restart or timeout.
			disconnect();
		}
	}

	/**
	 * Gets database connection. This method is not synchronized because our
	 * logging is also single threaded. If there is no database connection
	 * available it open new connection.
	 */
	private Connection getConnection() {
		// check if appender is closed
		if (isClosed())
			return null;

		// there is no database connection cached - create new one
		if (connection == null) {
			try {
				// first register database driver
				Class.forName(driver);

				// and get connection itself
				connection = DriverManager.getConnection(url, username,
						password);
			} catch (Exception e) {
				// maybe db is down
				if (isDebug())
					e.printStackTrace();
			}
		}

		return connection;
	}

	/**
	 * Sets driver class name that will connect to database. For MySQL this is
	 * "com.mysql.jdbc.Driver". This is mandatory.
	 */
	public void setDriver(String driver) {
		this.driver = driver;
	}

	/**
	 * Sets url of database. This is mandatory.
	 * <p/>
	 * For MySQL server running on localhost with database called test is <code>jdbc:mysql://127.0.0.1:3306/test</code>
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Sets database user username. This is mandatory.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Sets database user password. This is mandatory.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Sets name of database table which we use to store logs. The table must
	 * be created first. There is SQL command in description of this class.<br/>
	 * This is mandatory.
	 */
	public void setTable(String table) {
		this.table = table;
	}
}
