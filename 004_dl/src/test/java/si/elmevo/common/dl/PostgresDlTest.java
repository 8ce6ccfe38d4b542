/*
 * Integration tests against a PostgreSQL server reached through the JDBC URL in the test.pg.url
 * system property, logging in as postgres with an empty password. setUp rebuilds a parent table
 * whose before-insert trigger copies each row into an inherited child table and returns null, so
 * PostgreSQL reports zero rows inserted into the parent. It also recreates a sequence starting at
 * 42, then builds one Hibernate SessionFactory that both tests share. One test reads two sequence
 * values. The other stores five entities through batched inserts, then checks that a batched
 * update which matches no row still fails.
 */
package si.elmevo.common.dl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OptimisticLockException;
import javax.persistence.Table;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import si.elmevo.common.dl.util.PostgresUtil;

class PostgresDlTest {

	@Entity
	@Table(name = "dl_pg_event")
	public static class EventDto {
		@Id
		Long id;
		String kind;
	}

	/**
	 * Read once when the class loads; the DDL connection, the Hibernate configuration and the
	 * out-of-session delete all use this same URL.
	 */
	static final String URL = System.getProperty("test.pg.url");
	static SessionFactory sessionFactory;

	@BeforeAll
	static void setUp() throws Exception {
		// The schema is built over plain JDBC before the SessionFactory exists, so Hibernate
		// starts against finished tables. All statements go in one execute call, separated by
		// semicolons.
		try (Connection connection = DriverManager.getConnection(URL, "postgres", "");
				Statement statement = connection.createStatement()) {
			// a parent whose insert trigger routes every row to a child table and reports 0 rows
			statement.execute("drop table if exists dl_pg_event cascade;"
					+ "create table dl_pg_event (id bigint primary key, kind varchar(20));"
					+ "create table dl_pg_event_child () inherits (dl_pg_event);"
					+ "create or replace function dl_pg_event_route() returns trigger as $$ begin"
					+ " insert into dl_pg_event_child values (new.*); return null; end $$ language plpgsql;"
					+ "create trigger dl_pg_event_route before insert on dl_pg_event"
					+ " for each row execute function dl_pg_event_route();"
					+ "drop sequence if exists dl_pg_seq; create sequence dl_pg_seq start 42");
		}
		// With a batch size of 3, the five inserts in the second test are sent as a batch of three
		// and a batch of two. Each batch meets the zero row counts caused by the routing trigger,
		// and that test shows those batches are accepted. The batch builder is named by class and
		// created by Hibernate.
		sessionFactory = new Configuration().addAnnotatedClass(EventDto.class)
				.setProperty("hibernate.connection.url", URL)
				.setProperty("hibernate.connection.username", "postgres")
				.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
				.setProperty("hibernate.jdbc.batch.builder", "si.elmevo.common.dl.hibernate.PostgresPartitionBatchBuilder")
				.setProperty("hibernate.jdbc.batch_size", "3")
				.buildSessionFactory();
	}

	@AfterAll
	static void tearDown() {
		// Closed once after every test has run; each test opens and closes its own Session.
		sessionFactory.close();
	}

	@Test
	void postgresSequenceGivesNextValues() {
		try (Session session = sessionFactory.openSession()) {
			// The sequence starts at 42, so the first call returns 42 and the second returns 43.
			// This holds only while no other code draws from dl_pg_seq after setUp.
			assertEquals(42L, PostgresUtil.getNextSequenceValueLong(session, "dl_pg_seq"));
			assertEquals(43, PostgresUtil.getNextSequenceValueInt(session, "dl_pg_seq"));
		}
	}

	@Test
	void batchedInsertsIntoPartitionedTableAreStored() throws Exception {
		// The saved instances are kept so they can be changed after the first commit. The session
		// stays open, so they stay managed, and dirty checking turns the changed kind into
		// updates.
		List<EventDto> events = new ArrayList<>();
		try (Session session = sessionFactory.openSession()) {
			session.beginTransaction();
			for (long id = 1; id <= 5; id++) {
				EventDto event = new EventDto();
				event.id = id;
				event.kind = "start";
				session.save(event);
				events.add(event);
			}
			session.getTransaction().commit();
			// "only" counts rows stored in the child table itself. Five rows there show that every
			// insert was routed, and that the commit succeeded despite the parent reporting zero
			// rows.
			assertEquals(5, ((Number) session.createNativeQuery("select count(*) from only dl_pg_event_child")
					.getSingleResult()).intValue());

			// an update that finds no row still fails the batch
			try (Connection connection = DriverManager.getConnection(URL, "postgres", "");
					PreparedStatement statement = connection.prepareStatement("delete from dl_pg_event where id = ?")) {
				// Id 5 is deleted over a separate connection, so the session still holds that
				// entity and will try to update it.
				statement.setLong(1, 5L);
				statement.executeUpdate();
			}
			session.beginTransaction();
			events.forEach(event -> event.kind = "stop");
			// The commit flushes five updates. The one for id 5 reports zero rows, and Hibernate
			// raises that as OptimisticLockException.
			assertThrows(OptimisticLockException.class, session.getTransaction()::commit);
		}
	}
}
