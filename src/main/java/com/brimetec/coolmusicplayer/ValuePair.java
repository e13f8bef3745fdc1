/*
 * Holds two boxed Long values set once at construction; being boxed, either may be null, and
 * getters return them as stored.
 */
package com.brimetec.coolmusicplayer;

/** A document's size and last-modified time. */
public final class ValuePair {
    private final Long size;
    private final Long modified;

    public ValuePair(Long size, Long modified) {
        this.size = size;
        this.modified = modified;
    }

    public Long getSize() {
        return size;
    }

    public Long getModified() {
        return modified;
    }
}
