/*
 * Checks that getErrorCodeFromName returns, for the label of each of two codes, that same constant
 * and not another one.
 */
package es.lorlavan.paysys.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RedCLSErrorCodesTest {

    @Test
    public void eachLabelGivesItsOwnCode() {
        assertEquals(RedCLSErrorCodes.SIS0059, RedCLSErrorCodes.getErrorCodeFromName("SIS0059"));
        assertEquals(RedCLSErrorCodes.SIS0062, RedCLSErrorCodes.getErrorCodeFromName("SIS0062"));
    }
}
