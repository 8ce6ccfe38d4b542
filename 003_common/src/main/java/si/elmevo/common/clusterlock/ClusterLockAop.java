/*
 * Around advice for methods marked with ClusterLock, which serializes calls that share a lock name
 * through a LockService. For each call it resolves a lock service (a named bean, then the injected
 * default, then a search of the application context) and builds a lock name from the declaring
 * class, method name, parameter types and an optional SpEL key evaluated against the call's
 * arguments. It then takes the lock, runs the method, releases the lock and rethrows any failure.
 * The application context must be set before the first call, since both the bean lookup and the
 * search use it.
 */
package si.elmevo.common.clusterlock;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.StringUtils;

import si.elmevo.common.lock.LockService;

@Aspect
public class ClusterLockAop implements ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(ClusterLockAop.class);

    private ApplicationContext applicationContext;

    /**
     * Optional service that, when set, is used whenever the annotation names no bean or the named
     * bean cannot be used. It wins over the search of the application context.
     */
    private LockService defaultLockService;

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void setDefaultLockService(LockService defaultLockService) {
        this.defaultLockService = defaultLockService;
    }

    public LockService getDefaultLockService() {
        return defaultLockService;
    }

    @Around("@annotation(si.elmevo.common.clusterlock.ClusterLock)")
    public Object processMethodCall(ProceedingJoinPoint point) throws Throwable {
        MethodSignature methodSignature = (MethodSignature) point.getSignature();
        Method method = methodSignature.getMethod();

        // find cluster lock annotation definition
        ClusterLock clusterLock = findClusterLockAnnotation(method);
        // The lock stays null when the annotation is absent or no lock service is found, and the
        // method then proceeds without any lock.
        Lock lock = null;
        if (clusterLock != null) {
            // find lock service and name for this method call 
            LockService lockService = findLockService(clusterLock);
            // The key expression is evaluated before any lock is taken, so a parse or evaluation
            // error throws before the target method runs.
            String lockName = generateLockName(method, point.getArgs(), clusterLock);
            if (lockService != null) {
                lock = lockService.getLockByName(lockName);
            }
        }

        Throwable error = null;
        Object result = null;

        // if lock is not null method was annotated and we found valid lock
        if (lock != null) {
            long acquireLockTimeout = clusterLock.acquireLockTimeout();
            // A timeout of zero or less blocks until the lock is free. For example, 500 calls
            // tryLock for up to 500 ms; on failure it throws without running the method and
            // without calling unlock.
            if (acquireLockTimeout <= 0) {
                // invoke default behavior to wait indefinetly for lock
                lock.lock();
            } else {
                if (!lock.tryLock(acquireLockTimeout, TimeUnit.MILLISECONDS)) {
                    throw new RuntimeException("Error acquiering lock in " + acquireLockTimeout + " milliseconds");
                }
            }
        }
        // enclosed method call is wrapped in try/catch block so the lock is always released
        try {
            result = point.proceed();
        } catch (Throwable e) {
            error = e;
        }
        // lock might be null
        if (lock != null) {
            lock.unlock();
        }
        // rethrow exception if any
        if (error != null) {
            // The original throwable is rethrown unchanged, but only after the unlock above, so
            // the lock is released even when the method fails.
            throw error;
        }
        return result;
    }

    /**
     * Returns the first runtime ClusterLock annotation on the resolved method, or null if there is
     * none.
     */
    protected ClusterLock findClusterLockAnnotation(Method method) {
        for (Annotation annotation : method.getAnnotations()) {
            if (annotation instanceof ClusterLock) {
                return (ClusterLock) annotation;
            }
        }
        return null;
    }

    /**
     * Resolution order is the named bean, then the default service, then the context search. A
     * missing bean or one of the wrong type is only logged as a warning and falls through to the
     * next step.
     */
    protected LockService findLockService(ClusterLock clusterLock) {
        String lockServiceName = clusterLock.lockService();
        if (!StringUtils.isEmpty(lockServiceName)) {
            try {
                Object lockServiceBean = getApplicationContext().getBean(lockServiceName);
                if (lockServiceBean instanceof LockService) {
                    return (LockService) lockServiceBean;
                }
                log.warn("Bean '{}' does not implement LockService interface", lockServiceName);
            } catch (NoSuchBeanDefinitionException e) {
                log.warn("Bean '{}' not found", lockServiceName);
            }
        }
        if (getDefaultLockService() != null) {
            return getDefaultLockService();
        }

        // A bean whose name equals "LockService" ignoring case wins whenever present. Otherwise
        // the first bean in map iteration order is kept. With beans "a" and "lockService",
        // "lockService" is chosen. This returns null when no bean matches.
        LockService bestCandidate = null;
        Map<String, LockService> candidates = getApplicationContext().getBeansOfType(LockService.class);
        for (Map.Entry<String, LockService> entry : candidates.entrySet()) {
            if ("LockService".equalsIgnoreCase(entry.getKey())) {
                bestCandidate = entry.getValue();
            } else {
                if (bestCandidate == null) {
                    bestCandidate = entry.getValue();
                }
            }
        }
        if (bestCandidate == null) {
            log.warn("Default lock service not found in application context");
        }
        return bestCandidate;
    }

    private String generateLockName(Method method, Object[] args, ClusterLock clusterLock) {
        StringBuilder lockName = new StringBuilder();
        // Example: run(String, int) in class p.Foo with key "#id" evaluating to 42 gives
        // "p.Foo->run(java.lang.String,int)->42". A key that evaluates to null still appends "->"
        // followed by an empty string.
        lockName.append(method.getDeclaringClass().getName());
        lockName.append("->");
        lockName.append(method.getName());

        lockName.append("(");
        boolean firstParameter = true;
        for (Class<?> parameterClass : method.getParameterTypes()) {
            if (firstParameter) {
                firstParameter = false;
            } else {
                lockName.append(",");
            }
            lockName.append(parameterClass.getName());
        }
        lockName.append(")");

        String suffix = clusterLock.key();
        if (!StringUtils.isEmpty(suffix)) {
            ExpressionParser expressionParser = new SpelExpressionParser();
            Expression expression = expressionParser.parseExpression(suffix);

            StandardEvaluationContext evaluationContext = new StandardEvaluationContext();

            // Each argument can be bound under up to three names: its ParameterName value, "argN"
            // when compiled names are present, and getName(). Without compiled names, getName()
            // already returns "argN", so index names always work. When two names coincide, the
            // later setVariable overwrites the earlier binding.
            Parameter[] parameters = method.getParameters();
            for (int i = 0; i < parameters.length; i++) {
                // add argument by name using name stored in ParameterName annotation
                ParameterName parameterName = findParameterNameAnnotation(parameters[i]);
                if (parameterName != null) {
                    evaluationContext.setVariable(parameterName.value(), args[i]);
                }

                if (parameters[i].isNamePresent()) {
                    // add argument by generated index name
                    evaluationContext.setVariable("arg" + String.valueOf(i), args[i]);
                }
                // add argument by name stored in class file
                evaluationContext.setVariable(parameters[i].getName(), args[i]);
            }

            Object value = expression.getValue(evaluationContext);
            String textValue;
            if (value != null) {
                textValue = value.toString();
            } else {
                textValue = "";
            }
            lockName.append("->");
            lockName.append(textValue);
        }

        return lockName.toString();
    }

    /**
     * Returns the parameter's ParameterName annotation, or null so that only the positional and
     * compiled names are bound.
     */
    protected ParameterName findParameterNameAnnotation(Parameter parameter) {
        for (Annotation annotation : parameter.getAnnotations()) {
            if (annotation instanceof ParameterName) {
                return (ParameterName) annotation;
            }
        }
        return null;
    }
}
