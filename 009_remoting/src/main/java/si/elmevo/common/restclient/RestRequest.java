/*
 * Mutable holder of one HTTP request for RestClient: the URL, the method name, an optional content
 * type and an optional body. RestClient sends the header and the body only when they are non-null.
 */
package si.elmevo.common.restclient;

public class RestRequest {

	private String url;
	private String method;
	private String contentType;
	private byte[] body;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

}
