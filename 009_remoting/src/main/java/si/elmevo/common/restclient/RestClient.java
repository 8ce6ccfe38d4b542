/*
 * Sends one HTTP request through HttpURLConnection and returns the status, the raw Content-Type
 * header and the whole body as bytes. A RestRequest supplies the URL, the method, and an optional
 * content type and body. The two timeouts come from setters and are applied to each new
 * connection.
 */
package si.elmevo.common.restclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import si.elmevo.common.utils.CloseUtil;
import si.elmevo.common.utils.StreamUtil;

/**
 * Plain HTTP client on the JDK's HttpURLConnection.
 */
public class RestClient {

	/**
	 * Both timeouts are in milliseconds; the int default of 0 means HttpURLConnection waits
	 * without limit.
	 */
	private int connectTimeout;
	private int readTimeout;

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public RestResponse execute(RestRequest restRequest) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(restRequest.getUrl()).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setRequestMethod(restRequest.getMethod());
		if (restRequest.getContentType() != null)
			connection.setRequestProperty("Content-Type", restRequest.getContentType());
		// The output stream is opened only when a body is set, and it is closed in finally so the
		// body is complete before the status is read.
		if (restRequest.getBody() != null) {
			connection.setDoOutput(true);
			OutputStream outputStream = connection.getOutputStream();
			try {
				outputStream.write(restRequest.getBody());
			} finally {
				CloseUtil.close(outputStream);
			}
		}

		// Reading the status completes the request if it has not been sent yet.
		int responseCode = connection.getResponseCode();
		// error responses carry their body on the error stream, which is null when there is none
		InputStream inputStream = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
		// Starts empty rather than null, so a response with no readable stream still yields a
		// zero-length body.
		byte[] body = new byte[0];
		if (inputStream != null) {
			try {
				body = StreamUtil.readData(inputStream);
			} finally {
				CloseUtil.close(inputStream);
			}
		}
		// The Content-Type goes in unparsed; RestClientUtil.extractMimeType strips any parameters
		// from it.
		return new RestResponse(responseCode, connection.getContentType(), body);
	}

}
