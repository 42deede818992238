/*
 * Hands out increasing request codes from one process-wide counter.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on each call, so that two PendingIntents made for
 * different requests never match and replace each other.
 */
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        // The first call returns 1, and incrementAndGet gives each caller, on any thread, a
        // distinct value.
        return last.incrementAndGet();
    }
}
