package net.galveza.factum.classicachievement;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.CRC32;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Crash-safe {@code .properties} persistence.
 *
 * <p>Every write goes to a temporary file that is read back and verified before it
 * replaces the primary file; the previous readable primary is kept as {@code .bak}.
 * Values are checksummed so damaged files are detected on load.</p>
 *
 * <p>When the primary file is unreadable, a copy of it is kept as {@code .corrupt}
 * and the backup is restored if it is readable. If both are bad, the caller falls
 * back to defaults.</p>
 */
@Environment(EnvType.CLIENT)
final class SafeProperties {
    /** Written as a regular property; files without it are still accepted. */
    static final String CHECKSUM_KEY = "_checksum";
    /** Serializes writes and recovery. */
    private static final Object LOCK = new Object();

    @Environment(EnvType.CLIENT)
    record Loaded(Properties properties, boolean fromBackup, boolean primaryWasCorrupt) {
    }

    private SafeProperties() {
    }

    static Path backupPath(Path path) {
        return sibling(path, ".bak");
    }

    static Path tempPath(Path path) {
        return sibling(path, ".tmp");
    }

    static Path corruptPath(Path path) {
        return sibling(path, ".corrupt");
    }

    private static Path sibling(Path path, String suffix) {
        return path.resolveSibling(path.getFileName().toString() + suffix);
    }

    /** Atomically persists {@code props} to {@code path}, keeping the previous file as {@code .bak}. */
    static void store(Path path, Properties props, String comment) throws IOException {
        // The copy drops any incoming checksum key, so the new checksum covers only real values
        // and the caller's object is left untouched.
        Properties copy = new Properties();
        for (String key : props.stringPropertyNames()) {
            if (!CHECKSUM_KEY.equals(key)) {
                copy.setProperty(key, props.getProperty(key));
            }
        }
        // The checksum is computed before its own key is added, which matches readRaw removing it
        // before recomputing.
        copy.setProperty(CHECKSUM_KEY, checksum(copy));

        synchronized (LOCK) {
            Path parent = path.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Path tmp = tempPath(path);
            Path bakTmp = sibling(path, ".bak.tmp");
            try {
                try (FileOutputStream out = new FileOutputStream(tmp.toFile())) {
                    copy.store(out, comment);
                    out.flush();
                    // sync forces the bytes to the device before the file is verified and renamed
                    // over the primary.
                    out.getFD().sync();
                }
                // Validate the bytes on disk and rotate the validated backup before the primary is replaced.
                if (readRaw(tmp) == null) {
                    throw new IOException("Verification of freshly written config failed: " + tmp);
                }
                // Only a readable primary becomes the backup, so a damaged file never replaces a
                // good .bak. Going through .bak.tmp lets the move swap it in one step.
                if (Files.exists(path) && readRaw(path) != null) {
                    Files.copy(path, bakTmp, StandardCopyOption.REPLACE_EXISTING);
                    move(bakTmp, backupPath(path));
                }
                // The primary is replaced last. Any earlier failure leaves it as it was.
                move(tmp, path);
            } catch (IOException | RuntimeException e) {
                deleteQuietly(tmp);
                deleteQuietly(bakTmp);
                throw e;
            }
        }
    }

    /**
     * Loads properties with corruption recovery. Never throws: when both the file and
     * its backup are unusable, {@code properties} is {@code null} and {@code fromBackup=false}
     * so the caller falls back to defaults.
     */
    static Loaded load(Path path) {
        synchronized (LOCK) {
            try {
                boolean primaryExists = Files.exists(path);
                // A zero-byte file, an I/O error and a checksum mismatch all read as null here.
                Properties primary = primaryExists ? readRaw(path) : null;
                if (primary != null) {
                    return new Loaded(primary, false, false);
                }

                Path bak = backupPath(path);
                Properties backup = Files.exists(bak) ? readRaw(bak) : null;

                // Keep a copy of the unreadable file for diagnosis.
                if (primaryExists) {
                    try {
                        // The .corrupt copy is overwritten each time. Failing to make it does not
                        // stop recovery.
                        Files.copy(path, corruptPath(path), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException ignored) {
                    }
                }

                if (backup != null) {
                    try {
                        Path tmp = tempPath(path);
                        // Restoring through a temp file and a move means the primary is never left
                        // half-copied.
                        Files.copy(bak, tmp, StandardCopyOption.REPLACE_EXISTING);
                        move(tmp, path);
                    } catch (IOException ignored) {
                        // Reading still succeeded; the primary stays unrestored.
                    }
                    // primaryWasCorrupt is true only when a primary file existed. A missing
                    // primary with a good backup gives fromBackup true and primaryWasCorrupt
                    // false.
                    return new Loaded(backup, true, primaryExists);
                }
                return new Loaded(null, false, primaryExists);
            } catch (RuntimeException e) {
                // Never let persistence recovery crash the game; defaults are the fallback.
                return new Loaded(null, false, false);
            }
        }
    }

    static String checksum(Properties p) {
        CRC32 crc = new CRC32();
        // Keys are sorted so the checksum does not depend on the Properties hash order. The zero
        // byte after each key and value keeps "ab"+"c" distinct from "a"+"bc".
        for (String key : new TreeSet<>(p.stringPropertyNames())) {
            if (CHECKSUM_KEY.equals(key)) {
                continue;
            }
            crc.update(key.getBytes(StandardCharsets.UTF_8));
            crc.update(0);
            crc.update(p.getProperty(key, "").getBytes(StandardCharsets.UTF_8));
            crc.update(0);
        }
        // Unpadded hex, compared as a string against a value built the same way.
        return Long.toHexString(crc.getValue());
    }

    private static Properties readRaw(Path path) {
        // java.util.Properties is lenient and rarely throws, so a zero-byte file is
        // rejected explicitly and damaged content is caught by the checksum.
        try {
            // A missing file makes Files.size throw, which the catch below turns into null.
            if (Files.size(path) == 0L) {
                return null;
            }
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(path)) {
                p.load(in);
            }
            String stored = p.getProperty(CHECKSUM_KEY);
            if (stored == null) {
                return p;  // Saves without a checksum are accepted as they are.
            }
            p.remove(CHECKSUM_KEY);
            if (stored.equals(checksum(p))) {
                return p;
            }
            return null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void move(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }
}
