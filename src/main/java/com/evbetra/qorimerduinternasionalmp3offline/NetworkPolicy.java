package com.evbetra.qorimerduinternasionalmp3offline;

/** Whether the audio cache may use the network. */
final class NetworkPolicy {
    private NetworkPolicy() {
    }

    static boolean isAllowed() {
        return true;
    }

    static boolean isDownloadAllowed() {
        return true;
    }
}
