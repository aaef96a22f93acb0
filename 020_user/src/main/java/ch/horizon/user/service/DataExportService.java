/*
 * Builds a personal-data export as a ZIP of JSON entries, stages it in an owner-only temporary
 * file, and then copies it to the caller's stream. A case export first commits the case as RUNNING
 * in a new transaction of its own and takes a snapshot. It then writes the metadata, user and
 * security entries, followed by each contributor's entries. If the export fails, the case is
 * marked FAILED in another new transaction. The ZIP is first written pretty-printed and, if it
 * hits the byte cap, written again in compact form. An owner export skips case status entirely and
 * instead requires the authenticated user to match the owner by id and tenant.
 */
package ch.horizon.user.service;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.util.CurrentUserProvider;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.user.model.PrivacyCase;
import ch.horizon.user.model.PrivacyExportFormat;
import ch.horizon.user.model.PrivacyExportStatus;
import ch.horizon.user.model.User;
import ch.horizon.user.repository.PrivacyCaseRepository;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.ObjectWriter;

@Service
public class DataExportService {
    private static final Logger LOG = LoggerFactory.getLogger(DataExportService.class);
    /**
     * Default cap on the bytes written to the staged ZIP file; the public constructors use it,
     * while the package-private ones accept another value.
     */
    static final int MAX_EXPORT_ZIP_BYTES = 26_214_400;

    private final PrivacyCaseRepository privacyCaseRepository;
    private final Clock clock;
    /**
     * Null unless the autowired constructor was used, in which case writeReadOnlyOwnerExport can
     * never pass its owner check.
     */
    private final @Nullable CurrentUserProvider<User> currentUser;
    /**
     * Configured in the constructor to start a new transaction, so each status change commits on
     * its own and is kept even when the export then throws.
     */
    private final TransactionTemplate exportStatusTransactionTemplate;
    private final ObjectMapper objectMapper;
    /**
     * Tried first; the compact writer below is used only when the pretty ZIP exceeds the cap.
     */
    private final ObjectWriter prettyObjectWriter;
    private final ObjectWriter compactObjectWriter;
    /**
     * Contributors run in list order, each after the three fixed entries.
     */
    private final List<StreamingPrivacyDataExportContributor> exportContributors;
    private final int maxExportZipBytes;
    /**
     * When null, temporary files go to the platform's default temporary directory.
     */
    private final @Nullable Path tempDirectory;

    /**
     * Spring injection constructor and the only one that sets currentUser; it uses the default
     * size cap and the default temporary directory.
     */
    @Autowired
    public DataExportService(
        final PrivacyCaseRepository privacyCaseRepository,
        final Clock clock,
        final PlatformTransactionManager transactionManager,
        final ObjectMapper objectMapper,
        final List<StreamingPrivacyDataExportContributor> exportContributors,
        final CurrentUserProvider<User> currentUser
    ) {
        this(privacyCaseRepository, clock, transactionManager, objectMapper, exportContributors, MAX_EXPORT_ZIP_BYTES, null, currentUser);
    }

    /**
     * Leaves currentUser null, so owner exports made through an instance built here are refused.
     */
    public DataExportService(
        final PrivacyCaseRepository privacyCaseRepository,
        final Clock clock,
        final PlatformTransactionManager transactionManager,
        final ObjectMapper objectMapper,
        final List<StreamingPrivacyDataExportContributor> exportContributors
    ) {
        this(privacyCaseRepository, clock, transactionManager, objectMapper, exportContributors, MAX_EXPORT_ZIP_BYTES);
    }

    DataExportService(
        final PrivacyCaseRepository privacyCaseRepository,
        final Clock clock,
        final PlatformTransactionManager transactionManager,
        final ObjectMapper objectMapper,
        final List<StreamingPrivacyDataExportContributor> exportContributors,
        final int maxExportZipBytes
    ) {
        this(privacyCaseRepository, clock, transactionManager, objectMapper, exportContributors, maxExportZipBytes, null);
    }

