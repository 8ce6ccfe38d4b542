/*
 * Sends one SMS per call by building a small XML package, POSTing it to an HTTP endpoint, and
 * reading back either an smsid element or an error text. Spring calls afterPropertiesSet after the
 * setters. It checks the credentials, builds the POST address with the URL-encoded username and
 * password as query parameters, and then runs the parent's initialization. sendSmsMessage reads
 * that address, so it works only after initialization. A non-200 reply or any exception produces
 * an unsuccessful SmsMessageResponse instead of a thrown error.
 */
package si.elmevo.common.smssender.advert2you;

import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import si.elmevo.common.smssender.BackgroundSmsSender;
import si.elmevo.common.smssender.SmsMessage;
import si.elmevo.common.smssender.SmsMessageResponse;

public class Advert2YouSmsSender extends BackgroundSmsSender implements InitializingBean {

	private static final Logger log = LoggerFactory.getLogger(Advert2YouSmsSender.class);
	
	/**
	 * None of these constants is read in this class. The error code stored on a failed response is
	 * the raw text of the server's reply, not one of these values.
	 */
	public static final int ERRORCODE_INVALIDAUTH = 1;
	public static final int ERRORCODE_MESSAGETOOLONG = 2;
	public static final int ERRORCODE_INVALIDSENDER = 3;
	public static final int ERRORCODE_INVALIDRECIPIENT = 4;
	public static final int ERRORCODE_SERVERERROR = 5;
	public static final int ERRORCODE_INSUFFICIENTFUNDS = 6;
	public static final int ERRORCODE_SENDERNOTREGISTRED = 7;
	public static final int ERRORCODE_INVALIDXML = 8;
	public static final int ERRORCODE_MORETHAT50MESSAGESINPACKAGE = 9;
	
	/**
	 * Default endpoint. setAddress must be called before afterPropertiesSet, because postAddress
	 * is derived from this field there.
	 */
	private String address = "http://api.advert2you.com/SendPackage.aspx";
	private String username;
	private String password;
	/**
	 * Charset name passed to URLEncoder.encode for the credentials. A name the JVM does not
	 * support makes afterPropertiesSet throw UnsupportedEncodingException.
	 */
	private String encoderCharset = "ASCII"; 
	
	/**
	 * Stays null until afterPropertiesSet. If a message is sent before that, new URL(null) throws
	 * inside sendSmsMessage, and the call ends in the general failure response.
	 */
	private String postAddress;
	
