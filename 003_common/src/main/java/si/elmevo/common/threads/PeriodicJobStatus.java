package si.elmevo.common.threads;

import java.util.concurrent.ExecutorService;

/** Handle of a job started by ThreadUtil.runPeriodicJob. */
public class PeriodicJobStatus {

  private final ExecutorService executor;

  PeriodicJobStatus(ExecutorService executor) {
    this.executor = executor;
  }

  /** No further runs start; a run in progress is interrupted. */
  public void stop() {
    executor.shutdownNow();
  }

}
