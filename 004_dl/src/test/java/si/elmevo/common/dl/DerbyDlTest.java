/*
 * Runs the dl layer end to end against an in-memory Derby database. Hibernate entities (the Dto
 * classes) are mapped to and from plain objects (the Pojo classes) by a pool of reflection-based
 * adapter providers, and PersonDao is tested for CRUD, filtering, paging and deadlock retry. setUp
 * builds one session factory for all tests, with an interceptor that fails saves while the static
 * deadlocks counter is positive. Before each test, rows resets the tables to three persons. Every
 * database step runs through inTransaction on the thread-bound current session.
 */
package si.elmevo.common.dl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.hibernate.EmptyInterceptor;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
import org.hibernate.cfg.Configuration;
import org.hibernate.exception.LockAcquisitionException;
import org.hibernate.query.Query;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import si.elmevo.common.dl.adapters.AdapterProvider;
import si.elmevo.common.dl.adapters.database.SimpleDatabaseAdapterPool;
import si.elmevo.common.dl.adapters.database.SimpleDatabaseAdapterProvider;
import si.elmevo.common.dl.query.ExampleDataFilter;
import si.elmevo.common.dl.query.FieldFilter;
import si.elmevo.common.dl.query.FieldFilter.Comparator;
import si.elmevo.common.dl.query.GroupFilter;
import si.elmevo.common.dl.query.GroupFilter.Combine;
import si.elmevo.common.dl.query.PageDataResult;
import si.elmevo.common.dl.query.SimpleDataFilter;
import si.elmevo.common.dl.query.Sort;
import si.elmevo.common.dl.util.DerbyLogger;
import si.elmevo.common.dl.util.DerbyUtil;

class DerbyDlTest {

	public static class Person implements Pojo<Long> {
		private static final long serialVersionUID = 1L;
		private Long id;
		private String name;
		private Integer age;
		/**
		 * Names the element class, because the Set's type argument is erased at run time; the
		 * adapters use it to copy phones element by element.
		 */
		@CollectionType(Phone.class)
		private Set<Phone> phones;

		public Person() {
		}

		Person(String name, Integer age) {
			this.name = name;
			this.age = age;
		}

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Integer getAge() { return age; }
		public void setAge(Integer age) { this.age = age; }
		public Set<Phone> getPhones() { return phones; }
		public void setPhones(Set<Phone> phones) { this.phones = phones; }
	}

	@Entity
	@Table(name = "DL_DERBY_PERSON")
	public static class PersonDto implements Dto<Long> {
		@Id
		@GeneratedValue(strategy = GenerationType.IDENTITY)
		@Column
		private Long id;
		@Column
		private String name;
		@Column
		private Integer age;
		/**
		 * Phones are saved along with their person through cascade ALL and loaded eagerly with it,
		 * joined on the PERSON_ID column of the phone table.
		 */
		@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
		@JoinColumn(name = "PERSON_ID")
		@CollectionType(PhoneDto.class)
		private Set<PhoneDto> phones;

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Integer getAge() { return age; }
		public void setAge(Integer age) { this.age = age; }
		public Set<PhoneDto> getPhones() { return phones; }
		public void setPhones(Set<PhoneDto> phones) { this.phones = phones; }
	}

	public static class Phone implements Pojo<Long> {
		private static final long serialVersionUID = 1L;
		private Long id;
		private String number;

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getNumber() { return number; }
		public void setNumber(String number) { this.number = number; }
	}

	@Entity
	@Table(name = "DL_DERBY_PHONE")
	public static class PhoneDto implements Dto<Long> {
		@Id
		@GeneratedValue(strategy = GenerationType.IDENTITY)
		@Column
		private Long id;
		@Column(name = "PHONE_NUMBER")
		private String number;

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getNumber() { return number; }
		public void setNumber(String number) { this.number = number; }
	}

