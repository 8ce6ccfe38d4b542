/*
 * Chains several FreeMarker template loaders and returns the first source any of them finds,
 * trying them in list order. The remaining callbacks do not go back to the loader that found the
 * source; they work only on sources that implement TemplateSource and treat anything else as
 * unknown.
 */
package si.elmevo.common.freemarker;

import freemarker.cache.TemplateLoader;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;

public class ListTemplateLoader implements TemplateLoader {

    private List<TemplateLoader> templateLoaders = new LinkedList<TemplateLoader>();

    public List<TemplateLoader> getTemplateLoaders() {
        return templateLoaders;
    }

    public void setTemplateLoaders(List<TemplateLoader> templateLoaders) {
        // Appends to the existing list rather than replacing it, so calling it twice keeps both
        // sets of loaders.
        this.templateLoaders.addAll(templateLoaders);
    }

    public Object findTemplateSource(String name) throws IOException {
        for (TemplateLoader templateLoader : templateLoaders) {
            Object obj = templateLoader.findTemplateSource(name);
            if (obj != null) {
                return obj;
            }
        }
        return null;
    }

    public long getLastModified(Object templateSource) {
        if (templateSource instanceof TemplateSource) {
            return ((TemplateSource) templateSource).getLastModified();
        }
        return 0;
    }

    public Reader getReader(Object templateSource, String encoding) throws IOException {
        if (templateSource instanceof TemplateSource) {
            return ((TemplateSource) templateSource).getReader();
        }
        // A source from a child loader whose sources are not TemplateSource instances ends here.
        throw new IOException("Invalid template source type");
    }

    public void closeTemplateSource(Object templateSource) throws IOException {
        if (templateSource instanceof TemplateSource) {
            ((TemplateSource) templateSource).close();
        }
    }

}
