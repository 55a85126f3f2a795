/*
 * Keeps one client id in a fixed file inside a given directory, stored as the 16 raw bytes of a
 * UUID rather than as text. Each read and write runs under a MarkerFile lock on that file, so
 * processes sharing the directory don't interleave. Loading returns null on any missing directory,
 * unreadable file, lock timeout or wrong byte count. Safe creation reuses a non-empty stored id or
 * writes a fresh random one, while saving overwrites the stored id.
 */
package de.ixveza.platform.commons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CidUtils
{
    private static final Log log = LogFactory.getLog(CidUtils.class);

    public static final String CIDFILE_NAME = "model.cid";

    public static String createNewCid() {
        return UUID.randomUUID().toString();
    }


    public static String loadGoogleAnalyticsCid(File cidFileDirectory) {
        File cidFile = getCidFile(cidFileDirectory);
        if (cidFile == null || !cidFile.canRead()) {
            return null;
        }

        byte[] cidBytes;
        // Passing true makes lock return null if the file vanished before the lock was won; it
        // waits at most 1200 ms and treats a marker older than 1000 ms as stale.
        try (MarkerFile ignored = MarkerFile.lock(cidFile, true, 1000L, 1200L)) {
            // The file may have changed while waiting for the lock, so readability is checked
            // again under it.
            if (ignored == null || !cidFile.canRead()) {
                return null;
            }

            cidBytes = Files.readAllBytes(cidFile.toPath());
        } catch (Exception ex) {
            log.warn("Failed to load CID from file", ex);
            return null;
        }

        try {
            // A file whose length is not 16 bytes makes bytesToUuid throw, which is logged and
            // yields null.
            return bytesToUuid(cidBytes);
        } catch (IllegalArgumentException e) {
            log.warn("Failed to save CID: unexpected format", e);
        }

        return null;
    }


    public static String safeCreateCid(File cidFileDirectory) {
        File cidFile = getCidFile(cidFileDirectory);
        if (cidFile == null) {
            return null;
        }

        // Passing false lets the lock be taken while the file does not yet exist, which first
        // creation needs.
        try (MarkerFile ignored = MarkerFile.lock(cidFile, false, 1000L, 1200L)) {
            if (cidFile.exists()) {
                byte[] currentCidBytes = Files.readAllBytes(cidFile.toPath());
                // An empty file counts as absent and is overwritten; a non-empty file of the wrong
                // length throws, is logged below, and returns null without being overwritten.
                if (currentCidBytes != null && currentCidBytes.length > 0) {
                    return bytesToUuid(currentCidBytes);
                }
            }

            ByteBuffer createdCid = ByteBuffer.wrap(uuidToBytes(createNewCid()));
            try (OutputStream out = new FileOutputStream(cidFile); WritableByteChannel channel = Channels.newChannel(out)) {
                channel.write(createdCid);
            }
            // array() returns the whole backing array regardless of the position left by write, so
            // this decodes the id just written.
            return bytesToUuid(createdCid.array());
        } catch (IllegalArgumentException e) {
            log.warn("Failed to save CID: unexpected format", e);
        } catch (Exception ex) {
            log.warn("Failed to save CID to file", ex);
        }

        return null;
    }


    public static void saveGoogleAnalyticsCid(File cidFileDirectory, String googleAnalyticsCid) {
        File cidFile = getCidFile(cidFileDirectory);
        if (cidFile == null) {
            return;
        }

        ByteBuffer bytes;
        try {
            // Parsing happens before locking, so a malformed id never touches the file.
            bytes = ByteBuffer.wrap(uuidToBytes(googleAnalyticsCid));
        } catch (IllegalArgumentException e) {
            log.warn("Failed to save CID: unexpected format", e);
            return;
        }

        try (MarkerFile ignored = MarkerFile.lock(cidFile, false, 1000L, 1200L)) {
            try (OutputStream out = new FileOutputStream(cidFile); WritableByteChannel channel = Channels.newChannel(out)) {
                channel.write(bytes);
            }
        } catch (Exception ex) {
            log.warn("Failed to save CID to file", ex);
        }
    }

    public static File getCidFile(File cidFileDirectory) {
        // A null directory throws NullPointerException here; a path that is not a directory yields
        // null.
        if (!cidFileDirectory.isDirectory()) {
            return null;
        }

        File cidFile = new File(cidFileDirectory, CIDFILE_NAME);

        return cidFile;
    }

    /**
     * UUID.fromString throws IllegalArgumentException on malformed text; the buffer is big-endian,
     * so the most significant 8 bytes come first.
     */
    public static byte[] uuidToBytes(String cid) {
        UUID uuid = UUID.fromString(cid);

        byte[] uuidBytes = new byte[16];
        ByteBuffer bb = ByteBuffer.wrap(uuidBytes);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return uuidBytes;
    }

    public static String bytesToUuid(byte[] bytes) {
        if(bytes.length != 16) {
            throw new IllegalArgumentException();
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        Long high = byteBuffer.getLong();
        Long low = byteBuffer.getLong();
        return new UUID(high, low).toString();
    }
}
