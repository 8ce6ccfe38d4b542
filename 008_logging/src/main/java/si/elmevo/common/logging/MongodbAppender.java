package si.elmevo.common.logging;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Appender writing each log item as one document to a MongoDB collection, connecting lazily on the
 * first item.
 */
public class MongodbAppender extends AbstractBackgroundAppender {
	/**
	 * This is our connection to mongodb. We store it here, so we
	 * don't have to open and close database for every log event. If
	 * this connection is closed by timeout we can reinitialize it again.
	 */
	private MongoClient mongoClient = null;

	/**
	 * Hostname of mongodb server. You can also use IP address.
	 * This is mandatory.
	 */
	private String hostname;

	/**
	 * Port of mongodb server.
	 */
	private int port = 27017;

	/**
	 * Username of mongodb database.
	 */
	private String username;

	/**
	 * Password of mongodb database.
	 */
	private String password;

	/**
	 * Database that will be used for accessing collection.
	 * This is mandatory.
	 */
	private String database;

	/**
	 * Collection where we will write messages.
	 * This is mandatory.
	 */
	private String collection;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void connect() {
		// connect is called automatically on first event
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void disconnect() {
		// disconnect database
		try {
			if (mongoClient != null) {
				mongoClient.close();
			}
		} catch (Exception e) {
			if (isDebug())
				e.printStackTrace();
		}
		// Reset to null so the next item builds a new client.
		mongoClient = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logItem(LogItem logItem) {
		// get mongodb
		MongoClient mongoClient = getMongoClient();

		// and write to database
		try {
			// get collection
			DB db = mongoClient.getDB(database);
			DBCollection dbCollection = db.getCollection(collection);
			
			// create new document
			BasicDBObject mongoDbData = new BasicDBObject();
			// Timestamps are stored as dates so they can be queried as time values.
			mongoDbData.put("eventDate", new Date(logItem.getTimeStamp()));
			mongoDbData.put("threadName", logItem.getThreadName());
			mongoDbData.put("category", logItem.getCategory());
			mongoDbData.put("logLevel", logItem.getLevel());
			mongoDbData.put("message", logItem.getMessage());
			mongoDbData.put("throwable", logItem.getThrowable());
			mongoDbData.put("locationClassName", logItem.getLocationClassName());
			mongoDbData.put("locationMethodName", logItem.getLocationMethodName());
			mongoDbData.put("locationLineNumber", logItem.getLocationLineNumber());
			mongoDbData.put("machineIp4", logItem.getMachineIp4());
			mongoDbData.put("machineIp6", logItem.getMachineIp6());
			mongoDbData.put("machineHostname", logItem.getMachineHostname());
			mongoDbData.put("machineName", logItem.getMachineName());
			mongoDbData.put("processName", logItem.getProcessName());

			// and execute
			dbCollection.insert(new DBObject[] { mongoDbData });
		} catch (Exception e) {
			// maybe db is down
			if (isDebug())
				e.printStackTrace();
			// Any failure drops the client so the next item reconnects.
			disconnect();
		}
	}

	/**
	 * Gets mongodb database. This method is not synchronized because our
	 * logging is also single threaded. If there is no mongodb database connection
	 * available it open new connection.
	 */
	private MongoClient getMongoClient() {
		// check if appender is closed
		if (isClosed())
			return null;

		// there is no mongodb database connection cached - create new one
		if (mongoClient == null) {
			try {
				// create server address and credentials
				ServerAddress serverAddress = new ServerAddress(hostname, port);
				List<MongoCredential> credentialsList = new LinkedList<MongoCredential>();
				// A credential is added only when a username is set; the driver then negotiates
				// the mechanism (SCRAM) with the server.
				if (username != null)
					credentialsList.add(MongoCredential.createCredential(username, database, password.toCharArray()));
				// Client creation errors leave mongoClient null, and the next item retries.
				mongoClient = new MongoClient(serverAddress, credentialsList);
			} catch (Exception e) {
				// maybe db is down
				if (isDebug())
					e.printStackTrace();
			}
		}

		return mongoClient;
	}

	/**
	 * Sets hostname of mongodb server. This is mandatory.
	 */
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	/**
	 * Port of mongodb server.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Sets database user username. This is mandatory.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Sets database user password. This is mandatory.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Sets mongodb database. This is mandatory.
	 */
	public void setDatabase(String database) {
		this.database = database;
	}

	/**
	 * Sets collection where we will write log entries. This is mandatory.
	 */
	public void setCollection(String collection) {
		this.collection = collection;
	}
}
