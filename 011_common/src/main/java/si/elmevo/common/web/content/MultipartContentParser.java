/*
 * Reads a multipart body from a stream and rebuilds it as a MultipartContent. parse first takes
 * the boundary from the first line, which must start with two '-' characters. It then repeatedly
 * reads a block of header lines ending at an empty line, followed by data up to the next line
 * break plus "--" plus the boundary. Each part is stored under the name attribute of its
 * Content-Disposition header, and parsing stops when a header block is empty. The stream, boundary
 * and result live in fields that every parse call overwrites, and the stream is read one byte at a
 * time and never closed here.
 */
package si.elmevo.common.web.content;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import si.elmevo.common.buffer.DynamicByteBuffer;
import si.elmevo.common.buffer.WriteByteBuffer;
import si.elmevo.common.utils.StringUtil;

public class MultipartContentParser {
  private MultipartContent multipartContent;
  private String boundary;
  private InputStream inputStream;
  
  public MultipartContentParser() {
  }

  public MultipartContent getMultipartContent() {
    return multipartContent;
  }
  
  public void parse(byte[] data) throws IOException {
    parse(new ByteArrayInputStream(data));
  }
  
  /**
   * Parsing ends when the line after a delimiter is empty; at end of input readLine returns an
   * empty string once the closing delimiter line has been skipped. The trailing marker after the
   * last boundary is never checked. A part without a name attribute raises IOException, as does a
   * first line that does not start with two '-' characters.
   */
  public void parse(InputStream inputStream) throws IOException {
    this.inputStream = inputStream;
    
    boundary = parseBoundary();
    multipartContent = new MultipartContent(boundary);
    
    if (StringUtil.isEmpty(boundary)) {
      throw new IOException("Error parsing boundary");
    }
    
    MultipartContentPart multipartContentPart = parseMultipartContentPart();
    
    while (multipartContentPart != null) {
      String name = multipartContentPart.getName();
      
      if (StringUtil.isEmpty(name)) {
        throw new IOException("Content part name is missing");
      }
      
      multipartContent.addMultipartContentPart(name, multipartContentPart);
      multipartContentPart = parseMultipartContentPart();
    }
  }
  
  private String parseBoundary() throws IOException {
    int c = inputStream.read();
    
    if (c != '-') {
      throw new IOException("Got character ' " + ((char)c) + "' expected '-'");
    }
    
    c = inputStream.read();
    
    if (c != '-') {
      throw new IOException("Got character ' " + ((char)c) + "' expected '-'");
    }
    
    return readLine();
  }
  
  /**
   * Returns null when the first line read is empty, which ends parsing. Otherwise every line up to
   * the blank one must contain ':' and is split at the first one, so "Content-Type: text/plain"
   * gives name Content-Type and value text/plain.
   */
  private MultipartContentPart parseMultipartContentPart() throws IOException {
    MultipartContentPart multipartContentPart = null;
    
    String line = readLine();
    
    while (StringUtil.isNotEmpty(line)) {
      if (multipartContentPart == null) {
        multipartContentPart = new MultipartContentPart();
      }
      
      int n = line.indexOf(':');
      
      if (n < 0) {
        throw new IOException("Invalid header line: " + line);
      }
      
      String headerName = line.substring(0, n).trim();
      String headerValue = line.substring(n + 1).trim();
      
      multipartContentPart.addHeader(headerName, headerValue);
      
      line = readLine();
    }
    
    if (multipartContentPart != null) {
      // The blank line that ends the header block has already been consumed, so the data starts at
      // the next byte.
      byte[] body = readBody();
      
      multipartContentPart.setData(body);
    }
    
    return multipartContentPart;
  }

  /**
   * Returns the bytes up to the next LF, or up to end of input, decoded as UTF-8. A CR is dropped
   * only when it directly precedes the LF, so "a", CR, CR, LF gives "a" plus one CR. At end of
   * input with nothing read, the result is an empty string.
   */
  private String readLine() throws IOException {
    ByteArrayOutputStream value = new ByteArrayOutputStream();
    boolean cr = false;
    
    int i = inputStream.read();
    
    while (i >= 0) {
      char n = (char)i;
      
      if (n == '\r') {
        if (cr) {
          value.write('\r');
        }

        cr = true;
      }
      else if (n == '\n') {
        break;
      }
      else {
        if (cr) {
          value.write('\r');
          cr = false;
        }

        value.write(i);
      }
      
      i = inputStream.read();
    }
    
    return new String(value.toByteArray(), StandardCharsets.UTF_8);
  }
  