    /**
     * Lets the caller choose the temporary directory; currentUser still stays null.
     */
    DataExportService(
        final PrivacyCaseRepository privacyCaseRepository,
        final Clock clock,
        final PlatformTransactionManager transactionManager,
        final ObjectMapper objectMapper,
        final List<StreamingPrivacyDataExportContributor> exportContributors,
        final int maxExportZipBytes,
        final @Nullable Path tempDirectory
    ) {
        this(privacyCaseRepository, clock, transactionManager, objectMapper, exportContributors, maxExportZipBytes, tempDirectory, null);
    }

    /**
     * Every constructor ends here; the status template and both JSON writers are derived from the
     * given manager and mapper.
     */
    private DataExportService(
        final PrivacyCaseRepository privacyCaseRepository,
        final Clock clock,
        final PlatformTransactionManager transactionManager,
        final ObjectMapper objectMapper,
        final List<StreamingPrivacyDataExportContributor> exportContributors,
        final int maxExportZipBytes,
        final @Nullable Path tempDirectory,
        final @Nullable CurrentUserProvider<User> currentUser
    ) {
        this.currentUser = currentUser;
        this.privacyCaseRepository = privacyCaseRepository;
        this.clock = clock;
        this.exportStatusTransactionTemplate = new TransactionTemplate(transactionManager);
        // With REQUIRES_NEW, RUNNING, COMPLETED, GENERATED and FAILED updates commit independently
        // even if a caller already has a transaction open.
        this.exportStatusTransactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        this.objectMapper = objectMapper;
        this.prettyObjectWriter = objectMapper.writerWithDefaultPrettyPrinter();
        this.compactObjectWriter = objectMapper.writer();
        // List.copyOf rejects null elements and fixes the contributor set at construction.
        this.exportContributors = List.copyOf(exportContributors);
        this.maxExportZipBytes = maxExportZipBytes;
        this.tempDirectory = tempDirectory;
    }

    /**
     * Buffers the whole export in memory; prefer {@link #writeJsonZipToStream(PrivacyCase, OutputStream)}.
     */
    @Deprecated(since = "1.0", forRemoval = false)
    @Transactional(propagation = Propagation.NEVER)
    public byte[] createJsonZip(final PrivacyCase privacyCase) {
        // Holds the whole ZIP on the heap, up to the size cap, before returning it.
        final var output = new ByteArrayOutputStream();
        writeJsonZipToStream(privacyCase, output);
        return output.toByteArray();
    }

    /**
     * Runs with no surrounding transaction. The case must already have an id and a verified
     * identity, and the ZIP is streamed only after RUNNING has committed. Any IO or runtime
     * failure during the ZIP step marks the case FAILED and is rethrown wrapped in
     * IllegalStateException. Completion is recorded separately through recordCompletedExport or
     * recordGeneratedExport.
     */
    @Transactional(propagation = Propagation.NEVER)
    public void writeJsonZipToStream(final PrivacyCase privacyCase, final OutputStream outputStream) {
        DemoAccess.checkWriteAllowed();
        // An unsaved case is rejected before any status change.
        final var privacyCaseId = Objects.requireNonNull(privacyCase.getId(), "Privacy case must be persisted before export.");
        // Failures here, such as a missing case or an unverified identity, propagate without a
        // FAILED record because they happen outside the try.
        final var snapshot = markExportRunning(privacyCaseId);
        try {
            writeZip(snapshot, outputStream);
        } catch (IOException | RuntimeException exception) {
            // Because the ZIP is fully built before it is copied, a size or contributor failure
            // leaves outputStream untouched; only a failure during the copy can leave partial
            // bytes in it.
            recordFailedExport(privacyCaseId, exception);
            throw new IllegalStateException("Failed to export privacy case data.", exception);
        }
    }

