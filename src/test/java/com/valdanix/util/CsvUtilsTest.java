/*
 * Writes a two-row CSV into a temp folder and reads it back with CsvUtils, both as a list and as
 * an iterator. Header names map to fields. It checks that an iterator closed before the end
 * releases its file handle, and that a missing file gives null from both entry points.
 */
package com.valdanix.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdanix.util.csv.CsvUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvUtilsTest {

    /**
     * Private fields with no setters, so CsvUtils must fill the fields directly by header name.
     */
    public static class Device {
        private String name;
        private int port;
    }

    @Test
    void csvRowsBecomeBeans(@TempDir Path dir) throws Exception {
        File file = Files.writeString(dir.resolve("devices.csv"), "name,port\npump,502\nvalve,503\n").toFile();

        assertThat(CsvUtils.getList(file, Device.class)).extracting(d -> d.name + ":" + d.port)
                .containsExactly("pump:502", "valve:503");
        Iterator<Device> iterator = CsvUtils.getIterator(file, Device.class);
        assertThat(iterator.next().name).isEqualTo("pump");
        assertThat(iterator.next().port).isEqualTo(503);
        assertThat(iterator.hasNext()).isFalse();
        // Reads one row and then closes early through try-with-resources, which must free the
        // file.
        try (CsvUtils.CsvIterator<Device> early = CsvUtils.getIterator(file, Device.class)) {
            early.next();
        }
        // Zero means nothing in this process still has devices.csv open, including the iterator
        // that was read to its end.
        assertThat(openHandles(file)).isZero();

        assertThat(CsvUtils.getList(dir.resolve("missing.csv").toFile(), Device.class)).isNull();
        assertThat(CsvUtils.getIterator(dir.resolve("missing.csv").toFile(), Device.class)).isNull();
    }

    private static long openHandles(File file) throws Exception {
        Path real = file.toPath().toRealPath();
        // Lists this process's file descriptors, which exist only on Linux.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (Exception gone) {
                    return false;
                }
            }).count();
        }
    }
}
