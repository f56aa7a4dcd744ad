/*
 * Decodes received PUP byte frames into XML text. Each parser walks the buffer left to right with
 * one Indices window, reads the window as a string and records it under a field name, then calls
 * advance with the width of the next field. Some widths are fixed; others come from a length field
 * just read, so a non-numeric length throws NumberFormatException and a wrong one shifts every
 * later field. The name and value lists are kept in step and handed in order to buildXml.
 */
package es.lorlavan.paysys.PUP;

import java.util.ArrayList;

class PupResponseParser extends RedCLSPupV14TratamientoRespuesta {

    /**
     * Field widths in order: id 4, longitud 4, contactless 1, lbin 2, bin lbin chars,
     * codigoservicio 3, cifrado 1, idclave 1, lpeta 4, peta lpeta chars, estado 4, codigosaccion
     * 30.
     */
    public static String parseOperationResponse(byte[] data) {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        // The last index is inclusive, so 0 to 3 covers the four-char id.
        Indices indices = new Indices(0, 4 - 1);

        names.add("id");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        advance(indices, 4);

        names.add("longitud");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        advance(indices, 1);

        names.add("contactless");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        advance(indices, 2);

        names.add("lbin");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        // The same window is read again as a number; "06" makes bin the next six chars.
        int lbin = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));
        advance(indices, lbin);

        names.add("bin");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        advance(indices, 3);

        names.add("codigoservicio");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        advance(indices, 1);

        names.add("cifrado");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        advance(indices, 1);

        names.add("idclave");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        advance(indices, 4);

        names.add("lpeta");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        // lpeta is read as a four-digit count, e.g. 0016 makes peta sixteen chars long.
        int lpeta = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));
        advance(indices, lpeta);

        names.add("peta");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        advance(indices, 4);

        names.add("estado");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        advance(indices, 30);

        names.add("codigosaccion");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        return buildXml(names, values);
    }

    /**
     * Follows parseOperationResponse with cifradopistas, lrespa and respa in place of cifrado,
     * lpeta and peta, then a six-char numerocifrado, an optional signature block and optional
     * proprietary data.
     */
    public static String parseResponseWithSignature(byte[] data) {
        // Decoded with the platform charset only to count '@' chars; a count of exactly two turns
        // on the signature block, and any other count skips it.
        String raw = new String(data);
        int atCount = 0;
        for (int i = 0; i < raw.length(); i++) {
            if (raw.charAt(i) == '@') atCount++;
        }
        boolean hasSignature = atCount == 2;

        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();

        Indices indices = new Indices(0, 3);

        names.add("id");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        advance(indices, 4);

        names.add("longitud");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        advance(indices, 1);

        names.add("contactless");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        advance(indices, 2);

        names.add("lbin");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        int lbin = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));
        advance(indices, lbin);

        names.add("bin");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        advance(indices, 3);

        names.add("codigoservicio");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        advance(indices, 1);

        names.add("cifradopistas");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        advance(indices, 1);

        names.add("idclave");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        advance(indices, 4);

        names.add("lrespa");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        int lrespa = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));
        advance(indices, lrespa);

        names.add("respa");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        advance(indices, 4);

        names.add("estado");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        advance(indices, 30);

        names.add("codigosaccion");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        advance(indices, 6);

        names.add("numerocifrado");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

        if (hasSignature) {
            // The first call steps over a single char after numerocifrado, the second opens the
            // four-char tipoinformacion window.
            advance(indices, 1);
            advance(indices, 4);

            names.add("tipoinformacion");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

            advance(indices, 4);

            names.add("longitudfirma");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

            // The firma width comes from the four-digit longitudfirma, e.g. 0128 gives 128 chars.
            int lfirma = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));
            advance(indices, lfirma);

            names.add("firma");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));
        }

        // Skips one char and opens a two-char window, which is read as ldatospropietarios only if
        // hasMoreData reports more input.
        advance(indices, 1);
        advance(indices, 2);

        if (hasMoreData(data, indices)) {
            names.add("ldatospropietarios");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

            // ldatospropietarios sets how many chars datospropietarios spans.
            int ldatos = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));
            advance(indices, ldatos);

            names.add("datospropietarios");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(data, indices.getPrimera(), indices.getUltima()));

            advance(indices, data.length - indices.getUltima() - 1);
        }

        // Signature and proprietary fields appear in the XML only when their sections were read.
        return buildXml(names, values);
    }
}
