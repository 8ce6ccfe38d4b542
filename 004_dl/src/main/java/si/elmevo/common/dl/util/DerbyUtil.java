/*
 * Reads the next value of a named Derby sequence with a native query and returns it as a Long or
 * an Integer. The sequence name is put into the SQL unchanged, so it must be a valid identifier.
 */
package si.elmevo.common.dl.util;

import org.hibernate.Session;
import org.hibernate.query.Query;

public class DerbyUtil {

	public static Long getNextSequenceValueLong(Session session, String sequenceName) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT NEXT VALUE FOR ");
		sql.append(sequenceName);
		// SYSIBM.SYSDUMMY1 has exactly one row, so the query yields a single value.
		sql.append(" FROM SYSIBM.SYSDUMMY1");

		Query<?> query = session.createNativeQuery(sql.toString());
		// The driver's type follows the sequence's type (INTEGER or BIGINT), so any Number is taken.
		Long sequenceValue = ((Number) query.getSingleResult()).longValue();

		return sequenceValue;
	}

	public static Integer getNextSequenceValueInt(Session session, String sequenceName) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT NEXT VALUE FOR ");
		sql.append(sequenceName);
		sql.append(" FROM SYSIBM.SYSDUMMY1");

		Query<?> query = session.createNativeQuery(sql.toString());
		// intValue keeps only the low 32 bits, so a BIGINT sequence past the int range gives a
		// wrapped number.
		Integer sequenceValue = ((Number) query.getSingleResult()).intValue();

		return sequenceValue;
	}

}
