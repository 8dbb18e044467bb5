/*
 * Checks that wrapException returns a supplier's value. It also checks that a checked exception
 * comes back as an IllegalStateException whose cause is the original, with a message prefixed by
 * the context in brackets, or the bare message when no context is given.
 */
package org.jalrenor.common;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ExceptionUtilsTest {

    @Test
    void checkedExceptionsComeBackAsIllegalStateWithContextAndCause() {
        IllegalStateException withContext = assertThrows(IllegalStateException.class,
                () -> ExceptionUtils.wrapException(() -> {
                    throw new IOException("boom");
                }, "load"));
        assertEquals("[load]: boom", withContext.getMessage());
        assertInstanceOf(IOException.class, withContext.getCause());

        assertEquals("boom", assertThrows(IllegalStateException.class, () -> ExceptionUtils.wrapException(() -> {
            throw new IOException("boom");
        })).getMessage());
        assertEquals("ok", ExceptionUtils.wrapException(() -> "ok", "load"));
    }
}
