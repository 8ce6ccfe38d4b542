package si.elmevo.common.utils;

public final class CloseUtil {

    private CloseUtil() {
    }

    /** Closes the resource if there is one; a failure to close is ignored. */
    public static void close(AutoCloseable closeable) {
        if (closeable == null)
            return;
        try {
            // Unchecked exceptions from close are swallowed too.
            closeable.close();
        } catch (Exception e) {
            // nothing more can be done with a resource that fails to close
        }
    }
}
