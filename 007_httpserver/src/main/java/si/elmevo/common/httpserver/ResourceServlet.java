/*
 * Serves GET requests from classpath resources kept under a base path. The request's servlet path
 * and path info are joined into a resource name, which is looked up through this class's class
 * loader. The whole resource is read into memory and then written with a length and MIME type.
 */
package si.elmevo.common.httpserver;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import si.elmevo.common.utils.MimeTypeUtil;
import si.elmevo.common.utils.StreamUtil;
import si.elmevo.common.utils.StringUtil;

public class ResourceServlet extends HttpServlet {

    private String resourcePath;

    public ResourceServlet(String resourcePath) {
        // The base path is given a trailing slash so it joins cleanly with the request path. A
        // base path without a leading slash is resolved relative to this class's package by
        // Class.getResourceAsStream.
        this.resourcePath = StringUtil.addSuffixIfMissing("/", resourcePath);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // For example, servlet path "/css" and path info "/a.css" give "css/a.css"; the leading
        // slash is removed because the base already ends with one.
        String path = StringUtil.removePrefixIfPresent("/", req.getServletPath() + (req.getPathInfo() != null ? req.getPathInfo() : ""));
        InputStream inputStream = ResourceServlet.class.getResourceAsStream(resourcePath + path);
        if (inputStream == null) {
            // A missing resource gets a 404 with no body.
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Reads the full resource first so its exact byte count is known for Content-Length before
        // any output is written.
        byte[] data = StreamUtil.readData(inputStream);
        resp.addHeader("Content-Length", String.valueOf(data.length));
        String mimeType = MimeTypeUtil.getMimeTypeByFileName(path);
        resp.addHeader("Content-Type", mimeType);
        resp.setStatus(HttpServletResponse.SC_OK);
        OutputStream outputStream = resp.getOutputStream();
        outputStream.write(data);
        outputStream.flush();
    }

}
