/*
 * Checks that realizarConversionDeHtml turns named entities and decimal or hexadecimal character
 * references back into text.
 */
package es.lorlavan.paysys.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RedCLSConversionHTMLTest {

    @Test
    public void turnsEntitiesBackIntoText() {
        assertEquals("<a b=\"1\">x & 'y'</a>",
                RedCLSConversionHTML.realizarConversionDeHtml("&lt;a b=&quot;1&quot;&gt;x &amp; &apos;y&apos;&lt;/a&gt;"));
        assertEquals("ñ€A", RedCLSConversionHTML.realizarConversionDeHtml("&#241;&#x20AC;&#65;"));
    }

    @Test
    public void decodesOnceAndLeavesUnknownEntities() {
        // Decoding runs only once, so "&amp;lt;" becomes "&lt;", and an unknown entity stays as
        // written.
        assertEquals("&lt; &nope;", RedCLSConversionHTML.realizarConversionDeHtml("&amp;lt; &nope;"));
    }
}
