/*
 * Restricts money-flow JSON uploads to a single file of at most 2,000,000 bytes per request,
 * overriding the limits Vaadin's upload handling reads; the callback receives the data in memory.
 */
package ch.horizon.ui.finance.view.flowdiagram;

import com.vaadin.flow.server.streams.InMemoryUploadCallback;
import com.vaadin.flow.server.streams.InMemoryUploadHandler;

/**
 * In-memory handler for the small JSON files accepted by the money-flow importer.
 */
final class MoneyFlowJsonUploadHandler extends InMemoryUploadHandler {
    private static final long MAXIMUM_FILE_BYTES = 2_000_000L;
    /**
     * The request limit is 1,048,576 bytes above the file limit, so the multipart framing around a
     * maximum-size file still fits.
     */
    private static final long MAXIMUM_REQUEST_BYTES = 3_048_576L;
    private static final long MAXIMUM_FILES = 1L;

    MoneyFlowJsonUploadHandler(InMemoryUploadCallback callback) {
        super(callback);
    }

    @Override
    public long getFileSizeMax() {
        return MAXIMUM_FILE_BYTES;
    }

    @Override
    public long getRequestSizeMax() {
        return MAXIMUM_REQUEST_BYTES;
    }

    @Override
    public long getFileCountMax() {
        return MAXIMUM_FILES;
    }
}
