package android.os;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.rules.ExternalResource;

/**
 * Puts aside the device files that this machine has at the given paths, so that each test sees
 * only the ones it writes, and puts them back afterwards.
 */
public class DeviceFiles extends ExternalResource {
    private final Path[] paths;
    private final Map<Path, byte[]> saved = new HashMap<>();

    public DeviceFiles(Path... paths) {
        this.paths = paths;
    }

    @Override
    protected void before() throws IOException {
        for (Path path : paths) {
            if (Files.exists(path)) {
                // Contents are held in memory until after(). A path that is absent now is not
                // recorded, so it stays absent afterwards.
                saved.put(path, Files.readAllBytes(path));
                Files.delete(path);
            }
        }
    }

    @Override
    protected void after() {
        try {
            for (Path path : paths) {
                // Deleting first removes any file a test created where the machine had none. Only
                // the saved files are then written back.
                Files.deleteIfExists(path);
            }
            for (Map.Entry<Path, byte[]> entry : saved.entrySet()) {
                Files.write(entry.getKey(), entry.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
