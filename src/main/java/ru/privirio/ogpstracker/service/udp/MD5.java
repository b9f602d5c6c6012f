/*
 * Computes MD5 digests of byte arrays and compares two digests.
 */
package ru.privirio.ogpstracker.service.udp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs the realtime datagrams.
 */
public class MD5 {
    /**
     * The 16-byte MD5 digest of the data.
     */
    public static byte[] getHash(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so the checked exception becomes an unchecked
            // one.
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    public static boolean isEqualsMD5Hashs(byte[] hash1, byte[] hash2) {
        // MessageDigest.isEqual requires equal lengths and every byte to match.
        return MessageDigest.isEqual(hash1, hash2);
    }
}