    /**
     * Exports only the owner's own user entry, fixed metadata and fixed security flags, with no
     * privacy case and no status tracking; contributors still run, with a null case id in the
     * context.
     */
    @Transactional(readOnly = true)
    public void writeReadOnlyOwnerExport(final User owner, final AppIdentifier app, final OutputStream output) {
        // Every id the context needs is checked up front, so an unsaved or tenant-less owner fails
        // with IllegalArgumentException before any access check.
        if (owner == null || owner.getId() == null || owner.getTenant() == null || owner.getTenant().getId() == null || app == null) {
            throw new IllegalArgumentException("Export requires a bound owner.");
        }
        // With no provider or no logged-in user, authenticated is null and the next check denies
        // access.
        final var authenticated = currentUser == null ? null : currentUser.get().orElse(null);
        // Both user id and tenant id must match; the same user id under another tenant is refused.
        if (authenticated == null || !Objects.equals(authenticated.getId(), owner.getId())
            || authenticated.getTenant() == null || !Objects.equals(authenticated.getTenant().getId(), owner.getTenant().getId())) {
            throw new AccessDeniedException("Export ist nur für das angemeldete eigene Konto erlaubt.");
        }
        final var now = LocalDateTime.now(clock);
        final var context = new PrivacyDataExportContext(null, owner.getId(), owner.getTenant().getId(), app, now);
        // Unlike a case export, the security entry here holds fixed login flags rather than
        // redacted user fields.
        final var snapshot = new PrivacyExportSnapshot(
            context,
            Map.of("appId", app.name(), "exportedAt", now),
            user(owner),
            Map.of("centralAuthentication", true, "localPasswordLogin", false)
        );
        // Only IOException is caught here; runtime exceptions from contributors propagate
        // unchanged.
        try {
            writeZip(snapshot, output);
        } catch (final IOException ex) {
            throw new IllegalStateException("Local data export failed.");
        }
    }

    /**
     * Package-private in-memory form of writeZip that goes through the same size cap and compact
     * fallback.
     */
    byte[] buildZip(final PrivacyExportSnapshot snapshot) throws IOException {
        final var buffer = new ByteArrayOutputStream();
        writeZip(snapshot, buffer);
        return buffer.toByteArray();
    }

    /**
     * The complete ZIP is built on disk before any byte reaches outputStream; the temporary file
     * is deleted in finally whether or not the copy succeeds.
     */
    void writeZip(final PrivacyExportSnapshot snapshot, final OutputStream outputStream) throws IOException {
        final Path zipFile = buildZipFile(snapshot);
        try (final var inputStream = Files.newInputStream(zipFile)) {
            inputStream.transferTo(outputStream);
        } finally {
            deleteTempZipFileQuietly(zipFile);
        }
    }

    /**
     * deleteIfExists treats an already-removed file as no error; other failures reach
     * deleteTempZipFileQuietly as IOException.
     */
    void deleteTempZipFile(final Path zipFile) throws IOException {
        Files.deleteIfExists(zipFile);
    }

    /**
     * Logs instead of throwing, so cleanup never replaces the result or exception already on its
     * way out.
     */
    private void deleteTempZipFileQuietly(final Path zipFile) {
        try {
            deleteTempZipFile(zipFile);
        } catch (final IOException exception) {
            StructuredLogEvent.operational("PRIVACY_EXPORT_TEMP_DELETE_FAILED", "privacy")
                .with(StructuredLogField.OPERATION, "delete_temp_zip")
                .logError(LOG, "Privacy export temporary file deletion failed", exception);
        }
    }

    /**
     * Makes up to two attempts. Example: if the pretty ZIP would pass the cap but the compact one
     * stays under it, the compact file is returned; the first attempt's file was already deleted
     * by the inner method. If both exceed the cap, the compact failure is wrapped with a message
     * naming the cap.
     */
    private Path buildZipFile(final PrivacyExportSnapshot snapshot) throws IOException {
        try {
            return buildZipFile(snapshot, prettyObjectWriter, true);
        } catch (final ExportSizeExceededException prettyException) {
            try {
                return buildZipFile(snapshot, compactObjectWriter, false);
            } catch (final ExportSizeExceededException compactException) {
                throw new ExportSizeExceededException(
                    "Privacy export exceeds maximum ZIP size of " + maxExportZipBytes + " bytes even after compact JSON fallback.", compactException);
            }
        }
    }

