package com.evbetra.qorimerduinternasionalmp3offline;

/** How remote tracks are played: streamed, or downloaded into the audio cache first. */
public enum StreamType {
    STREAM, DOWNLOAD
}
