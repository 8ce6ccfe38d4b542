package si.elmevo.common.textrenderer;

import java.util.Locale;
import java.util.Map;

/**
 * Interface defining the text renderer.
 */
public interface TextRenderer {

    /**
     * Binds a template to the applications context and generates raw text version.
     * <p>
     * @param file the file to be rendered.
     * @param data the data as a map to bind to the template.
     * @return raw text version of merged template.
     */
    public String renderText(String file, Map<String, Object> data);

    /**
     * Binds a template to the applications context and generates raw text version.
     * <p>
     * @param file   the file to be rendered.
     * @param data   the data as a map to bind to the template.
     * @param locale the client locale
     * @return raw text version of merged template.
     */
    public String renderText(String file, Map<String, Object> data, Locale locale);

}
