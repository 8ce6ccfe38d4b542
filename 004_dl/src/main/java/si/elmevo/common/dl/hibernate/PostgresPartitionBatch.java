package si.elmevo.common.dl.hibernate;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.engine.jdbc.batch.internal.BatchingBatch;
import org.hibernate.engine.jdbc.batch.spi.BatchKey;
import org.hibernate.engine.jdbc.spi.JdbcCoordinator;
import org.hibernate.jdbc.Expectation;

/**
 * {@link BatchingBatch} for partitioned PostgreSQL tables: an insert that the parent table's
 * trigger routes to a child table reports 0 rows, which is accepted instead of failing the batch.
 */
public class PostgresPartitionBatch extends BatchingBatch {

	public PostgresPartitionBatch(BatchKey key, JdbcCoordinator jdbcCoordinator, int batchSize) {
		// Wrapping the key makes the batch check row counts through PartitionBatchKey instead of
		// the original expectation.
		super(new PartitionBatchKey(key), jdbcCoordinator, batchSize);
	}

	/**
	 * Stands for the given key (equal to it, so Hibernate keeps adding to this batch) and checks
	 * row counts with its expectation, except for inserts that report 0 rows.
	 */
	private static class PartitionBatchKey implements BatchKey, Expectation {

		private final BatchKey key;

		PartitionBatchKey(BatchKey key) {
			this.key = key;
		}

		@Override
		public int getBatchedStatementCount() {
			return key.getBatchedStatementCount();
		}

		@Override
		public Expectation getExpectation() {
			return this;
		}

		@Override
		public void verifyOutcome(int rowCount, PreparedStatement statement, int batchPosition, String sql)
				throws SQLException, HibernateException {
			// Only a 0 count on a statement starting with lower-case "insert" is skipped. Updates
			// and deletes reporting 0 rows are still checked by the wrapped expectation.
			if (rowCount != 0 || !sql.startsWith("insert")) {
				key.getExpectation().verifyOutcome(rowCount, statement, batchPosition, sql);
			}
		}

		@Override
		public int prepare(PreparedStatement statement) throws SQLException, HibernateException {
			return key.getExpectation().prepare(statement);
		}

		@Override
		public boolean canBeBatched() {
			return key.getExpectation().canBeBatched();
		}

		@Override
		public boolean equals(Object obj) {
			// Equality and the hash come from the wrapped key, so the wrapper compares as the
			// original key Hibernate holds.
			return key.equals(obj);
		}

		@Override
		public int hashCode() {
			return key.hashCode();
		}
	}
}
