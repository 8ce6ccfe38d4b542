package si.elmevo.common.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ThreadUtil {

  private ThreadUtil() {
  }

  public static void runInBackground(Runnable runnable) {
    runInBackground(runnable, true);
  }

  public static void runInBackground(Runnable runnable, boolean daemon) {
    Thread thread = new Thread(runnable);
    thread.setDaemon(daemon);
    thread.start();
  }

  /** Runs the job every period (first run after one period) until the returned status is stopped. */
  public static PeriodicJobStatus runPeriodicJob(long periodMillis, Runnable runnable, boolean daemon) {
    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread thread = new Thread(r);
      thread.setDaemon(daemon);
      return thread;
    });
    executor.scheduleAtFixedRate(runnable, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    return new PeriodicJobStatus(executor);
  }

}
