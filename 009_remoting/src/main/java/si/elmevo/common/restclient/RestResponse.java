/*
 * Result of one HTTP exchange: a status code, a Content-Type and a body. The constructor sets all
 * three and only getters follow; the body array is stored and returned as given.
 */
package si.elmevo.common.restclient;

public class RestResponse {

	private int responseCode;
	private String mimeType;
	private byte[] body;

	public RestResponse(int responseCode, String mimeType, byte[] body) {
		this.responseCode = responseCode;
		this.mimeType = mimeType;
		this.body = body;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/** The response's Content-Type as sent, parameters included. */
	public String getMimeType() {
		return mimeType;
	}

	public byte[] getBody() {
		return body;
	}

}
