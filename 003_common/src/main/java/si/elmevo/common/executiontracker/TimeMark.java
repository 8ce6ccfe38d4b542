package si.elmevo.common.executiontracker;

/**
 * A named point within a code execution; its time is taken when the mark is created.
 */
public class TimeMark
{
	private String name;
	private String id;
	private long time;

	public TimeMark(String name)
	{
		this(name, null);
	}

	public TimeMark(String name, String id)
	{
		this.name = name;
		this.id = id;
		// Epoch milliseconds, taken once here; subtracting two marks' times gives the time between
		// them.
		this.time = System.currentTimeMillis();
	}

	public String getName()
	{
		return name;
	}

	public String getId()
	{
		return id;
	}

	public long getTime()
	{
		return time;
	}
}
