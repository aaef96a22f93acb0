package ch.horizon.core.data.base.domain;

import java.util.Set;

/**
 * Batch resolution of {@code Named} references.
 */
public class EntityReferenceSearch extends BaseSearch{

    /** Prevents an unbounded IN-clause in resolution SQL. */
    public static final int MAX_IDS = 256;

    private final Set<Long> ids;

    /**
     * A batch of exactly 256 ids is accepted and 257 is rejected. The size is checked before the
     * set is copied.
     */
    public EntityReferenceSearch(Set<Long> ids) {
        if (ids.size() > MAX_IDS) {
            throw new IllegalArgumentException("Reference batch exceeds the allowed size.");
        }
        // The copy is immutable and rejects null elements with a NullPointerException.
        this.ids = Set.copyOf(ids);
    }

    public Set<Long> getIds() {
        return ids;
    }

}
