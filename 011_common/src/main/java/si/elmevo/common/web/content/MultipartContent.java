/*
 * Builds a multipart/form-data request body from named parts and supplies the matching
 * Content-Type value. getBodyContent writes the opening delimiter, then, for each part in
 * insertion order, its header lines, a blank line, its data and the next delimiter. It closes with
 * END_BYTES. Header lines are taken from each HeaderValue's getRawValue, and getContentType and
 * the body both use the same boundary field.
 */
package si.elmevo.common.web.content;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import si.elmevo.common.buffer.WriteByteBuffer;
import si.elmevo.common.utils.RandomGenerator;
import si.elmevo.common.utils.RandomUtil;

public class MultipartContent {
  private static final RandomGenerator RANDOM_GENERATOR = RandomUtil.getRandomGenerator();
  private static final char[] CHARS = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
  private static final byte[] NEW_LINE_BYTES = { 13, 10 };
  private static final byte[] END_BYTES = { 45, 45 };
  
  private String boundary;
  private Map<String, MultipartContentPart> multipartContentParts = new LinkedHashMap<>();
  
  /**
   * Boundary of 16 characters, each picked from the lowercase letters and digits in CHARS.
   */
  public MultipartContent() {
    StringBuilder text = new StringBuilder();
    
    for (int i = 0; i < 16; i++) {
      text.append(RANDOM_GENERATOR.pickRandomChar(CHARS));
    }
    
    boundary = text.toString();
  }
  
  /**
   * The given boundary is used unchanged, and unquoted, in both the Content-Type value and the
   * body.
   */
  public MultipartContent(String boundary) {
    this.boundary = boundary;
  }

  public String getContentType() {
    return "multipart/form-data; boundary=" + boundary;
  }
  
  /**
   * With boundary abc and one part, the output is "--abc", NEW_LINE_BYTES, each header as "Name:
   * value" plus NEW_LINE_BYTES, another NEW_LINE_BYTES, the data, NEW_LINE_BYTES, "--abc", then
   * END_BYTES. With no parts it is just "--abc" followed by END_BYTES.
   */
  public byte[] getBodyContent() {
    byte[] boundaryBytes = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
    WriteByteBuffer buffer = new WriteByteBuffer();
    
    buffer.add(boundaryBytes);

    for (MultipartContentPart multipartContentPart : multipartContentParts.values()) {
      buffer.add(NEW_LINE_BYTES);
      
      for (Entry<String, HeaderValue> headerEntry : multipartContentPart.getHeaders().entrySet()) {
        buffer.add(headerEntry.getKey().getBytes(StandardCharsets.UTF_8));
        buffer.add((byte)':');
        buffer.add((byte)' ');
        buffer.add(headerEntry.getValue().getRawValue().getBytes(StandardCharsets.UTF_8));
        buffer.add(NEW_LINE_BYTES);
      }
        
      buffer.add(NEW_LINE_BYTES);
      buffer.add(multipartContentPart.getData());
      buffer.add(NEW_LINE_BYTES);
      buffer.add(boundaryBytes);
    }

    buffer.add(END_BYTES);
    
    return buffer.getByteArray();
  }

  public void writeBody(OutputStream outputStream) throws IOException {
    outputStream.write(getBodyContent());
  }

  public Map<String, MultipartContentPart> getMultipartContentParts() {
    return multipartContentParts;
  }

  public MultipartContentPart getMultipartContentPart(String name) {
    return multipartContentParts.get(name);
  }

  /**
   * Parts are keyed by name, so adding a name again replaces the earlier part but keeps its
   * position in the body.
   */
  public void addMultipartContentPart(String name, MultipartContentPart multipartContentPart) {
    multipartContentParts.put(name, multipartContentPart);
  }
}
