/*
 * Turns each LogItem into a GELF 1.1 JSON document and sends it with one HTTP POST to the
 * configured url. logItem builds a GelfMessage from the item and the fixed application name,
 * serializes it with Jackson, then opens a fresh HttpURLConnection, writes the body and checks the
 * status. url must be set before the first item is logged. Any failure, including a non-2xx
 * status, drops only that item and is printed only in debug mode.
 */
package si.elmevo.common.logging;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import si.elmevo.common.logging.gelf.GelfMessage;

public class GelfHttpAppender extends AbstractBackgroundAppender {
	private final static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	
	private ObjectMapper objectMapper;
	private String url;
	private String application;
	/**
	 * Both timeouts are in milliseconds, 10 s to connect and 60 s to read the response;
	 * HttpURLConnection treats 0 as no timeout.
	 */
	private int connectTimeout = 10_000;
	private int readTimeout = 60_000;
	
	public GelfHttpAppender() {
		super();
		
		objectMapper = new ObjectMapper();
	}

	/**
	 * Empty because every logItem call opens and closes its own connection; the disconnect call in
	 * the error path therefore does nothing here.
	 */
	@Override
	public void connect() {
	}

	@Override
	public void disconnect() {
	}

	@Override
	public void logItem(LogItem logItem) {
	    
		HttpURLConnection httpURLConnection = null;
	    OutputStream outputStream = null;
		
		try {
			GelfMessage gelfMessage = new GelfMessage();
			
			gelfMessage.setVersion("1.1");
			// The host name is looked up for every message; if the lookup fails, the item is
			// dropped through the catch.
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
			
			URL address = new URL(url);
			
	    	httpURLConnection = (HttpURLConnection)address.openConnection();
	    	
	    	httpURLConnection.setConnectTimeout(connectTimeout);
	    	httpURLConnection.setReadTimeout(readTimeout);
	    	
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.addRequestProperty("Content-Type", "application/json");
			// Must be set before getOutputStream, otherwise the request body cannot be written.
			httpURLConnection.setDoOutput(true);

			outputStream = httpURLConnection.getOutputStream();
			
			outputStream.write(data);
			outputStream.flush();
			outputStream.close();

			httpURLConnection.connect();
			
			// Reading the status completes the request; any code outside 200 to 299, such as 400
			// or 503, becomes an exception, so it takes the same drop path as an I/O error.
			int responseCode = httpURLConnection.getResponseCode();
			
			if ((responseCode < 200) || (responseCode > 299)) {
				throw new RuntimeException("Invalid response code: " + responseCode);
			}
		} catch (Exception e) {
			if (isDebug()) {
				e.printStackTrace();
			}
			
			disconnect();
		} finally {
			// Covers failures between getOutputStream and the explicit close; close errors are
			// ignored so cleanup never throws out of logItem.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
				}
			}
			
			if (httpURLConnection != null) {
				try {
					httpURLConnection.disconnect();					
				} catch (Exception e) {
				}
			}	
		}
	}

	/**
	 * Messages shorter than 100 characters pass unchanged; from 100 on, the first 100 are kept and
	 * "..." is appended, so a 150-character message becomes 103 characters.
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
	 * Caps at 32,768 characters with no marker; a 40,000-character message keeps its first 32,768.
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
	 * A new formatter per call means no SimpleDateFormat instance is shared; it uses the JVM
	 * default time zone and the pattern writes no offset.
	 */
	private String toDateString(long timestamp) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
		
		return simpleDateFormat.format(new Date(timestamp));
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}
}
