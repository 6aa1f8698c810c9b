/*
 * A process-wide counter that starts at 1000; getAndIncrement is atomic, so two calls on any
 * threads get different values until the int wraps.
 */
package com.jalnobex.msaddiq;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a distinct request code for each PendingIntent, so none replaces another.
 */
final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
