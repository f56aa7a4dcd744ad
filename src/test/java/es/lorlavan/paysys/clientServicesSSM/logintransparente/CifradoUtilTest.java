/*
 * Builds a login reply in the way the comment on encrypt describes. Checks that
 * CifradoUtil.decryptMobileMessage recovers the text only with the matching sign key and session
 * hash, and returns null otherwise.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CifradoUtilTest {

    /** The login reply as the server makes it: IV, AES-CBC of the text under SHA-256(session), HMAC by the sign key. */
    static String encrypt(String text, String session, String sign) throws Exception {
        byte[] iv = new byte[16];
        // A fixed IV that is not all zeros keeps the output the same on every run.
        iv[3] = 7;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // SHA-256 of the session gives a 32-byte key, so this is AES-256.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(session.getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        out.write(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sign.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The MAC covers the IV and ciphertext already written and is appended after them: the
        // 10-byte "{\"code\":0}" gives 16 IV bytes, 16 padded ciphertext bytes and 32 MAC bytes,
        // 64 in all.
        out.write(mac.doFinal(out.toByteArray()));
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void decryptsTheLoginReply() throws Exception {
        String reply = encrypt("{\"code\":0}", "SID42", "signKey");

        assertEquals("{\"code\":0}", CifradoUtil.decryptMobileMessage(reply, "signKey", CifradoUtil.sha256("SID42")));
    }

    @Test
    public void refusesAReplyWithAnotherSignatureOrSession() throws Exception {
        String reply = encrypt("{\"code\":0}", "SID42", "signKey");

        assertNull(CifradoUtil.decryptMobileMessage(reply, "otherKey", CifradoUtil.sha256("SID42")));
        assertNull(CifradoUtil.decryptMobileMessage(reply, "signKey", CifradoUtil.sha256("SID43")));
        // Text that is not Base64 also yields null, not an exception.
        assertNull(CifradoUtil.decryptMobileMessage("not base64 at all", "signKey", CifradoUtil.sha256("SID42")));
    }
}
