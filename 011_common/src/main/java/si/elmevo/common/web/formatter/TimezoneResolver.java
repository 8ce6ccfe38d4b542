/*
 * Declares one method that supplies a TimeZone; implementations choose the zone.
 */
package si.elmevo.common.web.formatter;

import java.util.TimeZone;

public interface TimezoneResolver
{
	public TimeZone getTimeZone();
}
