/*
 * Checks the decisions of TenantAwareLoggingFilter for an override value found under the service
 * name svc followed by logging.application.override. The value lists groups of level=prefixes,
 * separated by semicolons. A matching logger at or above its level gets ACCEPT; everything else
 * gets NEUTRAL.
 */
package org.jalrenor.common.logging.logback.filters.contextaware;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import static ch.qos.logback.core.spi.FilterReply.ACCEPT;
import static ch.qos.logback.core.spi.FilterReply.NEUTRAL;
import static org.junit.jupiter.api.Assertions.assertEquals;

@SuppressWarnings("removal")
class TenantAwareLoggingFilterTest {

    private final LoggerContext context = new LoggerContext();

    @Test
    void acceptsMatchingLoggersAtOrAboveTheConfiguredLevel() {
        TenantAwareLoggingFilter filter = new TenantAwareLoggingFilter(key -> "svc.logging.application.override".equals(key)
                ? Optional.of("DEBUG=org.a, org.b;INFO=com.c;TYPO=org.t") : Optional.empty(), "svc");

        assertEquals(ACCEPT, filter.decide(null, context.getLogger("org.a.X"), Level.DEBUG, "", null, null));
        assertEquals(ACCEPT, filter.decide(null, context.getLogger("org.b.Y"), Level.DEBUG, "", null, null));
        // com.c is set to INFO, so a DEBUG event on it stays NEUTRAL while an INFO event is
        // accepted.
        assertEquals(NEUTRAL, filter.decide(null, context.getLogger("com.c.Z"), Level.DEBUG, "", null, null));
        assertEquals(ACCEPT, filter.decide(null, context.getLogger("com.c.Z"), Level.INFO, "", null, null));
        // A logger under no listed prefix is NEUTRAL, even at ERROR.
        assertEquals(NEUTRAL, filter.decide(null, context.getLogger("org.z"), Level.ERROR, "", null, null));
        // an unknown level name is read as DEBUG
        assertEquals(ACCEPT, filter.decide(null, context.getLogger("org.t"), Level.DEBUG, "", null, null));
        assertEquals(NEUTRAL, filter.decide(null, context.getLogger("org.t"), Level.TRACE, "", null, null));
    }

    @Test
    void noValueIsNeutral() {
        TenantAwareLoggingFilter filter = new TenantAwareLoggingFilter(key -> Optional.empty(), "svc");

        assertEquals(NEUTRAL, filter.decide(null, context.getLogger("org.a"), Level.ERROR, "", null, null));
    }
}
