/*
 * Turns a log line into Base64 text of its Triple DES ciphertext, using a key derived from the
 * stored secret, and exposes the key identifier. Logger.writeFile puts getKeyId at the start of
 * each line and in the log file name, and treats a null result from cipher as a failed write.
 */
package es.lorlavan.paysys.logger;

import android.util.Base64;

import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LoggerCipherKey {
    private String keyId = null;
    private Object key = null;

    public LoggerCipherKey(RedCLSTerminalData tData, Object key){
        // The identifier joins fuc, terminal and type with hyphens. For example, "123", "1" and
        // "X" give "123-1-X".
        this.keyId = tData.getFuc() + "-" + tData.getTerminal() + "-" + tData.getType();

        if (key != null){
            this.key = key;
        }else{
            this.key = "";
        }
    }

    /**
     * Unlike the other constructor, this one rejects a null argument with LoggerCipherException
     * instead of substituting a default.
     */
    public LoggerCipherKey(String keyId, Object key) throws LoggerCipherException{
        if (keyId != null){
            this.keyId = keyId;
        }else{
            throw new LoggerCipherException("Key_id is null - This value can't be null");
        }

        if (key != null){
            this.key = key;
        }else{
            throw new LoggerCipherException("Key(Objetc) is null - This object can't be null");
        }
    }

    protected Object getKey() {
        return key;
    }

    public String getKeyId() {
        return keyId;
    }

    protected void setKey(Object key) {
        this.key = key;
    }

    protected void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String cipher(String toCipher){
        // This cast runs before the try block, so a key that is not a String throws
        // ClassCastException out of cipher instead of returning null.
        String secret = (String) this.key;

        try {
            byte[] key = new byte[24];
            byte[] secretBytes = secret.getBytes("utf-8");
            byte[] keyBytes;
            // MD5 always yields 16 bytes, which fill key[0..15].
            keyBytes = MessageDigest.getInstance("md5").digest(secretBytes);

            int i = 0;
            while (i < 16) {
                key[i] = keyBytes[i];
                i++;
            }

            // Los 8 ultimos bytes de la clave repiten los 8 primeros
            int j = 0;
            // DESede needs 24 bytes. Copying bytes 0–7 into 16–23 makes the third DES key equal
            // the first.
            while (j < 8) {
                key[16 + j] = key[j];
                j++;
            }

            SecretKeySpec keySpec = new SecretKeySpec(key, "DESede");

            // DESede in CBC mode needs an 8-byte IV. This one is fixed, so equal text and key
            // always give equal output.
            byte[] initVector = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

            IvParameterSpec ivSpec = new IvParameterSpec(initVector);

            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            byte[] ciphertext = cipher.doFinal(toCipher.getBytes("utf-8"));
            // Base64.DEFAULT wraps the output every 76 characters and ends it with a newline.
            byte[] codificada = Base64.encode(ciphertext, Base64.DEFAULT);

            return new String(codificada, "UTF-8");

        } catch (Exception ex) {
            return null;
        }
    }


}
