/*
 * Times intercepted method calls through an AspectJ join point and adds per-method counts and
 * durations to a shared map. From there it hands snapshots to UsageRecorder instances.
 * logMethodUsage is the advice body: it measures the call, then updates the MethodInfo keyed by
 * class, method name and parameter types. makeCheckpoint takes the accumulated entries out of the
 * map and passes them, sorted by name, to every recorder, so each report covers only calls since
 * the previous checkpoint. afterPropertiesSet requires recorders to be set, and it can expose the
 * enableCollecting flag as a JMX attribute that can be read and changed at runtime.
 */
package si.elmevo.common.usage;

import java.lang.annotation.Annotation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class UsageCollector implements InitializingBean {

  private static final Logger log = LoggerFactory.getLogger(UsageCollector.class);

  /**
   * Keyed by the id from generateMethodId and guarded by synchronizing on the map itself; each
   * MethodInfo's counters are guarded by that entry's own monitor.
   */
  private HashMap<String, MethodInfo> methodInfos;
  /**
   * Both setters replace this array; the single-recorder setter wraps its argument in a
   * one-element array.
   */
  private UsageRecorder[] usageRecorders;
  private boolean enableCollecting;
  private boolean enableJmx;
  private String objectName;

  public UsageCollector() {
    this.methodInfos = new HashMap<String, MethodInfo>();

    this.enableCollecting = true;
    this.enableJmx = false;
    // Default type key for the JMX ObjectName, i.e. "UsageCollector" unless setObjectName changes
    // it before afterPropertiesSet.
    this.objectName = getClass().getSimpleName();
  }

  public void setUsageRecorder(UsageRecorder usageRecorder) {
    this.usageRecorders = new UsageRecorder[] { usageRecorder };
  }

  public void setUsageRecorders(UsageRecorder[] usageRecorders) {
    this.usageRecorders = usageRecorders;
  }

  public boolean isEnableCollecting() {
    return enableCollecting;
  }

  public void setEnableCollecting(boolean enableCollecting) {
    this.enableCollecting = enableCollecting;
  }

  public boolean isEnableJmx() {
    return enableJmx;
  }

  public void setEnableJmx(boolean enableJmx) {
    this.enableJmx = enableJmx;
  }

  public String getObjectName() {
    return objectName;
  }

  public void setObjectName(String objectName) {
    this.objectName = objectName;
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    if (usageRecorders == null) {
      throw new IllegalArgumentException("Property 'usageRecorders' is required");
    }

    if (enableJmx) {
      // Any failure during registration, such as a malformed name or a name already registered, is
      // logged and swallowed, so the bean still starts without JMX.
      try {
        // register bean with JMX
        final Object obj = this;
        // Field names published as attributes in getMBeanInfo; getAttribute and setAttribute look
        // fields up by the requested name through reflection.
        final String[] attributeList = new String[] { "enableCollecting" };

        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        // The domain is the package name, so the default is
        // "si.elmevo.common.usage:type=UsageCollector".
        ObjectName objectName = new ObjectName(this.getClass().getPackage().getName() + ":type=" + this.objectName);
        mBeanServer.registerMBean(new DynamicMBean() {

          // Applies each attribute on its own and logs failures, then returns the input list as
          // the result.
          public AttributeList setAttributes(final AttributeList attributes) {
            for (Attribute attribute : attributes.asList()) {
              try {
                setAttribute(attribute);
              } catch (final Throwable e) {
                log.error("Error setting field value", e);
              }
            }
            return attributes;
          }

          public void setAttribute(final Attribute attribute) throws AttributeNotFoundException,
              InvalidAttributeValueException, MBeanException, ReflectionException {
            try {
              // Writes the field directly, bypassing the setter; the value must fit the field
              // type, e.g. a Boolean for enableCollecting.
              final Field field = obj.getClass().getDeclaredField(attribute.getName());
              field.setAccessible(true);
              field.set(obj, attribute.getValue());
            } catch (final Throwable e) {
              log.error("Error setting field value", e);
            }
          }

          public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException,
              ReflectionException {
            throw new RuntimeException("Method is not supported");
          }

          public MBeanInfo getMBeanInfo() {
            final MBeanAttributeInfo[] attributes = new MBeanAttributeInfo[attributeList.length];
            for (int i = 0; i < attributes.length; i++) {
              try {
                final Field field = obj.getClass().getDeclaredField(attributeList[i]);
                // The type name comes from the field's generic type, so enableCollecting reports
                // "boolean" and is flagged as an is-style getter.
                attributes[i] = new MBeanAttributeInfo(attributeList[i], field.getGenericType().getTypeName(),
                    attributeList[i], true, true, field.getGenericType().getTypeName().equals("boolean"));
              } catch (final Throwable e) {
                log.error("Error generating field info", e);
              }
            }
            final MBeanConstructorInfo[] constructors = null;
            final MBeanOperationInfo[] operations = null;
            final MBeanNotificationInfo[] notifications = null;
            return new MBeanInfo(obj.getClass().getName(), "Usage collector", attributes, constructors, operations,
                notifications);
          }

          public AttributeList getAttributes(final String[] attributes) {
            final AttributeList attributeList = new AttributeList();
            for (String attribute : attributes) {
              try {
                // getAttribute catches its own errors and returns null, so an unknown name yields
                // an Attribute with a null value rather than being left out.
                attributeList.add(new Attribute(attribute, getAttribute(attribute)));
              } catch (final Throwable e) {
                log.error("Error retriving field value", e);
              }
            }
            return attributeList;
          }

          public Object getAttribute(final String attribute) throws AttributeNotFoundException, MBeanException,
              ReflectionException {
            try {
              final Field field = obj.getClass().getDeclaredField(attribute);
              field.setAccessible(true);
              return field.get(obj);
            } catch (final Throwable e) {
              log.error("Error retriving field value", e);
            }
            return null;
          }

        }, objectName);

      } catch (Throwable e) {
        log.error("Error exposing bean via JMX", e);
      }
    }
  }

  /**
   * Around-advice body: when tracking applies, it times point.proceed(), records the statistics,
   * then returns the result or rethrows the original throwable, so the caller sees the same
   * outcome.
   */
  public Object logMethodUsage(ProceedingJoinPoint point) throws Throwable {
    if (enableCollecting && isTrack(point)) {
      String methodName = generateMethodId(point);
      String beanName = getBeanName(point);

      Object result = null;
      Throwable error = null;
      // Wall-clock milliseconds, so calls shorter than one tick count as 0ms.
      long startTime = System.currentTimeMillis();
      try {
        result = point.proceed();
      } catch (Throwable e) {
        error = e;
      }
      long duration = System.currentTimeMillis() - startTime;
      // Clamps negative durations, which occur if the system clock is set back during the call.
      if (duration < 0) {
        duration = 0;
      }

      MethodInfo methodInfo;
      // Lookup and insert happen under the map lock, so two threads timing the same method for the
      // first time create only one MethodInfo; makeCheckpoint clears the map under the same lock.
      synchronized (methodInfos) {
        methodInfo = methodInfos.get(methodName);
        if (methodInfo == null) {
          methodInfo = new MethodInfo(methodName, beanName);
          methodInfos.put(methodName, methodInfo);
        }
      }
      // Locking per entry lets calls to different methods update their statistics concurrently.
      synchronized (methodInfo) {
        methodInfo.setCount(methodInfo.getCount() + 1);
        methodInfo.setDuration(methodInfo.getDuration() + duration);
        if (duration < methodInfo.getMinDuration()) {
          methodInfo.setMinDuration(duration);
        }
        if (duration > methodInfo.getMaxDuration()) {
          methodInfo.setMaxDuration(duration);
        }
      }

      // Statistics are recorded even when the call threw, so failed calls count toward count and
      // durations.
      if (error == null) {
        return result;
      } else {
        throw error;
      }
    } else {
      // Calls that are disabled or untracked pass straight through without timing.
      return point.proceed();
    }
  }

  /**
   * Copies and empties the map under one lock, so each call reports only usage since the previous
   * checkpoint.
   */
  public void makeCheckpoint() {
    List<MethodInfo> methodInfoList;
    synchronized (methodInfos) {
      methodInfoList = new ArrayList<MethodInfo>(methodInfos.values());

      methodInfos.clear();
    }

    // Sorted case-insensitively by method id, so entries appear in the same order in every report.
    Collections.sort(methodInfoList, new Comparator<MethodInfo>() {
      public int compare(MethodInfo o1, MethodInfo o2) {
        return o1.getName().compareToIgnoreCase(o2.getName());
      }
    });

    // Recorders are not called when no tracked method ran since the last checkpoint.
    if (!methodInfoList.isEmpty()) {
      for (UsageRecorder usageRecorder : usageRecorders) {
        usageRecorder.logUsageRecords(methodInfoList);
      }
    }
  }

  /**
   * Builds ids like "a.b.Service->find(java.lang.String,int)", so overloaded methods get separate
   * entries; non-method signatures get no parentheses.
   */
  private String generateMethodId(ProceedingJoinPoint point) {
    StringBuilder methodId = new StringBuilder();

    // Uses the target's runtime class, so the same method called on two implementing classes is
    // counted under two ids.
    methodId.append(point.getTarget().getClass().getName());
    methodId.append("->");
    methodId.append(point.getSignature().getName());
    if (point.getSignature() instanceof MethodSignature) {
      MethodSignature methodSignature = (MethodSignature) point.getSignature();
      methodId.append("(");
      boolean firstParameter = true;
      for (Class<?> clazz : methodSignature.getParameterTypes()) {
        if (firstParameter) {
          firstParameter = false;
        } else {
          methodId.append(",");
        }
        methodId.append(clazz.getName());
      }
      methodId.append(")");
    }

    return methodId.toString();
  }

  /**
   * Tracking is on by default; only a UsageLoggerConfig with value false on the signature's method
   * turns it off.
   */
  private boolean isTrack(ProceedingJoinPoint point) {
    if (point.getSignature() instanceof MethodSignature) {
      MethodSignature methodSignature = (MethodSignature) point.getSignature();
      for (Annotation annotation : methodSignature.getMethod().getAnnotations()) {
        if (annotation instanceof UsageLoggerConfig) {
          UsageLoggerConfig usageLoggerConfig = (UsageLoggerConfig) annotation;

          return usageLoggerConfig.value();
        }
      }
    }

    return true;
  }

  /**
   * Calls any public no-argument method named getBeanName in any letter case. Any exception,
   * including a null target or a non-String result, yields null.
   */
  private String getBeanName(ProceedingJoinPoint point) throws Exception {
    try {
      Object target = point.getTarget();

      for (Method method : target.getClass().getMethods()) {
        if (method.getName().equalsIgnoreCase("getBeanName") && method.getParameterTypes().length == 0) {
          return (String) method.invoke(target);
        }
      }
    } catch (Exception e) {
      // bean name is not available
    }

    return null;
  }

}
