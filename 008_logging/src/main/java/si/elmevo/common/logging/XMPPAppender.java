package si.elmevo.common.logging;

import java.io.StringWriter;

import org.apache.log4j.Layout;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * XMPP Appender that sends log events as XMPP messages.
 * <p>
 * <b>Warning:</b> see rules of your XMPP provider for sending automatic
 * messages via XMPP. Some XMPP providers needs permission from their
 * administration.
 * <p/>
 * <h2>Usage</h2>
 * To use the appender, place it in log4j.xml like this: <br/>
 * 
 * <pre>
 * &lt;appender name="xmppAppender" class="si.elmevo.common.logging.XMPPAppender"&gt;
 * 	&lt;param name="machineName" value="example" /&gt;
 * 	&lt;param name="debug" value="false" /&gt;
 * 
 * 	&lt;param name="hostname" value="talk.google.com"/&gt;
 * 	&lt;param name="port" value="5222"/&gt;
 * 	&lt;param name="username" value="myxmppusername"/&gt;
 * 	&lt;param name="password" value="xmppuserpassword"/&gt;
 * 	&lt;param name="users" value="user@example.com,users@example.com"/&gt;
 * 
 * 	&lt;layout class="org.apache.log4j.EnhancedPatternLayout"&gt;
 * 		&lt;param name="ConversionPattern" value="%d{dd.MM.yyyy HH:mm:ss} - %-5p [%t] %c: %m%n" /&gt;
 * 	&lt;/layout&gt;
 * 
 * 	&lt;param name="threshold" value="error"/&gt;
 * &lt;/appender&gt;
 * 
 *  &lt;root&gt;
 *  	&lt;priority value="info" /&gt;
 *  	&lt;appender-ref ref="xmppAppender"/&gt;
 *  &lt;/root&gt;
 * </pre>
 * 
 */
public class XMPPAppender extends AbstractBackgroundAppender {
	/**
	 * Hostname of XMPP server.
	 */
	protected String hostname;

	/**
	 * Port of XMPP server.
	 */
	protected int port = 5222;

	/**
	 * Username of XMPP sender.
	 */
	protected String username;

	/**
	 * Password of XMPP sender.
	 */
	protected String password;

	/**
	 * XMPP recipients. These are users that will receive messages with warnings.
	 */
	protected String users = null;

	/**
	 * Connection to XMPP server. We store it here, so we don't have to open and
	 * close connection for every log event. If this connection is closed by
	 * timeout we can reinitialize it again.
	 */
	private XMPPConnection connection;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void connect() {
		// connection is initialized on first log item
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void disconnect() {
		// close XMPP connection
		try {
			if (connection != null) {
				connection.disconnect();
			}
		} catch (Exception e) {
			if (isDebug())
				e.printStackTrace();
		}
		// Reset to null so the next item opens and logs in again.
		connection = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logItem(LogItem logItem) {
		// try to log message to all recipients
		try {
			// get connection
			XMPPConnection connection = getConnection();

			// create message
			StringWriter writer = new StringWriter();
			writer.write("Log message on server ");
			// Uses the detected host name, which may be null if lookup failed.
			writer.write(logItem.getMachineHostname());
			writer.write(": ");
			writer.write(getLayout().format(logItem.getLoggingEvent()).trim());
			// Stack lines are appended only when the layout leaves them out, to avoid duplicates.
			if (layout.ignoresThrowable()) {
				String[] s = logItem.getLoggingEvent().getThrowableStrRep();
				if (s != null) {
					int len = s.length;
					for (int i = 0; i < len; i++) {
						writer.write(Layout.LINE_SEP);
						writer.write(s[i]);
					}
				}
			}
			String message = writer.toString();

			// and write message
			ChatManager chatManager = connection.getChatManager();
			// A new chat is created per recipient for every message; users must be set or split
			// throws here.
			for (String sendToUser : users.split("[,;]")) {
				Chat chat = chatManager.createChat(sendToUser,
						new MessageListener() {
							public void processMessage(Chat chat, Message message) {
							} // listener must do something, but we don't need
								// any
						});
				chat.sendMessage(message);
			}
		} catch (Exception e) {
			// maybe xmpp server is down
			if (isDebug())
				e.printStackTrace();
			// Any send failure drops the connection so the next item reconnects and logs in again.
			disconnect();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean requiresLayout() {
		// A layout is required because messages are formatted through getLayout().
		return true;
	}

	/**
	 * Gets XMPP connection. This method is not synchronized because our logging
	 * is also single threaded. If there is no XMPP connection available it
	 * open new connection.
	 */
	private XMPPConnection getConnection() {
		// check if appender is closed
		if (isClosed()) {
			return null;
		}

		// there is no XMPP connection cached - create new one
		if (connection == null) {
			try {
				// create connection configuration
				ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration(
						hostname, port);
				// SASL authentication with encryption enabled where the server offers it.
				connectionConfiguration.setSASLAuthenticationEnabled(true);
				connectionConfiguration
						.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);

				// connect to xmpp server using given credentials
				connection = new XMPPConnection(connectionConfiguration);
				connection.connect();
				// If login fails the connected but unauthenticated connection stays cached in the
				// field.
				connection.login(username, password);
			} catch (Exception e) {
				// maybe xmpp server is down
				if (isDebug())
					e.printStackTrace();
			}
		}

		return connection;
	}

	/**
	 * Sets XMPP server hostname or IP address. This is mandatory.
	 */
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	/**
	 * Sets XMPP server port. You don't need to set this if you use default XMPP
	 * port.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Sets XMPP sender account username.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Sets XMPP sender account password.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Sets comma or semicolon separated values of XMPP recipients.
	 */
	public void setUsers(String users) {
		this.users = users;
	}
}
