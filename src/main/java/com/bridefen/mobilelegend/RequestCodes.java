package com.bridefen.mobilelegend;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one each call, so PendingIntents are never merged
 */
final class RequestCodes {
    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return LAST.incrementAndGet();
    }
}
