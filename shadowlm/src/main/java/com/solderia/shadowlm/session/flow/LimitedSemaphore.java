/*
 * Counting semaphore that keeps its available permits at the configured limit on release, so
 * usage() is limit minus available permits.
 */
package com.solderia.shadowlm.session.flow;

import java.util.concurrent.Semaphore;

class LimitedSemaphore extends Semaphore {
    private final int limit;

    public LimitedSemaphore(int limit) {
        super(limit);
        this.limit = limit;
    }

    @Override
    public void release() {
        int availablePermits = availablePermits();
        // Example: limit 2 with 2 available makes release a no-op; with 3 available it removes one
        // permit instead.
        if (availablePermits < limit) {
            super.release();
        } else if (availablePermits > limit) {
            super.reducePermits(availablePermits - limit);
        }
    }

    public int usage() {
        return limit - super.availablePermits();
    }

    @Override
    public String toString() {
        return "LimitedSemaphore{" +
                "limit=" + limit +
                ", usage=" + usage() +
                '}';
    }
}
