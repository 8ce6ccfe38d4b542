/*
 * Keeps a lock as one row in the locks table holding the lock name and the owning member id. A row
 * counts only while its member's last check-in in the members table is under 10 seconds old, and
 * clearExpiredLock deletes a row whose owner is older than that. acquireLock takes the lock by
 * inserting a row and relies on the insert failing when a row for the name already exists, as the
 * primary key on lockname in the schema makes it. Each hook opens its own connection with
 * autocommit off, commits or rolls back, and always closes it.
 */
package si.elmevo.common.lock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Random;

import javax.sql.DataSource;

class DatabaseLock extends AbstractExternalLock {
	/**
	 * Milliseconds a member may go without checking in before its locks count as free; with the 3
	 * second default check-in that is about three missed heartbeats.
	 */
	private static final long CHECKIN_TIMEOUT = 10000;
	
	/**
	 * One shared generator supplies the jitter for the retry sleeps.
	 */
	private static final Random RANDOM = new Random();
	
	private DataSource dataSource;
	/**
	 * Written into each inserted row and matched on removal, so a member deletes only its own
	 * rows.
	 */
	private String memberId;
	private String locksTableName;
	private String membersTableName;
	
	DatabaseLock(DataSource dataSource, String memberId, String name, String locksTableName, String membersTableName) {
		super(name);
		this.dataSource = dataSource;
		this.memberId = memberId;
		this.locksTableName = locksTableName;
		this.membersTableName = membersTableName;
	}
	
	@Override
	protected void clearExpiredLock() {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		try {
			connection = dataSource.getConnection();
			// Each operation uses its own connection and transaction; errors roll back and are
			// ignored here.
			connection.setAutoCommit(false);
			
			// delete from xxxx_locks where lockname=? and exists (select 1 from xxxx_lockmembers where xxxx_locks.memberid=xxxx_lockmembers.memberid and lastcheckin<?)
			
			StringBuilder sql = new StringBuilder();
			// Deletes this name's row only if its owner's last check-in is older than the cutoff;
			// e.g. at time 50000 ms the cutoff is 40000, so an owner last seen at 39000 loses the
			// row.
			sql.append("delete from ");
			sql.append(locksTableName);
			sql.append(" where lockname=?");
			sql.append(" and exists (select 1 from ");
			sql.append(membersTableName);
			sql.append(" where ");
			sql.append(locksTableName);
			sql.append(".memberid=");
			sql.append(membersTableName);
			sql.append(".memberid and lastcheckin<?)");
			
			preparedStatement = connection.prepareStatement(sql.toString());
			preparedStatement.setString(1, getName());
			preparedStatement.setTimestamp(2, new Timestamp(System.currentTimeMillis() - CHECKIN_TIMEOUT));
			preparedStatement.execute();
			preparedStatement.close();
			connection.commit();
		} catch (Throwable e) {
			try{if(connection!=null){connection.rollback();}}catch(Throwable e2){}
		} finally {
  			try{if(connection!=null){connection.close();}}catch(Throwable e2){}
		}
	}
	
	@Override
	protected boolean isLocked() {
		// Any non-null id counts as held, which includes the empty string that getLockMemberId
		// returns on a database error.
		return (getLockMemberId() != null);
	}

	private String getLockMemberId() {
		String lockMemberId = null;
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		try {
			connection = dataSource.getConnection();
			connection.setAutoCommit(false);
			
			// select memberid from xxxx_locks where lockname=? and exists (select 1 from xxxx_lockmembers where xxxx_locks.memberid=xxxx_lockmembers.memberid and lastcheckin>=?)

			StringBuilder sql = new StringBuilder();
			// The mirror of the delete in clearExpiredLock: only a row whose owner checked in at
			// or after the cutoff is returned.
			sql.append("select memberid from ");
			sql.append(locksTableName);
			sql.append(" where lockname=?");
			sql.append(" and exists (select 1 from ");
			sql.append(membersTableName);
			sql.append(" where ");
			sql.append(locksTableName);
			sql.append(".memberid=");
			sql.append(membersTableName);
			sql.append(".memberid and lastcheckin>=?)");
			
			preparedStatement = connection.prepareStatement(sql.toString());
			preparedStatement.setString(1, getName());
			preparedStatement.setTimestamp(2, new Timestamp(System.currentTimeMillis() - CHECKIN_TIMEOUT));
			ResultSet resultSet = preparedStatement.executeQuery();
			// Only the first row is read, and the lock name is the table's key.
			if (resultSet.next()) {
				lockMemberId = resultSet.getString(1);
			}
			resultSet.close();
			preparedStatement.close();
			connection.commit();
		} catch (Throwable e) {
			try{if(connection!=null){connection.rollback();}}catch(Throwable e2){}
			// on error treat the lock as taken
			return "";
		} finally {
  			try{if(connection!=null){connection.close();}}catch(Throwable e2){}
		}
		return lockMemberId;
	}

	@Override
	protected boolean acquireLock() {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		try {
			connection = dataSource.getConnection();
			connection.setAutoCommit(false);
			
			StringBuilder sql = new StringBuilder();
			sql.append("insert into ");
			sql.append(locksTableName);
			// lockedat records the insert time; this class never reads it back.
			sql.append(" (lockname,lockedat,memberid) values (?,?,?)");
			
			preparedStatement = connection.prepareStatement(sql.toString());
			preparedStatement.setString(1, getName());
			preparedStatement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			preparedStatement.setString(3, memberId);
			
			preparedStatement.execute();
			preparedStatement.close();
			connection.commit();
			// True only after the commit succeeds, so a row is never reported as taken unless it
			// is stored.
			return true;
		} catch (Throwable e) {
			// Any failure, a duplicate lock name included, rolls back and yields false, and the
			// caller waits and tries again.
			try{if(connection!=null){connection.rollback();}}catch(Throwable e2){}
		} finally {
  			try{if(connection!=null){connection.close();}}catch(Throwable e2){}
		}
		return false;
	}

	@Override
	protected void cancelLock() {
	}

	@Override
	protected void removeLock() {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		try {
			connection = dataSource.getConnection();
			connection.setAutoCommit(false);

			StringBuilder sql = new StringBuilder();
			sql.append("delete from ");
			sql.append(locksTableName);
			sql.append(" where lockname=?");
			// The memberid condition keeps a member from deleting a row that another member now
			// owns after taking over an expired lock.
			sql.append(" and memberid=?");
			
			preparedStatement = connection.prepareStatement(sql.toString());
			preparedStatement.setString(1, getName());
			preparedStatement.setString(2, memberId);
			preparedStatement.execute();
			preparedStatement.close();
			connection.commit();
		} catch (Throwable e) {
			try{if(connection!=null){connection.rollback();}}catch(Throwable e2){}
			// the row stays, so the caller must not take the lock as released
			throw new RuntimeException("Error removing lock " + getName(), e);
		} finally {
  			try{if(connection!=null){connection.close();}}catch(Throwable e2){}
		}
	}
	
	@Override
	protected void waitUntilNextTry(long maxWaitTime) throws InterruptedException {
		// nextInt(1000) gives 0 to 999, so the sleep is 300 to 1299 ms when time allows; e.g. with
		// 500 ms left and a draw of 700 it sleeps 500.
		long sleepTime = Math.min(300 + RANDOM.nextInt(1000), maxWaitTime);
		
        if (sleepTime > 0) {
			Thread.sleep(sleepTime);
        }
	}
}
