/*
 * Hibernate statement interceptor that logs each SQL string about to be prepared, at a
 * configurable log level and optionally only when the SQL matches a regular expression. The
 * constructor publishes itself in a static field so code that did not create it can reach it
 * through getInstance and push new settings through reload. onPrepareStatement and reload are both
 * synchronized on the instance, so a check never sees a level from one reload mixed with a pattern
 * from another. Every path returns the parent's result for the same SQL, so statements are only
 * observed.
 */
package pl.solrivo.restserver.db.interceptors;

import org.apache.log4j.Logger;
import org.hibernate.EmptyInterceptor;

/**
 * QUERY INTERCEPTOR.
 * <p>
 * Contain logic flag and paramters used to check and make action on query.
 *
 */
public class QueryInterceptor extends EmptyInterceptor {

    private Logger logger = Logger.getLogger(QueryInterceptor.class);

    /**
     * The _REGEXP levels log only SQL that matches the pattern; the plain levels log every
     * statement.
     */
    public enum QueryInterceptorLevel {
        OFF(false),
        WARN(false),
        INFO(false),
        DEBUG(false),
        WARN_REGEXP(true),
        INFO_REGEXP(true),
        DEBUG_REGEXP(true);

        boolean checkRegexp;

        QueryInterceptorLevel(boolean checkRegexp) {
            this.checkRegexp = checkRegexp;
        }
    }

    private QueryInterceptorLevel queryInterceptorLevel;
    private String sqlInterceptorRegExp;

    private static QueryInterceptor instance;

    /**
     * Each construction overwrites the static field, so getInstance returns the most recently
     * created interceptor, or null before any exists.
     */
    public QueryInterceptor() {
        instance = this;
    }

    @Override
    public synchronized String onPrepareStatement(String sql) {
        // Until the first reload the level is null and statements pass through without logging.
        if (queryInterceptorLevel == null) {
            return super.onPrepareStatement(sql);
        }
        // Example: at DEBUG_REGEXP with pattern "insert.*", a statement starting with "select"
        // fails the match and returns here unlogged.
        if (queryInterceptorLevel.checkRegexp && !checkRegexp(sql)) {
            return super.onPrepareStatement(sql);
        }

        switch (queryInterceptorLevel) {
        case WARN:
        case WARN_REGEXP:
            warn(sql);
            break;
        case DEBUG:
        case DEBUG_REGEXP:
            debug(sql);
            break;
        case INFO:
        case INFO_REGEXP:
            info(sql);
            break;
        case OFF:
            break;
        }
        return super.onPrepareStatement(sql);
    }

    public synchronized void reload(QueryInterceptorLevel queryInterceptorLevel, String sqlInterceptorRegExp) {
        this.queryInterceptorLevel = queryInterceptorLevel;
        this.sqlInterceptorRegExp = sqlInterceptorRegExp;
    }

    private boolean checkRegexp(String sql) {
        // String.matches must match the whole SQL text, not a substring; with no pattern set, a
        // _REGEXP level logs nothing.
        return sqlInterceptorRegExp != null && sql.matches(sqlInterceptorRegExp);
    }

    private void warn(String sql) {
        // The exception is never thrown; its message holds the SQL and its stack trace shows which
        // code prepared the statement.
        logger.warn("QueryInterceptor[level= " + queryInterceptorLevel
                + ",sqlInterceptorRegExp=" + sqlInterceptorRegExp + "]",
                new QueryInterceptorException(sql));
    }

    private void info(String sql) {
        if (logger.isInfoEnabled()) {
            logger.info("QueryInterceptor[level= " + queryInterceptorLevel
                    + ",sqlInterceptorRegExp=" + sqlInterceptorRegExp + "]",
                    new QueryInterceptorException(sql));
        }
    }

    private void debug(String sql) {
        if (logger.isDebugEnabled()) {
            logger.debug("QueryInterceptor[level= " + queryInterceptorLevel
                    + ",sqlInterceptorRegExp=" + sqlInterceptorRegExp + "]",
                    new QueryInterceptorException(sql));
        }
    }

    public static QueryInterceptor getInstance() {
        return instance;
    }

    /**
     * Exists only to carry the SQL and the call stack into the log output.
     */
    class QueryInterceptorException extends Exception {
        public QueryInterceptorException(String sql) {
            super("Query intercepted: " + sql);
        }
    }
}
