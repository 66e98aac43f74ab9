/*
 * One gate that callers pass only while it is open. whenReady() waits on the lock until setReady()
 * opens it and wakes all waiters; setBlock() closes it again. Starts closed.
 */
package io.telmeto.sdk.ws.conn;

import io.telmeto.sdk.system.Log;

public class NotifyBarrier {
    private final Object lock = new Object();
    private volatile boolean isBlocked = true;

    public void whenReady() {
        Log.debug("Barrier whenReady...");
        boolean interrupted = false;
        synchronized (lock) {
            while (isBlocked) {
                try {
                    lock.wait();
                    Log.debug("Released.");
                } catch (InterruptedException e) {
                    Log.warning("Interrupted!");
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt(); // Restore interrupted status once released
        }
        Log.debug("Barrier Ready.");
    }

    public void setReady() {
        synchronized (lock) {
            isBlocked = false;
            lock.notifyAll();
            Log.debug("All Notified of Barrier Ready.");
        }
    }

    public void setBlock() {
        // Closes without the lock and wakes no one; threads already released carry on.
        isBlocked = true;
        Log.debug("Barrier Blocked.");
    }

    public boolean isBlocked() {
        return isBlocked;
    }
}
