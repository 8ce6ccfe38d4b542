/*
 * Sends each LogItem as a GELF 1.1 JSON document over a new TCP connection to address and port.
 * logItem opens the socket through getSocket, then builds and serializes a GelfMessage the same
 * way as the HTTP variant. It writes the message with a terminating null byte and closes
 * everything; no reply is read. Failures drop only that item and are printed only in debug mode.
 */
package si.elmevo.common.logging;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import si.elmevo.common.logging.gelf.GelfMessage;

public class GelfTcpAppender extends AbstractBackgroundAppender {
	private final static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	
	private ObjectMapper objectMapper;
	private String address;
	private int port;
	private String application;
	/**
	 * In milliseconds; it bounds only the connect, since nothing is read back.
	 */
	private int connectTimeout = 10_000;
	
	public GelfTcpAppender() {
		super();
		
		objectMapper = new ObjectMapper();
	}

	@Override
	public void connect() {
	}

	@Override
	public void disconnect() {
	}

	@Override
	public void logItem(LogItem logItem) {
		Socket socket = null;
		OutputStream outputStream = null; 
		InputStream inputStream = null;
		
		try {
			// When the appender is closed, getSocket returns null, so the next call throws
			// NullPointerException and the item is dropped through the catch.
			socket = getSocket();
			
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			
			GelfMessage gelfMessage = new GelfMessage();
			
			gelfMessage.setVersion("1.1");
			gelfMessage.setHost(InetAddress.getLocalHost().getHostName());
			gelfMessage.setShortMessage(toShortMessage(logItem.getMessage()));
			gelfMessage.setFullMessage(toFullMessage(logItem.getMessage()));
			gelfMessage.setLevel(toLevel(logItem.getLevel()));
			
			gelfMessage.setDateTime(toDateString(logItem.getTimeStamp()));
			gelfMessage.setLogLevel(logItem.getLevel());
			gelfMessage.setThreadName(logItem.getThreadName());
			gelfMessage.setCategory(logItem.getCategory());
			gelfMessage.setThrowable(toFullMessage(logItem.getThrowable()));
			gelfMessage.setLocationClassName(logItem.getLocationClassName());
			gelfMessage.setLocationMethodName(logItem.getLocationMethodName());
			gelfMessage.setLocationLineNumber(logItem.getLocationLineNumber());
			
			gelfMessage.setMachineIp4(logItem.getMachineIp4());
			gelfMessage.setMachineIp6(logItem.getMachineIp6());
			gelfMessage.setMachineName(logItem.getMachineName());
			gelfMessage.setProcessName(logItem.getProcessName());
			
			gelfMessage.setApplication(application);
			
			byte[] data = objectMapper.writeValueAsBytes(gelfMessage);
			
			outputStream.write(data);  
			// GELF over TCP terminates each message with a null byte
			outputStream.write(0);
			
			outputStream.flush();
		} catch (Exception e) {
			if (isDebug()) {
				e.printStackTrace();
			}
			
			disconnect();
		} finally {
			// Closing either socket stream also closes the socket, so the later closes find it
			// already shut; their errors are ignored.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
			
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
				}
			}

			if (socket != null) {
				try {
					socket.close();					
				} catch (Exception e) {
				}
			}	
		}
	}
	
	/**
	 * Connecting an unconnected Socket with an explicit timeout makes an unreachable host fail
	 * after connectTimeout milliseconds rather than the system default.
	 */
	private Socket getSocket() throws IOException {
		if (isClosed()) {
			return null;
		}
		
		// port must lie in 0 to 65535 or this throws IllegalArgumentException; it is 0 when never
		// set. A host that cannot be resolved makes connect throw UnknownHostException.
		InetSocketAddress socketAddress = new InetSocketAddress(address, port);

		Socket socket = new Socket();
		socket.connect(socketAddress, connectTimeout);
		
		return socket;
	}

	/**
	 * Same cut as the HTTP appender: a 99-character message is kept, and a 100-character one
	 * becomes 100 characters plus "...".
	 */
	private String toShortMessage(String message) {
		if (message == null) {
			return null;
		}
		
		if (message.length() < 100) {
			return message;
		}
		
		return message.substring(0, 100) + "...";
	}
	
	/**
	 * Cut to 32,768 characters, without a marker.
	 */
	private String toFullMessage(String message) {
		if (message == null) {
			return null;
		}
		
		if (message.length() < 32_768) {
			return message;
		}
		
		return message.substring(0, 32_768);
	}	

	/**
	 * GELF levels are syslog severities, as log4j's Level.getSyslogEquivalent gives them; unknown or
	 * null level names map to 7, as log4j reads them as debug. Matching ignores case.
	 */
	private Integer toLevel(String level) {
		if ("trace".equalsIgnoreCase(level)) {
			return 7;
		}
		
		if ("debug".equalsIgnoreCase(level)) {
			return 7;
		}
		
		if ("info".equalsIgnoreCase(level)) {
			return 6;
		}
		
		if ("warn".equalsIgnoreCase(level)) {
			return 4;
		}
		
		if ("error".equalsIgnoreCase(level)) {
			return 3;
		}
		
		if ("fatal".equalsIgnoreCase(level)) {
			return 0;
		}
		
		return 7;
	}

	/**
	 * A fresh formatter per call, in the JVM default zone; the output has no offset.
	 */
	private String toDateString(long timestamp) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
		
		return simpleDateFormat.format(new Date(timestamp));
	}

	/**
	 * address and port are read again on every logItem call, so they can change between messages.
	 */
	public void setAddress(String address) {
		this.address = address;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public void setApplication(String application) {
		this.application = application;
	}
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
}
