package com.zalreza.oyun;

/** The download of all game data: the engine's read-ahead fetches every game file ahead of need. */
final class Prefetch {
    /** Native.netBytes() when start() first ran; -1 before that. */
    private static long startBytes = -1;

    private Prefetch() {}

    static void start() {
        if (startBytes >= 0) return;
        startBytes = Native.netBytes();
        Native.setReadAhead(true);
    }

    static String status() {
        long moved = Native.netBytes() - startBytes;
        // Empty before start() and until the engine's byte count has moved since then.
        if (startBytes < 0 || moved <= 0) return "";
        long mb = moved / (1024 * 1024);
        // The engine's network busy within the last 5 s means the download is still running.
        return (Native.netIdleMs() < 5000 ? "Oyun verisi indiriliyor: " : "Oyun verisi indirildi: ")
                + mb + " MB";
    }
}
