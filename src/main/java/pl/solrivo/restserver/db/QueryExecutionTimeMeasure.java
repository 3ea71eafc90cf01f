/*
 * Times every method executed in the dao and repo packages with an around advice, then logs the
 * call at debug level when it finished under a configured threshold and at warn level otherwise.
 * The on/off flag, the threshold in milliseconds and a semicolon-separated class filter are read
 * from ParameterService in init and again by a fixed-delay scheduled job. The advice reads these
 * fields on every intercepted call. Setter injection must happen before init, which Spring
 * guarantees by calling @PostConstruct after dependency injection.
 */
package pl.solrivo.restserver.db;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.util.Utils;

/**
 * Measures execution time of DAO and repository methods. List of classes is specified in database.
 * 
 * Settings are refreshed periodically as {@link Scheduled} task, with refresh interval specified in property: 
 * queryExecutionTimeMeasure.refreshConfig.delay[ms]
 *
 */
@Component
@Aspect
public class QueryExecutionTimeMeasure {
    private static final Logger log = Logger.getLogger(QueryExecutionTimeMeasure.class);
    
    /**
     * Threshold in milliseconds; a call lasting this long or longer is logged as a warning.
     */
    private long executionTimeWarnLevel;
    private boolean enabled = false;
    /**
     * Volatile so that a list swapped in by the scheduler thread becomes visible to request
     * threads; the list is always replaced whole, never changed in place.
     */
    private volatile List<String> classesList = new LinkedList<>();
    private String LOG_FORMAT = "Execution time: method=%s, time=%s[ms], args=%s";
    
    private ParameterService parameterService;
    
    @PostConstruct
    public void init() {
        // First load of the settings, so the advice has values before the scheduled job takes
        // over.
        refreshSettings();
    }
    
    @Autowired
    public void setParameterService(ParameterService parameterService) {
        this.parameterService = parameterService;
    }

    @Pointcut("execution(* pl.solrivo.restserver.db.dao..*(..))")
    public void databseMethodStarted() {}
    
    @Pointcut("execution(* pl.solrivo.restserver.db.repo..*(..))")
    public void repositoryMethodStarted() {}
    
    /**
     * The Spring placeholder falls back to 300000 ms (five minutes) between the end of one refresh
     * and the start of the next when the property is missing.
     */
    @Scheduled(fixedDelayString = "${queryExecutionTimeMeasure.refreshConfig.delay[ms]:300000}")
    private void refreshSettings() {
        executionTimeWarnLevel = parameterService.getLongParameterValue(ParameterService.ParameterCode.QUERY_EXECTUION_TIME_MEASURE_WARNLEVEL
                , 1000L);
        enabled = parameterService.getBoolParameterValue(ParameterService.ParameterCode.QUERY_EXECTUION_TIME_MEASURE_ENABLE, false);
        // Reads the filter last; the log line below reports all three settings together.
        refreshClassesList();
        log.info(String.format("Refreshed QueryExecutionTimeMeasure config, got enabled=%s, executionTimeWarnLevel=%s, classesList=%s", 
                enabled, executionTimeWarnLevel, classesList.toString()));
    }

    private void refreshClassesList() {
        String classes = parameterService.getParameterValue(ParameterService.ParameterCode.QUERY_EXECTUION_TIME_MEASURE_CLASSES);

        if (Utils.isBlank(classes)) {
            classesList = new LinkedList<>();
            return;
        }

        // Example: "DeviceDescDAO; EventDAO" becomes ["DeviceDescDAO", "EventDAO"]. An empty
        // segment, as in "A;;B", yields "", which matches every signature in shouldMeasure because
        // contains("") is true.
        classesList = Arrays.stream(classes.split(";"))
                .map(String::trim)
                .collect(Collectors.toList());
    }
    
    /**
     * When a measured call throws, the exception propagates from proceed and no time is logged for
     * it.
     */
    @Around(value = "databseMethodStarted() || repositoryMethodStarted()")
    public Object measureExecutionTime(ProceedingJoinPoint joinPoint) throws Throwable {
        //short-circuit if not enabled or not in given class list
        String methodSignature = joinPoint.getSignature().toLongString();
        // Unmeasured calls go straight to the target method without reading the clock.
        if (!shouldMeasure(methodSignature)) {
            return joinPoint.proceed();
        }
        
        // Wall-clock milliseconds, so a system clock change during the call skews the result.
        long now = System.currentTimeMillis();

        Object result = joinPoint.proceed();

        // Example: started at 1000 and finished at 1250 gives 250 ms.
        long executionTime = System.currentTimeMillis() - now;
        logResult(executionTime, joinPoint);
        return result;
    }

    private boolean shouldMeasure(String methodSignature) {
        if (!enabled) {
            return false;
        }

        // An empty filter means every intercepted method is measured.
        if (classesList.size() == 0) {
            return true;
        }
        
        // Substring match against the full signature, so "DeviceDescDAO" matches every method of
        // that class and also any signature whose package or parameter types contain that text.
        return classesList.stream().anyMatch(methodSignature::contains);
    }

    public void logResult(long time, ProceedingJoinPoint callPoint) {
        // Example with a threshold of 1000: 999 ms goes to debug, and both 1000 and 1500 ms go to
        // warn.
        if (time < executionTimeWarnLevel) {
            // The guard skips formatting the arguments when debug output is off.
            if (log.isDebugEnabled())
                log.debug(String.format(LOG_FORMAT, callPoint.getSignature().toShortString(), time, Arrays.toString(callPoint.getArgs())));
        } else {
            log.warn(String.format(LOG_FORMAT, callPoint.getSignature().toShortString(), time, Arrays.toString(callPoint.getArgs())));    
        }
    }
}
