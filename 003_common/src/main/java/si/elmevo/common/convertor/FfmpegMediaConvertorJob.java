/*
 * Wraps a running conversion process and keeps its output and error pipes drained on background
 * threads. It reports success from the exit status, which means waiting until the process ends.
 */
package si.elmevo.common.convertor;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FfmpegMediaConvertorJob implements MediaConvertorJob {

	private static final Logger log = LoggerFactory.getLogger(FfmpegMediaConvertorJob.class);

	private Process process;

	public FfmpegMediaConvertorJob(Process process) {
		this.process = process;
		
		// Reads and discards stdout until end of stream; without this, the process could stall
		// once the pipe buffer fills. Stderr below is drained the same way.
		final InputStream inputStream = process.getInputStream();
		Thread inputReaderThread = new Thread() {
			@Override
			public void run() {
				try {
					for (int n=inputStream.read(); n>=0; n=inputStream.read());
				} catch (Exception e) {
					log.debug("Error reading from input stream", e);
				}
			}
		};
		// Daemon threads do not keep the JVM alive if the process hangs.
		inputReaderThread.setDaemon(true);
		inputReaderThread.start();
		
		final InputStream errorStream = process.getErrorStream();
		Thread errorReaderThread = new Thread() {
			@Override
			public void run() {
				try {
					for (int n=errorStream.read(); n>=0; n=errorStream.read());
				} catch (Exception e) {
					log.debug("Error reading from error stream", e);
				}
			}
		};
		errorReaderThread.setDaemon(true);
		errorReaderThread.start();
	}
	
	/**
	 * Blocks until the process exits.
	 */
	public int getExitCode() throws InterruptedException {
		return process.waitFor();
	}

	@Override
	public void cancel() {
		process.destroy();
	}
	
	@Override
	public boolean isSuccessful() {
		try {
			return (getExitCode() == 0);
		} catch (Exception e) {
			log.debug("Error waiting for exit code", e);
			// An interrupted wait counts as a failure.
			return false;
		}
	}

}
