package android.os;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VPDJniTest {
    static {
        System.setProperty("vpd.vendorid", "0x01A2");
    }

    private static final Path VENDOR = Paths.get("/mnt/fc/vpd/SN_KEY_01A2");
    private static final Path ZEROS = Paths.get("/mnt/fc/vpd/SN_KEY_0000");
    private static final Path PLAIN = Paths.get("/mnt/fc/vpd/SN_KEY");

    private final Map<Path, byte[]> saved = new HashMap<>();

    @Before
    public void setUp() throws IOException {
        // put aside the files that this machine has, so that each test sees only its own
        for (Path path : new Path[] {VENDOR, ZEROS, PLAIN}) {
            if (Files.exists(path)) {
                saved.put(path, Files.readAllBytes(path));
                Files.delete(path);
            }
        }
    }

    @After
    public void tearDown() throws IOException {
        for (Path path : new Path[] {VENDOR, ZEROS, PLAIN}) {
            Files.deleteIfExists(path);
        }
        for (Map.Entry<Path, byte[]> entry : saved.entrySet()) {
            Files.write(entry.getKey(), entry.getValue());
        }
    }

    private static byte[] write(Path path, int length, char fill) throws IOException {
        Files.createDirectories(path.getParent());
        byte[] content = new byte[length];
        Arrays.fill(content, (byte) fill);
        Files.write(path, content);
        return content;
    }

    @Test
    public void readsTheVendorKeyFileWhole() throws IOException {
        byte[] key = write(VENDOR, 1300, 'v');
        write(ZEROS, 10, 'z');
        assertArrayEquals(key, new VPDJni().readSN());
    }

    @Test
    public void fallsBackToSnKey0000ThenSnKey() throws IOException {
        byte[] zeros = write(ZEROS, 10, 'z');
        byte[] plain = write(PLAIN, 10, 'p');
        assertArrayEquals(zeros, new VPDJni().readSN());

        Files.delete(ZEROS);
        assertArrayEquals(plain, new VPDJni().readSN());
    }

    @Test
    public void withNoKeyFileReturnsNull() {
        assertNull(new VPDJni().readSN());
    }
}
