/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The value the client decrypts in the login and keep-alive replies (PacketHandler
 * handleLoginResponse / handleSessionKey → CryptoHelper.digestString): base64 of AES-256-CBC with
 * PKCS#7 padding, a zero IV and the client's fixed 32-byte key.
 */
public final class AesCbc {
    private static final byte[] KEY = "12345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);

    private AesCbc() {
    }

    public static String encrypt(String plain) {
        return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] run(int mode, byte[] in) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(new byte[16]));
            return c.doFinal(in);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
