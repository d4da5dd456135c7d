package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client's crypto as PacketHandler uses it (handleAuthChallenge, handleLoginResponse,
 * handleSessionKey), checked against the JDK.
 */
class CryptoTest {
    /** The 32 ASCII bytes PacketHandler uses as AES key and as the last part of the RSA plaintext. */
    private static final byte[] KEY32 = "12345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);

    private static KeyPair keys;
    private static byte[] modulus;
    private static byte[] exponent;
    private final Crypto crypto = new CryptoHelper();

    @BeforeAll
    static void makeKey() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        keys = gen.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
        // as PacketHandler builds them: 0 byte + 128-byte modulus, and the exponent bytes 01 00 01
        byte[] n = pub.getModulus().toByteArray();
        modulus = new byte[129];
        System.arraycopy(n, n.length - 128, modulus, 1, 128);
        exponent = pub.getPublicExponent().toByteArray();
    }

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    @Test
    void encryptIsSha1() throws Exception {
        assertArrayEquals(hex("a9993e364706816aba3e25717850c26c9cd0d89d"), crypto.encrypt("abc".getBytes(StandardCharsets.US_ASCII)));
        byte[] two = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(hex("84983e441c3bd26ebaae4aa1f95129e5e54670f1"), crypto.encrypt(two));
        byte[] many = new byte[1000];
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(many), crypto.encrypt(many));
    }

    @Test
    void sha256DigestIsSha256() {
        Sha256Digest d = new Sha256Digest();
        byte[] in = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".getBytes(StandardCharsets.US_ASCII);
        d.update(in, 0, in.length);
        byte[] out = new byte[32];
        d.writeDigest(out, 0);
        assertArrayEquals(hex("248d6a61d20638b8e5c026930c3e6039a33ce45964ff2167f6ecedd419db06c1"), out);
    }

    @Test
    void signIsRsaPkcs1EncryptionTheJdkDecrypts() throws Exception {
        byte[] plain = new byte[5 + 20 + 32];
        System.arraycopy("nonce".getBytes(StandardCharsets.US_ASCII), 0, plain, 0, 5);
        System.arraycopy(crypto.encrypt("id:password".getBytes(StandardCharsets.UTF_8)), 0, plain, 5, 20);
        System.arraycopy(KEY32, 0, plain, 25, 32);
        byte[] encrypted = crypto.sign(plain, modulus, exponent);
        assertEquals(128, encrypted.length);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        assertArrayEquals(plain, rsa.doFinal(encrypted));
    }

    @Test
    void verifyAcceptsJdkSha1WithRsaSignature() throws Exception {
        byte[] signed = "cnonce:0A1B2C:nonce".getBytes(StandardCharsets.UTF_8);
        Signature jdk = Signature.getInstance("SHA1withRSA");
        jdk.initSign(keys.getPrivate());
        jdk.update(signed);
        assertTrue(crypto.verify(jdk.sign(), signed, modulus, exponent));
    }

    @Test
    void verifyRefusesSignatureOverChangedData() throws Exception {
        byte[] signed = "cnonce:0A1B2C:nonce".getBytes(StandardCharsets.UTF_8);
        Signature jdk = Signature.getInstance("SHA1withRSA");
        jdk.initSign(keys.getPrivate());
        jdk.update(signed);
        byte[] signature = jdk.sign();
        assertFalse(crypto.verify(signature, "cnonce:0A1B2C:nonce2".getBytes(StandardCharsets.UTF_8), modulus, exponent));
    }

    @Test
    void digestStringDecryptsJdkAes256Cbc() throws Exception {
        String text = "Display name of the logged-in user, 2 blocks+";
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY32, "AES"), new IvParameterSpec(new byte[16]));
        assertEquals(text, crypto.digestString(aes.doFinal(text.getBytes(StandardCharsets.US_ASCII)), KEY32));
    }
}
