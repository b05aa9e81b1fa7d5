package com.evbetra.qorimerduinternasionalmp3offline;

/**
 * Whether the audio cache may use the network. The app sets no limit, so downloads, and the
 * deletions the service ties to the same policy, are always allowed.
 */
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
