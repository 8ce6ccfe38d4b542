/*
 * A Velocity ResourceLoader that serves templates from the classpath. Relative template names are
 * resolved under a base path taken from the loader's "path" configuration property during init.
 * Absolute names are used as given. The loader never reports a template as modified.
 */
package si.elmevo.common.textrenderer.velocity;

import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.util.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple resource loader using classpath always.
 */
public class ClasspathResourceLoader extends ResourceLoader {

    private static final Logger log = LoggerFactory.getLogger(ClasspathResourceLoader.class);

    public static final String PATH = "path";

    /**
     * Replaced during init by the configured path, which must be present because it is used with
     * no default.
     */
    private String resourcePath = "/";

    /**
     * @see org.apache.velocity.runtime.resource.loader.ResourceLoader#init(org.apache.commons.collections.ExtendedProperties)
     */
    public void init(ExtendedProperties configuration) {

        if (log.isDebugEnabled()) {
            log.debug("Initializing LocalResorceLoader");
        }

        this.resourcePath = configuration.getString(PATH);

        if (log.isDebugEnabled()) {
            log.debug("Resource path: {}" + resourcePath);
        }

        // Ensures a trailing slash so that joining works, e.g. "templates" plus "mail.vm" gives
        // "templates/mail.vm".
        if(!resourcePath.endsWith("/")) {
            resourcePath += "/";
        }
        
        if (log.isDebugEnabled()) {
            log.debug("LocalResorceLoader initialized");
        }
    }

    public InputStream getResourceStream(String source)throws ResourceNotFoundException {

        InputStream inputStream = null;

        try {

            // A leading slash means the name is already a full classpath path, so the base path is
            // bypassed.
            if (source.startsWith("/")) {
                inputStream = ClassUtils.getResourceAsStream(getClass(), source);
            }else{
                inputStream = ClassUtils.getResourceAsStream(getClass(), resourcePath + source);
            }

            return inputStream;

        } catch (Exception e) {
            throw new RuntimeException("Error while loading resource " + source, e);
        }
    }

    /**
     * @see org.apache.velocity.runtime.resource.loader.ResourceLoader#isSourceModified(org.apache.velocity.runtime.resource.Resource)
     */
    public boolean isSourceModified(Resource tmpl) {
        // Always reports unchanged, so this loader never gives Velocity a reason to reload a
        // template.
        return false;
    }

    /**
     * @see org.apache.velocity.runtime.resource.loader.ResourceLoader#getLastModified(org.apache.velocity.runtime.resource.Resource)
     */
    public long getLastModified(Resource tmpl) {
        return 0;
    }
}
