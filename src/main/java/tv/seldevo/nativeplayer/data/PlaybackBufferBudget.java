/*
 * Picks a player buffer size in bytes from the content type and the device's heap.
 */
package tv.seldevo.nativeplayer.data;

/** Device-aware player load target in bytes. */
public final class PlaybackBufferBudget {
    private PlaybackBufferBudget() {
    }

    /**
     * Heap below 64 MB counts as 64; live with a 256 MB heap gives 256/16 = 16 MB, inside 8–24, so
     * 16 MiB.
     */
    public static int targetBytes(boolean vod, int heapMb, boolean lowRam) {
        int safeHeap = Math.max(64, heapMb);
        int mb = vod
            ? Math.max(24, Math.min(lowRam ? 32 : 96, safeHeap / 4))
            : Math.max(8, Math.min(lowRam ? 12 : 24, safeHeap / 16));
        return mb * 1024 * 1024;
    }
}
