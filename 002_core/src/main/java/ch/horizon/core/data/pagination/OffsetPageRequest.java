/*
 * Pages by a raw row offset and a row count rather than by a page index, so a query can start at
 * any row. The constructor checks and normalises its inputs. Every navigation method returns a new
 * immutable instance that keeps the same limit and sort.
 */
package ch.horizon.core.data.pagination;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * A {@link Pageable} that starts at an arbitrary offset, as lazy grids hand over offset and limit
 * rather than a page number.
 */
public class OffsetPageRequest implements Pageable, Serializable {

    private final long offset;
    private final int limit;
    private final Sort sort;

    public OffsetPageRequest(long offset, int limit, Sort sort) {
        if (offset < 0) {
            throw new IllegalArgumentException("Offset must not be negative");
        }
        if (limit < 1) {
            throw new IllegalArgumentException("Limit must be at least one");
        }
        this.offset = offset;
        this.limit = limit;
        // A null sort is stored as unsorted, so equals can call sort.equals without a null check,
        // and a null sort equals an explicit unsorted one.
        this.sort = sort == null ? Sort.unsorted() : sort;
    }

    @Override
    public int getPageNumber() {
        // Integer division truncates, so an unaligned offset maps to the page that contains it:
        // offset 25 with limit 10 gives page 2.
        return (int) (offset / limit);
    }

    @Override
    public int getPageSize() {
        return limit;
    }

    @Override
    public long getOffset() {
        return offset;
    }

    @Override
    public Sort getSort() {
        return sort;
    }

    @Override
    public Pageable next() {
        return new OffsetPageRequest(offset + limit, limit, sort);
    }

    @Override
    public Pageable previousOrFirst() {
        // Steps back one limit without snapping to a page boundary, so 25 becomes 15; with less
        // than a full limit before it, offset 5 falls to first().
        return hasPrevious() ? new OffsetPageRequest(Math.max(0, offset - limit), limit, sort) : first();
    }

    @Override
    public Pageable first() {
        return new OffsetPageRequest(0, limit, sort);
    }

    @Override
    public Pageable withPage(int pageNumber) {
        // Unlike next and previousOrFirst, this aligns to a page boundary: page 3 with limit 10
        // starts at 30. The long cast keeps a large page number times the limit from overflowing
        // int.
        return new OffsetPageRequest((long) pageNumber * limit, limit, sort);
    }

    @Override
    public boolean hasPrevious() {
        // True only when at least a full limit of rows lies before the offset.
        return offset >= limit;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OffsetPageRequest that
                && offset == that.offset && limit == that.limit && sort.equals(that.sort);
    }

    @Override
    public int hashCode() {
        return Objects.hash(offset, limit, sort);
    }
}
