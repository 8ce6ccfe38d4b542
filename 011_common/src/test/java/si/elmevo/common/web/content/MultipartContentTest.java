/*
 * Builds multipart/form-data bodies with MultipartContent, reads them back with
 * MultipartContentParser, and checks the header-value helpers used for a part's headers. Parts are
 * added and looked up by name, and after each parse the test queries the MultipartContent that
 * getMultipartContent returns.
 */
package si.elmevo.common.web.content;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import si.elmevo.common.web.headers.HeaderParser;
import si.elmevo.common.web.headers.HeaderPart;

class MultipartContentTest {

  @Test
  void multipartContentIsBuiltAndParsedBack() throws IOException {
    MultipartContent content = new MultipartContent("XYZ");
    content.addMultipartContentPart("a", new MultipartContentPart("a", "hi".getBytes(StandardCharsets.UTF_8)));
    assertEquals("multipart/form-data; boundary=XYZ", content.getContentType());
    // Each part opens with "--", the boundary and CRLF, then its headers, a blank line and the
    // data; the last part's data is followed by CRLF and the closing "--XYZ--", with no line break
    // after it.
    assertEquals("--XYZ\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nhi\r\n--XYZ--",
        new String(content.getBodyContent(), StandardCharsets.UTF_8));

    // The data holds CRLF followed by "--XY", a prefix of the boundary, so the parser must not end
    // the part until the full delimiter appears.
    MultipartContentPart file = new MultipartContentPart("f", "my report.txt", "x\r\n--XY\n".getBytes(StandardCharsets.UTF_8));
    file.setContentType("text/plain", "utf-8");
    content.addMultipartContentPart("f", file);

    MultipartContentParser parser = new MultipartContentParser();
    parser.parse(content.getBodyContent());
    MultipartContentPart part = parser.getMultipartContent().getMultipartContentPart("a");
    assertEquals("a", part.getName());
    assertEquals("form-data", part.getContentDisposition().getBasePart());
    assertArrayEquals("hi".getBytes(StandardCharsets.UTF_8), part.getData());
    part = parser.getMultipartContent().getMultipartContentPart("f");
    // a quoted value keeps its spaces
    assertEquals("my report.txt", part.getFileName());
    assertEquals("text/plain", part.getMimeType());
    assertEquals("utf-8", part.getContentTypeCharset());
    assertArrayEquals("x\r\n--XY\n".getBytes(StandardCharsets.UTF_8), part.getData());

    // Nothing stands between the leading dashes and the line break, so there is no boundary to
    // split on and parse throws an IOException.
    IOException e = assertThrows(IOException.class,
        () -> parser.parse("--\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nhi".getBytes(StandardCharsets.UTF_8)));
    assertEquals("Error parsing boundary", e.getMessage());
  }

  @Test
  void nonAsciiFileNameIsParsedBack() throws IOException {
    MultipartContent content = new MultipartContent("XYZ");
    // The file name holds a non-ASCII letter, to check that it survives being written into the
    // part's header and read back.
    content.addMultipartContentPart("f", new MultipartContentPart("f", "poro\u010dilo.txt", "x".getBytes(StandardCharsets.UTF_8)));
    MultipartContentParser parser = new MultipartContentParser();
    parser.parse(content.getBodyContent());
    assertEquals("poro\u010dilo.txt", parser.getMultipartContent().getMultipartContentPart("f").getFileName());
  }

  @Test
  void headerValuesAreSplitAndRendered() {
    HeaderValue value = new HeaderValue("form-data; name=\"a\"");
    assertEquals("form-data", value.getBasePart());
    assertEquals(Map.of("name", "a"), value.getAttributes());

    HeaderValue built = new HeaderValue();
    built.setBasePart("form-data");
    built.addAttribute("name", "a");
    assertEquals("form-data; name=\"a\"", built.getRawValue());
    built.addAttribute("filename", "x.txt");
    assertEquals("form-data; name=\"a\"; filename=\"x.txt\"", built.getRawValue());

    List<HeaderPart> parts = new HeaderParser("text/html;q=0.9, */*").getHeaderParts();
    assertEquals(2, parts.size());
    assertEquals("text/html", parts.get(0).getValue());
    assertEquals(Map.of("q", "0.9"), parts.get(0).getAttributes());
    assertEquals("*/*", parts.get(1).getValue());
    assertEquals(Map.of(), parts.get(1).getAttributes());
  }
}
