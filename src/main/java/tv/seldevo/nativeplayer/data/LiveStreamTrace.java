/*
 * Keeps a bounded, in-memory timeline of live stream sessions and their data requests, so the time
 * between a channel switch or stop and the last read or close can be reported. A static start()
 * opens a capture; selected() and begin() retire current sessions and add new ones; each Session
 * opens Requests that log open, read, error and close events; snapshot() renders per-session
 * totals and then the event log. Shared state sits in static fields guarded by the class lock,
 * which the nested types also take. Each capture gets a new number, so objects kept from an
 * earlier capture are ignored.
 */
package tv.seldevo.nativeplayer.data;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.LongSupplier;

/**
 * Bounded live-only troubleshooting trace, kept in local memory only.
 */
public final class LiveStreamTrace {
    /**
     * One source assignment; captureId ties it to the capture that made it, so valid() rejects it
     * after start() or clear().
     */
    public static final class Session {
        final long captureId;
        final int id;
        final long selectionId;
        final String mediaId;
        final String name;
        final String format;
        final List<Request> requests = new ArrayList<>();
        /**
         * Stays -1 while current; otherwise the capture-relative ms when a newer source, channel
         * change or stop superseded it.
         */
        volatile long retiredAt = -1;

        Session(long captureId, int id, long selectionId, String mediaId,
                String name, String format) {
            this.captureId = captureId;
            this.id = id;
            this.selectionId = selectionId;
            this.mediaId = mediaId;
            this.name = name;
            this.format = format;
        }

        String label() {
            return "S" + id + " [" + name + "]";
        }

        /**
         * Returns null when not recording, when the session belongs to an old capture, or at the
         * 160-request cap, which also halts the whole recording; callers must handle null.
         */
        public Request open(String role) {
            synchronized (LiveStreamTrace.class) {
                if (!valid(this)) return null;
                if (requests.size() >= 160) {
                    event("CAPTURE LIMIT: request budget reached");
                    recording = false;
                    return null;
                }
                Request request = new Request(this, requests.size() + 1, role, now());
                requests.add(request);
                event(request.label() + " OPEN begin"
                    + (retiredAt >= 0 ? " AFTER SWITCH/STOP" : ""));
                return request;
            }
        }
    }

    /**
     * One data request; timestamps are ms since capture start, with -1 meaning the step has not
     * happened.
     */
    public static final class Request {
        final Session owner;
        final int id;
        final String role;
        final long opened;
        /**
         * Fixed at construction: true when the session was already retired as this request opened.
         */
        final boolean lateOpen;
        volatile boolean openReturned;
        volatile long bytes;
        volatile long lastRead = -1;
        volatile long lateBytes;
        volatile long lateLastRead = -1;
        volatile long closeBegin = -1;
        volatile long closed = -1;
        volatile boolean closeFailed;

        Request(Session owner, int id, String role, long opened) {
            this.owner = owner;
            this.id = id;
            this.role = role;
            this.opened = opened;
            this.lateOpen = owner.retiredAt >= 0;
        }

        String label() {
            return "S" + owner.id + "/R" + id + " " + role;
        }

        public void opened() {
            synchronized (LiveStreamTrace.class) {
                if (!valid(owner)) return;
                openReturned = true;
                event(label() + " OPEN returned");
            }
        }

        /**
         * Runs mostly without the class lock; zero or negative counts are ignored, and only the
         * first read after retirement logs an event, so a long stream after a switch adds a single
         * entry.
         */
        public void read(int bytes) {
            if (bytes <= 0 || !valid(owner)) return;
            this.bytes += bytes;
            lastRead = now();
            if (owner.retiredAt >= 0) {
                // The first late read is recognised by lateBytes still being zero.
                boolean first = lateBytes == 0;
                lateBytes += bytes;
                lateLastRead = lastRead;
                if (first) {
                    synchronized (LiveStreamTrace.class) {
                        if (valid(owner)) {
                            event(label() + " FIRST READ RETURN AFTER SWITCH/STOP");
                        }
                    }
                }
            }
        }

