/*
 * Checks that isOperationAuthorizedOffline depends on the peta field of a 0100 reply, authorizing
 * one that carries currency and country data and refusing one without.
 */
package es.lorlavan.paysys.Utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TpvLibUtilsTest {

    private static String respuesta(String peta) {
        return "<Respuesta><id>0100</id><bloquepincifrado>A1B2</bloquepincifrado><peta>" + peta + "</peta></Respuesta>";
    }

    @Test
    public void aPetaWithoutCurrencyOrCountryIsNotAuthorized() {
        assertTrue(TpvLibUtils.isOperationAuthorizedOffline(respuesta("5F2A0209789F1A020724")));
        assertFalse(TpvLibUtils.isOperationAuthorizedOffline(respuesta("9C0100")));
    }
}
