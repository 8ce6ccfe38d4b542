package si.elmevo.common.monitor;

import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Monitor lock implementation using a JDBC Connection.
 * <p>
 * The SQL table that needs to be created by the user has a definition dependent on the SQL driver used.
 * This is of course necessary because of various timestamp types and SQL field sizes.
 * Example PostgreSQL table:
 *
 * <pre>
 * CREATE TABLE aux_monitor_lock (
 *     MonitorName VARCHAR(255) NOT NULL,
 *     LockDeadline TIMESTAMP,
 *     CreatedAt TIMESTAMP NOT NULL,
 *     MachineIp4 VARCHAR(50),
 *     MachineIp6 VARCHAR(50),
 *     MachineHostname VARCHAR(255),
 *     MachineName VARCHAR(255),
 *     ProcessName VARCHAR(255),
 *     PRIMARY KEY (MonitorName)
 * );
 * </pre>
 *
 * </p>
 * <p>
 * Full example for Spring configuration:
 *
 * <pre>
    &lt;bean id="monitorLock" class="si.elmevo.common.monitor.DatabaseMonitorLock">
        &lt;property name="driver" value="org.postgresql.Driver" />
        &lt;property name="url" value="jdbc:postgresql://localhost/myDatabase" />
        &lt;property name="username" value="myUser" />
        &lt;property name="password" value="myPassword" />
        &lt;property name="table" value="aux_monitor_lock" />
        &lt;property name="machineName" value="devServer01" />
        &lt;property name="clearOnStartup" value="true" />
    &lt;/bean>
 * </pre>
 *
 * </p>
 * <p>
 * Example usage (thread safe):
 *
 * <pre>
    String monitorName = "objectId-" + objectId;

    Date date = new Date();

    int hours = customerService.getLockHours();

    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTimeInMillis(date.getTime());
    calendar.add(GregorianCalendar.HOUR, hours);

    try {
        monitorLock.acquireMonitor(monitorName, calendar.getTime(), MONITOR_ACQUIRE_TIMEOUT);
        // business logic
    } finally {
        monitorLock.releaseMonitor(monitorName);
    }
 * </pre>
 *
 * In this example we're using synchronized blocks across different processes, servers which are sharing the same database
 * and we're configuring the time period which we want this monitor lock to last.
 * If {@link MonitorLock#releaseMonitor} doesn't execute properly for any unexpected problems, the lock is reset automatically
 * after its deadline.
 * </p>
 *
 */
public class DatabaseMonitorLock extends AbstractMonitorLock implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(DatabaseMonitorLock.class);

    /**
     * A single shared connection, opened lazily and dropped after any error so that the next call
     * reconnects.
     */
    private Connection connection = null;

    private String driver;
    private String url;
    private String username;
    private String password;

    private String table;
    private String machineName = null;

    private boolean clearOnStartup = false;

    /**
     * Set by destroy. After that, getConnection returns null.
     */
    private boolean closed = false;

    /**
     * Sets JDBC SQL driver.
     *
     * @param driver
     *            JDBC SQL driver
     */
    public void setDriver(String driver) {
        this.driver = driver;
    }

    /**
     * Sets JDBC URL.
     *
     * @param url
     *            JDBC URL
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Sets JDBC username
     *
     * @param username
     *            Username to connect to database
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Sets JDBC password
     *
     * @param password
     *            Password to connect to database
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Sets SQL table name
     *
     * @param table
     *            SQL table name
     */
    public void setTable(String table) {
        this.table = table;
    }

    /**
     * Sets machine name description used in SQL table.
     *
     * @param machineName
     *            Machine name
     */
    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    /**
     * Sets clearOnStartup flag.
     * <p>
     * If true locks in the SQL table are deleted on application startup.
     * </p>
     *
     * @param clearOnStartup
     *            Whether SQL table should be cleared on application startup
     */
    public void setClearOnStartup(boolean clearOnStartup) {
        this.clearOnStartup = clearOnStartup;
    }

    @Override
    public void afterPropertiesSet() throws Exception {

        // Deletes every row, including locks held by other processes that share the table.
        if (clearOnStartup) {

            try {

                Connection connection = getConnection();

                PreparedStatement preparedStatement;

                preparedStatement = connection.prepareStatement("delete from " + table);
                preparedStatement.executeUpdate();
                preparedStatement.close();

            } catch (Exception e) {
                log.error("Error clearing locks", e);
                disconnect();
            }

        }

    }

    @Override
    public void destroy() throws Exception {
        closed = true;
        disconnect();
    }

    /**
     * Synchronized because all lock methods share the one connection.
     */
    @Override
    public synchronized boolean addLock(String monitor, Date lockDeadline) {

        try {

            Connection connection = getConnection();

            // Host details are stored only for information. Each lookup may fail, which leaves its
            // column null.
            String machineIp4 = null;
            String machineIp6 = null;
            String machineHostname = null;
            String processName = ManagementFactory.getRuntimeMXBean().getName();

            try {
                machineHostname = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                log.error("Error fetching hostname", e);
            }

            try {
                Enumeration<NetworkInterface> networkInterfaceEnumerator = NetworkInterface.getNetworkInterfaces();

                while (networkInterfaceEnumerator.hasMoreElements()) {

                    NetworkInterface networkInterface = networkInterfaceEnumerator.nextElement();

                    if (networkInterface.isUp() && !networkInterface.isLoopback() && !networkInterface.isVirtual()) {

                        Enumeration<InetAddress> addressEnumerator = networkInterface.getInetAddresses();

                        while (addressEnumerator.hasMoreElements()) {

                            InetAddress address = addressEnumerator.nextElement();

                            // When an interface has several addresses, the last one seen of each
                            // family is stored.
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
                log.error("Error fetching IP addresses", e);
            }

            // The primary key on MonitorName makes this insert the atomic test, so only one
            // process can create the row for a monitor.
            PreparedStatement preparedStatement = connection.prepareStatement("insert into " + table
                    + " (MonitorName,LockDeadline,CreatedAt,MachineIp4,MachineIp6,MachineHostname,MachineName,ProcessName) values (?,?,?,?,?,?,?,?)");
            preparedStatement.setString(1, monitor);

            // A null deadline stores NULL. Such a row never matches LockDeadline<? and stays until
            // it is removed.
            if (lockDeadline != null) {
                preparedStatement.setTimestamp(2, new Timestamp(lockDeadline.getTime()));
            } else {
                preparedStatement.setTimestamp(2, null);
            }

            preparedStatement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            preparedStatement.setString(4, machineIp4);
            preparedStatement.setString(5, machineIp6);
            preparedStatement.setString(6, machineHostname);
            preparedStatement.setString(7, machineName);
            preparedStatement.setString(8, processName);

            boolean added = false;
            try {
                preparedStatement.executeUpdate();
                added = true;
            } catch (SQLException e) {
                // Only the PostgreSQL duplicate key message is recognised. Other errors reach the
                // outer catch, which also returns false.
                if (isDuplicateKeyException(e)) {
                    // we can safely assume that lock is already taken
                    added = false;
                } else {
                    throw e;
                }
            }

            preparedStatement.close();

            return added;

        } catch (Exception e) {
            // Any error reports the lock as not acquired and drops the connection, so the next
            // call reconnects.
            log.error("Error adding lock", e);
            disconnect();
            return false;
        }

    }

    @Override
    public synchronized void removeLock(String monitor) {

        try {

            Connection connection = getConnection();

            PreparedStatement preparedStatement = connection.prepareStatement("delete from " + table + " where MonitorName=?");
            preparedStatement.setString(1, monitor);
            preparedStatement.executeUpdate();
            preparedStatement.close();

        } catch (Exception e) {
            log.error("Error removing lock", e);
            disconnect();
        }

    }

    @Override
    public synchronized void removeExpiredLocks() {

        try {

            Connection connection = getConnection();

            // Compared against this JVM's clock. Rows with a NULL deadline are never deleted here.
            PreparedStatement preparedStatement = connection.prepareStatement("delete from " + table + " where LockDeadline<?");
            preparedStatement.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            preparedStatement.executeUpdate();
            preparedStatement.close();

        } catch (Exception e) {
            log.error("Error removing expired locks", e);
            disconnect();
        }

    }

    @Override
    public synchronized LockStatus getLockStatus(String monitor) {

        try {

            Connection connection = getConnection();

            PreparedStatement preparedStatement = connection.prepareStatement("select LockDeadline from " + table + " where MonitorName=?");
            preparedStatement.setString(1, monitor);
            ResultSet resultSet = preparedStatement.executeQuery();

            LockStatus lockStatus = null;

            if (resultSet.next()) {
                // A NULL LockDeadline gives a status with a null deadline, which means the lock is
                // held with no expiry.
                lockStatus = new LockStatus(resultSet.getTimestamp(1));
            }

            preparedStatement.close();

            return lockStatus;

        } catch (Exception e) {
            log.error("Error fetching lock status", e);
            disconnect();
            return null;
        }

    }

    private Connection getConnection() {

        // After destroy, no new connection is opened.
        if (closed) {
            return null;
        }

        if (connection == null) {

            try {
                // Loads the driver class so DriverManager can find it. On failure the connection
                // stays null and is retried on the next call.
                Class.forName(driver);
                connection = DriverManager.getConnection(url, username, password);
            } catch (Exception e) {
                log.error("Error opening connection", e);
            }

        }

        return connection;

    }

    private void disconnect() {
        try {
            // Errors on close are ignored. The field is cleared either way so that the next call
            // reconnects.
            connection.close();
        } catch (Exception e) {
        }
        connection = null;
    }

    private boolean isDuplicateKeyException(SQLException e) {
        // Recognition depends on both the configured driver class name and the text of the error
        // message.
        if (driver.equalsIgnoreCase("org.postgresql.Driver")) {
            if (e.getMessage().indexOf("duplicate key value violates unique constraint") >= 0) {
                return true;
            }
        }
        return false;
    }

}
