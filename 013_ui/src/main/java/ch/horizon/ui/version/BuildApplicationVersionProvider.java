/*
 * Builds the version info once, when Spring creates the bean, from optional Spring Boot build
 * properties and the K_REVISION setting, and returns that same instance on every call. Any piece
 * that is absent falls back to "local".
 */
package ch.horizon.ui.version;

import java.util.Optional;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Service;

@Service
public class BuildApplicationVersionProvider implements ApplicationVersionProvider {

    private static final String SOURCE_REVISION_PROPERTY = "source-revision";

    private final ApplicationVersionInfo versionInfo;

    public BuildApplicationVersionProvider(ObjectProvider<BuildProperties> buildPropertiesProvider,
                                           @Value("${K_REVISION:local}") String runtimeRevision) {
        // getIfAvailable yields null without a BuildProperties bean; then the version is "local"
        // and the build time is empty.
        final BuildProperties buildProperties = buildPropertiesProvider.getIfAvailable();
        final String version = buildProperties == null ? ApplicationVersionInfo.LOCAL_REVISION : buildProperties.getVersion();
        final String sourceRevision = resolveSourceRevision(buildProperties);
        final String revision = resolveRevision(runtimeRevision, sourceRevision);
        // The four-argument constructor is used, so the already resolved source hash is kept
        // rather than parsed from the revision.
        this.versionInfo = new ApplicationVersionInfo(version,
                revision,
                sourceRevision,
                Optional.ofNullable(buildProperties == null ? null : buildProperties.getTime()));
    }

    @Override
    public ApplicationVersionInfo getVersionInfo() {
        return versionInfo;
    }

    private static String resolveRevision(String runtimeRevision, String sourceRevision) {
        // A real runtime revision wins; blank or any-case "local" falls back to the source hash,
        // so an unset K_REVISION shows the build's commit.
        if (runtimeRevision == null || runtimeRevision.isBlank() || ApplicationVersionInfo.LOCAL_REVISION.equalsIgnoreCase(runtimeRevision)) {
            return sourceRevision;
        }
        return runtimeRevision;
    }

    private static String resolveSourceRevision(BuildProperties buildProperties) {
        if (buildProperties != null) {
            final String sourceRevision = buildProperties.get(SOURCE_REVISION_PROPERTY);
            // Only a 7 to 40 hex-digit value is accepted; anything else, or null, becomes "local".
            if (ApplicationVersionInfo.isSourceRevision(sourceRevision)) {
                return sourceRevision;
            }
        }

        return ApplicationVersionInfo.LOCAL_REVISION;
    }
}
