/*
 * Renders Velocity templates to strings. afterPropertiesSet, called by Spring after injection,
 * builds one VelocityEngine. It uses a single resource loader named "classpath", whose class and
 * properties come from ResourceLoaderConfiguration, and routes logging through VelocityLogger.
 * Each renderText call then builds the template path from prefix, name and suffix. It fills a
 * fresh context with the caller's data, a ContextData for message lookup and any toolbox objects,
 * and merges the template together with the macro libraries.
 */
package si.elmevo.common.textrenderer.velocity;

import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

import si.elmevo.common.textrenderer.TextRenderer;

/**
 * Velocity text renderer.
 */
public class VelocityTextRenderer implements TextRenderer, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(VelocityTextRenderer.class);

    /**
     * Required; afterPropertiesSet dereferences it without a null check.
     */
    private ResourceLoaderConfiguration resourceLoaderConfiguration = null;
    private MessageLoader messageLoader;
    private String prefix = "";
    private String suffix = "";
    /**
     * Optional named objects added to every template context.
     */
    private Map<String, Object> toolbox;
    private VelocityEngine velocityEngine;
    /**
     * Macro libraries passed to every merge, starting with the bundled springMessage.vm.
     */
    private List<String> macroLibraries = new LinkedList<String>();

    public VelocityTextRenderer() {
        macroLibraries.add("/si/elmevo/common/textrenderer/velocity/springMessage.vm");
    }

    /**
     * @return the resourceLoaderConfiguration
     */
    public ResourceLoaderConfiguration getResourceLoaderConfiguration() {
        return resourceLoaderConfiguration;
    }

    /**
     * @param resourceLoaderConfiguration the resourceLoaderConfiguration to set
     */
    public void setResourceLoaderConfiguration(ResourceLoaderConfiguration resourceLoaderConfiguration) {
        this.resourceLoaderConfiguration = resourceLoaderConfiguration;
    }

    /**
     * @return the prefix
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * @param prefix the prefix to set
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * @return the suffix
     */
    public String getSuffix() {
        return suffix;
    }

    /**
     * @param suffix the suffix to set
     */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public MessageLoader getMessageLoader() {
        return messageLoader;
    }

    public void setMessageLoader(MessageLoader messageLoader) {
        this.messageLoader = messageLoader;
    }

    /**
     * @return the toolbox
     */
    public Map<String, Object> getToolbox() {
        return toolbox;
    }

    /**
     * @param toolbox the toolbox to set
     */
    public void setToolbox(Map<String, Object> toolbox) {
        this.toolbox = toolbox;
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception {

        if (log.isDebugEnabled()) {
            log.debug("Initializing velocity engine");
        }

        velocityEngine = new VelocityEngine();

        // Only one loader is registered, and its name "classpath" is the prefix of every loader
        // property set below.
        velocityEngine.setProperty("resource.loader", "classpath");
        velocityEngine.setProperty("classpath.resource.loader.class", resourceLoaderConfiguration.getResourceLoaderClassname());

        if (resourceLoaderConfiguration.getConfiguration() != null) {

            for (String key : resourceLoaderConfiguration.getConfiguration().keySet()) {
                // Values are cast to String, so a non-String value throws ClassCastException and
                // aborts initialization.
                String value = (String) resourceLoaderConfiguration.getConfiguration().get(key);

                if (log.isDebugEnabled()) {
                    log.debug("Adding velocity property: {}={}", key, value);
                }

                // For example, key "path" becomes "classpath.resource.loader.path", which is how
                // ClasspathResourceLoader receives its PATH setting.
                velocityEngine.setProperty("classpath.resource.loader." + key, value);
            }
        }

        velocityEngine.setProperty("runtime.log.logsystem.class", VelocityLogger.class.getCanonicalName());

        // Must complete before any renderText call, since rendering uses velocityEngine directly.
        velocityEngine.init();

        if (log.isDebugEnabled()) {
            log.debug("Velocity engine initialized");
        }
    }

    /**
     * @see TextRenderer#renderText(java.lang.String, java.util.Map)
     */
    public String renderText(String file, Map<String, Object> data) {
        // A null locale is later replaced by the JVM default.
        return renderText(file, data, null);
    }

    /**
     * @see TextRenderer#renderText(java.lang.String, java.util.Map, java.util.Locale)
     */
    public String renderText(String file, Map<String, Object> data, Locale locale) {

        // For example, prefix "mail/", file "welcome" and suffix ".vm" give "mail/welcome.vm".
        String templateFilePath = prefix + file + suffix;

        if (log.isDebugEnabled()) {
            log.debug("Using template: {}", templateFilePath);
        }

        Template template = velocityEngine.getTemplate(templateFilePath);

        VelocityContext context = new VelocityContext();

        // data must not be null; an empty map is fine.
        for (String key : data.keySet()) {
            context.put(key, data.get(key));
        }

        if (locale == null) {
            locale = Locale.getDefault();
        }

        ContextData contextData = new ContextData();
        contextData.setLocale(locale);
        contextData.setMessageLoader(messageLoader);

        // Templates reach messages through $contextData. A caller's data entry with that key is
        // overwritten.
        context.put("contextData", contextData);

        // Tools are added after the caller's data, so a data entry with the same name as a tool is
        // replaced by the tool.
        if (toolbox != null) {
            for (String key : toolbox.keySet()) {
                Object tool = toolbox.get(key);
                context.put(key, tool);
            }
        }

        StringWriter writer = new StringWriter();

        // Passing the macro libraries here makes their macros available to the template during
        // this merge.
        template.merge(context, writer, macroLibraries);

        return writer.toString();

    }
}
