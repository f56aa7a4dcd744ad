package es.lorlavan.paysys.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedCLSCifradoUtilTest {

    /** Text that is not a ciphertext of the key comes back enciphered with it. */
    @Test
    public void decipheringPlainTextEnciphersIt() {
        String cifrado = RedCLSCifradoUtil.encryptTdes("añadir", "clave");

        // Deciphering text that is not a ciphertext under this key gives its encryption with that
        // key. Deciphering the real ciphertext gives back the text, ñ included.
        assertEquals(cifrado, RedCLSCifradoUtil.decipherTdes("añadir", "clave"));
        assertEquals("añadir", RedCLSCifradoUtil.decipherTdes(cifrado, "clave"));
    }
}
