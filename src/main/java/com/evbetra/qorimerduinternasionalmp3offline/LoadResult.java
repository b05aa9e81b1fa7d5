/*
 * Holds a stream server's online flag, listener counts, bitrate and stream title; empty() returns
 * the same shared instance on each call, with the fields at their defaults.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

/** A stream server's status figures. */
public class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    public static LoadResult empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
