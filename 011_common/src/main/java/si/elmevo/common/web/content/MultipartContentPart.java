/*
 * Holds one multipart part: its headers, each parsed into a HeaderValue, and its raw data bytes.
 * The convenience setters write standard headers as text, which the HeaderValue constructor then
 * parses. The getters read attributes back from those headers, such as name and filename from
 * Content-Disposition or charset from Content-Type. Header names are stored as given but looked up
 * ignoring case.
 */
package si.elmevo.common.web.content;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

public class MultipartContentPart {
  /**
   * MultipartContent writes headers in this insertion order. Names that differ only in case are
   * separate keys, and getHeader returns whichever was inserted first.
   */
  private Map<String, HeaderValue> headers = new LinkedHashMap<>();
  private byte[] data;

  /**
   * Data starts as an empty array rather than null, and there are no headers, so getName returns
   * null.
   */
  public MultipartContentPart() {
    this.data = new byte[0];
  }

  public MultipartContentPart(byte[] data) {
    this.data = data;
  }

  /**
   * Example: name f adds Content-Disposition "form-data; name="f"", which is parsed so that
   * getName returns f.
   */
  public MultipartContentPart(String name) {
    setContentDisposition(name);
    this.data = new byte[0];
  }

  public MultipartContentPart(String name, byte[] data) {
    setContentDisposition(name);
    this.data = data;
  }

  public MultipartContentPart(String name, String fileName, byte[] data) {
    setContentDisposition(name, fileName);
    this.data = data;
  }

  public Map<String, HeaderValue> getHeaders() {
    return headers;
  }
  
  public HeaderValue getHeader(String name) {
    for (Entry<String, HeaderValue> entry : headers.entrySet()) {
      if (name.equalsIgnoreCase(entry.getKey())) {
        return entry.getValue();
      }
    }
    
    return null;
  }
  
  /**
   * The text is parsed immediately, so it must not be null. Its original form is kept and written
   * out unchanged.
   */
  public void addHeader(String name, String value) {
    headers.put(name, new HeaderValue(value));
  }
  
  public void addHeader(String name, HeaderValue value) {
    headers.put(name, value);
  }
  
  public byte[] getData() {
    return data;
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  public void setContentDisposition(String name) {
    addHeader("Content-Disposition", "form-data; name=\"" + name + "\"");
  }

  public void setContentDisposition(String name, String fileName) {
    addHeader("Content-Disposition", "form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"");
  }

  public HeaderValue getContentDisposition() {
    return getHeader("Content-Disposition");
  }

  public String getName() {
    HeaderValue contentDisposition = getContentDisposition();
    
    if (contentDisposition == null) {
      return null;
    }
    
    return contentDisposition.getAttribute("name");
  }

  public String getFileName() {
    HeaderValue contentDisposition = getContentDisposition();
    
    if (contentDisposition == null) {
      return null;
    }
    
    return contentDisposition.getAttribute("filename");
  }

  public void setContentType(String contentType) {
    addHeader("Content-Type", contentType);
  }

  public void setContentType(String contentType, String charset) {
    addHeader("Content-Type", contentType + "; charset=" + charset);
  }

  public HeaderValue getContentType() {
    return getHeader("Content-Type");
  }

  /**
   * Returns the text before any ';'. For "text/plain; charset=utf-8" this is text/plain, and
   * getContentTypeCharset gives utf-8.
   */
  public String getMimeType() {
    HeaderValue contentType = getContentType();
    
    if (contentType == null) {
      return null;
    }
    
    return contentType.getBasePart();
  }

  public String getContentTypeCharset() {
    HeaderValue contentType = getContentType();
    
    if (contentType == null) {
      return null;
    }
    
    return contentType.getAttribute("charset");
  }

  public void setContentLength(long contentLength) {
    addHeader("Content-Length", String.valueOf(contentLength));
  }

  /**
   * Parses the header's raw text as a number, so "42" gives 42. Long.valueOf throws
   * NumberFormatException when the text is not a whole number.
   */
  public Long getContentLength() {
    HeaderValue headerValue = getHeader("Content-Length");
    
    if (headerValue == null) {
      return null;
    }
    
    return Long.valueOf(headerValue.getRawValue());
  }
}
