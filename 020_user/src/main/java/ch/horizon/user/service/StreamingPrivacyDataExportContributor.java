/*
 * Contract for export contributors that stream named JSON entries into the writer.
 */
package ch.horizon.user.service;

import java.io.IOException;

public interface StreamingPrivacyDataExportContributor {
    void writeEntries(
        PrivacyDataExportContext context,
        PrivacyDataExportEntryWriter entryWriter
    ) throws IOException;
}
