/*
 * Provides a SHA hex digest and a pair of Triple DES helpers for encryption and decryption. Both
 * cipher methods derive the same 24-byte DESede key from the MD5 of the key string and use CBC
 * with PKCS5 padding and an eight-byte IV of zeros, so text from encryptTdes is read back by
 * decipherTdes given the same key string. The cipher methods report failure by returning null,
 * while SHA throws RedCLSCifradoException.
 */
package es.lorlavan.paysys.Utils;

import android.util.Base64;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RedCLSCifradoUtil {

    public static final String TAG = "RedCLSCifradoUtil";


    /**
     * Hashes cadena with the provider's "SHA" algorithm and returns lowercase hex; a missing
     * algorithm becomes RedCLSCifradoException with the original message.
     */
    public static String SHA(String cadena) throws RedCLSCifradoException {

        try {

            MessageDigest sha = MessageDigest.getInstance("SHA");

            return digestString(cadena, sha);


        } catch (NoSuchAlgorithmException e) {

            throw new RedCLSCifradoException(e.getMessage());

        }


    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first: the inner loop runs twice,
     * first on the top four bits and then on the low four, so byte 0xA3 appends "a" then "3", and
     * n bytes give 2n characters.
     */
    private static String toHex(byte[] digest) {

        StringBuilder hash = new StringBuilder();

        for (byte aDigest : digest) {

            int b = (aDigest >>> 4) & 0xf;


            for (int i = 0; ; i++) {

                if (b >= 0 && b <= 9) {

                    hash.append((char) (b + '0'));

                } else {

                    hash.append((char) ((b - 10) + 'a'));

                }


                if (i < 1) {

                    b = aDigest & 0xf;

                } else {

                    break;
                }

            }

        }


        return hash.toString();

    }

    /**
     * ISO-8859-1 maps each char to one byte, so cadena.length() equals the array length;
     * unmappable characters become the replacement byte '?' instead of growing the array.
     */
    private static String digestString(String cadena, MessageDigest digest) {

        byte[] message = cadena.getBytes(StandardCharsets.ISO_8859_1);

        digest.update(message, 0, cadena.length());

        // convierte el de bits a hexadecimal

        return toHex(digest.digest());

    }



    /**
     * Despite its name, this first tries to Base64-decode and decrypt cadena; if anything there
     * throws, it encrypts cadena instead and returns that Base64 text, so the result alone does
     * not show which path ran. It returns null only when both paths fail.
     */
    public static String decipherTdes(String cadena, String keyCad) {

        Key key = null;

        IvParameterSpec iv = null;

        try {

            final MessageDigest md = MessageDigest.getInstance("md5");

            final byte[] digestOfPassword = md.digest(keyCad.getBytes(StandardCharsets.UTF_8));

            final byte[] keyBytes = new byte[24];

            System.arraycopy(digestOfPassword, 0, keyBytes, 0, 16);

            // Completes the key as K1,K2,K1: MD5 fills bytes 0 to 15, and this loop copies bytes 0
            // to 7 into 16 to 23 while j runs from 0 to 7 and k from 16 to 23.
            int j = 0;

            for (int k = 16; j < 8; ) {
                keyBytes[k] = keyBytes[j++];

                ++k;
            }


            key = new SecretKeySpec(keyBytes, "DESede");

            byte[] ivBytes = new byte[8];

            iv = new IvParameterSpec(ivBytes);
            Cipher cipher;

            cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, key, iv);


            // A wrong key or input that is not ciphertext usually fails here on Base64 or padding,
            // which sends control to the encryption fallback.
            byte[] plainTextBytes = cipher.doFinal(Base64.decode(cadena, Base64.DEFAULT));

            return new String(plainTextBytes, StandardCharsets.UTF_8);

        } catch (Exception e) {

            //No hemos descifrado el mensaje, probemos a cifrar

            try {

                Cipher cipher;

                cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");

                // key and iv are still null if the failure came before they were built, for
                // example when keyCad is null; this init then throws and the method returns null.
                cipher.init(Cipher.ENCRYPT_MODE, key, iv);

                byte[] encrypedPwdBytes = cipher.doFinal(
                        cadena.getBytes(StandardCharsets.UTF_8)
                );

                return Base64.encodeToString(encrypedPwdBytes, Base64.DEFAULT);


            } catch (Exception x) {


                // Logs the decryption exception e, not the encryption exception x.
                Log.e("Se ha producido en error en el descifrado", "" + e.getMessage(), e);

                return null;

            }

        }


    }


    /**
     * Uses the same key and IV derivation as decipherTdes and returns the Base64 ciphertext as a
     * UTF-8 string, including the line breaks that Base64.DEFAULT inserts; any exception gives
     * null.
     */
    public static String encryptTdes(String cadena, String keyCad) {

        try {

            Key key;
            Cipher cipher;
            final MessageDigest md = MessageDigest.getInstance("md5");
            final byte[] digestOfPassword = md.digest(keyCad.getBytes(StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[24];

            System.arraycopy(digestOfPassword, 0, keyBytes, 0, 16);

            int j = 0;


            for (int k = 16; j < 8; ) {

                keyBytes[k] = keyBytes[j++];

                ++k;
            }

            key = new SecretKeySpec(keyBytes, "DESede");
            byte[] ivBytes = new byte[8];
            IvParameterSpec iv = new IvParameterSpec(ivBytes);

            cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, key, iv);

            byte[] encryptedBytes = cipher.doFinal(cadena.getBytes(StandardCharsets.UTF_8));
            byte[] base64Bytes = Base64.encode(encryptedBytes, Base64.DEFAULT);

            return new String(base64Bytes, StandardCharsets.UTF_8);

        } catch (Exception e) {

            return null;

        }

    }


}
