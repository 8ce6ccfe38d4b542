package si.elmevo.common.usage;

/**
 * Calls of one method since the last checkpoint; durations are in milliseconds.
 */
public class MethodInfo {

  private String name;
  private String beanName;
  private long count = 0;
  private long duration = 0;
  // Starts at the largest value, so the first call always sets the minimum.
  private long minDuration = Long.MAX_VALUE;
  private long maxDuration = 0;

  public MethodInfo(String name, String beanName) {
    this.name = name;
    this.beanName = beanName;
  }

  public String getName() {
    return name;
  }

  public long getCount() {
    return count;
  }

  public void setCount(long count) {
    this.count = count;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public long getMinDuration() {
    return minDuration;
  }

  public void setMinDuration(long minDuration) {
    this.minDuration = minDuration;
  }

  public long getMaxDuration() {
    return maxDuration;
  }

  public void setMaxDuration(long maxDuration) {
    this.maxDuration = maxDuration;
  }

  public long getAverateDuration() {
    if (count == 0) {
      return 0;
    }

    return duration / count;
  }

}
