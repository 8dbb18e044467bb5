/*
 * Raises logging for chosen loggers at run time from a sysconfig value named serviceName plus
 * ".logging.application.override", which is read again on every log call. The value is a series of
 * "LEVEL=prefix1,prefix2;" segments. decide returns ACCEPT when an event's level is at least a
 * segment's level and the logger name starts with one of that segment's prefixes; ACCEPT lets the
 * event through whatever the logger's configured level. Otherwise it returns NEUTRAL, which leaves
 * the normal level checks in charge.
 */
package org.jalrenor.common.logging.logback.filters.contextaware;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import com.jalrenor.commons.multitenantinfra.sysconf.TenantAwareSysconfig;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Marker;

@Deprecated(forRemoval = true)
public class TenantAwareLoggingFilter extends TurboFilter {

    private final TenantAwareSysconfig tenantAwareSysconfig;

    private static final Pattern tenantLoggingConfigPattern = Pattern.compile("([^=]+)=([^;]+);?");
    private static final String COMMA = ",";

    public static final String TENANT_LOGGING_CONFIG = ".logging.application.override";

    private final String serviceName;

    public TenantAwareLoggingFilter(TenantAwareSysconfig tenantAwareSysconfig, String serviceName) {
        this.tenantAwareSysconfig = tenantAwareSysconfig;
        this.serviceName = serviceName;
    }

    @Override
    public FilterReply decide(Marker marker, Logger logger, Level level, String format, Object[] params, Throwable t) {
        return tenantAwareSysconfig.get(serviceName + TENANT_LOGGING_CONFIG).map(loggingConfig -> {
            Matcher matcher = tenantLoggingConfigPattern.matcher(loggingConfig);
            // Segments are tried in order, and the first one that matches decides. Given
            // "DEBUG=com.a;WARN=org", a DEBUG event from com.a.X is accepted. Level.toLevel reads
            // an unrecognised level name as DEBUG.
            while (matcher.find()) {
                //find the level
                Level logLevel = Level.toLevel(matcher.group(1).trim());
                //check if current log level is at least the configured log level
                if (level.isGreaterOrEqual(logLevel)) {
                    //find if the logger name match
                    boolean loggerMatches = Arrays.stream(matcher.group(2).split(COMMA))
                            .map(String::trim)
                            .anyMatch(loggerName -> logger.getName().startsWith(loggerName));
                    if (loggerMatches) {
                        //the filter is activated
                        return FilterReply.ACCEPT;
                    }
                }
            }
            return FilterReply.NEUTRAL;
        }).orElse(FilterReply.NEUTRAL);
    }
}
