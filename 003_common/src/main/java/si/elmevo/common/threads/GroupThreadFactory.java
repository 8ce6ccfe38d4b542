/*
 * Creates threads named from a fixed group name plus a rising counter, daemon by default unless
 * the two-argument constructor turns that off.
 */
package si.elmevo.common.threads;

import java.util.concurrent.ThreadFactory;

public class GroupThreadFactory implements ThreadFactory {

  private String groupName;
  private int index = 0;
  private boolean daemon = true;

  public GroupThreadFactory(String groupName) {
    this.groupName = groupName;
  }

  public GroupThreadFactory(String groupName, boolean daemon) {
    this.groupName = groupName;
    this.daemon = daemon;
  }

  @Override
  public synchronized Thread newThread(Runnable r) {
    Thread thread = new Thread(r, groupName + "-" + (index++));
    thread.setDaemon(daemon);

    return thread;
  }

}
