/*
 * Reads the next value of a PostgreSQL sequence by calling nextval in a native query, returned as
 * a Long or an Integer. The name is placed inside a quoted string literal as given.
 */
package si.elmevo.common.dl.util;

import org.hibernate.Session;
import org.hibernate.query.Query;

public class PostgresUtil {

	public static Long getNextSequenceValueLong(Session session, String sequenceName) {
		StringBuilder sql = new StringBuilder();
		sql.append("select nextval('");
		sql.append(sequenceName);
		sql.append("')");

		Query<?> query = session.createNativeQuery(sql.toString());
		// Any Number is taken, whichever Java type the dialect gives the bigint result.
		Long sequenceValue = ((Number) query.getSingleResult()).longValue();

		return sequenceValue;
	}

	public static Integer getNextSequenceValueInt(Session session, String sequenceName) {
		StringBuilder sql = new StringBuilder();
		sql.append("select nextval('");
		sql.append(sequenceName);
		sql.append("')");

		Query<?> query = session.createNativeQuery(sql.toString());
		// Narrowing to int keeps only the low 32 bits, so values above Integer.MAX_VALUE wrap
		// around.
		Integer sequenceValue = ((Number) query.getSingleResult()).intValue();

		return sequenceValue;
	}
}
