package net.mivorio.dev260045.app790927;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for PendingIntents, so that no two of them replace each other. */
public final class RequestCodes {

    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodes() {
    }

    /** A request code not handed out before in this process. */
    public static int next() {
        return LAST.incrementAndGet();
    }
}
