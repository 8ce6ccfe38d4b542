/*
 * Wraps an already opened input stream as a TemplateSource that decodes with a named charset,
 * reports no modification time and closes the stream quietly.
 */
package si.elmevo.common.freemarker;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class InputStreamTemplateSource implements TemplateSource {

    private InputStream inputStream;

    private String encoding;

    public InputStreamTemplateSource(InputStream inputStream, String encoding) {
        this.inputStream = inputStream;
        this.encoding = encoding;
    }

    public Reader getReader() throws IOException {
        // Each call builds a new reader over the same stream, so only one reader can consume its
        // content.
        return new InputStreamReader(inputStream, Charset.forName(encoding));
    }

    public long getLastModified() {
        return 0;
    }

    public void close() {
        try {
            inputStream.close();
        } catch (IOException e) {
        }
    }

}
