/*
 * Accepts a named export entry whose JSON body the callback writes.
 */
package ch.horizon.user.service;

import java.io.IOException;

public interface PrivacyDataExportEntryWriter {
    void writeJsonEntry(String name, PrivacyJsonEntryWriter entryWriter) throws IOException;
}
