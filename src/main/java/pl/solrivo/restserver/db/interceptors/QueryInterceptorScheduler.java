/*
 * Keeps the QueryInterceptor's level and pattern in step with two stored parameters read through
 * ParameterService. After construction init takes the interceptor's static instance and loads the
 * parameters once; Spring's scheduler then repeats the load with a fixed delay from property
 * queryInterceptorScheduler.sleep[ms], 300000 ms (five minutes) by default. If no interceptor
 * exists when init runs, the field stays null and every later run returns early.
 */
package pl.solrivo.restserver.db.interceptors;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.db.interceptors.QueryInterceptor.QueryInterceptorLevel;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;

/**
 * Scheduler for periodical check if the parameter has changed.
 *
 */
@Component
public class QueryInterceptorScheduler {

    private Logger logger = Logger.getLogger(QueryInterceptorScheduler.class);

    @Autowired
    private ParameterService parameterService;

    private QueryInterceptor queryInterceptor;

    @PostConstruct
    public void init() {
        queryInterceptor = QueryInterceptor.getInstance();
        this.reloadSqlInterceptorParams();
    }

    /**
     * With a fixed delay, the wait counts from the end of one run to the start of the next.
     */
    @Scheduled(fixedDelayString = "${queryInterceptorScheduler.sleep[ms]:300000}")
    private void reloadSqlInterceptorParams() {
        logger.debug("QueryInterceptor.reloadSqlInterceptorParams start");

        if (queryInterceptor == null) {
            logger.debug("QueryInterceptor.reloadSqlInterceptorParams. QueryInterceptor is disabled.");
            return;
        }

        QueryInterceptorLevel queryInterceptorLevel;
        String sqlInterceptorRegExp;
        String lvl = null;
        try {
            lvl = parameterService.getString(ParameterCode.SQL_INTERCEPTOR_LEVEL, null);
            // A missing parameter means OFF; a present one must equal a constant name exactly,
            // such as "INFO_REGEXP", or valueOf throws and the catch block takes over.
            queryInterceptorLevel = lvl == null ? QueryInterceptorLevel.OFF : QueryInterceptorLevel
                    .valueOf(lvl);
            sqlInterceptorRegExp = parameterService.getString(
                    ParameterCode.SQL_INTERCEPTOR_REGEXP, null);
            // An empty pattern counts as none, so a _REGEXP level then logs nothing.
            if (sqlInterceptorRegExp != null && sqlInterceptorRegExp.length() == 0) {
                sqlInterceptorRegExp = null;
            }
        } catch (Exception e) {
            logger.error("reloadSqlInterceptorParams can not load parameter, lvl=" + lvl, e);
            queryInterceptorLevel = QueryInterceptorLevel.OFF;
            sqlInterceptorRegExp = null;
        }
        // Level and pattern are applied together in one synchronized call.
        queryInterceptor.reload(queryInterceptorLevel, sqlInterceptorRegExp);
        logger.debug("QueryInterceptor.reloadSqlInterceptorParams end:"+queryInterceptorLevel+" ,regexp:"+sqlInterceptorRegExp);
    }
}
