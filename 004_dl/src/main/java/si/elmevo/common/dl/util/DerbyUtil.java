package si.elmevo.common.dl.util;

import java.math.BigInteger;

import org.hibernate.Session;
import org.hibernate.query.Query;

public class DerbyUtil {

	/**
	 * The sequence name is appended into the SQL text as written, so it must be a valid Derby
	 * sequence identifier.
	 */
	public static Long getNextSequenceValueLong(Session session, String sequenceName) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT NEXT VALUE FOR ");
		sql.append(sequenceName);
		sql.append(" FROM SYSIBM.SYSDUMMY1");

		Query<?> query = session.createNativeQuery(sql.toString());
		// Assumes the driver returns the sequence value as a BigInteger; any other type fails the
		// cast.
		Long sequenceValue = ((BigInteger) query.getSingleResult()).longValue();

		return sequenceValue;
	}

	public static Integer getNextSequenceValueInt(Session session, String sequenceName) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT NEXT VALUE FOR ");
		sql.append(sequenceName);
		sql.append(" FROM SYSIBM.SYSDUMMY1");

		Query<?> query = session.createNativeQuery(sql.toString());
		// intValue keeps only the low 32 bits, so values above Integer.MAX_VALUE wrap around.
		Integer sequenceValue = ((BigInteger) query.getSingleResult()).intValue();

		return sequenceValue;
	}

}
