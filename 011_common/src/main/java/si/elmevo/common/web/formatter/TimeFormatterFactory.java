/*
 * Converts durations held in Long or Integer fields to colon-separated text and back, as set by
 * the TimeFormatter annotation on the field. The base class is given the two supported types.
 * getPrinter and getParser branch on the field type and return an anonymous converter that keeps a
 * reference to the annotation. With millisecond set, the stored unit is milliseconds, otherwise
 * seconds, and hour decides whether printing emits an hours group. The Long and Integer branches
 * run the same arithmetic, and every parse branch passes a decimal fraction to parseFraction.
 */
package si.elmevo.common.web.formatter;

import java.text.ParseException;
import java.util.Locale;

import org.springframework.format.Parser;
import org.springframework.format.Printer;

/**
 * Formats Long and Integer durations as [hh:]mm:ss[.SSS] and parses the same shapes back.
 */
public class TimeFormatterFactory extends AbstractFormatterFactory<TimeFormatter>
{
	public TimeFormatterFactory()
	{
		// Only these two boxed types get a printer or parser; any other field type reaches the
		// RuntimeException at the end of each factory method.
		super(new Class<?>[] { Long.class, Integer.class });
	}

	public Printer<?> getPrinter(final TimeFormatter annotation, Class<?> fieldType)
	{
		if (Long.class.isAssignableFrom(fieldType))
		{
			return new Printer<Long>()
			{
				public String print(Long time, Locale locale)
				{
					// Scale of the stored unit: 1 for whole seconds and 1000 for milliseconds, so
					// 3600L * fac is one hour in that unit.
					long fac = 1L;
					if (annotation.millisecond())
					{
						fac = 1000L;
					}
					long remainingTime = time;
					StringBuilder text = new StringBuilder();
					if (annotation.hour())
					{
						// Worked example with millisecond on: 3723045 gives 1 hour, leaving
						// 123045, then 2 minutes, leaving 3045, then 3 seconds and 45
						// milliseconds, and prints 01:02:03.045.
						long hours = remainingTime / (3600L * fac);
						// Pads to two digits; 100 hours or more print in full.
						if (hours < 10L)
						{
							text.append("0");
						}
						text.append(hours);
						remainingTime = remainingTime - hours * (3600L * fac);
						text.append(":");
					}
					// Without hours this absorbs whole hours, so 3700 seconds prints "61:40".
					long minutes = remainingTime / (60L * fac);
					if (minutes < 10L)
					{
						text.append("0");
					}
					text.append(minutes);
					remainingTime = remainingTime - minutes * (60L * fac);
					text.append(":");
					long seconds = remainingTime / fac;
					if (seconds < 10L)
					{
						text.append("0");
					}
					text.append(seconds);
					remainingTime = remainingTime - seconds * fac;
					if (annotation.millisecond())
					{
						text.append(".");
						// The two checks pad the remainder to three digits: 5 gets both zeros as
						// 005, 45 gets one as 045, and 250 gets none.
						if (remainingTime < 10L)
						{
							text.append("0");
						}
						;
						if (remainingTime < 100L)
						{
							text.append("0");
						}
						;
						text.append(remainingTime);
					}
					return text.toString();
				}
			};
		}
		else if (Integer.class.isAssignableFrom(fieldType))
		{
			return new Printer<Integer>()
			{
				public String print(Integer time, Locale locale)
				{
					long fac = 1L;
					if (annotation.millisecond())
					{
						fac = 1000L;
					}
					// Same steps as the Long printer, with the value widened to long first so the
					// unit multiplications run in long.
					long remainingTime = time.longValue();
					StringBuilder text = new StringBuilder();
					if (annotation.hour())
					{
						long hours = remainingTime / (3600L * fac);
						if (hours < 10L)
						{
							text.append("0");
						}
						text.append(hours);
						remainingTime = remainingTime - hours * (3600L * fac);
						text.append(":");
					}
					long minutes = remainingTime / (60L * fac);
					if (minutes < 10L)
					{
						text.append("0");
					}
					text.append(minutes);
					remainingTime = remainingTime - minutes * (60L * fac);
					text.append(":");
					long seconds = remainingTime / fac;
					if (seconds < 10L)
					{
						text.append("0");
					}
					text.append(seconds);
					remainingTime = remainingTime - seconds * fac;
					if (annotation.millisecond())
					{
						text.append(".");
						if (remainingTime < 10L)
						{
							text.append("0");
						}
						;
						if (remainingTime < 100L)
						{
							text.append("0");
						}
						;
						text.append(remainingTime);
					}
					return text.toString();
				}
			};
		}
		throw new RuntimeException("Printer not found for type " + fieldType.getName());
	}