    private Path buildZipFile(
        final PrivacyExportSnapshot snapshot,
        final ObjectWriter objectWriter,
        final boolean prettyPrint
    ) throws IOException {
        // Each attempt writes to its own fresh file.
        final var zipFile = createRestrictedTempZipFile();
        try {
            // The ZIP writes through the bounded stream into the file, so the cap counts
            // compressed ZIP bytes, including the headers and the central directory that
            // ZipOutputStream writes on close.
            try (final var fileOutput = Files.newOutputStream(zipFile);
                 final var output = new BoundedOutputStream(fileOutput, maxExportZipBytes);
                 final var zip = new ZipOutputStream(output, StandardCharsets.UTF_8)) {
                addJsonEntry(zip, objectWriter, prettyPrint, "metadata.json", snapshot.metadata());
                addJsonEntry(zip, objectWriter, prettyPrint, "user.json", snapshot.user());
                addJsonEntry(zip, objectWriter, prettyPrint, "security.json", snapshot.security());
                // A single entry writer is shared by all contributors and carries this attempt's
                // pretty or compact choice.
                final PrivacyDataExportEntryWriter entryWriter = new ZipPrivacyDataExportEntryWriter(zip, prettyPrint);
                for (final StreamingPrivacyDataExportContributor contributor : exportContributors) {
                    contributor.writeEntries(snapshot.context(), entryWriter);
                }
                // The resources close, finishing the ZIP, before the path is returned; a size
                // overflow raised while closing still reaches the catch below.
                return zipFile;
            }
        } catch (IOException | RuntimeException exception) {
            // Removes the partial file before rethrowing, so a failed attempt leaves nothing
            // behind unless the deletion itself fails, which is only logged.
            deleteTempZipFileQuietly(zipFile);
            throw exception;
        }
    }

    /**
     * First tries to create the file atomically with rw------- permissions. File systems without
     * POSIX attributes make createTempFile throw UnsupportedOperationException, and the file is
     * then created plainly and restricted afterwards.
     */
    private Path createRestrictedTempZipFile() throws IOException {
        final FileAttribute<Set<PosixFilePermission>> ownerOnly = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"));
        try {
            return createTempZipFile(ownerOnly);
        } catch (final UnsupportedOperationException exception) {
            return createTempZipFileWithOwnerOnlyFallbackPermissions();
        }
    }

    /**
     * Package-private step that chooses between the configured directory and the default one.
     */
    Path createTempZipFile(final FileAttribute<Set<PosixFilePermission>> ownerOnly) throws IOException {
        return tempDirectory != null
            ? Files.createTempFile(tempDirectory, "privacy-export-", ".zip", ownerOnly)
            : Files.createTempFile("privacy-export-", ".zip", ownerOnly);
    }

    /**
     * If restricting permissions fails, the new file is deleted and the exception rethrown, so the
     * caller gets either a restricted file or an error.
     */
    private Path createTempZipFileWithOwnerOnlyFallbackPermissions() throws IOException {
        final Path zipFile = tempDirectory != null
            ? Files.createTempFile(tempDirectory, "privacy-export-", ".zip")
            : Files.createTempFile("privacy-export-", ".zip");
        try {
            restrictFallbackTempFilePermissions(zipFile);
            return zipFile;
        } catch (IOException | RuntimeException exception) {
            deleteTempZipFileQuietly(zipFile);
            throw exception;
        }
    }

    /**
     * Access is first removed for everyone, including the owner, and then re-granted to the owner
     * only. File systems without POSIX permissions refuse to remove read or execute access, so
     * only the write removal and the owner grants must report success, or the file is treated as
     * unusable.
     */
    void restrictFallbackTempFilePermissions(final Path zipFile) throws IOException {
        final var ioFile = zipFile.toFile();
        ioFile.setReadable(false, false);
        final boolean addedOwnerRead = ioFile.setReadable(true, true);
        final boolean removedWriteForAll = ioFile.setWritable(false, false);
        final boolean addedOwnerWrite = ioFile.setWritable(true, true);
        ioFile.setExecutable(false, false);
        // Example: a false result from setReadable(false, false) is tolerated, but a false result
        // from setWritable(false, false) makes restricted false and the file is rejected.
        final boolean restricted = addedOwnerRead
            && removedWriteForAll
            && addedOwnerWrite;
        if (!restricted) {
            final var permissionFailure = new IOException("Owner-only permissions are required for privacy export temporary files.");
            StructuredLogEvent.operational("PRIVACY_EXPORT_PERMISSION_RESTRICTION_FAILED", "privacy")
                .with(StructuredLogField.OPERATION, "restrict_temp_zip_permissions")
                .logError(LOG, "Privacy export temporary file permissions could not be fully restricted", permissionFailure);
            // Thrown after logging so the fallback creator deletes the file.
            throw permissionFailure;
        }
    }

