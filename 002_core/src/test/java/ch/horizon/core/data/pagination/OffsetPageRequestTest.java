/*
 * Checks OffsetPageRequest navigation from an offset that is not a multiple of the limit, its
 * equality rules, and the constructor's rejection of bad arguments.
 */
package ch.horizon.core.data.pagination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Sort;

class OffsetPageRequestTest {

    private static final Sort SORT = Sort.by("name");

    @Test
    void navigationKeepsUnalignedOffsetsLimitAndSort() {
        OffsetPageRequest request = new OffsetPageRequest(25, 10, SORT);

        assertEquals(2, request.getPageNumber());
        assertEquals(new OffsetPageRequest(35, 10, SORT), request.next());
        // Stepping back keeps the misalignment: 25 minus 10 is 15, not the start of page 1.
        assertEquals(new OffsetPageRequest(15, 10, SORT), request.previousOrFirst());
        assertEquals(new OffsetPageRequest(30, 10, SORT), request.withPage(3));
        OffsetPageRequest nearStart = new OffsetPageRequest(5, 10, SORT);
        assertFalse(nearStart.hasPrevious());
        // Offset 5 is less than a full limit, so previousOrFirst falls back to offset 0.
        assertEquals(new OffsetPageRequest(0, 10, SORT), nearStart.previousOrFirst());
        assertEquals(new OffsetPageRequest(0, 10, Sort.unsorted()), new OffsetPageRequest(0, 10, null));
        // Sort is part of equality, so the same offset and limit differ once the sort differs.
        assertNotEquals(request, new OffsetPageRequest(25, 10, Sort.unsorted()));
    }

    @Test
    void negativeOffsetOrLimitBelowOneIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> new OffsetPageRequest(-1, 10, SORT));
        assertThrows(IllegalArgumentException.class, () -> new OffsetPageRequest(0, 0, SORT));
    }
}
