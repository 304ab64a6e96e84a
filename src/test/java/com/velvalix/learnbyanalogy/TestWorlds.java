package com.velvalix.learnbyanalogy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import stubhost.Host;

/**
 * Starts the host's small world in a fresh folder under the test working directory. The mod itself
 * loads once per JVM, so its config folder is the first world's.
 */
public final class TestWorlds {
    private TestWorlds() {
    }

    public static Path newRunDir() {
        try {
            return Files.createTempDirectory(Path.of("").toAbsolutePath(), "world");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Host start() {
        return Host.start(newRunDir());
    }
}
