/*
 * Runs TenantLoggingFilter as a turbo filter over a context whose root level is WARN, so a true
 * isDebugEnabled can only come from the filter. The current tenant comes from a supplier backed by
 * an AtomicReference, or from the tenantid MDC key when the supplier is empty. Its override is
 * read from an in-memory registry. The tests cover an override present at start, the MDC fallback,
 * and overrides that change or disappear as the registry is updated after start.
 */
package org.jalrenor.common.logging.logback.filters.contextaware;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.registry.InMemoryTenantRegistryService;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TenantLoggingFilterTest {

    private static final String KEY = "svc.logging.application.override";

    private final InMemoryTenantRegistryService registry = new InMemoryTenantRegistryService();
    private final AtomicReference<TenantContext> current = new AtomicReference<>();
    private final LoggerContext context = new LoggerContext();
    private final Logger service = context.getLogger("com.acme.Service");
    private final Logger quiet = context.getLogger("com.acme.quiet.Thing");
    private final Logger other = context.getLogger("org.other.Thing");

    @AfterEach
    void clearMdc() {
        MDC.clear();
    }

    private void startFilter() {
        context.getLogger(Logger.ROOT_LOGGER_NAME).setLevel(Level.WARN);
        TenantLoggingFilter filter = new TenantLoggingFilter(registry, () -> Optional.ofNullable(current.get()), "svc");
        filter.start();
        context.addTurboFilter(filter);
    }

    private static TenantContext tenant(String id, String override) {
        return new TenantContext(id, Map.of(KEY, override));
    }

    @Test
    void overridePresentAtStartIsAppliedForTheCurrentTenant() {
        registry.put(tenant("t1", "DEBUG=com.acme;INFO=com.acme.quiet"));
        startFilter();

        // No tenant is current yet, so the override of t1 does not apply.
        assertFalse(service.isDebugEnabled());
        // This tenant context carries no properties of its own; the override is looked up in the
        // registry by id.
        current.set(new TenantContext("t1", Map.of()));
        assertTrue(service.isDebugEnabled());
        // the longest prefix decides, even where a shorter one would accept
        assertFalse(quiet.isDebugEnabled());
        assertTrue(quiet.isInfoEnabled());
        assertFalse(other.isInfoEnabled());
    }

    @Test
    void tenantComesFromTheMdcWhenNoContextIsSetAndBlankIsNeutral() {
        registry.put(tenant("t1", "DEBUG=com.acme"));
        startFilter();

        MDC.put("tenantid", "t1");
        assertTrue(service.isDebugEnabled());
        MDC.put("tenantid", " ");
        // A blank tenant id counts as no tenant.
        assertFalse(service.isDebugEnabled());
    }

    @Test
    void registryChangesReplaceAndDeletionRemovesTheOverride() {
        startFilter();
        current.set(new TenantContext("t1", Map.of()));
        assertFalse(service.isDebugEnabled());

        registry.put(tenant("t1", "DEBUG=com.acme"));
        assertTrue(service.isDebugEnabled());

        // The new value replaces the old one as a whole: com.acme loses DEBUG and org.other gains
        // TRACE.
        registry.put(tenant("t1", "BOGUS=com.acme;TRACE=org.other"));
        assertFalse(service.isDebugEnabled());
        assertTrue(other.isTraceEnabled());

        // Deleting the tenant removes its override, so levels fall back to the root's WARN.
        registry.remove("t1");
        assertFalse(other.isTraceEnabled());
    }
}
