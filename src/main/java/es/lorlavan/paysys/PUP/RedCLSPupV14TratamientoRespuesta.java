/*
 * Turns raw PIN pad response frames into small XML documents through a set of public parse
 * methods, each written for one fixed layout, plus a check for two-byte ACK/NAK confirmations.
 * Each parser walks the byte array with a single mutable Indices window. advance slides the window
 * past the previous field, the window is passed to RedCLSPupUtils.recuperaStringPosiciones, and
 * the result goes onto a names list and a values list in step. Length-prefixed fields are read
 * twice: once as text for the XML, and once through Integer.parseInt to size the next advance.
 * Most layouts end by skipping one position and reading a two-position length, with an optional
 * trailing block guarded by hasMoreData, and buildXml then writes the paired lists as children of
 * a mensaje root.
 */
package es.lorlavan.paysys.PUP;

import android.util.Xml;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * All members are static and the class holds no fields, so each parse call owns its own lists and
 * its own Indices, and separate calls share no state.
 */
class RedCLSPupV14TratamientoRespuesta {
    /**
     * <p>Función que genera un XML con los datos extraídos de la respuesta.</p>
     */
    public static String parseOperationResponse(byte[] respuesta) {

        // Names and values are always appended in pairs, a name and then its value, so both lists
        // stay the same size and buildXml's size check passes.
        ArrayList<String> nombres = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        // The starting window (0,3) covers four positions for id. Every later field is placed
        // relative to the one before it, so changing any width shifts all the fields that follow.
        Indices i= new Indices(0,3);

        nombres.add("id");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("longitud");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 2);
        nombres.add("lbin");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        // The same two-position window is read again and parsed as a number, and non-digit text
        // makes Integer.parseInt throw NumberFormatException out of the method. Example: lbin at
        // (8,9) holding "06" puts bin at (10,15), codigoservicio at (16,18), cifrado at 19,
        // idclave at 20 and lpeta at (21,24).
        int lbin = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, lbin);
        nombres.add("bin");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 3);
        nombres.add("codigoservicio");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);
        nombres.add("cifrado");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);
        nombres.add("idclave");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("lpeta");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        // lpeta sizes peta just as lbin sizes bin. A value of zero gives a window whose primera is
        // one past its ultima, and the next field then starts right after the length field.
        int lpeta = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, lpeta);
        nombres.add("peta");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("estado");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        // codigosaccion is a fixed 30-position block directly after the four-position estado, with
        // no length prefix.
        advance(i, 30);
        nombres.add("codigosaccion");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        // The test holds exactly when the next six-position window ends inside the array. Example:
        // with ultima at 60 the window would be (61,66), so the field is read only when length >
        // 66. Each optional check starts from wherever the window stands, so a skipped field
        // leaves the position unchanged for the next check.
        if(respuesta.length>i.getUltima()+6) {
            advance(i, 6);
            nombres.add("numerocifrado");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));
        }

        if(respuesta.length>i.getUltima()+16) {
            advance(i, 16);
            nombres.add("bloquepincifrado");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));
        }

        if(respuesta.length>i.getUltima()+2){
            advance(i, 2);
            nombres.add("zonaclavepin");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));
        }

        // Skips a one-position field, and the following advance by 2 lands on the two-position
        // length of the proprietary block. Example: if the last field ended at 50, these two steps
        // give (51,51) and then (52,53).
        advance(i, 1);

        advance(i, 2);

        // The trailing block is read only when both ends of the length window are valid indexes.
        // With the window at (52,53), that needs an array of at least 54 bytes.
        if (hasMoreData(respuesta, i)) {

            nombres.add("ldatospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            int ldatospropietarios;
            // Parsed from the same window whose text was just stored as ldatospropietarios, and
            // the number sets the width of the datospropietarios window that follows.
            ldatospropietarios = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, ldatospropietarios);
            nombres.add("datospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        }

        // buildXml returns null only when the two lists differ in size, which the paired appends
        // in this method never produce.
        return buildXml(nombres, valores);
    }

    // Desplaza los índices al siguiente campo, de la longitud indicada
    protected static void advance(Indices i,Integer longitud){
        // The window is inclusive at both ends. It starts just after the previous field and covers
        // longitud positions. Example: (0,3) with longitud=4 becomes (4,7), and (4,7) with
        // longitud=2 becomes (8,9). With longitud=0 it becomes (8,7), which is empty.
        i.setPrimera(i.getUltima() + 1);
        // getUltima still returns the old end here, because setPrimera does not touch ultima. If
        // the two setters were swapped, the new start would be computed from the new end and one
        // field width would be skipped.
        i.setUltima(i.getUltima() + longitud);
    }

    /**
     * True only when both ends of the window are below the array length. Example with length 20:
     * (18,19) gives true and (19,20) gives false.
     */
    protected static boolean hasMoreData(byte[] respuesta,Indices i){
        return  (i.getPrimera() < respuesta.length && i.getUltima() < respuesta.length);
    }

    /**
     * <p>Función que devuelve si una respuesta dada corresponde a una confirmación.</p>
     */
    public static boolean isConfirmation(byte[] respuesta)throws RedCLSProcesoErroneoException{
        // ACK -> 0x10 0x06
        if( respuesta[0] == RedCLSPupUtils.DLE && respuesta[1] == RedCLSPupUtils.ACK){
            // Only the first two bytes are inspected, so any bytes after them do not affect the
            // result.
            return true ;
        }
        // NAK -> 0x10 0x15
        else if (respuesta[0] == RedCLSPupUtils.DLE && respuesta[1] == RedCLSPupUtils.NAK){
            return  false;
        }
        else {
            // Any other leading pair, including DLE followed by some other byte, becomes a
            // RedCLSProcesoErroneoException with the malformedPinPadConfirmation code and the
            // whole array rendered as text. An empty array, or a one-byte array whose byte is DLE,
            // fails earlier with ArrayIndexOutOfBoundsException from the index access.
            throw new RedCLSProcesoErroneoException("La respuesta \":"+new String(respuesta)+"no es una confirmación",RedCLSErrorCodes.malformedPinPadConfirmation) ;
        }

    }

    /**
     * <p>Función que genera un XML con los datos extraídos de la respuesta.</p>
     */
    public static String parseChipCardResponse(byte[] respuesta) {

        // Four one-position flags follow id and longitud, then the lbin/bin pair, and then two
        // tracks, each sized by its own four-position length.
        ArrayList<String> nombres = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        Indices i= new Indices(0,3);

        nombres.add("id");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("longitud");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        // Example: longitud ends at 7, so the four flags sit at positions 8, 9, 10 and 11, and
        // lbin is read from (12,13).
        advance(i, 1);
        nombres.add("flagcontrol");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);
        nombres.add("ultimointentochip");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);
        nombres.add("tarjetacaducada");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);
        nombres.add("contactless");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 2);
        nombres.add("lbin");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        // Parsed from the two-position lbin window at (12,13). Example: "06" places bin at (14,19)
        // and codigoservicio at (20,22).
        int lbin = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, lbin);
        nombres.add("bin");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 3);
        nombres.add("codigoservicio");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);
        nombres.add("cifrado");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);
        nombres.add("idclave");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("lpista1");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        // lpista1 and lpista2 are four-position lengths, each parsed to size the track after it. A
        // length of 0 yields an empty track window, and the next length then starts right after
        // the previous one.
        int lpista1 = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, lpista1);
        nombres.add("pista1");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("lpista2");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        int lpista2 = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, lpista2);
        nombres.add("pista2");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        // numerocifrado is read here without any presence check, unlike in parseOperationResponse.
        advance(i, 6);
        nombres.add("numerocifrado");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        // A single test, which only proves that the 16-position window fits, guards both
        // bloquepincifrado and zonaclavepin, so the two fields appear together or not at all.
        if(respuesta.length>i.getUltima()+16) {
            advance(i, 16);
            nombres.add("bloquepincifrado");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, 2);
            nombres.add("zonaclavepin");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));
        }


        advance(i, 1);

        advance(i, 2);

        // Skips the trailer when the two-position length window ends on the last byte. Example: a
        // 54-byte array with the window at (52,53) gives 53 + 1 == 54, so no ldatospropietarios
        // element is written.
        if (i.getUltima() + 1 != respuesta.length) {
            if (hasMoreData(respuesta, i)) {

                nombres.add("ldatospropietarios");
                valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

                int ldatospropietarios;
                // A NumberFormatException is caught and only printed. The XML then still carries
                // the ldatospropietarios element appended above but no datospropietarios element,
                // and the lists stay paired because that name and value were added together.
                try {
                    ldatospropietarios = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

                    advance(i, ldatospropietarios);
                    nombres.add("datospropietarios");
                    valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

                    // Stretches the window so it ends at the last index of the array. Example:
                    // length 60 with ultima 50 gives (51,59).
                    advance(i, respuesta.length - i.getUltima() - 1);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        return buildXml(nombres, valores);
    }

    /**
     * Each name becomes an element name as it stands, so each entry must be acceptable to the
     * serializer as a tag. The values are written as element text, not as markup.
     */
    protected static String buildXml(ArrayList<String> nombres, ArrayList<String> valores) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        // Returns null before anything is written when the lists differ in length, so callers of
        // any parse method must handle a null result.
        if (nombres.size() != valores.size()) {
            Log.e("redCLSMSGTratamientoResuesta", "(GeneracionXML)Error:Identificadores y datos no tienen la misma longitud");
            return null;
        }

        try {
            serializer.setOutput(writer);
            // startDocument writes an XML declaration naming UTF-8 with standalone set, while the
            // output itself is gathered as a Java String in the StringWriter.
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "mensaje");

            for (int j = 0; j < nombres.size(); j++) {
                // Appending "" leaves a String unchanged, but it turns a null name into the tag
                // text "null".
                serializer.startTag("", nombres.get(j) + "");
                serializer.text(valores.get(j));
                serializer.endTag("", nombres.get(j) + "");
            }

            serializer.endTag("", "mensaje");
            serializer.endDocument();
            return writer.toString();

        } catch (IllegalArgumentException e) {
            Log.e("redCLSMSGTratamientoRespuesta", "Error: (IllegalArgumentException) Se ha procido una excepci\u20acn al generar el XML del tratamiento de la respuesta.");
        } catch (IllegalStateException e) {
            Log.e("redCLSMSGTratamientoRespuesta", "Error: (IllegalStateException) Se ha procido una excepci\u20acn al generar el XML del tratamiento de la respuesta.");
        } catch (IOException e) {
            Log.e("redCLSMSGTratamientoRespuesta", "Error: (IOException) Se ha procido una excepci\u20acn al generar el XML del tratamiento de la respuesta.");
        }
        // Reached only after one of the three caught exceptions has been logged. It returns
        // whatever the writer holds at that point, which can be a partial document rather than
        // null.
        return writer.toString();
    }

    /**
     * <p>Función que genera un XML con los datos extraídos de la respuesta.</p>
     */
    public static String parseSignedResponse(byte[] respuesta) {
        // new String(byte[]) decodes with the platform default charset, so character positions
        // match byte positions only when every byte decodes to exactly one character. The search
        // stops at the first '@' anywhere in the text.
        String  textoRespuesta=new String(respuesta);
        int posArroba=0;

        // La firma viene incluida si el campo de 4 caracteres tras '@' vale 2
        while(posArroba<textoRespuesta.length()&& textoRespuesta.charAt(posArroba) !='@')
            posArroba++;
        // firma stays false when no '@' is found, since the loop then ends with posArroba equal to
        // the length. Example: in a 100-character text with '@' at 94, 94 < 95 holds,
        // substring(95,99) is parsed, and "0002" sets firma.
        Boolean firma = false;
        // At least five characters must follow the '@', so that the four characters at
        // posArroba+1..posArroba+4 exist. If those four characters are not digits,
        // Integer.parseInt throws out of this method.
        if (posArroba<textoRespuesta.length()-5)
            if (Integer.parseInt(textoRespuesta.substring(posArroba+1, posArroba+5)) == 2)
                firma = true;

        // After bin this layout has no codigoservicio: cifradopistas, idclave and the lrespa/respa
        // pair follow directly, then estado, codigosaccion and numerocifrado.
        ArrayList<String> nombres = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        Indices i= new Indices(0,3);

        nombres.add("id");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("longitud");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 2);
        nombres.add("lbin");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        // Parsed from the lbin window at (8,9). Example: "06" places bin at (10,15), cifradopistas
        // at 16, idclave at 17 and lrespa at (18,21).
        int lbin = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, lbin);
        nombres.add("bin");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);
        nombres.add("cifradopistas");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);
        nombres.add("idclave");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("lrespa");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        // lrespa sizes the respa field. Example: lrespa at (18,21) holding "0010" puts respa at
        // (22,31) and estado at (32,35).
        int lrespa = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, lrespa);
        nombres.add("respa");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("estado");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 30);
        nombres.add("codigosaccion");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));


        // numerocifrado is always read. Whether the signature block below is read depends only on
        // firma from the text scan, not on how much of the array remains.
        advance(i, 6);
        nombres.add("numerocifrado");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        if (firma) {

            // These two steps skip one position and land on a four-position window for
            // tipoinformacion. Example: numerocifrado ending at 70 gives the skipped position 71,
            // tipoinformacion (72,75) and longitudfirma (76,79).
            advance(i, 1);

            advance(i,4);

            nombres.add("tipoinformacion");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, 4);
            nombres.add("longitudfirma");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            // The parsed longitudfirma sizes the firma window. Example: "0200" after longitudfirma
            // ending at 79 gives firma at (80,279).
            int longitudfirma = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, longitudfirma);
            nombres.add("firma");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        }

        advance(i,1);

        advance(i, 2);

        if (hasMoreData(respuesta, i)) {

            nombres.add("ldatospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            int ldatospropietarios = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, ldatospropietarios);
            nombres.add("datospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            // Extends the window to end at the last index, as in parseChipCardResponse. Example:
            // length 300 with ultima 282 gives (283,299).
            advance(i, respuesta.length - i.getUltima() - 1);
        }

        return buildXml(nombres, valores);
    }

    /**
     * <p>Función que genera un XML con los datos extraídos de la respuesta.</p>
     */
    public static String parseSignature(byte[] respuesta) {

        // Only the signature part appears here: after id and longitud come tipoinformacion and
        // longitudfirma, each four positions wide, then firma. Example: tipoinformacion at (8,11)
        // and longitudfirma at (12,15), and a value of "0100" puts firma at (16,115).
        ArrayList<String> nombres = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        Indices i= new Indices(0,3);

        nombres.add("id");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("longitud");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("tipoinformacion");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("longitudfirma");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        int longitudfirma = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, longitudfirma);
        nombres.add("firma");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        // After firma, one position is skipped and a two-position length window follows. Example:
        // firma ending at 115 gives 116, then (117,118).
        advance(i,1);

        advance(i, 2);

        if (hasMoreData(respuesta, i)) {

            nombres.add("ldatospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            int ldatospropietarios = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, ldatospropietarios);
            nombres.add("datospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, respuesta.length - i.getUltima() - 1);
        }

        return buildXml(nombres, valores);
    }

    /**
     * <p>Función que genera un XML con los datos extraídos de la respuesta.</p>
     */
    public static String parseCardStatus(byte[] respuesta) {

        // Same opening as parseChipCardResponse: four one-position flags at 8 to 11 and lbin at
        // (12,13). It has only one track, pista2, with no pista1.
        ArrayList<String> nombres = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        Indices i= new Indices(0,3);

        nombres.add("id");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("longitud");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);
        nombres.add("flagcontrol");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);
        nombres.add("chip");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);
        nombres.add("caducada");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);
        nombres.add("contactless");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 2);
        nombres.add("lbin");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        int lbin = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, lbin);
        nombres.add("bin");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 3);
        nombres.add("codigoservicio");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);
        nombres.add("cifrado");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);
        nombres.add("idclave");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("lpista2");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        // lpista2 sizes pista2, and a parse failure on this four-position text throws
        // NumberFormatException out of the method.
        int lpista2 = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, lpista2);
        nombres.add("pista2");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        // numeroaleatoriocifrado is a fixed six-position field read right after the track, with no
        // presence check.
        advance(i, 6);
        nombres.add("numeroaleatoriocifrado");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);

        advance(i, 2);

        if (hasMoreData(respuesta, i)) {

            nombres.add("ldatospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            int ldatospropietarios = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, ldatospropietarios);
            nombres.add("datospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            // Extends the window to end at the last array index. The later code in this method
            // does not depend on it.
            advance(i, respuesta.length - i.getUltima() - 1);
        }

        return buildXml(nombres, valores);
    }

    /**
     * <p>Función que genera un XML con los datos extraídos de la respuesta.</p>
     */
    public static String parseReadStatus(byte[] respuesta) {
        // estadolectura is read at (8,11), and the usual one-position skip then leaves the length
        // window at (13,14). This method leaves the window on datospropietarios instead of
        // stretching it to the end of the array.
        ArrayList<String> nombres = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        Indices i= new Indices(0,3);

        nombres.add("id");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("longitud");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("estadolectura");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);

        advance(i, 2);

        if (hasMoreData(respuesta, i)) {

            nombres.add("ldatospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            int ldatospropietarios = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, ldatospropietarios);
            nombres.add("datospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        }

        return buildXml(nombres, valores);

    }

    /**
     * <p>Función que genera un XML con los datos extraídos de la respuesta.</p>
     */
    public static String parseSignedResponseAlt(byte[] respuesta) {
        String  textoRespuesta=new String(respuesta);
        int posArroba=0;

        // La firma viene incluida si el campo de 4 caracteres tras '@' vale 2
        while(posArroba<textoRespuesta.length()&& textoRespuesta.charAt(posArroba) !='@')
            posArroba++;
        Boolean firma = false;
        if (posArroba<textoRespuesta.length()-5)
            if (Integer.parseInt(textoRespuesta.substring(posArroba+1, posArroba+5)) == 2)
                firma = true;

        // Same flow as parseSignedResponse, except that a three-position codigoservicio is read
        // between bin and cifradopistas, which moves every later field three positions further on.
        ArrayList<String> nombres = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        Indices i= new Indices(0,3);

        nombres.add("id");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("longitud");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 2);
        nombres.add("lbin");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        // Example: lbin "06" at (8,9) puts bin at (10,15), codigoservicio at (16,18),
        // cifradopistas at 19, idclave at 20 and lrespa at (21,24).
        int lbin = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, lbin);
        nombres.add("bin");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 3);
        nombres.add("codigoservicio");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);
        nombres.add("cifradopistas");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);
        nombres.add("idclave");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("lrespa");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        int lrespa = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, lrespa);
        nombres.add("respa");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("estado");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 30);
        nombres.add("codigosaccion");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));


        advance(i, 6);
        nombres.add("numerocifrado");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        if (firma) {

            // As in parseSignedResponse, one position is skipped before tipoinformacion. The whole
            // block is read only when the '@' scan set firma.
            advance(i, 1);

            advance(i,4);

            nombres.add("tipoinformacion");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, 4);
            nombres.add("longitudfirma");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            int longitudfirma = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, longitudfirma);
            nombres.add("firma");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        }

        advance(i,1);

        advance(i, 2);

        if (hasMoreData(respuesta, i)) {

            nombres.add("ldatospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            int ldatospropietarios = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, ldatospropietarios);
            nombres.add("datospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, respuesta.length - i.getUltima() - 1);
        }

        return buildXml(nombres, valores);
    }

    /**
     * <p>Función que genera un XML con los datos extraídos de la respuesta.</p>
     */
    public static String parseCardData(byte[] respuesta) {
        // Example: flagcontrol at 8, ultimointentochip at 9 and lnumt at (10,13). An lnumt of
        // "0016" gives numerotarjeta (14,29), caducidad (30,33) and cvc2cvv2 (34,38), then the
        // skipped position 39 and the trailer length at (40,41).
        ArrayList<String> nombres = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        Indices i= new Indices(0,3);

        nombres.add("id");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("longitud");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);
        nombres.add("flagcontrol");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);
        nombres.add("ultimointentochip");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("lnumt");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        int lnumt = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, lnumt);
        nombres.add("numerotarjeta");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("caducidad");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 5);
        nombres.add("cvc2cvv2");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);

        advance(i, 2);

        if (hasMoreData(respuesta, i)) {

            nombres.add("ldatospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            int ldatospropietarios = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, ldatospropietarios);
            nombres.add("datospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, respuesta.length - i.getUltima() - 1);
        }

        return buildXml(nombres, valores);
    }

    /**
     * Uses the same layout and produces the same result as parseReadStatus, field for field:
     * estadolectura at (8,11) and the trailer length at (13,14).
     */
    public static String parseReadStatusBasic(byte[] respuesta) {

        ArrayList<String> nombres = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        Indices i= new Indices(0,3);

        nombres.add("id");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("longitud");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("estadolectura");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);

        advance(i, 2);

        if (hasMoreData(respuesta, i)) {

            nombres.add("ldatospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            int ldatospropietarios = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, ldatospropietarios);
            nombres.add("datospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        }

        return buildXml(nombres, valores);
    }

    /**
     * Has no trailer. Fields sit at (0,3), (4,7) and (8,10), and any bytes after position 10 are
     * ignored.
     */
    public static String parseProcessIndicator(byte[] respuesta) {
        ArrayList<String> nombres = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        Indices i= new Indices(0,3);

        nombres.add("id");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("longitud");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 3);
        nombres.add("indicadorproceso");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        return buildXml(nombres, valores);
    }

    /**
     * seleccionrealizada occupies (8,9), and nothing after it is read.
     */
    public static String parseSelection(byte[] respuesta) {
        ArrayList<String> nombres = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        Indices i= new Indices(0,3);

        nombres.add("id");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("longitud");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 2);
        nombres.add("seleccionrealizada");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        return buildXml(nombres, valores);
    }

    /**
     * estadoresposo occupies (8,11), position 12 is skipped, and the optional trailer length is
     * read at (13,14).
     */
    public static String parseIdleStatus(byte[] respuesta) {
        ArrayList<String> nombres = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        Indices i= new Indices(0,3);

        nombres.add("id");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("longitud");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("estadoresposo");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);

        advance(i, 2);

        if (hasMoreData(respuesta, i)) {

            nombres.add("ldatospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            int ldatospropietarios = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, ldatospropietarios);
            nombres.add("datospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        }

        return buildXml(nombres, valores);
    }

    /**
     * All widths are fixed: indicadorproceso (8,10), numeroserie (11,21), fabricante (22,23),
     * cajon (24,25), rn2 (26,33), vcc (34,39) and mac1 (40,47), so a complete frame covers
     * positions 0 to 47.
     */
    public static String parseDeviceInfo(byte[] respuesta){
        ArrayList<String> nombres = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        Indices i= new Indices(0,3);

        nombres.add("id");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("longitud");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 3);
        nombres.add("indicadorproceso");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 11);
        nombres.add("numeroserie");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 2);
        nombres.add("fabricante");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 2);
        nombres.add("cajon");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 8);
        nombres.add("rn2");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 6);
        nombres.add("vcc");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 8);
        nombres.add("mac1");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        return buildXml(nombres, valores);
    }

    /**
     * All widths are fixed: numserie (8,18), buffer (19,26), clavepublica (27,29), clavepista
     * (30,32), versionparam (33,35), fabricante (36,37), modelo (38,39), funcionalidades (40,41),
     * nombresoft (42,49), versionsoft (50,53), versionpup (54,55), cajones (56,57) and numcajon
     * (58,59).
     */
    public static String parseTerminalInfo(byte[] respuesta) {
        ArrayList<String> nombres = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        Indices i= new Indices(0,3);

        nombres.add("id");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("longitud");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 11);
        nombres.add("numserie");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,8);
        nombres.add("buffer");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,3);
        nombres.add("clavepublica");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,3);
        nombres.add("clavepista");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,3);
        nombres.add("versionparam");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,2);
        nombres.add("fabricante");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,2);
        nombres.add("modelo");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,2);
        nombres.add("funcionalidades");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,8);
        nombres.add("nombresoft");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,4);
        nombres.add("versionsoft");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,2);
        nombres.add("versionpup");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,2);
        nombres.add("cajones");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,2);
        nombres.add("numcajon");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        return buildXml(nombres, valores);
    }

    /**
     * confirmation is a single position at 8. Position 9 is skipped and the trailer length is read
     * at (10,11).
     */
    public static String parseConfirmation(byte[] respuesta) {
        ArrayList<String> nombres = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        Indices i= new Indices(0,3);

        nombres.add("id");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("longitud");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);
        nombres.add("confirmation");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 1);

        advance(i, 2);

        if (hasMoreData(respuesta, i)) {

            nombres.add("ldatospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            int ldatospropietarios = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, ldatospropietarios);
            nombres.add("datospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            // Extends the window to end at the last index. Example: length 40 with ultima 30 gives
            // (31,39).
            advance(i, respuesta.length - i.getUltima() - 1);
        }

        return buildXml(nombres, valores);
    }

    /**
     * Fixed positions are estado 8, buffer (9,16), numBloque (17,19), programa (20,27), vprograma
     * (28,31), fichero (32,33) and totalficheros (34,35). Position 36 is skipped and the length is
     * read at (37,38).
     */
    public static String parseProgramFiles(byte[] respuesta){

        ArrayList<String> nombres = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        Indices i= new Indices(0,3);

        nombres.add("id");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("longitud");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,1);
        nombres.add("estado");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,8);
        nombres.add("buffer");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,3);
        nombres.add("numBloque");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,8);
        nombres.add("programa");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,4);
        nombres.add("vprograma");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,2);
        nombres.add("fichero");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,2);
        nombres.add("totalficheros");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,1);

        advance(i,2);

        if (hasMoreData(respuesta, i)) {

            nombres.add("ldatospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            int ldatospropietarios = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, ldatospropietarios);
            nombres.add("datospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, respuesta.length - i.getUltima() - 1);
        }

        return buildXml(nombres, valores);
    }

    /**
     * datosActualizados occupies (8,11), position 12 is skipped, and the length window is (13,14).
     * The window is left on datospropietarios afterwards.
     */
    public static String parseUpdatedData(byte[] respuesta){
        ArrayList<String> nombres = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        Indices i= new Indices(0,3);

        nombres.add("id");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("longitud");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,4);
        nombres.add("datosActualizados");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,1);

        advance(i,2);

        if (hasMoreData(respuesta, i)) {

            nombres.add("ldatospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            int ldatospropietarios = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, ldatospropietarios);
            nombres.add("datospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        }

        return buildXml(nombres, valores);
    }

    /**
     * estado is two positions here at (8,9), then programa (10,17), vprograma (18,21) and a
     * three-position fichero (22,24). Position 25 is skipped and the length is read at (26,27).
     */
    public static String parseProgramStatus(byte[] respuesta){


        ArrayList<String> nombres = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        Indices i= new Indices(0,3);

        nombres.add("id");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i, 4);
        nombres.add("longitud");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,2);
        nombres.add("estado");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,8);
        nombres.add("programa");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,4);
        nombres.add("vprograma");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,3);
        nombres.add("fichero");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

        advance(i,1);

        advance(i,2);


        if (hasMoreData(respuesta, i)) {


            nombres.add("ldatospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            int ldatospropietarios = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            advance(i, ldatospropietarios);
            nombres.add("datospropietarios");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(respuesta, i.getPrimera(), i.getUltima()));

            // Extends the window to end at the final array index, just as the other parsers do
            // after datospropietarios.
            advance(i, respuesta.length - i.getUltima() - 1);

        }

        return buildXml(nombres, valores);
    }

    /**
     * Both ends are inclusive indexes. The object is mutable and shared by reference, so advance
     * changes the caller's window in place, and each parser depends on its calls happening in
     * field order.
     */
    public static class Indices{
        /**
         * Start index of the current field. After each advance it equals the previous ultima plus
         * one.
         */
        int primera=0;
        /**
         * Inclusive end index. It is one less than primera when a field has zero length.
         */
        int ultima=0;

        /**
         * Stores both ends as given. Every parser in this class starts from (0,3).
         */
        public Indices(int primera,int ultima){
            this.primera=primera;
            this.ultima=ultima;
        }

        public int getPrimera() {
            return primera;
        }

        public int getUltima() {
            return ultima;
        }

        public void setPrimera(int primera) {
            this.primera = primera;
        }

        public void setUltima(int ultima) {
            this.ultima = ultima;
        }
    }
}
