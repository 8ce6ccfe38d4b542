/*
 * Gives Hibernate batches of type PostgresPartitionBatch, each built with the current JDBC batch
 * size. The size comes from a constructor or the setter. It is then replaced by the statement
 * batch size setting when configure finds that setting.
 */
package si.elmevo.common.dl.hibernate;

import java.util.Map;

import org.hibernate.cfg.AvailableSettings;
import org.hibernate.engine.jdbc.batch.spi.Batch;
import org.hibernate.engine.jdbc.batch.spi.BatchBuilder;
import org.hibernate.engine.jdbc.batch.spi.BatchKey;
import org.hibernate.engine.jdbc.spi.JdbcCoordinator;
import org.hibernate.internal.util.config.ConfigurationHelper;
import org.hibernate.service.spi.Configurable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link BatchBuilder} that builds {@link PostgresPartitionBatch} instances.
 *
 */
public class PostgresPartitionBatchBuilder implements BatchBuilder, Configurable {

	private static final long serialVersionUID = -8410230766928421973L;

	private static final Logger LOGGER = LoggerFactory.getLogger(PostgresPartitionBatchBuilder.class);
	/**
	 * The size is 0 after the no-arg constructor until configure or the setter sets it.
	 */
	private int size;

	public PostgresPartitionBatchBuilder() {
	}

	public PostgresPartitionBatchBuilder(int size) {
		this.size = size;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void configure(Map configurationValues) {
		// The current size is passed as the default, so an absent setting keeps the value set
		// earlier.
		this.size = ConfigurationHelper.getInt(AvailableSettings.STATEMENT_BATCH_SIZE, configurationValues, this.size);
	}

	public void setJdbcBatchSize(int size) {
		this.size = size;
	}

	@Override
	public Batch buildBatch(BatchKey key, JdbcCoordinator jdbcCoordinator) {
		LOGGER.trace("Building batch [size={}]", size);
		return new PostgresPartitionBatch(key, jdbcCoordinator, size);
	}

	@Deprecated
	public String getManagementDomain() {
		return null;
	}

	@Deprecated
	public String getManagementServiceType() {
		return null;
	}

	/**
	 * Returns this builder itself as the management bean, while the domain and service type stay
	 * null.
	 */
	@Deprecated
	public Object getManagementBean() {
		return this;
	}
}