    /**
     * Commits RUNNING and JSON_ZIP and clears any earlier failure message before any ZIP work
     * starts; the snapshot is taken in the same transaction from the case just saved, with
     * exportedAt read from the injected clock.
     */
    private PrivacyExportSnapshot markExportRunning(final Long privacyCaseId) {
        return exportStatusTransactionTemplate.execute(status -> {
            final var privacyCase = loadPrivacyCase(privacyCaseId);
            // Throwing here rolls this transaction back, so the case keeps its previous status and
            // no FAILED record is written.
            if (privacyCase.getIdentityVerifiedAt() == null) {
                throw new IllegalStateException("Identity must be verified before exporting personal data.");
            }
            privacyCase.setExportStatus(PrivacyExportStatus.RUNNING);
            privacyCase.setExportFormat(PrivacyExportFormat.JSON_ZIP);
            privacyCase.setExportFailureMessage(null);
            privacyCaseRepository.saveAndFlush(privacyCase);
            return snapshotFrom(privacyCase, LocalDateTime.now(clock));
        });
    }

    /**
     * Sets COMPLETED with the artifact reference and expiry in its own transaction; it does not
     * look at the current status first.
     */
    public void recordCompletedExport(final Long privacyCaseId, final String artifactReference, final LocalDateTime expiresAt) {
        DemoAccess.checkWriteAllowed();
        exportStatusTransactionTemplate.executeWithoutResult(status -> {
            final var privacyCase = loadPrivacyCase(privacyCaseId);
            privacyCase.setExportStatus(PrivacyExportStatus.COMPLETED);
            privacyCase.setExportArtifactReference(artifactReference);
            privacyCase.setExportExpiresAt(expiresAt);
            privacyCase.setExportFailureMessage(null);
            privacyCaseRepository.saveAndFlush(privacyCase);
        });
    }

    /**
     * GENERATED clears the artifact reference and expiry; returns the saved entity, or the loaded
     * one if saveAndFlush returned null.
     */
    public PrivacyCase recordGeneratedExport(final Long privacyCaseId) {
        DemoAccess.checkWriteAllowed();
        return exportStatusTransactionTemplate.execute(status -> {
            final var privacyCase = loadPrivacyCase(privacyCaseId);
            privacyCase.setExportStatus(PrivacyExportStatus.GENERATED);
            privacyCase.setExportArtifactReference(null);
            privacyCase.setExportExpiresAt(null);
            privacyCase.setExportFailureMessage(null);
            return Optional.ofNullable(privacyCaseRepository.saveAndFlush(privacyCase)).orElse(privacyCase);
        });
    }

    /**
     * Stores only the exception message, so an exception without a message leaves the failure
     * message null; it commits before writeJsonZipToStream rethrows.
     */
    private void recordFailedExport(final Long privacyCaseId, final Exception exception) {
        exportStatusTransactionTemplate.executeWithoutResult(status -> {
            final var privacyCase = loadPrivacyCase(privacyCaseId);
            privacyCase.setExportStatus(PrivacyExportStatus.FAILED);
            privacyCase.setExportFailureMessage(exception.getMessage());
            privacyCaseRepository.saveAndFlush(privacyCase);
        });
    }

    /**
     * A missing case becomes IllegalArgumentException carrying the id.
     */
    private PrivacyCase loadPrivacyCase(final Long privacyCaseId) {
        return privacyCaseRepository.findById(privacyCaseId)
            .orElseThrow(() -> new IllegalArgumentException("Privacy case not found: " + privacyCaseId));
    }

