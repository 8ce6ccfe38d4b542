/*
 * Times nested blocks of caller code and builds them into one tree per thread. Each execute or
 * call variant wraps the block in a new CodeExecution, pushes it onto a ThreadLocal stack, runs
 * the block, closes the timing and pops the entry. A finished inner block is attached as a child
 * to the block still running beneath it. When the outermost block finishes, the whole tree goes to
 * the configured CodeExecutionStorage and the thread's stack is dropped. markTime adds a mark to
 * whatever block is innermost on the current thread. The four variants differ only in whether the
 * block returns a value and whether it may throw checked exceptions.
 */
package si.elmevo.common.executiontracker;

import java.util.LinkedList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.utils.CollectionUtil;

public class BlockTrack 
{
	private static final Logger LOGGER = LoggerFactory.getLogger(BlockTrack.class);

	// Per-thread stack of currently running executions; the last element is the innermost one.
	private static final ThreadLocal<LinkedList<CodeExecution>> CODE_EXECITONS = new ThreadLocal<LinkedList<CodeExecution>>();

	
	/**
	 * Receives each finished outermost execution. It is shared by every thread using this
	 * instance, so it is called from whichever thread ends a tree.
	 */
	private CodeExecutionStorage codeExecutionStorage;

	
	public CodeExecutionStorage getCodeExecutionStorage()
	{
		return codeExecutionStorage;
	}

	
	/**
	 * A setter method for {@link #codeExecutionStorage} field.
	 * 
	 * @param codeExecutionStorage
	 *            A new value for field {@link #codeExecutionStorage}.
	 */
	public void setCodeExecutionStorage(CodeExecutionStorage codeExecutionStorage)
	{
		this.codeExecutionStorage = codeExecutionStorage;
	}

	public void markTime(String name)
	{
		markTime(name, null);
	}
	
	/**
	 * Attaches the mark to the innermost running block on the current thread. With nothing running
	 * here the mark is dropped, because the stack is cleared each time an outermost block ends.
	 */
	public void markTime(String name, String id)
	{
		LinkedList<CodeExecution> list = CODE_EXECITONS.get();
		
		if(CollectionUtil.isEmpty(list))
		{
			return;
		}
		
		CodeExecution codeExecution = list.getLast();
		
		codeExecution.markTime(name, id);
	}

	public void execute(String name, ExecutableCode executableCode)
	{
		execute(name, null, null, executableCode);
	}

	public void execute(String name, String id, ExecutableCode executableCode)
	{
		execute(name, id, null, executableCode);
	}

	/**
	 * Trace with block A running block B inside it: the stack goes [A], then [A, B]. When B ends
	 * it is popped to [A], which is not empty, so A.addChild(B) runs. When A ends the stack is
	 * empty, so A, carrying B, is stored and the ThreadLocal is cleared. Children therefore appear
	 * in completion order.
	 */
	public void execute(String name, String id, Map<String, String> attributes, ExecutableCode executableCode)
	{
		LinkedList<CodeExecution> list = CODE_EXECITONS.get();
		
		// A missing list means no block is running on this thread. It is created lazily and
		// removed again when the outermost block ends.
		if(list == null)
		{
			list = new LinkedList<CodeExecution>();
			CODE_EXECITONS.set(list);
		}
		
		CodeExecution codeExecution = null;
		
		try
		{
			codeExecution = new CodeExecution(name, id, attributes);
			list.addLast(codeExecution);
			executableCode.execute();
			// Closing inside the try records the end time before the finally block attaches or
			// stores the execution.
			codeExecution.close();
		}
		catch (Throwable e)
		{
			// Closes on failure too, so a block that throws still gets an end time. The throwable
			// is then rethrown unchanged.
			if(codeExecution != null)
			{
				codeExecution.close();
			}
			// Rethrowing a Throwable compiles without a throws clause because the try body can
			// throw only unchecked exceptions.
			throw e;
		}
		finally
		{
			// Null only if the CodeExecution constructor failed, in which case nothing was pushed.
			if(codeExecution != null)
			{
				// remove(Object) matches by equals, which CodeExecution does not override, so this
				// removes this exact instance.
				list.remove(codeExecution);
			}

			// The outermost execution is stored; nested ones are attached to their parent.
			if(list.isEmpty())
			{
				// Storage failures of any kind are logged and swallowed, so they never replace the
				// block's own result or exception.
				try
				{
					if(codeExecution != null)
					{
						codeExecutionStorage.storeCodeExecution(codeExecution);
					}
				}
				catch(Throwable e)
				{
					LOGGER.error("Error storing code execution", e);
				}
				
				// Clearing the ThreadLocal gives a reused thread a fresh stack for its next
				// outermost block.
				CODE_EXECITONS.remove();
			}
			else
			{
				if(codeExecution != null)
				{
					// After the pop, the last element is the enclosing block, which is still
					// running.
					CodeExecution parent = list.getLast();
					parent.addChild(codeExecution);
				}
			}
		}
	}

	
	public void executeWithError(String name, ExecutableCodeWithError executableCode) throws Throwable
	{
		executeWithError(name, null, null, executableCode);
	}

