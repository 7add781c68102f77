/*
 * Decides when a live stream that has stopped progressing needs a recovery step, counting up to
 * three numbered attempts whose waits grow with each attempt and are shorter when the player
 * reports an error.
 */
package tv.seldevo.nativeplayer.data;

/** Live playback freeze detector. */
public final class LiveRecoveryPolicy {
    private long lastProgress;
    private long stableSince;
    private int attempts;
    private boolean exhausted;

    public LiveRecoveryPolicy(long now) {
        lastProgress = now;
        stableSince = now;
    }

    /**
     * Samples the current player state and returns a 1-3 recovery attempt
     * number when work is due, otherwise 0.
     */
    public int sample(long now, boolean playing, boolean progressed, boolean error) {
        if (!playing) {
            lastProgress = now;
            stableSince = now;
            return 0;
        }
        if (progressed && !error) {
            lastProgress = now;
            // Counters reset only after 60 s of progress with no stall in between, because every
            // stall sample moves stableSince forward.
            if (now - stableSince >= 60_000L) {
                attempts = 0;
                exhausted = false;
            }
            return 0;
        }
        stableSince = now;
        // For example, with attempts=1 and no error the second attempt fires once 30 s pass
        // without progress; with an error it takes 5 s.
        long window = error ? (attempts == 0 ? 2_000L : attempts == 1 ? 5_000L : 10_000L)
            : (attempts == 0 ? 20_000L : attempts == 1 ? 30_000L : 45_000L);
        if (exhausted || now - lastProgress < window) return 0;
        lastProgress = now;
        attempts++;
        if (attempts == 3) exhausted = true;
        return attempts;
    }

    public boolean isExhausted() {
        return exhausted;
    }
}
