/*
 * Checks AdViewUpdateTimer by reading its private timer field through reflection. The first
 * listener starts the timer, a second listener shares it, and once both listeners are unreachable
 * and collected the field goes back to null. Listeners receive ticks only when the main looper is
 * idled, and each call must arrive on that looper.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AdViewUpdateTimerTest {
    private final AdViewUpdateTimer timer = new AdViewUpdateTimer();

    private Object runningTimer() throws Exception {
        // Renaming the field timer makes this lookup throw NoSuchFieldException.
        Field field = AdViewUpdateTimer.class.getDeclaredField("timer");
        field.setAccessible(true);
        return field.get(timer);
    }

    private static void waitOnMainLooper(long millis) throws InterruptedException {
        // Real time passes here so the timer can queue ticks, which idle() then runs.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listenersGetUpdatesOnTheMainThreadUntilNoneIsAlive() throws Exception {
        AtomicInteger firstTicks = new AtomicInteger();
        AtomicInteger secondTicks = new AtomicInteger();
        UpdateListener first = () -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            firstTicks.incrementAndGet();
        };
        UpdateListener second = secondTicks::incrementAndGet;

        timer.addListener(first);
        Object running = runningTimer();
        assertNotNull(running);
        waitOnMainLooper(500);
        assertTrue(firstTicks.get() >= 1);

        timer.addListener(second);
        assertSame(running, runningTimer());
        waitOnMainLooper(500);
        assertTrue(secondTicks.get() >= 1);

        // After these lines the timer's weak references are the only references left, so garbage
        // collection can clear them.
        first = null;
        second = null;
        // One System.gc() call does not guarantee a collection, so up to 50 rounds of 100 ms,
        // about 5 s, give the timer time to notice.
        for (int i = 0; i < 50 && runningTimer() != null; i++) {
            System.gc();
            waitOnMainLooper(100);
        }
        assertNull(runningTimer());
    }
}