  /**
   * Copies bytes into the result until a line break followed by "--" and the boundary appears;
   * that line break is not part of the data. tempBuffer holds bytes from a CR or LF onward until
   * enough have arrived to compare with the delimiter. Example with boundary ab: after data x, the
   * bytes CR LF - - a b fill 6 = 4 + 2 bytes, match, and x is returned.
   */
  private byte[] readBody() throws IOException {
    WriteByteBuffer buffer = new WriteByteBuffer();
    DynamicByteBuffer tempBuffer = new DynamicByteBuffer();
    
    int i = inputStream.read();
    
    while (i >= 0) {
      if (tempBuffer.getDataAvailable() == 0) {
        if (i == '\r' || i == '\n') {
          tempBuffer.add((byte)i);
        }
        else {
          buffer.add((byte)i);
        }
      }
      else {
        if (tempBuffer.peekAt(0) == '\r') {
          tempBuffer.add((byte)i);
          
          // CRLF plus "--" makes 4 bytes before the boundary; the LF-only form below needs 3.
          if (tempBuffer.getDataAvailable() >= 4 + boundary.length()) {
            if (isBoundaryValue(tempBuffer)) {
              tempBuffer.clear();
              break;
            }
            
            // No match, so release the leading byte, then every byte up to the next CR or LF, so
            // the held window restarts at the next line break. For CR LF h e l l, the CR goes out
            // and the LF stays at the head, and that LF is tested against the LF-only form once
            // one more byte arrives.
            i = tempBuffer.get();
            buffer.add((byte)i);
            
            while (tempBuffer.getDataAvailable() > 0 && tempBuffer.peekAt(0) != '\r' && tempBuffer.peekAt(0) != '\n') {
              i = tempBuffer.get();
              buffer.add((byte)i);
            }
          }
        }
        else if (tempBuffer.peekAt(0) == '\n') {
          tempBuffer.add((byte)i);
          
          // An LF-led candidate needs the LF, two '-' characters and the boundary, hence 3 plus
          // the boundary length.
          if (tempBuffer.getDataAvailable() >= 3 + boundary.length()) {
            if (isBoundaryValue(tempBuffer)) {
              tempBuffer.clear();
              break;
            }
            
            i = tempBuffer.get();
            buffer.add((byte)i);
            
            while (tempBuffer.getDataAvailable() > 0 && tempBuffer.peekAt(0) != '\r' && tempBuffer.peekAt(0) != '\n') {
              i = tempBuffer.get();
              buffer.add((byte)i);
            }
          }
        }
        else {
          buffer.add((byte)i);
        }
      }

      i = inputStream.read();
    }
    
    // Skips the rest of the delimiter line, such as its line ending or a closing "--" before it,
    // so the next readLine starts at the following header line.
    i = inputStream.read();
    
    while (i >= 0 && i != '\n') {
      i = inputStream.read();
    }
    
    return buffer.getByteArray();
  }
  
  /**
   * Matches either CR LF "--" boundary or LF "--" boundary at the head of tempBuffer, comparing
   * the boundary one character per byte. Too few buffered bytes, or any other leading byte, gives
   * false.
   */
  private boolean isBoundaryValue(DynamicByteBuffer tempBuffer) {
    if (tempBuffer.getDataAvailable() < 3) {
      return false;
    }
    else if (tempBuffer.peekAt(0) == '\r' && tempBuffer.peekAt(1) == '\n') {
      if (tempBuffer.getDataAvailable() < 4) {
        return false;
      }
      else {
        if (tempBuffer.peekAt(2) == '-' && tempBuffer.peekAt(3) == '-') {
          if (tempBuffer.getDataAvailable() < 4 + boundary.length()) {
            return false;
          }
          else {
            for (int i = 0; i < boundary.length(); i++) {
              if (tempBuffer.peekAt(4 + i) != boundary.charAt(i)) {
                return false;
              }
            }
            
            return true;
          }
        }
      }
    }
    else if (tempBuffer.peekAt(0) == '\n' && tempBuffer.peekAt(1) == '-' && tempBuffer.peekAt(2) == '-') {
      if (tempBuffer.getDataAvailable() < 3 + boundary.length()) {
        return false;
      }
      else {
        for (int i = 0; i < boundary.length(); i++) {
          if (tempBuffer.peekAt(3 + i) != boundary.charAt(i)) {
            return false;
          }
        }
        
        return true;
      }
    }
    
    return false;
  }
}
