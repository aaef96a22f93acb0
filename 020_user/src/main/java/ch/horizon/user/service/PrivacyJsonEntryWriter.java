/*
 * Callback that writes one entry's JSON content to a Jackson generator.
 */
package ch.horizon.user.service;

import java.io.IOException;

import tools.jackson.core.JsonGenerator;

@FunctionalInterface
public interface PrivacyJsonEntryWriter {
    void write(JsonGenerator generator) throws IOException;
}
