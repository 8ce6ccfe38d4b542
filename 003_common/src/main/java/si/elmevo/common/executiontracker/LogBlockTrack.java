/*
 * Static facade over one shared BlockTrack whose finished execution trees go to a
 * LoggerExecutionStorage. Each static method forwards to the BlockTrack method of the same name,
 * so nesting and storage behave exactly as they do there. Per-thread stacks stay separate because
 * they live in BlockTrack's static ThreadLocal. The logger level is held by the single storage
 * object, so changing it affects every thread and caller at once.
 */
package si.elmevo.common.executiontracker;

import java.util.Map;

import si.elmevo.common.logging.LoggerLevel;

public final class LogBlockTrack
{
	private static final BlockTrack BLOCK_TRACK = new BlockTrack();

	private static final LoggerExecutionStorage LOGGER_EXECUTION_STORAGE = new LoggerExecutionStorage();

	/**
	 * Runs after both fields are initialized, since static initializers execute in textual order,
	 * so the storage exists when it is wired in.
	 */
	static
	{
		BLOCK_TRACK.setCodeExecutionStorage(LOGGER_EXECUTION_STORAGE);
	}

	/**
	 * Private constructor, because the class holds only static members.
	 */
	private LogBlockTrack()
	{
	}

	public static LoggerLevel getLoggerLevel()
	{
		return LOGGER_EXECUTION_STORAGE.getLoggerLevel();
	}

	public static void setLoggerLevel(LoggerLevel loggerLevel)
	{
		LOGGER_EXECUTION_STORAGE.setLoggerLevel(loggerLevel);
	}

	public static void markTime(String name)
	{
		BLOCK_TRACK.markTime(name);
	}

	public static void markTime(String name, String id)
	{
		BLOCK_TRACK.markTime(name, id);
	}

	public static void execute(String name, ExecutableCode executableCode)
	{
		BLOCK_TRACK.execute(name, executableCode);
	}

	public static void execute(String name, String id, ExecutableCode executableCode)
	{
		BLOCK_TRACK.execute(name, id, executableCode);
	}

	public static void execute(String name, String id, Map<String, String> attributes, ExecutableCode executableCode)
	{
		BLOCK_TRACK.execute(name, id, attributes, executableCode);
	}

	public static void executeWithError(String name, ExecutableCodeWithError executableCode) throws Throwable
	{
		BLOCK_TRACK.executeWithError(name, executableCode);
	}

	public static void executeWithError(String name, String id, ExecutableCodeWithError executableCode) throws Throwable
	{
		BLOCK_TRACK.executeWithError(name, id, executableCode);
	}

	public static void executeWithError(String name, String id, Map<String, String> attributes, ExecutableCodeWithError executableCode) throws Throwable
	{
		BLOCK_TRACK.executeWithError(name, id, attributes, executableCode);
	}

	/**
	 * Passes a null id and null attributes straight to the four-argument overload, which is
	 * equivalent to calling BLOCK_TRACK.call(name, callableCode).
	 */
	public static <T> T call(String name, CallableCode<T> callableCode)
	{
		return BLOCK_TRACK.call(name, null, null, callableCode);
	}

	public static <T> T call(String name, String id, CallableCode<T> callableCode)
	{
		return BLOCK_TRACK.call(name, id, null, callableCode);
	}

	public static <T> T call(String name, String id, Map<String, String> attributes, CallableCode<T> callableCode)
	{
		return BLOCK_TRACK.call(name, id, attributes, callableCode);
	}

	/**
	 * Same null defaults as call, sent to the four-argument callWithError.
	 */
	public static <T> T callWithError(String name, CallableCodeWithError<T> callableCode) throws Throwable
	{
		return BLOCK_TRACK.callWithError(name, null, null, callableCode);
	}

	public static <T> T callWithError(String name, String id, CallableCodeWithError<T> callableCode) throws Throwable
	{
		return BLOCK_TRACK.callWithError(name, id, null, callableCode);
	}

	public static <T> T callWithError(String name, String id, Map<String, String> attributes, CallableCodeWithError<T> callableCode) throws Throwable
	{
		return BLOCK_TRACK.callWithError(name, id, attributes, callableCode);
	}
}