	public void executeWithError(String name, String id, ExecutableCodeWithError executableCode) throws Throwable
	{
		executeWithError(name, id, null, executableCode);
	}

	/**
	 * Same stack, storage and parent rules as execute. Only the block type differs, so checked
	 * exceptions pass through to the caller.
	 */
	public void executeWithError(String name, String id, Map<String, String> attributes, ExecutableCodeWithError executableCode) throws Throwable
	{
		LinkedList<CodeExecution> list = CODE_EXECITONS.get();
		
		if(list == null)
		{
			list = new LinkedList<CodeExecution>();
			CODE_EXECITONS.set(list);
		}
		
		CodeExecution codeExecution = null;
		
		try
		{
			codeExecution = new CodeExecution(name, id, attributes);
			list.addLast(codeExecution);
			executableCode.execute();
			codeExecution.close();
		}
		catch (Throwable e)
		{
			if(codeExecution != null)
			{
				codeExecution.close();
			}
			throw e;
		}
		finally
		{
			if(codeExecution != null)
			{
				list.remove(codeExecution);
			}

			if(list.isEmpty())
			{
				try
				{
					if(codeExecution != null)
					{
						codeExecutionStorage.storeCodeExecution(codeExecution);
					}
				}
				catch(Throwable e)
				{
					LOGGER.error("Error storing code execution", e);
				}
				
				CODE_EXECITONS.remove();
			}
			else
			{
				if(codeExecution != null)
				{
					CodeExecution parent = list.getLast();
					parent.addChild(codeExecution);
				}
			}
		}
	}

	
	public <T> T call(String name, CallableCode<T> callableCode)
	{
		return call(name, null, null, callableCode);
	}

	public <T> T call(String name, String id, CallableCode<T> callableCode)
	{
		return call(name, id, null, callableCode);
	}

	/**
	 * Same lifecycle as execute. The result is captured before close and returned after the
	 * finally block has stored or attached the execution.
	 */
	public <T> T call(String name, String id, Map<String, String> attributes, CallableCode<T> callableCode)
	{
		LinkedList<CodeExecution> list = CODE_EXECITONS.get();
		
		if(list == null)
		{
			list = new LinkedList<CodeExecution>();
			CODE_EXECITONS.set(list);
		}
		
		CodeExecution codeExecution = null;
		
		try
		{
			codeExecution = new CodeExecution(name, id, attributes);
			list.addLast(codeExecution);
			T result = callableCode.call();
			codeExecution.close();
			
			return result;
		}
		catch (Throwable e)
		{
			if(codeExecution != null)
			{
				codeExecution.close();
			}
			throw e;
		}
		finally
		{
			if(codeExecution != null)
			{
				list.remove(codeExecution);
			}

			if(list.isEmpty())
			{
				try
				{
					if(codeExecution != null)
					{
						codeExecutionStorage.storeCodeExecution(codeExecution);
					}
				}
				catch(Throwable e)
				{
					LOGGER.error("Error storing code execution", e);
				}

				CODE_EXECITONS.remove();
			}
			else
			{
				if(codeExecution != null)
				{
					CodeExecution parent = list.getLast();
					parent.addChild(codeExecution);
				}
			}
		}
	}

	
	public <T> T callWithError(String name, CallableCodeWithError<T> callableCode) throws Throwable
	{
		return callWithError(name, null, null, callableCode);
	}

	public <T> T callWithError(String name, String id, CallableCodeWithError<T> callableCode) throws Throwable
	{
		return callWithError(name, id, null, callableCode);
	}

	/**
	 * Combines call's returned value with executeWithError's checked-exception pass-through. The
	 * lifecycle is otherwise identical.
	 */
	public <T> T callWithError(String name, String id, Map<String, String> attributes, CallableCodeWithError<T> callableCode) throws Throwable
	{
		LinkedList<CodeExecution> list = CODE_EXECITONS.get();
		
		if(list == null)
		{
			list = new LinkedList<CodeExecution>();
			CODE_EXECITONS.set(list);
		}
		
		CodeExecution codeExecution = null;
		
		try
		{
			codeExecution = new CodeExecution(name, id, attributes);
			list.addLast(codeExecution);
			T result = callableCode.call();
			codeExecution.close();
			
			return result;
		}
		catch (Throwable e)
		{
			if(codeExecution != null)
			{
				codeExecution.close();
			}
			throw e;
		}
		finally
		{
			if(codeExecution != null)
			{
				list.remove(codeExecution);
			}

			if(list.isEmpty())
			{
				try
				{
					if(codeExecution != null)
					{
						codeExecutionStorage.storeCodeExecution(codeExecution);
					}
				}
				catch(Throwable e)
				{
					LOGGER.error("Error storing code execution", e);
				}

				CODE_EXECITONS.remove();
			}
			else
			{
				if(codeExecution != null)
				{
					CodeExecution parent = list.getLast();
					parent.addChild(codeExecution);
				}
			}
		}
	}
}
