/*
 * Checks that restrictFallbackTempFilePermissions does not throw when the file system refuses to
 * remove read or execute access. A File subclass plays that refusing file system, and a Path proxy
 * returns it from toFile while forwarding every other call to the real temporary zip's path.
 */
package ch.horizon.user.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import tools.jackson.databind.ObjectMapper;

class DataExportServiceTest {

    @Test
    void fallbackTempFileIsKeptWhereReadAndExecuteAccessCannotBeRemoved(@TempDir Path directory) throws Exception {
        DataExportService service = new DataExportService(null, null, null, new ObjectMapper(), List.of());
        File zip = Files.createFile(directory.resolve("privacy-export.zip")).toFile();
        // Like a file system without POSIX permissions: removing read or execute access is refused.
        File refusing = new File(zip.getPath()) {
            @Override
            public boolean setReadable(boolean readable, boolean ownerOnly) {
                // Removing read access reports failure; granting it still goes to the real file.
                return readable && super.setReadable(true, ownerOnly);
            }

            @Override
            public boolean setExecutable(boolean executable, boolean ownerOnly) {
                // Reports success only when granting, so every attempt to remove execute access
                // fails.
                return executable;
            }
        };
        Path path = (Path) Proxy.newProxyInstance(Path.class.getClassLoader(), new Class<?>[] {Path.class},
                (proxy, method, args) -> method.getName().equals("toFile") ? refusing : method.invoke(zip.toPath(), args));

        assertDoesNotThrow(() -> service.restrictFallbackTempFilePermissions(path));
    }
}
