/*
 * Loads FreeMarker templates from the classpath, first under a configurable prefix and then, if
 * enabled, at the classpath root. Each hit is wrapped in an InputStreamTemplateSource. The other
 * TemplateLoader callbacks accept only TemplateSource objects, and read, timestamp and close them
 * through that interface.
 */
package si.elmevo.common.freemarker;

import freemarker.cache.TemplateLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.springframework.core.io.ClassPathResource;

public class ClasspathTemplateLoader implements TemplateLoader {

    /**
     * Charset name handed to each template source; the encoding FreeMarker passes to getReader is
     * not used.
     */
    private String encoding = "UTF8";

    private String resourcePath = "/";

    private boolean tryGlobal = true;

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        // A trailing slash is added so a template name can be appended directly, e.g. "mail" and
        // "a.ftl" give "mail/a.ftl".
        this.resourcePath = resourcePath;
        if (!this.resourcePath.endsWith("/"))
            this.resourcePath += "/";
    }

    public boolean isTryGlobal() {
        return tryGlobal;
    }

    public void setTryGlobal(boolean tryGlobal) {
        this.tryGlobal = tryGlobal;
    }

    public TemplateSource findTemplateSource(String name) throws IOException {
        try {
            // The stream is opened here and stays open until closeTemplateSource; a missing
            // resource surfaces as an IOException, which triggers the fallback below.
            InputStream inputStream = new ClassPathResource(getResourcePath() + name).getInputStream();
            return new InputStreamTemplateSource(inputStream, getEncoding());
        } catch (IOException e) {
            // Second try at the root, where "a.ftl" becomes "/a.ftl"; a null return tells
            // FreeMarker the template does not exist.
            if (tryGlobal) {
                try {
                    String globalPath = name;
                    if (!globalPath.startsWith("/"))
                        globalPath = "/" + globalPath;

                    InputStream inputStream = new ClassPathResource(globalPath).getInputStream();
                    return new InputStreamTemplateSource(inputStream, getEncoding());
                } catch (IOException e1) {
                    return null;
                }
            }
            return null;
        }
    }

    public long getLastModified(Object templateSource) {
        if (templateSource instanceof TemplateSource) {
            return ((TemplateSource) templateSource).getLastModified();
        }
        // Any object that is not a TemplateSource reports 0.
        return 0;
    }

    public Reader getReader(Object templateSource, String encoding) throws IOException {
        if (templateSource instanceof TemplateSource) {
            return ((TemplateSource) templateSource).getReader();
        }
        throw new IOException("Invalid template source type");
    }

    public void closeTemplateSource(Object templateSource) throws IOException {
        if (templateSource instanceof TemplateSource) {
            ((TemplateSource) templateSource).close();
        }
    }

}
