/*
 * Implements Delayed so that every element reports zero delay and compares equal to every other.
 */
package io.telmeto.sdk.queue;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class PriorityDelayedElement implements Delayed {

    @Override
    public long getDelay(TimeUnit unit) {
        return 0;
    }

    @Override
    public int compareTo(Delayed o) {
        return 0;
    }
}