    /**
     * A null user or tenant gives null ids in the context and empty user and security maps rather
     * than an error.
     */
    private PrivacyExportSnapshot snapshotFrom(final PrivacyCase privacyCase, final LocalDateTime exportedAt) {
        final var user = privacyCase.getUser();
        final var tenant = privacyCase.getTenant();
        final var userId = user != null ? user.getId() : null;
        final var tenantId = tenant != null ? tenant.getId() : null;
        final var context = new PrivacyDataExportContext(
            privacyCase.getId(),
            userId,
            tenantId,
            privacyCase.getAppId(),
            exportedAt
        );
        return new PrivacyExportSnapshot(
            context,
            metadata(privacyCase, exportedAt),
            user(user),
            security(user)
        );
    }

    /**
     * Both prettyPrint and objectWriter come from the same attempt, so the generator and the value
     * writer agree on formatting.
     */
    private void addJsonEntry(
        final ZipOutputStream zip,
        final ObjectWriter objectWriter,
        final boolean prettyPrint,
        final String name,
        final Object content
    ) throws IOException {
        new ZipPrivacyDataExportEntryWriter(zip, prettyPrint)
            .writeJsonEntry(name, generator -> objectWriter.writeValue(generator, content));
    }

    /**
     * A LinkedHashMap allows null values such as a missing case type, which Map.of rejects, and it
     * keeps the JSON key order as caseId, caseType, appId, exportedAt.
     */
    private Map<String, Object> metadata(final PrivacyCase privacyCase, final LocalDateTime exportedAt) {
        final Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("caseId", privacyCase.getId());
        metadata.put("caseType", enumName(privacyCase.getCaseType()));
        metadata.put("appId", enumName(privacyCase.getAppId()));
        metadata.put("exportedAt", exportedAt);
        return metadata;
    }

    /**
     * Uses a LinkedHashMap for the same reason, since any profile field may be null.
     */
    private Map<String, Object> user(final @Nullable User user) {
        if (user == null) {
            return Map.of();
        }
        final Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("id", user.getId());
        payload.put("email", user.getEmail());
        payload.put("name", user.getName());
        payload.put("status", enumName(user.getStatus()));
        payload.put("language", user.getLanguage());
        payload.put("country", user.getCountry());
        payload.put("currency", enumName(user.getCurrency()));
        return payload;
    }

    /**
     * Secret fields are replaced by a fixed placeholder; only the two-factor flag carries a real
     * value.
     */
    private Map<String, Object> security(final @Nullable User user) {
        if (user == null) {
            return Map.of();
        }
        final Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("password", "[REDACTED]");
        payload.put("twoFactorEnabled", user.isTwoFactorEnabled());
        payload.put("twoFactorSecret", "[REDACTED]");
        payload.put("twoFactorRecoveryCodes", "[REDACTED]");
        return payload;
    }

    private @Nullable String enumName(final @Nullable Enum<?> value) {
        return value != null ? value.name() : null;
    }

    /**
     * Carries the export data from snapshot creation to ZIP writing; it is built either in
     * markExportRunning's transaction or directly for owner exports.
     */
    record PrivacyExportSnapshot(
        PrivacyDataExportContext context,
        Map<String, Object> metadata,
        Map<String, Object> user,
        Map<String, Object> security
    ) {
    }

    /**
     * Throws ExportSizeExceededException before any write that would pass maxBytes, so the file
     * never holds more than the cap. Example: with maxBytes 100 and 95 bytes written, a 6-byte
     * write throws and none of it reaches the delegate, while a 5-byte write succeeds.
     */
    private static class BoundedOutputStream extends OutputStream {
        private final OutputStream delegate;
        private final int maxBytes;
        /**
         * Held as a long, so the sum in ensureCapacity cannot overflow int.
         */
        private long writtenBytes;

        private BoundedOutputStream(final OutputStream delegate, final int maxBytes) {
            this.delegate = delegate;
            this.maxBytes = maxBytes;
        }