        public void error(String stage) {
            synchronized (LiveStreamTrace.class) {
                if (!valid(owner)) return;
                // Only the stage is recorded, not the exception message.
                event(label() + " " + stage + " threw (message omitted)");
            }
        }

        public void closing() {
            synchronized (LiveStreamTrace.class) {
                if (!valid(owner)) return;
                closeBegin = now();
                event(label() + " CLOSE begin");
            }
        }

        /**
         * A failed close is counted as an error and also as closed, since closed is set either
         * way.
         */
        public void closed(boolean success) {
            synchronized (LiveStreamTrace.class) {
                if (!valid(owner)) return;
                closed = now();
                closeFailed = !success;
                event(label() + (success ? " CLOSE returned" : " CLOSE threw")
                    + " bytes=" + bytes + " lateReadBytes=" + lateBytes);
            }
        }
    }

    // Monotonic millisecond clock.
    static LongSupplier clock = () -> System.nanoTime() / 1_000_000L;
    /**
     * Volatile so isRecording() and read() can check it without the lock.
     */
    private static volatile boolean recording;
    /**
     * Bumped by start() and clear(), invalidating every Session and Request created before.
     */
    private static volatile long capture;
    /**
     * Clock reading at start(); now() subtracts it so all times are relative to the capture.
     */
    private static long started;
    private static long selection;
    private static int dropped;
    private static String channel = "Live channel";
    private static String channelKey = "";
    private static final List<Session> sessions = new ArrayList<>();
    private static final ArrayDeque<String> events = new ArrayDeque<>();

    private LiveStreamTrace() {
    }

    /**
     * Turns recording off, bumps the capture number and resets the state, then turns it back on,
     * so nothing from the old capture can log in between.
     */
    public static synchronized void start() {
        recording = false;
        capture++;
        sessions.clear();
        events.clear();
        dropped = 0;
        selection = 0;
        channel = "Live channel";
        channelKey = "";
        started = clock.getAsLong();
        recording = true;
        event("CAPTURE START — tune A, then B; return here without pressing HOME");
    }

    /**
     * Leaves sessions and events in place so snapshot() still shows them.
     */
    public static synchronized void stop() {
        if (recording) event("CAPTURE STOP — later events are not recorded");
        recording = false;
    }

    /**
     * Like start() but leaves recording off and keeps the selection counter and channel name.
     */
    public static synchronized void clear() {
        recording = false;
        capture++;
        sessions.clear();
        events.clear();
        dropped = 0;
    }

    public static boolean isRecording() {
        return recording;
    }

    private static long now() {
        return clock.getAsLong() - started;
    }

    private static boolean valid(Session session) {
        return recording && session.captureId == capture;
    }

    /**
     * For example "News\tHD" becomes "News HD"; null or any value with "://" becomes the default
     * label.
     */
    private static String safeName(String value) {
        // URL-like names are replaced; control characters become spaces and
        // the result is capped at 70 characters.
        if (value == null || value.contains("://")) return "Live channel";
        String trimmed = value.replaceAll("[\\p{Cntrl}]", " ");
        return trimmed.substring(0, Math.min(trimmed.length(), 70));
    }

    /**
     * Callers hold the class lock; at 240 entries the oldest is evicted and counted, and
     * now()=1234 formats as "+0001234 ms".
     */
    private static void event(String text) {
        if (events.size() == 240) {
            events.removeFirst();
            dropped++;
        }
        events.addLast(String.format(Locale.US, "+%07d ms %s", now(), text));
    }

    /**
     * Only a changed key retires open sessions and advances the selection number; reselecting the
     * same key just logs it again.
     */
    public static synchronized void selected(String key, String name) {
        if (!recording) return;
        if (!key.equals(channelKey)) {
            long at = now();
            for (Session session : sessions) if (session.retiredAt < 0) session.retiredAt = at;
            selection++;
            channelKey = key;
            channel = safeName(name);
        }
        event("SELECT #" + selection + " " + channel);
    }

