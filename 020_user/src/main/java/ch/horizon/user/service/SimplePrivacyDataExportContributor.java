/*
 * Lets a contributor return its export as a map. The default writeEntries writes each map entry as
 * one named JSON entry, serialized with Jackson's writePOJO.
 */
package ch.horizon.user.service;

import java.io.IOException;
import java.util.Map;

public interface SimplePrivacyDataExportContributor extends StreamingPrivacyDataExportContributor {

    Map<String, Object> export(PrivacyDataExportContext context);

    @Override
    default void writeEntries(
        PrivacyDataExportContext context,
        PrivacyDataExportEntryWriter entryWriter
    ) throws IOException {
        for (Map.Entry<String, Object> entry : export(context).entrySet()) {
            entryWriter.writeJsonEntry(
                entry.getKey(),
                generator -> generator.writePOJO(entry.getValue()));
        }
    }
}