        @Override
        public void write(final int value) throws IOException {
            ensureCapacity(1);
            delegate.write(value);
            writtenBytes += 1;
        }

        @Override
        public void write(final byte[] bytes, final int offset, final int length) throws IOException {
            ensureCapacity(length);
            delegate.write(bytes, offset, length);
            writtenBytes += length;
        }

        private void ensureCapacity(final int additionalBytes) throws IOException {
            if (writtenBytes + additionalBytes > maxBytes) {
                throw new ExportSizeExceededException("Privacy export exceeds maximum ZIP size of " + maxBytes + " bytes.");
            }
        }

        @Override
        public void flush() throws IOException {
            delegate.flush();
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }
    }

    /**
     * As an IOException it passes through IO signatures, and buildZipFile catches this type
     * specifically to decide on the compact retry.
     */
    private static class ExportSizeExceededException extends IOException {
        private ExportSizeExceededException(final String message) {
            super(message);
        }

        private ExportSizeExceededException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Lets each entry's JSON generator be closed without closing the shared ZipOutputStream; close
     * only flushes.
     */
    private static class NonClosingOutputStream extends OutputStream {
        private final OutputStream delegate;

        private NonClosingOutputStream(final OutputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public void write(final int value) throws IOException {
            delegate.write(value);
        }

        @Override
        public void write(final byte[] bytes, final int offset, final int length) throws IOException {
            delegate.write(bytes, offset, length);
        }

        @Override
        public void flush() throws IOException {
            delegate.flush();
        }

        @Override
        public void close() throws IOException {
            flush();
        }
    }

    /**
     * Entry writer handed to contributors; each call validates the name, opens one ZIP entry,
     * writes one JSON value plus a newline, and closes the entry.
     */
    private class ZipPrivacyDataExportEntryWriter implements PrivacyDataExportEntryWriter {
        private final ZipOutputStream zip;
        private final boolean prettyPrint;

        private ZipPrivacyDataExportEntryWriter(final ZipOutputStream zip, final boolean prettyPrint) {
            this.zip = zip;
            this.prettyPrint = prettyPrint;
        }

        @Override
        public void writeJsonEntry(final String name, final PrivacyJsonEntryWriter writer) throws IOException {
            // The name is validated before the entry is opened, so a rejected name adds nothing to
            // the ZIP.
            zip.putNextEntry(new ZipEntry(validateZipEntryName(name)));
            final ObjectWriter entryWriter = prettyPrint ? prettyObjectWriter : compactObjectWriter;
            // Closing the generator flushes its buffered output into the current entry while the
            // ZIP stays open.
            try (final var generator = entryWriter.createGenerator(new NonClosingOutputStream(zip))) {
                writer.write(generator);
            } catch (final RuntimeException exception) {
                // Generator writes can surface an underlying IOException as the cause of an
                // unchecked exception; unwrapping the size exception lets buildZipFile see it and
                // retry in compact form.
                if (exception.getCause() instanceof ExportSizeExceededException sizeException) {
                    throw sizeException;
                }
                throw exception;
            }
            zip.write('\n');
            zip.closeEntry();
        }

        /**
         * Rejects absolute or navigating names: backslashes, a leading or trailing slash, a
         * drive-letter prefix, and empty, "." or ".." segments. Example: "orders/a.json" passes,
         * "orders//a.json" fails on its empty segment, "a/../b" fails on "..", and "C:x" fails the
         * drive pattern.
         */
        private String validateZipEntryName(final @Nullable String name) throws IOException {
            if (name == null || name.isBlank()) {
                throw new IOException("Privacy export ZIP entry name must not be blank.");
            }
            if (name.indexOf('\\') >= 0 || name.startsWith("/") || name.endsWith("/") || name.matches("^[A-Za-z]:.*")) {
                throw new IOException("Invalid privacy export ZIP entry name: " + name);
            }
            final String[] parts = name.split("/");
            for (String part : parts) {
                if (part.isBlank() || ".".equals(part) || "..".equals(part)) {
                    throw new IOException("Invalid privacy export ZIP entry name: " + name);
                }
            }
            return name;
        }
    }
}
