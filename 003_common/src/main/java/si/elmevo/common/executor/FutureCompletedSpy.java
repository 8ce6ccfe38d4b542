/*
 * Lets one thread wait for whichever of several tasks reports an outcome first. FutureWrapper
 * forwards its setDone, setResult and setThrowable calls here. One get then returns the first
 * result, or rethrows the first failure wrapped in ExecutionException. All state is guarded by
 * this object's monitor, and every setter wakes all waiters.
 */
package si.elmevo.common.executor;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/* calling setDone, setResult or setThrowable twice may end wrong */
public class FutureCompletedSpy<V> {
	private Object result;
	private Throwable throwable;
	private boolean completed = false;
	
	synchronized public void setDone() {
		completed = true;
		notifyAll();
	}
	
	synchronized public void setResult(Object result) {
		completed = true;
		this.result = result;
		notifyAll();
	}
	
	synchronized public void setThrowable(Throwable throwable) {
		completed = true;
		this.throwable = throwable;
		notifyAll();
	}
	
	@SuppressWarnings("unchecked")
	synchronized public V get() throws InterruptedException,
			ExecutionException {
		// This loops rather than calling wait once, because wait can return before any setter has
		// run.
		while(completed == false) {
			wait();
		}
		
		if(this.throwable != null)
			throw new ExecutionException(this.throwable);
		
		return (V)this.result;
	}

	@SuppressWarnings("unchecked")
	synchronized public V get(long timeout, TimeUnit unit) throws InterruptedException,
			ExecutionException, TimeoutException {
		
		if(completed == true) {
			if(this.throwable != null)
				throw new ExecutionException(this.throwable);
			
			return (V)this.result;
		}
		
		// The deadline is in milliseconds: 2 SECONDS gives now + 2000, and each pass recomputes
		// what remains, so a timeout of 0 throws TimeoutException at once.
		long waitUntil = System.currentTimeMillis() + unit.toMillis(timeout);
		
		while(completed == false) {
			long waitTime = waitUntil - System.currentTimeMillis();
			
			if(waitTime <= 0)
				throw new TimeoutException();
					
			wait(waitTime);
		}
		
		if(this.throwable != null)
			throw new ExecutionException(this.throwable);
		
		return (V)this.result;
	}
}