	public Parser<?> getParser(final TimeFormatter annotation, Class<?> fieldType)
	{
		if (Long.class.isAssignableFrom(fieldType))
		{
			return new Parser<Long>()
			{
				public Long parse(String text, Locale locale) throws ParseException
				{
					long fac = 1L;
					if (annotation.millisecond())
					{
						fac = 1000L;
					}
					// The number of colon-separated groups decides their meaning: three or more
					// are hours, minutes and seconds, with groups past the third ignored; two are
					// minutes and seconds; one is seconds. A non-numeric group makes
					// Long.parseLong throw NumberFormatException rather than ParseException.
					String[] parts = text.trim().split("[:]");
					long time = 0L;
					if (parts.length > 2)
					{
						// With millisecond on, 1:02:03.5 sums 3600000 + 120000 + 3000 + 500 =
						// 3723500.
						time = time + 3600L * fac * Long.parseLong(parts[0].trim());
						time = time + 60L * fac * Long.parseLong(parts[1].trim());
						if (annotation.millisecond())
						{
							// The seconds group is split at the dot only in millisecond mode;
							// otherwise text such as 03.5 reaches Long.parseLong whole and throws
							// NumberFormatException.
							String[] parts2 = parts[2].trim().split("[.]");
							time = time + fac * Long.parseLong(parts2[0].trim());
							if (parts2.length > 1)
							{
								// The fraction is read as decimal digits of a second, so ".5"
								// adds 500.
								time = time + parseFraction(parts2[1]);
							}
						}
						else
						{
							time = time + fac * Long.parseLong(parts[2].trim());
						}
					}
					else if (parts.length > 1)
					{
						// With two groups the first is minutes even above 59, so 75:00 parses to
						// 4500 seconds.
						time = time + 60L * fac * Long.parseLong(parts[0].trim());
						if (annotation.millisecond())
						{
							String[] parts2 = parts[1].trim().split("[.]");
							time = time + fac * Long.parseLong(parts2[0].trim());
							if (parts2.length > 1)
							{
								time = time + parseFraction(parts2[1]);
							}
						}
						else
						{
							time = time + fac * Long.parseLong(parts[1].trim());
						}
					}
					else if (parts.length == 1)
					{
						if (annotation.millisecond())
						{
							String[] parts2 = parts[0].trim().split("[.]");
							time = time + fac * Long.parseLong(parts2[0].trim());
							if (parts2.length > 1)
							{
								time = time + parseFraction(parts2[1]);
							}
						}
						else
						{
							// A single group is plain seconds, so 90 parses to 90 with millisecond
							// off.
							time = time + fac * Long.parseLong(parts[0].trim());
						}
					}
					return time;
				}
			};
		}
		else if (Integer.class.isAssignableFrom(fieldType))
		{
			return new Parser<Integer>()
			{
				public Integer parse(String text, Locale locale) throws ParseException
				{
					long fac = 1L;
					if (annotation.millisecond())
					{
						fac = 1000L;
					}
					String[] parts = text.trim().split("[:]");
					long time = 0L;
					if (parts.length > 2)
					{
						time = time + 3600L * fac * Long.parseLong(parts[0].trim());
						time = time + 60L * fac * Long.parseLong(parts[1].trim());
						if (annotation.millisecond())
						{
							String[] parts2 = parts[2].trim().split("[.]");
							time = time + fac * Long.parseLong(parts2[0].trim());
							if (parts2.length > 1)
							{
								time = time + parseFraction(parts2[1]);
							}
						}
						else
						{
							time = time + fac * Long.parseLong(parts[2].trim());
						}
					}
					else if (parts.length > 1)
					{
						time = time + 60L * fac * Long.parseLong(parts[0].trim());
						if (annotation.millisecond())
						{
							String[] parts2 = parts[1].trim().split("[.]");
							time = time + fac * Long.parseLong(parts2[0].trim());
							if (parts2.length > 1)
							{
								time = time + parseFraction(parts2[1]);
							}
						}
						else
						{
							time = time + fac * Long.parseLong(parts[1].trim());
						}
					}
					else if (parts.length == 1)
					{
						if (annotation.millisecond())
						{
							String[] parts2 = parts[0].trim().split("[.]");
							time = time + fac * Long.parseLong(parts2[0].trim());
							if (parts2.length > 1)
							{
								time = time + parseFraction(parts2[1]);
							}
						}
						else
						{
							time = time + fac * Long.parseLong(parts[0].trim());
						}
					}
					// The sum is built in long and narrowed here; intValue keeps only the low 32
					// bits, so a total above Integer.MAX_VALUE wraps around.
					return new Long(time).intValue();
				}
			};
		}
		throw new RuntimeException("Parser not found for type " + fieldType.getName());
	}

	/**
	 * Turns the digits after the dot into milliseconds by reading them as the first three decimal
	 * places of a second.
	 */
	private static long parseFraction(String digits)
	{
		String fraction = digits.trim();
		// Digits past the third are below a millisecond and are dropped.
		if (fraction.length() > 3)
		{
			fraction = fraction.substring(0, 3);
		}
		long millis = Long.parseLong(fraction);
		// Scales short fractions up to three places: 5 becomes 500, 05 becomes 50 and 123 stays
		// 123.
		for (int i = fraction.length(); i < 3; i++)
		{
			millis = millis * 10L;
		}
		return millis;
	}
}