	@Entity
	@Table(name = "DL_DERBY_STAMP")
	public static class StampDto {
		/**
		 * Ids come from DatePrefixIdentifierGenerator with Hibernate's sequence strategy as
		 * delegate; datePrefixIdsStartWithToday expects them to begin with today's yyyyMMdd.
		 */
		@Id
		@GeneratedValue(generator = "datePrefix")
		@GenericGenerator(name = "datePrefix", strategy = "si.elmevo.common.dl.hibernate.DatePrefixIdentifierGenerator",
				parameters = @Parameter(name = "delegate", value = "sequence"))
		Long id;
	}

	static class PersonDao extends ExtendedDao<Long, PersonDto, Person> {
		PersonDao() {
			super(PersonDto.class, Person.class);
		}

		/**
		 * Table field names are the property names unchanged, so filters on name and age become
		 * main.name and main.age.
		 */
		@Override
		protected String getTableFieldName(String fieldName) {
			return fieldName;
		}
	}

	/** Lock failures the next saves report, as Derby does on a deadlock. */
	static int deadlocks;
	/**
	 * Collects everything logged through the DerbyLogger logger; derbyLogGoesToSlf4j reads it.
	 */
	static final StringWriter derbyLog = new StringWriter();
	static SessionFactory sessionFactory;
	static SimpleDatabaseAdapterPool pool;
	static PersonDao dao;

	@BeforeAll
	static void setUp() throws Exception {
		// The appender is attached and derby.stream.error.field set before Derby starts. This
		// sends Derby's error stream to the DerbyLogger.LOG field, so Derby's startup output lands
		// in derbyLog.
		Logger logger = Logger.getLogger(DerbyLogger.class);
		logger.setLevel(Level.TRACE);
		logger.addAppender(new WriterAppender(new SimpleLayout(), derbyLog));
		System.setProperty("derby.stream.error.field", "si.elmevo.common.dl.util.DerbyLogger.LOG");

		// Derby in memory with create=true starts empty. hbm2ddl create-drop builds the three
		// tables from the entities and drops them when the factory closes. The thread context lets
		// getCurrentSession bind one session per thread.
		Configuration configuration = new Configuration()
				.addAnnotatedClass(PersonDto.class).addAnnotatedClass(PhoneDto.class).addAnnotatedClass(StampDto.class)
				.setProperty("hibernate.connection.url", "jdbc:derby:memory:DerbyDlTest;create=true")
				.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyTenSevenDialect")
				.setProperty("hibernate.hbm2ddl.auto", "create-drop")
				.setProperty("hibernate.current_session_context_class", "thread");
		configuration.setInterceptor(new EmptyInterceptor() {
			@Override
			public String getEntityName(Object object) {
				// While deadlocks is positive, each call counts down and throws a
				// LockAcquisitionException with SQL state 40001. At zero it returns null, which
				// leaves the entity name to Hibernate.
				if (deadlocks > 0) {
					deadlocks--;
					throw new LockAcquisitionException("deadlock", new SQLException("deadlock", "40001"));
				}
				return null;
			}
		});
		sessionFactory = configuration.buildSessionFactory();

		pool = new SimpleDatabaseAdapterPool();
		// Providers run in both directions for each pair: Pojo to Dto for writes and Dto to Pojo
		// for reads.
		pool.setAdapters(new AdapterProvider<?, ?>[] { provider(Person.class, PersonDto.class),
				provider(PersonDto.class, Person.class), provider(Phone.class, PhoneDto.class),
				provider(PhoneDto.class, Phone.class) });
		dao = new PersonDao();
		dao.setSessionFactory(sessionFactory);
		dao.setDatabaseAdapterPool(pool);
		// Called after both setters, once the session factory and pool are in place.
		dao.afterPropertiesSet();
	}

	static SimpleDatabaseAdapterProvider provider(Class<?> from, Class<?> to) throws Exception {
		SimpleDatabaseAdapterProvider provider = new SimpleDatabaseAdapterProvider(from, to);
		provider.afterPropertiesSet();
		return provider;
	}

	@AfterAll
	static void tearDown() {
		sessionFactory.close();
	}

	static void inTransaction(Consumer<Session> work) {
		Session session = sessionFactory.getCurrentSession();
		session.beginTransaction();
		work.accept(session);
		// With the thread context, commit also closes the bound session, so each inTransaction
		// call gets a fresh one.
		session.getTransaction().commit();
	}

