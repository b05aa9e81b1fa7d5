package com.evbetra.qorimerduinternasionalmp3offline;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ for every call in this process. */
final class UniqueIdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private UniqueIdGenerator() {
    }

    static int nextId() {
        return nextId.getAndIncrement();
    }
}
