package es.lorlavan.paysys.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deshace las referencias a caracteres de HTML/XML de un texto, como el XML escapado que devuelven
 * los servicios SOAP dentro del sobre.
 */
public class RedCLSConversionHTML {

    // Referencias con nombre (&lt;) y numéricas decimales (&#60;) o hexadecimales (&#x3C;)
    private static final Pattern ENTITY = Pattern.compile("&(?:([a-zA-Z]+)|#([0-9]+)|#[xX]([0-9a-fA-F]+));");

    /**
     * Sustituye &lt; &gt; &amp; &quot; &apos; y las referencias numéricas por su carácter. Se hace en
     * una sola pasada, así que "&amp;lt;" queda "&lt;"; las referencias desconocidas o fuera de
     * rango se dejan como están.
     *
     * @param text texto a convertir; null devuelve null
     * @return el texto con las referencias sustituidas
     */
    public static String realizarConversionDeHtml(String text) {
        // Without an '&' there is nothing to replace, so the same string comes back without
        // building a matcher.
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        Matcher matcher = ENTITY.matcher(text);
        StringBuffer result = new StringBuffer(text.length());
        while (matcher.find()) {
            String replacement = decode(matcher);
            // quoteReplacement keeps a decoded '$' or '\' (from &#36; or &#92;) as literal text,
            // since appendReplacement would read them as group references or escapes; unknown
            // references are copied back unchanged.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String decode(Matcher matcher) {
        if (matcher.group(1) != null) {
            switch (matcher.group(1)) {
                case "lt": return "<";
                case "gt": return ">";
                case "amp": return "&";
                case "quot": return "\"";
                case "apos": return "'";
                default: return null;
            }
        }
        try {
            int codePoint = matcher.group(2) != null ? Integer.parseInt(matcher.group(2))
                    : Integer.parseInt(matcher.group(3), 16);
            // Values above 0x10FFFF, such as &#x110000;, are left as typed; a code point above
            // 0xFFFF, such as &#128512;, becomes two chars.
            return Character.isValidCodePoint(codePoint) ? new String(Character.toChars(codePoint)) : null;
        } catch (NumberFormatException e) {
            // Demasiados dígitos para un int
            return null;
        }
    }
}
