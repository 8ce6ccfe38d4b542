/*
 * Checks that MongodbAppender stores a log event as a document in an in-memory MongoDB server
 * started on a free local port. A separate client reads the collection back and checks the
 * message, level, category, machine name and event date.
 */
package si.elmevo.common.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.apache.log4j.Logger;
import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

class MongodbAppenderTest {

	@Test
	void documentLandsInCollection() throws Exception {
		MongoServer server = new MongoServer(new MemoryBackend());
		// Port 0 binds a free port, which is read back for both the appender and the client.
		server.bind("127.0.0.1", 0);
		int port = server.getLocalAddress().getPort();
		MongodbAppender appender = new MongodbAppender();
		MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", port));
		Logger logger = Logger.getLogger("mongo.test");
		try {
			// no username: the appender connects without a credential
			appender.setHostname("127.0.0.1");
			appender.setPort(port);
			appender.setDatabase("logs");
			appender.setCollection("events");
			appender.setMachineName("node-1");
			appender.activateOptions();
			logger.addAppender(appender);
			logger.error("payment failed");

			MongoCollection<Document> events = client.getDatabase("logs").getCollection("events");
			Document event = null;
			// The insert may land after error returns, so the collection is polled every 100 ms
			// for up to about 20 seconds, stopping at the first document.
			for (int i = 0; i < 200 && event == null; i++) {
				Thread.sleep(100);
				event = events.find().first();
			}
			assertNotNull(event);
			assertEquals("payment failed", event.getString("message"));
			assertEquals("ERROR", event.getString("logLevel"));
			assertEquals("mongo.test", event.getString("category"));
			assertEquals("node-1", event.getString("machineName"));
			assertNotNull(event.getDate("eventDate"));
		} finally {
			// The appender is detached and closed before the client and server stop, so it never
			// writes to a stopped server.
			logger.removeAppender(appender);
			appender.close();
			client.close();
			server.shutdownNow();
		}
	}
}
