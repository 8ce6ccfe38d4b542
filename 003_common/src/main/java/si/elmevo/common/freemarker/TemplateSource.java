/*
 * Template content handle: reader, modification time and close, used by loaders.
 */
package si.elmevo.common.freemarker;

import java.io.IOException;
import java.io.Reader;

public interface TemplateSource {

    Reader getReader() throws IOException;

    long getLastModified();

    void close();

}
