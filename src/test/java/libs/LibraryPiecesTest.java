/*
 * Plain JUnit with no Robolectric. It checks the single-entry service lists from
 * CoroutineServices, how the g0.f call treats its bounds and mask, the int mapping of TriState,
 * and value equality and priority in Event.
 */
package libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tapjoy.TriState;

import java.util.Iterator;

import kotlinx.coroutines.android.AndroidDispatcherFactory;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;
import org.junit.Test;
import transport.event.Event;
import transport.event.Priority;
import unnamed.CoroutineServices;
import v.a.i3.g0;

/** The plain-Java library pieces: coroutine service lists and forwarders, TriState and Event. */
public class LibraryPiecesTest {
    @Test
    public void coroutineServicesGiveOneFreshAndroidServiceEach() {
        // Each call returns a new iterator holding a new factory, so the first element of a second
        // call is a different object, and each list holds exactly one entry.
        Iterator factories = CoroutineServices.dispatcherFactories();
        Object factory = factories.next();
        assertTrue(factory instanceof AndroidDispatcherFactory);
        assertTrue(!factories.hasNext());
        assertNotSame(factory, CoroutineServices.dispatcherFactories().next());

        Iterator handlers = CoroutineServices.exceptionHandlers();
        assertTrue(handlers.next() instanceof AndroidExceptionPreHandler);
        assertTrue(!handlers.hasNext());
    }

    @Test
    public void systemPropForwarderAppliesTheMaskedBounds() {
        String key = "libs.test.prop";
        // With the property unset, the result is the default 7 even though 7 lies outside 10..20.
        assertEquals(7, g0.f(key, 7, 10, 20, 0, null));
        System.setProperty(key, "5");
        // The property is cleared in finally so that later tests in the same JVM don't see it.
        try {
            // Bit 4: default min 1 replaces 10; bit 8: default max Integer.MAX_VALUE replaces 3.
            assertEquals(5, g0.f(key, 7, 10, 20, 4, null));
            assertEquals(5, g0.f(key, 7, 1, 3, 8, null));
            // Without the bits the given bounds hold, and 5 is out of 10..20.
            assertThrows(IllegalStateException.class, () -> g0.f(key, 7, 10, 20, 0, null));
        } finally {
            System.clearProperty(key);
        }
    }

    @Test
    public void triStateRoundTripsThroughInt() {
        // Every constant must survive toInt followed by fromInt.
        for (TriState state : TriState.values()) {
            assertEquals(state, TriState.fromInt(state.toInt()));
        }
        assertEquals(1, TriState.TRUE.toInt());
        // -1 maps to UNKNOWN, and toString prints the int form, so FALSE prints "0".
        assertEquals(TriState.UNKNOWN, TriState.fromInt(-1));
        assertEquals("0", TriState.FALSE.toString());
    }

    @Test
    public void eventFactoriesGiveValuesEqualByContent() {
        // Two events built from equal payloads are equal and share a hash code. Priority takes
        // part in equality, code defaults to null, and a null payload is rejected with a
        // NullPointerException.
        Event<String> event = Event.withDefaultPriority("payload");
        assertEquals(Event.withDefaultPriority("payload"), event);
        assertEquals(Event.withDefaultPriority("payload").hashCode(), event.hashCode());
        assertEquals(Priority.DEFAULT, event.priority());
        assertNull(event.code());

        Event<String> high = Event.withHighestPriority("payload");
        assertEquals(Priority.HIGHEST, high.priority());
        assertNotEquals(event, high);
        assertNotEquals(event, Event.withDefaultPriority("other"));
        assertThrows(NullPointerException.class, () -> Event.withDefaultPriority(null));
    }
}
