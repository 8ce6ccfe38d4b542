/*
 * Backs the lock service with two database tables whose names come from configuration. The members
 * table holds one heartbeat timestamp per member id, and the locks table holds rows owned by those
 * ids. Announcing inserts this member's row, check-in refreshes it, cleanup removes members silent
 * for over 60 seconds together with their locks, and departure removes this member's own data.
 * Each operation runs in its own connection and transaction, rolls back on error and swallows the
 * error.
 */
package si.elmevo.common.lock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import javax.sql.DataSource;

public class DatabaseLockService extends AbstractExternalLockService {
	/* TABLES
	Locks:
	create table xxxx_locks (lockname char(200) primary key, lockedat timestamp, memberid char(40));
	create index xxxx_locks_memberid_i on xxxx_locks (memberid);
	create index xxxx_locks_lockedat_i on xxxx_locks (lockedat);
	
	Participants:
	create table xxxx_lockmembers (memberid char(40) primary key, lastcheckin timestamp);
	create index xxxx_lockmembers_i on xxxx_lockmembers (lastcheckin);
	 */

	private DataSource dataSource;
	/**
	 * Both table names are joined straight into the SQL text and must be plain table identifiers.
	 */
	private String locksTableName;
	private String membersTableName;
	/**
	 * Volatile because the announcement thread, the check-in job and destroy each read or write it
	 * from their own thread.
	 */
	private volatile boolean announced = false;
	
	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public String getLocksTableName() {
		return locksTableName;
	}

	public void setLocksTableName(String locksTableName) {
		this.locksTableName = locksTableName;
	}

	public String getMembersTableName() {
		return membersTableName;
	}

	public void setMembersTableName(String membersTableName) {
		this.membersTableName = membersTableName;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Checked before super starts the background jobs, so a missing property fails startup
		// before any thread touches the database.
		if (dataSource == null) {
			throw new IllegalArgumentException("Property 'dataSource' is requied");
		}
		if (locksTableName == null) {
			throw new IllegalArgumentException("Property 'locksTableName' is requied");
		}
		if (membersTableName == null) {
			throw new IllegalArgumentException("Property 'membersTableName' is requied");
		}
		super.afterPropertiesSet();
	}

	@Override
	protected boolean announceMember() {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		try {
			connection = dataSource.getConnection();
			connection.setAutoCommit(false);
			// Fails while a row for this member id exists, the primary key on memberid in the
			// schema; the method then returns false and the announcement loop retries.
			preparedStatement = connection.prepareStatement("insert into " + membersTableName + " (memberid,lastcheckin) values (?,?)");
			preparedStatement.setString(1, getMemberId());
			preparedStatement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			preparedStatement.execute();
			preparedStatement.close();
			connection.commit();
			// Set only after the row is committed, which lets check-in re-announce a row that
			// later disappears.
			announced = true;
			return true;
		} catch (Throwable e) {
			try{if(connection!=null){connection.rollback();}}catch(Throwable e2){}
		} finally {
  			try{if(connection!=null){connection.close();}}catch(Throwable e2){}
		}
		return false;
	}
	
	@Override
	protected void departMember() {
		// Cleared before the rows are deleted, so a check-in that runs afterwards does not insert
		// the member again.
		announced = false;
		removeDataForMember(getMemberId());
	}

	@Override
	protected void checkInMember() {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		try {
			connection = dataSource.getConnection();
			connection.setAutoCommit(false);
			
			// Refreshes the heartbeat; if the member row of an announced member is missing (another
			// member's cleanup removed it), the member is announced again. Before the first
			// announcement that is left to the announce loop, whose insert would otherwise fail for
			// ever.
			preparedStatement = connection.prepareStatement("update " + membersTableName + " set lastcheckin=? where memberid=?");
			preparedStatement.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			preparedStatement.setString(2, getMemberId());
			// The update count is 0 when no member row matches this id.
			int updated = preparedStatement.executeUpdate();
			preparedStatement.close();
			connection.commit();
			if (updated == 0 && announced) {
				announceMember();
			}
		} catch (Throwable e) {
			try{if(connection!=null){connection.rollback();}}catch(Throwable e2){}
		} finally {
  			try{if(connection!=null){connection.close();}}catch(Throwable e2){}
		}
	}
	
	@Override
	protected void cleanupExpiredData() {
		// Each expired member is removed in its own transaction, so one failure does not stop the
		// others.
		for(String expiredmemberId : getExpiredMembers()) {
			removeDataForMember(expiredmemberId);
		}
	}

	private void removeDataForMember(String memberId) {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		try {
			connection = dataSource.getConnection();
			connection.setAutoCommit(false);

			// Locks and the member row are deleted in one transaction, so both go or neither does.
			preparedStatement = connection.prepareStatement("delete from " + locksTableName + " where memberid=?");
			preparedStatement.setString(1, memberId);
			preparedStatement.execute();
			preparedStatement.close();

			preparedStatement = connection.prepareStatement("delete from " + membersTableName + " where memberid=?");
			preparedStatement.setString(1, memberId);
			preparedStatement.execute();
			preparedStatement.close();

			connection.commit();
		} catch (Throwable e) {
			try{if(connection!=null){connection.rollback();}}catch(Throwable e2){}
		} finally {
  			try{if(connection!=null){connection.close();}}catch(Throwable e2){}
		}
	}

	private List<String> getExpiredMembers() {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		try {
			List<String> expiredMembers = new LinkedList<String>();
			
			connection = dataSource.getConnection();
			connection.setAutoCommit(false);

			preparedStatement = connection.prepareStatement("select memberid from " + membersTableName + " where lastcheckin<?");
			// The 60 second cutoff is longer than the lock's 10 seconds; e.g. a member silent for
			// 30 seconds already has its locks treated as free by DatabaseLock, but its rows stay
			// until this cleanup or a clearExpiredLock deletes them.
			preparedStatement.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 60000));
			ResultSet resultSet = preparedStatement.executeQuery();
			while(resultSet.next()) {
				expiredMembers.add(resultSet.getString(1));
			}
			resultSet.close();
			preparedStatement.close();
			connection.commit();
			
			return expiredMembers;
		} catch (Throwable e) {
			// On error the rollback is followed by an empty list, so that cleanup round removes
			// nothing.
			try{if(connection!=null){connection.rollback();}}catch(Throwable e2){}
		} finally {
  			try{if(connection!=null){connection.close();}}catch(Throwable e2){}
		}
		return new LinkedList<String>();
	}

	@Override
	protected Lock generateLock(String name) {
		// Every lock shares this service's data source, member id and table names.
		return new DatabaseLock(dataSource, getMemberId(), name, getLocksTableName(), getMembersTableName());
	}
}