	public void setAddress(String address) {
		this.address = address;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setEncoderCharset(String encoderCharset) {
		this.encoderCharset = encoderCharset;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		if (log.isDebugEnabled()) log.debug("Initializing advert2you sms message sender");
		
		if (username == null) throw new IllegalArgumentException("Property 'username' is required");
		if (password == null) throw new IllegalArgumentException("Property 'password' is required");
		
		// Credentials travel in the query string, so they are URL-encoded. For example, a username
		// "a b" becomes "a+b".
		postAddress = address + "?sUserName=" + URLEncoder.encode(username, encoderCharset) + "&sPassword=" +
			URLEncoder.encode(password, encoderCharset);
		
		// The parent's initialization runs last, after the required properties are checked and
		// postAddress is set.
		super.afterPropertiesSet();
	}

	@Override
	public SmsMessageResponse sendSmsMessage(SmsMessage smsMessage) {
		HttpURLConnection urlConnection = null;
		OutputStream outputStream = null;
		InputStream inputStream = null;
				
		try {
			SmsMessageResponse response = new SmsMessageResponse();
			
			URL url = new URL(postAddress);

			// Construct XML for request.
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// The response is parsed with the same builder, so keep external entities out.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document document = docBuilder.newDocument();
						
			// Request shape: package > message > sender, receiver, message. The inner text element
			// reuses the name "message" of its parent.
			Element packageElement = document.createElement("package");
			document.appendChild(packageElement);
						
			Element messageElement = document.createElement("message");
			packageElement.appendChild(messageElement);
			
			Element senderElement = document.createElement("sender");
			senderElement.setTextContent(smsMessage.getFrom());
			messageElement.appendChild(senderElement);
			
			Element receiverElement = document.createElement("receiver");
			receiverElement.setTextContent(smsMessage.getTo());
			messageElement.appendChild(receiverElement);
			
			Element messageContentElement = document.createElement("message");
			messageContentElement.setTextContent(smsMessage.getMessageText());
			messageElement.appendChild(messageContentElement);
			
			// Open connection.
			urlConnection = (HttpURLConnection) url.openConnection();
			
	        urlConnection.setRequestMethod("POST");
	        urlConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
	        urlConnection.setDoInput(true);
	        urlConnection.setDoOutput(true);
	        urlConnection.connect();
	        
	        outputStream = urlConnection.getOutputStream();
	        
	        // Write XML to output stream.
	        OutputFormat outputFormat = new OutputFormat("XML", "UTF-8", false);
	        XMLSerializer serializer = new XMLSerializer(outputStream, outputFormat);
	        serializer.asDOMSerializer();
	        serializer.serialize(document.getDocumentElement());
	        outputStream.flush();
	        
	        // Blocks until the server answers. Only an HTTP 200 reply is parsed; any other code
	        // becomes a failure carrying that code in its message.
	        int responseCode = urlConnection.getResponseCode();
	        
	        if (responseCode == 200) {
	        	inputStream = urlConnection.getInputStream();
	        	
	        	Document responseDocument = docBuilder.parse(inputStream);
	        	
	        	Element responsePackageElement = responseDocument.getDocumentElement();
	        	
	        	// getElementsByTagName searches all descendants of the root, not only its direct
	        	// children.
	        	NodeList smsIdNodeList = responsePackageElement.getElementsByTagName("smsid");
	        	
	        	// The loop takes the first element node and breaks, so if several smsid elements
	        	// come back, only the first id is kept.
	        	if (smsIdNodeList.getLength() > 0) {
		        	for (int i=0; i<smsIdNodeList.getLength(); i++) {
		        		Node smsIdNode = smsIdNodeList.item(i);
		        		
		        		if (smsIdNode.getNodeType() == Node.ELEMENT_NODE) {
		        			String smsId = smsIdNode.getTextContent();
		        			
		        			response.setSuccess(true);
		        			response.setSmsId(smsId);
		        			break;
		        		}
		        	}
	        	}
	        	else {
	        		// Without any smsid, the whole text content of the root becomes the error
	        		// code. For example, a root holding only the text 4 gives error code "4".
	        		response.setSuccess(false);
	        		response.setErrorCode(responsePackageElement.getTextContent());
	        		response.setErrorMessage("Sms not send. Check error code.");
	        		log.error("Returned error code: {}", responsePackageElement.getTextContent());
	        	}
	        	
	        	// The streams are closed here only on the 200 path.
	        	inputStream.close();
		        outputStream.close();
	        }
	 		else {
	 			response.setSuccess(false);
	 			response.setErrorMessage("Invalid HTTP response code: " + responseCode);
	 			log.error("Invalid HTTP response code: {}", responseCode);
	 		}
			
	    	urlConnection.disconnect();
	        
			return response;
		}
		catch (Exception e) {
			// Each cleanup step has its own try. A stream that was never opened (still null) or a
			// failing close then cannot stop the remaining steps.
			try {inputStream.close();} catch (Exception ex) {}
	 		try {outputStream.close();} catch (Exception ex) {}
	 		try {urlConnection.disconnect();} catch (Exception ex) {}
	 		
	 		log.error("Error sending sms message", e);
		}
				
		// Reached only after an exception. The normal paths return inside the try.
		return new SmsMessageResponse(false, null, null, "General exeption");
	}
}
