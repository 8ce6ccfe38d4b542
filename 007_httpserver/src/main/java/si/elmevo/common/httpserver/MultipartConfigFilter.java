/*
 * Attaches one multipart configuration to each request whose content type is multipart, so that
 * Jetty's multipart parsing applies the configured temp directory and size limits. The
 * configuration is built once in init from the filter's init parameters and reused for every
 * request. All other requests pass through untouched.
 */
package si.elmevo.common.httpserver;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

import si.elmevo.common.utils.FileUtil;
import si.elmevo.common.utils.StringUtil;

public class MultipartConfigFilter implements jakarta.servlet.Filter {

    public static final String TEMP_DIR_PATH = "TEMP_DIR_PATH";
    public static final String MAX_FILE_SIZE = "MAX_FILE_SIZE";
    public static final String MAX_REQUEST_SIZE = "MAX_REQUEST_SIZE";
    public static final String FILE_SIZE_THRESHOLD = "FILE_SIZE_THRESHOLD";

    private MultipartConfigElement multipartConfigElement;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String location = filterConfig.getInitParameter(TEMP_DIR_PATH);
        // A missing or blank temp directory falls back to the system temp directory.
        if (StringUtil.isBlank(location))
            location = FileUtil.getTempDirectory().getAbsolutePath();
        // These three parameters are required: a missing or non-numeric value makes the parse
        // throw NumberFormatException, so init fails.
        long maxFileSize = Long.parseLong(filterConfig.getInitParameter(MAX_FILE_SIZE));
        long maxRequestSize = Long.parseLong(filterConfig.getInitParameter(MAX_REQUEST_SIZE));
        int fileSizeThreshold = Integer.parseInt(filterConfig.getInitParameter(FILE_SIZE_THRESHOLD));
        multipartConfigElement = new MultipartConfigElement(location, maxFileSize, maxRequestSize, fileSizeThreshold);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String contentType = request.getContentType();
        // Lower-casing makes the prefix check case-insensitive, e.g. "Multipart/form-data;
        // boundary=x" matches; a null or empty content type is skipped.
        if (StringUtil.isNotEmpty(contentType) && contentType.toLowerCase().startsWith("multipart/")) {
            // Sets the request attribute where Jetty looks for a multipart configuration, which
            // must be in place before the request body is parsed further down the chain.
            request.setAttribute("org.eclipse.jetty.multipartConfig", multipartConfigElement);
        }
        chain.doFilter(request, response);
    }

}