	static List<String> names(List<Person> persons) {
		List<String> names = new ArrayList<>();
		persons.forEach(person -> names.add(person.getName()));
		return names;
	}

	@BeforeEach
	void rows() {
		inTransaction(session -> {
			// Phones are deleted first because they reference persons through PERSON_ID.
			session.createQuery("delete from " + PhoneDto.class.getName()).executeUpdate();
			session.createQuery("delete from " + PersonDto.class.getName()).executeUpdate();
			// Three rows: Alice 30, bob 25 and Carol 41. bob is lower-case so that case handling
			// in sorts and likes shows up.
			dao.createList(List.of(new Person("Alice", 30), new Person("bob", 25), new Person("Carol", 41)));
		});
	}

	@Test
	void daoCreatesSavesUpdatesDeletesAndRetriesDeadlocks() {
		inTransaction(session -> {
			// Two injected failures hit the first two save attempts; create must retry until the
			// third succeeds, which leaves the counter at 0.
			deadlocks = 2;
			Person dave = dao.create(new Person("Dave", 50));
			assertEquals(0, deadlocks);
			assertEquals("Dave", dao.getById(dave.getId()).getName());

			dave.setAge(51);
			dao.update(dave);
			// save inserts Erin while her id is null and updates her on the second call.
			Person erin = dao.save(new Person("Erin", 20));
			erin.setAge(21);
			dao.save(erin);
			assertEquals(51, dao.getById(dave.getId()).getAge());
			assertEquals(21, dao.getById(erin.getId()).getAge());

			dao.delete(dave);
			assertNull(dao.getById(dave.getId()));
			List<Person> more = dao.saveList(List.of(new Person("Finn", 60), new Person("Gus", 61)));
			more.get(0).setAge(62);
			dao.updateList(more);
			assertEquals(62, dao.getById(more.get(0).getId()).getAge());
			dao.deleteList(more);
			// Dave, Finn and Gus are deleted, leaving Alice, bob, Carol and Erin: 4 rows.
			assertEquals(4L, dao.find(new SimpleDataFilter()).getTotalCount());
		});
	}

	@Test
	void findFiltersSortsAndPages() {
		inTransaction(session -> {
			Sort byName = new Sort();
			byName.addField(new Sort.Field("name", Sort.Field.Direction.ASC, false));
			// Offset 0, page size 2, age >= 25: all three rows qualify. The expected Alice, bob
			// shows that the name sort ignores case, since code-point order would put Carol before
			// bob. The total is 3 and hasMore is true.
			SimpleDataFilter filter = new SimpleDataFilter(0, 2, new FieldFilter("age", Comparator.MOREOREQUAL, 25), byName);
			filter.setFetchHasMore(true);
			PageDataResult<Person> page = dao.find(filter);
			assertEquals(List.of("Alice", "bob"), names(page.getData()));
			assertEquals(3L, page.getTotalCount());
			assertTrue(page.isHasMore());

			GroupFilter or = new GroupFilter(Combine.OR);
			// '%OB' matches bob regardless of case, and the IN branch matches Carol at 41.
			or.addFilter(new FieldFilter("name", Comparator.LIKECASEISENSITIVE, "%OB"));
			or.addFilter(new FieldFilter("age", Comparator.IN, List.of(41)));
			GroupFilter and = new GroupFilter();
			and.addFilter(or);
			and.addFilter(new FieldFilter("age", Comparator.LESS, 41));
			// The OR group alone gives bob and Carol, sorted by name.
			assertEquals(List.of("bob", "Carol"), names(dao.find(new SimpleDataFilter(null, null, or, byName)).getData()));
			// Adding age < 41 in the AND group drops Carol and leaves bob.
			assertEquals(List.of("bob"), names(dao.find(new SimpleDataFilter(and)).getData()));

			// Only age 25 is set in the example, and null fields add no condition, so only bob
			// matches.
			assertEquals(List.of("bob"), names(dao.find(new ExampleDataFilter<>(new Person(null, 25))).getData()));
			// caller's condition and sort are used as given
			assertEquals(List.of("Alice", "bob"),
					names(dao.find(new SimpleDataFilter(), true, null, null, "main.age < 40", "order by main.age desc").getData()));
			// The age < 40 field filter keeps Alice (30) and bob (25), and the raw order clause
			// puts them by age descending.
			assertEquals(List.of("Alice", "bob"), names(dao.find(new SimpleDataFilter(new FieldFilter("age", Comparator.LESS, 40)),
					true, null, null, null, "order by main.age desc").getData()));
		});
	}

