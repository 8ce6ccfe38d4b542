/*
 * Adapts Velocity's LogChute logging interface to SLF4J. Each Velocity level id is mapped to the
 * SLF4J level of the same name on a single logger for this class. VelocityTextRenderer installs
 * the class through the runtime.log.logsystem.class property.
 */
package si.elmevo.common.textrenderer.velocity;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelocityLogger implements LogChute {

    private static final Logger log = LoggerFactory.getLogger(VelocityLogger.class);

    /**
     * Nothing to set up, since the SLF4J logger is created statically.
     */
    public void init(RuntimeServices rs) throws Exception {
    }

    public void log(int level, String message) {
        // Each level check guards its call; a level id that matches none of the five is silently
        // dropped.
        if (level == LogChute.TRACE_ID) {
            if (log.isTraceEnabled()) {
                log.trace(message);
            }
        } else if (level == LogChute.DEBUG_ID) {
            if (log.isDebugEnabled()) {
                log.debug(message);
            }
        } else if (level == LogChute.INFO_ID) {
            if (log.isInfoEnabled()) {
                log.info(message);
            }
        } else if (level == LogChute.WARN_ID) {
            if (log.isWarnEnabled()) {
                log.warn(message);
            }
        } else if (level == LogChute.ERROR_ID) {
            if (log.isErrorEnabled()) {
                log.error(message);
            }
        }
    }

    /**
     * Same mapping as above, with the throwable forwarded to SLF4J.
     */
    public void log(int level, String message, Throwable t) {
        if (level == LogChute.TRACE_ID) {
            if (log.isTraceEnabled()) {
                log.trace(message, t);
            }
        } else if (level == LogChute.DEBUG_ID) {
            if (log.isDebugEnabled()) {
                log.debug(message, t);
            }
        } else if (level == LogChute.INFO_ID) {
            if (log.isInfoEnabled()) {
                log.info(message, t);
            }
        } else if (level == LogChute.WARN_ID) {
            if (log.isWarnEnabled()) {
                log.warn(message, t);
            }
        } else if (level == LogChute.ERROR_ID) {
            if (log.isErrorEnabled()) {
                log.error(message, t);
            }
        }
    }

    /**
     * Lets Velocity skip building messages for disabled levels; unknown ids report false.
     */
    public boolean isLevelEnabled(int level) {
        if (level == LogChute.TRACE_ID) {
            return log.isTraceEnabled();
        } else if (level == LogChute.DEBUG_ID) {
            return log.isDebugEnabled();
        } else if (level == LogChute.INFO_ID) {
            return log.isInfoEnabled();
        } else if (level == LogChute.WARN_ID) {
            return log.isWarnEnabled();
        } else if (level == LogChute.ERROR_ID) {
            return log.isErrorEnabled();
        }
        return false;
    }
}
