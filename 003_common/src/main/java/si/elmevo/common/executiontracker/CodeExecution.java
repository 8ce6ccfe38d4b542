/*
 * Records one timed block: its name, optional id and attributes, wall-clock start and end, nested
 * child executions and time marks. Timing starts in the constructor and ends at close(), so the
 * object counts as open from creation until close is called. BlockTrack closes each execution and
 * attaches it to its parent. Children and marks are kept in insertion order, in lists that the
 * getters return live.
 */
package si.elmevo.common.executiontracker;

import java.io.Closeable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CodeExecution implements Closeable
{
       private String name;
       private String id;
       /**
        * Kept by reference exactly as passed, and possibly null.
        */
       private Map<String, String> attributes;
       private long startTime;
       /**
        * Stays 0 until close is called.
        */
       private long endTime;
       private List<CodeExecution> children = new LinkedList<CodeExecution>();
       private List<TimeMark> timeMarks = new LinkedList<TimeMark>();

       public CodeExecution(String name)
       {
              this(name, null);
       }

       public CodeExecution(String name, String id)
       {
              this(name, id, null);
       }

       public CodeExecution(String name, String id, Map<String, String> attributes)
       {
              this.name = name;
              this.id = id;
              this.attributes = attributes;

              // Milliseconds from System.currentTimeMillis, the same clock that close uses.
              this.startTime = System.currentTimeMillis();
       }

       @Override
       public void close()
       {
              // Calling close again overwrites the end time with the later moment.
              this.endTime = System.currentTimeMillis();
       }

       public String getName()
       {
              return name;
       }

       public String getId()
       {
              return id;
       }

       public Map<String, String> getAttributes()
       {
              return attributes;
       }

       public long getStartTime()
       {
              return startTime;
       }

       public long getEndTime()
       {
              return endTime;
       }

       /**
        * Example: a start of 1000 and an end of 1250 give 250. Before close the end is 0, so 0 -
        * 1000 is negative and 0 is returned. The clamp also hides a wall clock that was stepped
        * backwards.
        */
       public long getDuration()
       {
              long duration = this.endTime - this.startTime;

              return (duration > 0) ? duration : 0;
       }

       public void addChild(CodeExecution codeExecution)
       {
              this.children.add(codeExecution);
       }

       /**
        * Starts the child's timer now and attaches it at once, so the caller must close it. Unlike
        * with BlockTrack, the child sits in the list while still open.
        */
       public CodeExecution createChild(String name)
       {
              CodeExecution child = new CodeExecution(name);
              addChild(child);

              return child;
       }

       public CodeExecution createChild(String name, String id)
       {
              CodeExecution child = new CodeExecution(name, id);
              addChild(child);

              return child;
       }

       public CodeExecution createChild(String name, String id, Map<String, String> attributes)
       {
              CodeExecution child = new CodeExecution(name, id, attributes);
              addChild(child);

              return child;
       }

       public List<CodeExecution> getChildren()
       {
              return children;
       }

       public void markTime(String name)
       {
              addTimeMark(new TimeMark(name));
       }

       public void markTime(String name, String id)
       {
              addTimeMark(new TimeMark(name, id));
       }

       /**
        * No duplicate check is made, and marks keep insertion order.
        */
       public void addTimeMark(TimeMark timeMark)
       {
              this.timeMarks.add(timeMark);
       }

       public List<TimeMark> getTimeMarks()
       {
              return timeMarks;
       }
}
