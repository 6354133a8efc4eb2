/*
 * Offers static RSA helpers: encrypting a message with a PKCS8 private key read from a file,
 * loading a private key from a JKS keystore, and computing a digest or a signature whose algorithm
 * is chosen by an environment variable. The methods keep no state between calls. File-based
 * encryption returns null on any failure, while the other methods pass their exceptions to the
 * caller.
 */
package com.dorvovia.pubsub.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

/** Class that provides cryptographic services. */
class SpCryptUtils {

    // Encrypts the message with the PKCS8 RSA private key read from the file,
    // returning it Base64 encoded with a line break every 64 characters.
    static String encryptMessageUsingPrivateRsaKeyFile(String keyfile, String messageString) {
        String ret = null;

        if (keyfile == null) {
            return (null);
        }

        File checkFile = new File(keyfile);
        // A missing key file yields null without raising an exception.
        if (checkFile.exists() == false) {
            // Bail.
            return (ret);
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(keyfile);
            byte[] privateKey = new byte[fis.available()];
            int bytesRead = fis.read(privateKey);
            fis.close();
            fis = null;
            if (bytesRead == -1) {
                return (null);
            }

            // The file must hold a PKCS8 DER-encoded RSA key, because anything else makes
            // generatePrivate throw, which the catch turns into null.
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPrivateKey rsaPrivateKey =
                    (RSAPrivateKey) keyFactory.generatePrivate(privateKeySpec);

            Cipher rsa = Cipher.getInstance("RSA");
            rsa.init(Cipher.ENCRYPT_MODE, rsaPrivateKey);
            // The plaintext block is always 100 bytes, zero-filled and then overwritten from index
            // 0 with the message, so a 20-byte message is followed by 80 zero bytes, and a message
            // over 100 bytes overflows and gives null through the catch.
            ByteBuffer ibb = ByteBuffer.allocate(100);
            for (int ii = 0; ii < 100; ii++) {
                ibb.put(ii, (byte) 0);
            }
            byte[] b = messageString.getBytes();
            ibb.put(b, 0, b.length);
            byte[] preencode = rsa.doFinal(ibb.array());
            byte[] encoded = Base64.encodeBase64(preencode);
            // The output array reserves one extra slot for every 64 encoded characters plus one,
            // which is room for each newline inserted.
            b = new byte[encoded.length + encoded.length / 64 + 1];
            b[0] = encoded[0];
            int idx = 1;
            for (int ii = 1; ii < encoded.length; ii++) {
                // Newlines land at output indexes 64, 128 and so on, so 172 encoded characters
                // become lines of 64, 63 and 45 characters.
                if ((idx % 64) == 0) {
                    b[idx] = '\n';
                    idx++;
                }
                b[idx] = encoded[ii];
                idx++;
            }
            // Only the idx bytes actually filled become the string.
            ret = new String(b, 0, idx);
        } catch (Exception e) {
            ret = null;
            return (ret);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ignore_closes) {
            }
        }
        return (ret);
    }

    static String encryptPrivateRsaLoginMsg(String keyfilePath) {
        // Encrypts this fixed text with the key file and yields null when the key cannot be used.
        return (encryptMessageUsingPrivateRsaKeyFile(keyfilePath, "Dorvovia Streaming Platform RSA Authentication"));
    }

    public static PrivateKey getPrivateKey(String keyStoreLocation, String alias, String password) throws  
        KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
        // A missing keystore fails early, with its path as the exception message.
        File f = new File(keyStoreLocation);
        if (!f.exists()) {
            throw new FileNotFoundException(keyStoreLocation);
        }
            KeyStore keyStore = KeyStore.getInstance("JKS");
            FileInputStream fis = new FileInputStream(f);
            try {
                keyStore.load(fis, password.toCharArray());
                // The keystore password also unlocks the key entry, so an unknown alias gives
                // null, and an entry that is not a private key fails the cast.
                return (PrivateKey) keyStore.getKey(alias, password.toCharArray());
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
    }

    public static byte[] getDigest(byte[] digestPayload) throws NoSuchAlgorithmException {
        String digestAlgorithm = System.getenv("DIGEST_ALGORITHM");
        MessageDigest digest;
        // Only the exact value SHA1 selects SHA-1, and any other value, not just an unset one,
        // falls back to MD5.
        if ("SHA1".equals(digestAlgorithm)) {
           digest = MessageDigest.getInstance(digestAlgorithm);
        } else {
            // unspecified - default to MD5
           digest = MessageDigest.getInstance("MD5");
        }
        return digest.digest(digestPayload);
    }

    public static byte[] getSignature(byte[] signPayload, PrivateKey privateKey) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
        String signAlgorithm = System.getenv("SIGN_ALGORITHM");
        Signature sig;
        // Only these two exact names are honoured, any other value uses SHA1withRSA, and
        // SHA1withDSA needs a DSA key or initSign throws.
        if ("MD5withRSA".equals(signAlgorithm) || "SHA1withDSA".equals(signAlgorithm)) {
            sig = Signature.getInstance(signAlgorithm);
        } else {
            // unspecified - default to SHA1withRSA
            sig = Signature.getInstance("SHA1withRSA");
        }
        sig.initSign(privateKey);
        sig.update(signPayload);
        return sig.sign();
    }
}
