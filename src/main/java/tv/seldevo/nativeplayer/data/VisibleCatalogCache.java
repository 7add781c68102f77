/*
 * Keeps a read-only filtered view of a list and rebuilds it only when the list instance or the
 * caller's revision number changes.
 */
package tv.seldevo.nativeplayer.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Caches the visible catalog subset for one source list and revision. */
public final class VisibleCatalogCache<T> {
    public interface Filter<T> {
        boolean isVisible(T value);
    }

    private List<T> source;
    private long revision;
    private List<T> visible;

    public List<T> get(List<T> values, long sourceRevision, Filter<T> filter) {
        // The list is compared by identity, so edits made in place go unseen unless the revision
        // also changes.
        if (source == values && revision == sourceRevision && visible != null) return visible;
        ArrayList<T> next = new ArrayList<>(values.size());
        for (T value : values) if (filter.isVisible(value)) next.add(value);
        source = values;
        revision = sourceRevision;
        visible = Collections.unmodifiableList(next);
        return visible;
    }

    /**
     * Revision is kept, but with visible null the next get() always rebuilds.
     */
    public void clear() {
        source = null;
        visible = null;
    }
}
