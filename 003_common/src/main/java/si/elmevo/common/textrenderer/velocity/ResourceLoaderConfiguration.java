package si.elmevo.common.textrenderer.velocity;

import java.util.Map;

/**
 * The Velocity resource loader that {@link VelocityTextRenderer} registers: its class name and its
 * properties (String values, e.g. "path" for {@link ClasspathResourceLoader}).
 */
public class ResourceLoaderConfiguration {

    private String resourceLoaderClassname;
    private Map<String, ?> configuration;

    public String getResourceLoaderClassname() {
        return resourceLoaderClassname;
    }

    public void setResourceLoaderClassname(String resourceLoaderClassname) {
        this.resourceLoaderClassname = resourceLoaderClassname;
    }

    public Map<String, ?> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Map<String, ?> configuration) {
        this.configuration = configuration;
    }

}
