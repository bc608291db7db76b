/*
 * Checks that TaskLimiter runs no more than its cap of tasks at once and keeps working after tasks
 * throw. Six tasks each sleep 50 ms while a counter tracks how many run at the same moment. The
 * first two tasks throw after counting down the latch.
 */
package com.lorlabex.tools.limiter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TaskLimiterTest {

    @Test
    public void runsAtMostTheCapAtOnceAndGoesOnAfterAFailingTask() throws Exception {
        TaskLimiter limiter = new TaskLimiter(2);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(6);
        for (int i = 0; i < 6; i++) {
            // Tasks 0 and 1 throw; the four after them must still run.
            final boolean fail = i < 2;
            limiter.execute(() -> {
                // Keeps the highest number of tasks seen running at the same time.
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
                running.decrementAndGet();
                // The countdown comes before the throw, so failing tasks still count toward the 6.
                done.countDown();
                if (fail) {
                    throw new IllegalStateException("task failed");
                }
            });
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The 50 ms sleeps make tasks overlap, so the peak reaches the cap of 2 and goes no
        // higher.
        assertEquals(2, most.get());
    }
}