    /**
     * Switches channel first when the key differs, then assigns the source.
     */
    public static synchronized void begin(String mediaId, String format, String key, String name) {
        if (!recording) return;
        if (!key.equals(channelKey)) selected(key, name);
        begin(mediaId, format);
    }

    public static synchronized void begin(String mediaId, String format) {
        if (!recording) return;
        // At 16 sessions recording halts rather than evicting old ones.
        if (sessions.size() >= 16) {
            event("CAPTURE LIMIT: 16 source attempts; start a new capture for more");
            recording = false;
            return;
        }
        long at = now();
        // Every session still current is retired at the same instant, so at most one session is
        // current.
        for (Session old : sessions) if (old.retiredAt < 0) old.retiredAt = at;
        Session session = new Session(capture, sessions.size() + 1, selection,
            mediaId, channel, format);
        sessions.add(session);
        event(session.label() + " SOURCE ASSIGNED " + format);
    }

    /**
     * Returns the earliest session with that mediaId, or null when not recording.
     */
    public static synchronized Session find(String mediaId) {
        if (!recording) return null;
        for (Session session : sessions) if (session.mediaId.equals(mediaId)) return session;
        return null;
    }

    /**
     * Retires only if not already retired, keeping the earlier time, but logs the request either
     * way.
     */
    public static synchronized void ending(String mediaId) {
        Session session = find(mediaId);
        if (session == null) return;
        if (session.retiredAt < 0) {
            session.retiredAt = now();
        }
        event(session.label() + " STOP/CLEAR requested");
    }

    /**
     * Builds the report without changing any state, whether recording or stopped.
     */
    public static synchronized String snapshot() {
        StringBuilder report = new StringBuilder();
        report.append("SeldeVo Stream Diagnostics\n");
        report.append(recording ? "RECORDING" : "STOPPED")
            .append(" — local memory only\n");
        report.append("Read return = bytes delivered to player, not proof of wire arrival.\n")
            .append("Close return = client API completion, not XUI slot release.\n\n");
        for (Session session : sessions) {
            int unclosed = 0;
            int closeErrors = 0;
            long lastClose = -1;
            long lateBytes = 0;
            long lastLateRead = -1;
            int lateOpens = 0;
            for (Request request : session.requests) {
                if (request.closed < 0) unclosed++;
                if (request.closeFailed) closeErrors++;
                // Stays -1 when no request has closed.
                lastClose = Math.max(lastClose, request.closed);
                lateBytes += request.lateBytes;
                lastLateRead = Math.max(lastLateRead, request.lateLastRead);
                if (request.lateOpen) lateOpens++;
            }
            report.append(session.label()).append(" ").append(session.format).append("\n");
            report.append("  requests=").append(session.requests.size())
                .append(" unclosed=").append(unclosed)
                .append(" closeErrors=").append(closeErrors).append("\n");
            if (session.retiredAt >= 0) {
                report.append("  switched/stopped at +").append(session.retiredAt)
                    .append(" ms; late opens=").append(lateOpens).append("\n");
                // Shown only when all requests closed without error; clamped to 0 so a close
                // before retirement does not print a negative delay, e.g. retired at 5000 and last
                // close at 5300 prints 300 ms.
                if (!session.requests.isEmpty() && unclosed == 0 && closeErrors == 0) {
                    report.append("  latest close ")
                        .append(Math.max(0, lastClose - session.retiredAt))
                        .append(" ms after switch/stop\n");
                }
                report.append("  read bytes after switch/stop=").append(lateBytes);
                // A value of -1 means nothing was read after retirement, so no time is printed.
                if (lastLateRead >= 0) {
                    report.append("; last at +")
                        .append(lastLateRead - session.retiredAt).append(" ms");
                }
                report.append("\n");
            }
        }
        report.append("\nEVENTS (oldest first; ").append(dropped)
            .append(" older entries omitted)\n");
        for (String value : events) report.append(value).append("\n");
        return report.toString();
    }
}
