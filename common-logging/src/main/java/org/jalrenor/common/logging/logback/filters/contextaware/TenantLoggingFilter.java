package org.jalrenor.common.logging.logback.filters.contextaware;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;
import org.slf4j.Marker;

import static ch.qos.logback.classic.Level.OFF;
import static ch.qos.logback.core.spi.FilterReply.ACCEPT;
import static ch.qos.logback.core.spi.FilterReply.NEUTRAL;

/**
 * Lets per-tenant overrides force-accept events. Parsed configs are cached per tenant and kept
 * current by registry callbacks.
 */
public class TenantLoggingFilter extends TurboFilter {

    private static final Pattern tenantLoggingConfigPattern = Pattern.compile("([^=]+)=([^;]+);?");
    private static final String COMMA = ",";

    private final String tenantLoggingKey;
    private final TenantRegistryService tenantRegistryService;
    private final Supplier<String> tenantResolver;
    /**
     * Maps tenant id to parsed config. ConcurrentHashMap lets callbacks replace or remove entries
     * while decide reads them.
     */
    private final Map<String, Map<String, Level>> cache;

    public TenantLoggingFilter(TenantRegistryService tenantRegistryService, TenantContextService tenantContextService,
                               String serviceName) {
        this(tenantRegistryService, tenantContextService, serviceName, null);
    }

    /**
     * Lets the checked TenantRegistryException from init escape the constructor without being
     * declared.
     */
    @SneakyThrows
    public TenantLoggingFilter(TenantRegistryService tenantRegistryService, TenantContextService tenantContextService,
                               String serviceName, Supplier<String> tenantResolver) {
        // The default resolver uses the tenant context first, then the "tenantid" MDC entry. The
        // result may be null.
        if(tenantResolver == null) {
            this.tenantResolver = () -> tenantContextService.getOptionalTenantContext().map(TenantContext::getId)
                    .orElse(MDC.get("tenantid"));
        } else {
            this.tenantResolver = tenantResolver;
        }
        // For example, serviceName "svc" gives the key "svc.logging.application.override".
        this.tenantLoggingKey = MessageFormat.format("{0}.logging.application.override", serviceName);
        this.tenantRegistryService = tenantRegistryService;
        this.cache = new ConcurrentHashMap<>();
        init();
    }

    /**
     * Callbacks are registered before the bootstrap scan, so changes made during the scan still
     * reach changed(). The scan reads each tenant again through changed(), so a tenant changed or
     * deleted after the snapshot is not overwritten with the snapshot's value.
     */
    private void init() throws TenantRegistryException {
        tenantRegistryService.registerForTenantChanged("TENANT_LOGGING_CONFIG", this::changed, Set.of(tenantLoggingKey));
        tenantRegistryService.registerForTenantDeleted("TENANT_LOGGING_CONFIG", this::removed);
        //Bootstrap the cache with existing tenants on startup
        tenantRegistryService.getAllTenantContexts().forEach((tenantId, context) -> {
            if (context.getAdditionalProperties().containsKey(tenantLoggingKey)) {
                // The value is cast to String. parse throws NullPointerException if the value is
                // null.
                changed(tenantId);
            }
        });
    }

    private synchronized void removed(String tenantId) {
        cache.remove(tenantId);
    }

    /**
     * Any registry failure drops the tenant's entry, so its logging falls back to normal levels.
     */
    private synchronized void changed(String tenantId) {
        try {
            TenantContext context = tenantRegistryService.getTenantContext(tenantId);
            if (context.getAdditionalProperties().containsKey(tenantLoggingKey)) {
                cache.put(tenantId, parse((String) context.getAdditionalProperties().get(tenantLoggingKey)));
            } else {
                cache.remove(tenantId);
            }
        } catch (TenantRegistryException e) {
            cache.remove(tenantId);
        }
    }
    /**
     * Parses a configuration string into a sorted map of loggers and their corresponding
     * log levels. The input string is expected to have the following structure:
     *
     * <pre>
     *     {@code
     *     loglevel1=package1,package2;loglevel2=package3,package4,package5;
     *     }
     * </pre>
     *
     *  Each loglevel is followed by '=' and then a comma delimited list of packages.
     *  Log level segments are separated by semicolons; segments with an unknown level are skipped.
     *  The resulting map is sorted so that packages with the longest names are
     *  at the beginning. Packages with names of the same length have no defined order.
     *  The pattern here is that the longer a package name is, the more specific it is,
     *  so it takes precedence over its parents.
     *
     * @param loggingValue The input configuration string.
     * @throws NullPointerException if the input string is null.
     * @return A map of logger packages as keys and log levels as values.
     */
    private Map<String, Level> parse(@NonNull String loggingValue) {

        Map<String, Level> loggingConfig = new HashMap<>();
        Matcher matcher = tenantLoggingConfigPattern.matcher(loggingValue);
        while (matcher.find()) {
            // An unknown level name maps to OFF, and both that and an explicit OFF skip the whole
            // segment.
            Level logLevel = Level.toLevel(matcher.group(1).trim(), OFF);
            if(logLevel == OFF) {
                continue;
            }
            // toMap throws IllegalStateException if a logger is named twice in one segment. Across
            // segments, putAll lets the later one win: "DEBUG=a;INFO=a" gives a=INFO.
            Map<String, Level> loggerNames = Arrays.stream(matcher.group(2).split(COMMA))
                    .map(String::trim)
                    .collect(Collectors.toMap(loggerName -> loggerName, loggerName -> logLevel));

            loggingConfig.putAll(loggerNames);
        }
        //Sort the loggerNames map so the longest names are first
        return loggingConfig.entrySet().stream().sorted(Map.Entry.comparingByKey(
                Comparator.comparingInt(String::length).reversed()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
    }

    @Override
    public FilterReply decide(Marker marker, Logger logger, Level level, String s, Object[] objects, Throwable throwable) {
        String tenantId = tenantResolver.get();
        // The blank check also keeps null out of cache.get, which ConcurrentHashMap would reject
        // with NullPointerException.
        if(StringUtils.isBlank(tenantId)) {
            return NEUTRAL;
        }
        Map<String, Level> config = cache.get(tenantId);
        if(config != null) {
            // Entries come longest name first, so the first prefix match is the most specific.
            // With com.a=INFO and com.a.b=DEBUG, logger com.a.b.C uses DEBUG.
            for(var entry : config.entrySet()){
                if(logger.getName().startsWith(entry.getKey())) {
                    // ACCEPT skips the logger's effective level, so an override can enable output
                    // more verbose than the logger's configured level.
                    if (level.isGreaterOrEqual(entry.getValue())) {
                        return ACCEPT;
                    }

                    // The first matching prefix decides. An event below its level gets NEUTRAL
                    // instead of trying shorter prefixes.
                    return NEUTRAL;
                }
            }
        }
        return NEUTRAL;
    }
}