	@Test
	void adaptersCopyFieldsAndCollectionsAndBuildExampleFilter() {
		inTransaction(session -> {
			Person dave = new Person("Dave", 50);
			Phone phone = new Phone();
			phone.setNumber("555-1");
			dave.setPhones(Set.of(phone));
			// The Phone pojo is copied into a PhoneDto by the adapters, saved by cascade, and read
			// back into a Phone.
			dao.create(dave);
			Person read = dao.getById(dave.getId());
			assertEquals("Dave", read.getName());
			assertEquals("555-1", read.getPhones().iterator().next().getNumber());
		});
		StringBuilder sql = new StringBuilder();
		// The example has name '%o%' and null age, so only the name appears in the clause,
		// upper-cased on both sides. A fresh binder names its first parameter param1.
		pool.applyFilterByExample(PersonDto.class, sql, new ParamsBinder(), new Person("%o%", null), false);
		assertEquals(" ( UPPER(main.name) like UPPER(:param1))", sql.toString());
	}

	@Test
	void paramsBinderNamesAndBindsParameters() {
		inTransaction(session -> {
			ParamsBinder binder = new ParamsBinder();
			// Each addParam returns the next placeholder; a collection comes back wrapped in
			// parentheses for use after in.
			assertEquals(":param1", binder.addParam("Alice"));
			assertEquals("(:param2)", binder.addParam(List.of(25, 41)));
			Query<?> query = session.createQuery("select main.name from " + PersonDto.class.getName()
					+ " main where main.name <> :param1 and main.age in (:param2) order by main.age");
			binder.bindParams(query);
			// Alice is excluded by name, leaving bob (25) and Carol (41) in age order.
			assertEquals(List.of("bob", "Carol"), query.getResultList());

			ParamsBinder none = new ParamsBinder();
			query = session.createQuery("from " + PersonDto.class.getName() + " main where main.name = " + none.addParam("Nobody"));
			none.bindParams(query);
			// No row matches Nobody, and getSingleResult gives null for an empty result.
			assertNull(CoreDao.getSingleResult(query));
		});
	}

	@Test
	void derbySequenceGivesNextValues() {
		inTransaction(session -> {
			// Native DDL, since the sequence is not an entity. The first value is 42 and each call
			// takes the next one.
			session.createNativeQuery("CREATE SEQUENCE DL_DERBY_SEQ AS INTEGER START WITH 42").executeUpdate();
			assertEquals(42L, DerbyUtil.getNextSequenceValueLong(session, "DL_DERBY_SEQ"));
			assertEquals(43, DerbyUtil.getNextSequenceValueInt(session, "DL_DERBY_SEQ"));
		});
	}

	@Test
	void datePrefixIdsStartWithToday() {
		// Both entities are saved inside one transaction; their ids are read only after it
		// commits.
		StampDto first = new StampDto();
		StampDto second = new StampDto();
		inTransaction(session -> {
			session.save(first);
			session.save(second);
		});
		// Today formatted as yyyyMMdd, the prefix that each generated id must start with.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertTrue(first.id.toString().startsWith(today), first.id.toString());
		// The sequence part grows from one save to the next, so the second id is larger.
		assertTrue(second.id > first.id);
	}

	@Test
	void derbyLogGoesToSlf4j() {
		// Relies on setUp's appender: Derby output passes through DerbyLogger and is logged at
		// TRACE with the 'Derby logger: ' prefix, in SimpleLayout form.
		assertTrue(derbyLog.toString().contains("TRACE - Derby logger: "), derbyLog.toString());
	}
}
