/*
 * Produces identifiers by taking a number from a delegate Hibernate generator, named by the
 * "delegate" parameter, and adding the current date to it as a decimal prefix. The configure
 * method must run first: it builds the delegate through the service registry's identifier
 * generator factory. Registering exportables and initializing go straight to the delegate, so
 * whatever database objects it needs are created and prepared. The delegate must return a Long, or
 * the cast fails.
 */
package si.elmevo.common.dl.hibernate;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.boot.model.relational.Database;
import org.hibernate.boot.model.relational.SqlStringGenerationContext;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.Configurable;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.factory.spi.MutableIdentifierGeneratorFactory;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.Type;

public class DatePrefixIdentifierGenerator implements IdentifierGenerator, Configurable {

	private IdentifierGenerator delegateGenerator;

	@Override
	public Serializable generate(SharedSessionContractImplementor sharedSessionContractImplementor, Object object)
			throws HibernateException {
		long requestId = 0;
		requestId = (Long) delegateGenerator.generate(sharedSessionContractImplementor, object);

		Calendar calendar = Calendar.getInstance();
		// The year sits above 10^14, the month in the two digits above 10^12 and the day in the
		// two above 10^10. For example, day 7 adds 70000000000. The delegate value must stay below
		// 10^10, or it carries into the day digits.
		requestId += calendar.get(Calendar.YEAR) * 100000000000000L;
		// Calendar months count from 0, so the +1 makes them run from 1 to 12.
		requestId += (calendar.get(Calendar.MONTH) + 1) * 1000000000000L;
		requestId += calendar.get(Calendar.DAY_OF_MONTH) * 10000000000L;

		return requestId;
	}

	/**
	 * This does the same date prefixing as the method above, for callers that hold a
	 * SessionImplementor.
	 */
	public Serializable generate(SessionImplementor sessionImplementor, Object object) throws HibernateException {
		long requestId = 0;
		requestId = (Long) delegateGenerator.generate(sessionImplementor, object);

		Calendar calendar = Calendar.getInstance();
		requestId += calendar.get(Calendar.YEAR) * 100000000000000L;
		requestId += (calendar.get(Calendar.MONTH) + 1) * 1000000000000L;
		requestId += calendar.get(Calendar.DAY_OF_MONTH) * 10000000000L;

		return requestId;
	}

	@Override
	public void configure(Type type, Properties params, ServiceRegistry serviceRegistry) throws MappingException {
		String generatorName = params.getProperty("delegate");
		// Without a delegate there is no number to prefix, so mapping fails early instead of at
		// the first insert.
		if (generatorName == null) {
			throw new MappingException("Param named 'delegate' is required for object generation strategy");
		}

		// The registry's factory knows the dialect and hands the registry on to the delegate, which
		// a sequence needs.
		delegateGenerator = serviceRegistry.getService(MutableIdentifierGeneratorFactory.class)
				.createIdentifierGenerator(generatorName, type, params);
	}

	@Override
	public void registerExportables(Database database) {
		// This relies on configure having set the delegate; called before that, the field is still
		// null.
		delegateGenerator.registerExportables(database);
	}

	@Override
	public void initialize(SqlStringGenerationContext context) {
		delegateGenerator.initialize(context);
	}

}
