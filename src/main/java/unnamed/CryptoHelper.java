/*
 * Supplies hashing, RSA and AES routines behind the Crypto interface. encrypt computes a SHA-1
 * digest with a hand-driven Sha1State, sign runs bytes through an RSA block cipher, verify checks
 * an RSA signature over a text, and digestString AES-decrypts bytes in CBC mode with padding and
 * returns them as a string. Each method builds its own engine objects, so calls share no state
 * beyond the static key field.
 */
package unnamed;

import java.math.BigInteger;

/**
 * 加密模块. 
 */
public final class CryptoHelper implements Crypto {
    /**
     * 计算复制密码时使用的初始化向量（占位值）.
     */
    private static byte[] key = new byte[16];

    public final byte[] encrypt(byte[] data) {
        Sha1State sha = new Sha1State();
        // SHA-1初始状态
        sha.words[0] = 1732584193;
        sha.words[1] = -271733879;
        sha.words[2] = -1732584194;
        sha.words[3] = 271733878;
        sha.words[4] = -1009589776;
        sha.bitCount = 0L;
        sha.digest = new byte[20];
        sha.bufferOffset = 0;
        sha.update(data);

        // 计算digest
        long count = sha.bitCount;
        byte[] tail = new byte[8];
        for (int i = 0; i < 8; i++) {
            tail[i] = (byte) ((count >>> ((7 - i) * 8)) & 255);
        }
        sha.append((byte) 0x80);
        // Zero bytes go in until the block holds 56 bytes, leaving exactly 8 for the length.
        while (sha.bufferOffset != 56) {
            sha.append((byte) 0);
        }

        sha.update(tail);
        for (int i = 0; i < 20; i++) {
            // Each word yields four bytes, high byte first: i = 5 takes word 1 shifted right by 16
            // bits.
            sha.digest[i] = (byte) (sha.words[i >> 2] >> ((3 - (i & 3)) * 8));
        }
        return sha.digest;
    }

    public final byte[] sign(byte[] content, byte[] exponent, byte[] modulus) {
        BigInteger exponentP = new BigInteger(exponent);
        BigInteger modulusP = new BigInteger(modulus);
        RsaKeyParams params = new RsaKeyParams(false, exponentP, modulusP);

        RsaBlockCipher rsaEngine = new RsaBlockCipher();
        ByteProcessor cipher = new CipherMode(rsaEngine);
        cipher.setListener(true, params);

        byte[] encryptedInfo = null;
        try {
            encryptedInfo = cipher.process(content, 0, content.length);
        } catch (InvalidCipherTextException ce) {
            // A rejected input ends in null instead of an exception.
            return null;
        }

        return encryptedInfo;
    }

    /**
     * 验证签名.
     * 
     * @param signature 签名
     * @param text 原文
     * @param exponent RSA指数
     * @param modulus 模数
     * @return true-验证通过，false-验证失败
     */
    public final boolean verify(byte[] signature, byte[] text, byte[] exponent,
            byte[] modulus) {
        BigInteger exponentP = new BigInteger(exponent);
        BigInteger modulusP = new BigInteger(modulus);
        RsaKeyParams params = new RsaKeyParams(false, exponentP, modulusP);
        Digest digest = new Digest();
        SignatureVerifier signer = new SignatureVerifier(digest);
        signer.init(false, params);
        signer.update(text, 0, text.length);
        return signer.verifySignature(signature);
    }

    /**
     * 计算复制密码. 采用AES(CBC模式，带填充)解密数字签名.
     * 
     * @param digitalSign 数字签名
     * @param publicKey 密钥
     * @return 复制密码，失败时为null
     */
    public final String digestString(byte[] digitalSign, byte[] publicKey) {
        String result;
        try {
            // 加密对象初始化
            PaddedCipher cipher = new PaddedBlockCipher(new CbcBlockCipher(
                    new AesEngine()));
            cipher.init(false, new ByteChunk(new ByteBlock(publicKey), key));

            // process writes part of the output and doFinal writes the rest; buf is sized to the
            // two counts together, so unused room in out is dropped. The String uses the platform
            // default charset, and any exception yields null.
            byte[] out = new byte[cipher.getOutputSize(digitalSign.length)];
            int outLength = cipher
                    .process(digitalSign, 0, digitalSign.length, out, 0);
            byte[] buf = new byte[outLength
                    + cipher.doFinal(out, outLength)];
            System.arraycopy(out, 0, buf, 0, buf.length);
            result = new String(buf);
        } catch (Exception e) {
            result = null;
        }

        return result;
    }
}
