/*
 * Stand-in for a Graylog GELF input (Graylog cannot be had here). It listens on 127.0.0.1 for
 * GELF over TCP (JSON frames each ending in a zero byte) and GELF over HTTP (POST /gelf, answered
 * with 202 Accepted), and keeps every message it receives as text so a test can read it.
 */
package si.elmevo.stubs.gelf;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

public class GelfInput implements Closeable {
	private final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
	private final ServerSocket serverSocket;
	private final HttpServer httpServer;

	public GelfInput() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		serverSocket = new ServerSocket(0, 50, loopback);
		Thread acceptor = new Thread(this::acceptTcp, "GELF TCP input");
		acceptor.setDaemon(true);
		acceptor.start();

		httpServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		httpServer.createContext("/gelf", exchange -> {
			if ("POST".equals(exchange.getRequestMethod())) {
				messages.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				exchange.sendResponseHeaders(202, -1);
			} else {
				exchange.sendResponseHeaders(405, -1);
			}
			exchange.close();
		});
		httpServer.start();
	}

	private void acceptTcp() {
		while (!serverSocket.isClosed()) {
			// Only one TCP connection is read at a time, so a second sender waits; Graylog reads
			// many at once.
			try (Socket socket = serverSocket.accept(); InputStream in = socket.getInputStream()) {
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != -1) {
					if (b == 0) {
						messages.add(frame.toString(StandardCharsets.UTF_8));
						frame.reset();
					} else {
						frame.write(b);
					}
				}
			} catch (IOException e) {
				// closed, or the peer went away
			}
		}
	}

	public int getTcpPort() {
		return serverSocket.getLocalPort();
	}

	public String getHttpUrl() {
		return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/gelf";
	}

	/**
	 * Takes the oldest received message, waiting up to the given time; null if none came.
	 */
	public String poll(long timeout, TimeUnit unit) throws InterruptedException {
		return messages.poll(timeout, unit);
	}

	@Override
	public void close() throws IOException {
		httpServer.stop(0);
		serverSocket.close();
	}
}
