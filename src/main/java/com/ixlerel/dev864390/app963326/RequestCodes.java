/*
 * Codes start at 1 and rise by one per call, atomically across threads, for the life of the
 * process.
 */
package com.ixlerel.dev864390.app963326;

import java.util.concurrent.atomic.AtomicInteger;

/** A new request code for each PendingIntent, so none replaces an earlier one. */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
