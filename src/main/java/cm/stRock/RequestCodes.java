/*
 * Counts up from 1 in one process-wide atomic counter, so concurrent callers get distinct codes.
 */
package cm.stRock;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    /**
     * A request code no earlier call returned.
     */
    public static int next() {
        return last.incrementAndGet();
    }
}
