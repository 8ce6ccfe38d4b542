/*
 * Gives Derby an OutputStream that turns its output into trace-level log lines, one line per
 * newline byte.
 */
package si.elmevo.common.dl.util;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DerbyLogger {
	private static final Logger logger = LoggerFactory.getLogger(DerbyLogger.class);

	public static final OutputStream LOG = new OutputStream() {
		// Holds the text since the last newline; a trailing partial line is logged only once a
		// newline arrives.
		StringBuilder buffer = new StringBuilder();

		@Override
		public void write(int b) throws IOException {
			if (b == '\n') {
				logger.trace("Derby logger: {}", buffer.toString());
				buffer = new StringBuilder();
			} else {
				buffer.append((char) b);
			}
		}
	};
}
