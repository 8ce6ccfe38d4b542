package si.elmevo.common.httpserver;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import si.elmevo.common.utils.MimeTypeUtil;
import si.elmevo.common.utils.StreamUtil;
import si.elmevo.common.utils.StringUtil;

/**
 * Serves files below a fixed directory, mapping the request URI path onto a file inside it.
 */
public class FilesystemServlet extends HttpServlet {
	private File directory;

	public FilesystemServlet(String dirPath) {
		this.directory = new File(dirPath);
	}

	public FilesystemServlet(File dir) {
		this.directory = dir;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// check if directory exists
		if (!directory.exists() || !directory.isDirectory()) {
			// A missing base directory answers 404 to every request rather than failing.
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		// get file path as requested
		String path = StringUtil.removePrefixIfPresent("/", req.getServletPath() + (req.getPathInfo() != null ? req.getPathInfo() : ""));
		// get file by path
		File file = new File(directory, path);

		// check if file exists within directory
		if (!isWithinDirectory(file) || !file.exists()) {
			// Paths that normalize outside the base directory, such as "../x", get the same 404 as
			// missing files, so callers cannot tell them apart.
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// check if file can be read
		if (!file.canRead()) {
			// Only reached for files inside the directory that exist, so 403 means "present but
			// unreadable".
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		// read file data
		try (InputStream inputStream = new FileInputStream(file)) {
			// read all data
			byte[] data = StreamUtil.readData(inputStream);

			// set content length header
			resp.addHeader("Content-Length", String.valueOf(data.length));

			// determine mimeType by file name
			String mimeType = MimeTypeUtil.getMimeTypeByFileName(path);

			// add mime type header
			resp.addHeader("Content-Type", mimeType);
			
			// return ok
			resp.setStatus(HttpServletResponse.SC_OK);

			// write data to output stream
			OutputStream outputStream = resp.getOutputStream();

			// write data
			outputStream.write(data);
			// The whole file is held in memory and the Content-Length is set from that byte count
			// before the body is written.
			outputStream.flush();
		}			
	}

	/**
	 * Both paths are made absolute and normalized before comparing, so "a/../../b" resolves before
	 * the prefix test; a path that cannot be built counts as outside.
	 */
	private boolean isWithinDirectory(File file) {
		try {
			Path base = directory.toPath().toAbsolutePath().normalize();
			Path target = file.toPath().toAbsolutePath().normalize();
			// Path.startsWith compares whole name elements, so a sibling directory whose name
			// merely begins with the base name does not match.
			return target.startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}
}
