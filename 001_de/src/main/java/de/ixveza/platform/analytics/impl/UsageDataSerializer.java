package de.ixveza.platform.analytics.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes to/reads from cached Usage events.
 */
public class UsageDataSerializer {

    private static final Log log = LogFactory.getLog(UsageDataSerializer.class);

    /**
     * The key algorithm used for encryption.
     */
    private static final String CIPHER_KEY_TYPE = "AES";
    /**
     * The cipher used for encryption.
     */
    private static final String CIPHER_TYPE = "AES/ECB/PKCS5Padding";

    private SecretKeySpec secretKey;

    private Cipher encryptionCipher;

    private Cipher decryptionCipher;

    private File localFilestore;

    /**
     * @param localFilestore The {@link File} to which data is encrypted/decrypted.
     */
    public UsageDataSerializer(File localFilestore) {
        this.localFilestore = localFilestore;
    }

    /**
     * Writes the given UsageEventCache to disk. Existing data is overwritten without warning.  Any
     * failures are logged internally.
     *
     * @param toSerialize the data to serialize.
     */
    public synchronized void writeToDisk(UsageEventCache toSerialize) {
        try {
            File localFilestore = localFilestore(true);
            try (FileOutputStream fos = new FileOutputStream(localFilestore);
                 CipherOutputStream encStream = new CipherOutputStream(fos, getEncryptionCipher());
                 ObjectOutputStream oos = createObjectOutputStream(encStream)) {

                oos.writeObject(toSerialize);
            }
        } catch (Exception e) {
            log.error("Could not write usage event cache to filesystem.", e);
        }
    }

    /**
     * Creates the output stream.
     * @param stream the stream to whrite to
     * @return the object output stream
     * @throws IOException if there is a error creating the stream
     */
    protected ObjectOutputStream createObjectOutputStream(OutputStream stream) throws IOException {
        return new ObjectOutputStream(stream);
    }

    /**
     * Reads the last serialized UsageEventCache from disk.  If none is currently available, null
     * is returned. Any failures are logged internally.
     *
     * @return the previously serialized cache
     */
    public synchronized UsageEventCache readFromDisk() {
        UsageEventCache loaded = null;
        File localFilestore = null;
        try {
            localFilestore = localFilestore(false);
            if (!localFilestore.exists()) {
                return null;  // Nothing to deserialize
            }
            try (FileInputStream fis = new FileInputStream(localFilestore);
                 CipherInputStream decStream = new CipherInputStream(fis,
                         getDecryptionCipher());
                 ObjectInputStream ois = createObjectInputStream(decStream)) {

                loaded = (UsageEventCache) ois.readObject();
            }
        } catch (Exception e) {
            log.error("Could not read persistent usage event cache from filesystem.", e);
            return null; // skip it.
        }
        if (loaded != null && !loaded.isEmpty()) {
            localFilestore.delete();
        }

        return loaded;
    }

    /**
     * Creates the object input stream to read from.
     * @param stream the stream to read from
     * @return the object input stream
     * @throws IOException if there is a error creating the stream
     */
    protected ObjectInputStream createObjectInputStream(InputStream stream) throws IOException {
        return new ObjectInputStream(stream);
    }

    /**
     * Obtains the File to which UsageEventCaches are serialized.
     *
     * @param createIfNeeded causes a file to be created automatically if it doesn't already exist.
     * @return the File
     * @throws IOException if we needed to try to create the file and this failed.
     */
    private File localFilestore(boolean createIfNeeded) throws IOException {
        if (!localFilestore.exists() && createIfNeeded) {
            localFilestore.createNewFile();
        }
        return localFilestore;
    }

    private Cipher getEncryptionCipher() throws Exception {
        if (encryptionCipher == null) {
            encryptionCipher = getCipher(Cipher.ENCRYPT_MODE);
        }
        return encryptionCipher;
    }

    private Cipher getDecryptionCipher() throws Exception {
        if (decryptionCipher == null) {
            decryptionCipher = getCipher(Cipher.DECRYPT_MODE);
        }
        return decryptionCipher;
    }

    private Cipher getCipher(int mode) throws Exception {
        final Cipher cipher = Cipher.getInstance(CIPHER_TYPE);
        cipher.init(mode, getSecretKey());
        return cipher;
    }

    private SecretKey getSecretKey() throws UnsupportedEncodingException {
        if (secretKey == null) {
            secretKey = new SecretKeySpec("PLACEHOLDER_KEY!".getBytes(StandardCharsets.UTF_8.name()), CIPHER_KEY_TYPE);
        }
        return secretKey;
    }

}
