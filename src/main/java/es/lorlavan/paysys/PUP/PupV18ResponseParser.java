/*
 * Turns each kind of PUP v18 response frame into an XML string, with one static parser per
 * response kind: card read, card operation, card data, device version, device info and chip data.
 * Every parser starts a fresh Indices cursor on bytes 0 to 3, reads the field under the cursor,
 * then calls advance with the width of the next field, so a field's offset is the sum of the
 * widths before it. In the four card parsers, variable fields follow a decimal text length that is
 * parsed and used as the next width, and trailing fields are read only when length or hasMoreData
 * checks allow. The methods keep no state between calls, since each builds its own cursor and tag
 * lists.
 */
package es.lorlavan.paysys.PUP;

import java.util.ArrayList;

/**
 * Parses PUP v18 responses. These are fixed-layout byte frames whose fields are read one after
 * another. Each parser keeps the field names and their values in two parallel lists, added in
 * matching pairs, and passes both lists to buildXml. The XML output keeps the order of the frame.
 */
class PupV18ResponseParser extends PupFieldParser {


    /**
     * Traduccion de la respuesta al mensaje de obtener datos de tarjeta (normal)
     * @param respuesta Respuesta PUP
     * @return Respuesta parseada
     */

    static public String parseCardReadResponse(final byte[] respuesta)
    {
        // Card read frame walk: a four-byte id at 0..3 and a four-byte longitud at 4..7, then four
        // one-byte flags at 8, 9, 10 and 11, and a two-byte BIN length at 12..13. After the
        // length-prefixed BIN come codigoservicio, cifrado and idclave, then track 1 and track 2,
        // each behind a four-byte length, then estado and numerocifrado. A run of optional fields
        // follows, each checked against the frame length, then a skipped byte, a proprietary data
        // block and a further optional tail.
        ArrayList<String> msTags = new ArrayList();
        ArrayList<String> msValores = new ArrayList();
        // getPrimera and getUltima give the first and last index of the current field, and the
        // same object is moved in place by every advance call, so the order of the calls below is
        // the frame layout itself.
        RedCLSPupV14TratamientoRespuesta.Indices indices = new RedCLSPupV14TratamientoRespuesta.Indices(0, 3);

        msTags.add("id");
        msValores.add(
        		RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        // With id on 0..3, this step puts longitud on bytes 4..7.
        advance(indices, 4);

        msTags.add("longitud");
        msValores.add(
        		RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        // flagcontrol, ultimointentochip, tarjetacaducada and contactless are one byte each, at
        // offsets 8, 9, 10 and 11.
        advance(indices, 1);

        msTags.add("flagcontrol");
        msValores.add(
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        advance(indices, 1);

        msTags.add("ultimointentochip");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        advance(indices, 1);

        msTags.add("tarjetacaducada");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        advance(indices, 1);

        msTags.add("contactless");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        // lbin is two bytes, 12..13, and its text gives the width of bin.
        advance(indices, 2);

        msTags.add("lbin");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        // The cursor still sits on lbin, so its text is read a second time, parsed and used as the
        // width of bin, which means lbin must hold decimal digits. For example "06" gives 6 and
        // bin covers bytes 14..19. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException, and nothing in this method catches it here.
        advance(
                indices
                ,
                Integer.parseInt
                (
                        RedCLSPupUtils.recuperaStringPosiciones
                        (
                                respuesta
                                , indices.getPrimera()
                                , indices.getUltima()
                        )
                )
        );

        msTags.add("bin");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        // codigoservicio takes the three bytes after bin. With a six-byte BIN that is 20..22,
        // followed by cifrado at 23 and idclave at 24.
        advance(indices, 3);

        msTags.add("codigoservicio");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        advance(indices, 1);

        msTags.add("cifrado");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        advance(indices, 1);

        msTags.add("idclave");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        // lpista1 is four bytes of decimal text that set the width of pista1.
        advance(indices, 4);

        msTags.add("lpista1");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        // Same length-prefix step as for bin: the lpista1 text under the cursor becomes the width
        // of pista1, so "0037" makes pista1 37 bytes. A non-numeric length throws
        // NumberFormatException out of the method.
        advance
        (
                indices
                , Integer.parseInt
                (
                        RedCLSPupUtils.recuperaStringPosiciones
                        (
                                respuesta
                                , indices.getPrimera()
                                , indices.getUltima()
                        )
                )
        );

        msTags.add("pista1");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        // lpista2 is another four-byte length, and it sets the width of pista2 in the step after
        // it.
        advance(indices, 4);

        msTags.add("lpista2");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        // The pista2 width comes from the lpista2 text in the same way, e.g. "0040" gives a
        // 40-byte pista2.
        advance
        (
                indices
                , Integer.parseInt
                (
                        RedCLSPupUtils.recuperaStringPosiciones
                        (
                                respuesta
                                , indices.getPrimera()
                                , indices.getUltima()
                        )
                )
        );

        msTags.add("pista2");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        // estado is four bytes, and the six-byte numerocifrado follows it.
        advance(indices, 4);

        msTags.add("estado");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        advance(indices, 6);

        msTags.add("numerocifrado");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        // From here each optional field is taken only when the frame still holds it. The guard
        // requires the last index after the move, getUltima() + 16, to be below respuesta.length.
        // With the cursor ending at 99, a 116-byte frame passes (115 < 116) and bloquepincifrado
        // covers 100..115. A 115-byte frame fails, and the cursor does not move.
        if(respuesta.length > indices.getUltima() + 16)
        {
            advance(indices, 16);

            msTags.add("bloquepincifrado");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );
        }

        // Each guard tests only its own width, so a skipped field does not stop a later, shorter
        // one. After a skipped 16-byte block, the two-byte zonaclavepin can still be read from the
        // bytes right after numerocifrado.
        if(respuesta.length > indices.getUltima() + 2)
        {
            advance(indices, 2);

            msTags.add("zonaclavepin");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );
        }

        // autenticaciontitular needs twelve more bytes in the frame. The fields after it follow
        // the same rule with widths 2, 29, 1, 2 and 2.
        if(respuesta.length > indices.getUltima() + 12)
        {
            advance(indices, 12);

            msTags.add("autenticaciontitular");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );
        }

        if(respuesta.length > indices.getUltima() + 2)
        {
            advance(indices, 2);

            msTags.add("aceptacionmoviles");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );
        }

        // referenciacuenta is the widest optional field at 29 bytes. With the cursor ending at
        // 150, the frame needs at least 181 bytes (179 < length) for it to be read at 151..179.
        if(respuesta.length > indices.getUltima() + 29)
        {
            advance(indices, 29);

            msTags.add("referenciacuenta");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );
        }

        // digitospin is a single byte, so the guard only needs one byte beyond the cursor.
        if(respuesta.length > indices.getUltima() + 1)
        {
            advance(indices, 1);

            msTags.add("digitospin");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );
        }

        if(respuesta.length > indices.getUltima() + 2)
        {
            advance(indices, 2);

            msTags.add("cajonpinpad");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );
        }

        if(respuesta.length > indices.getUltima() + 2)
        {
            advance(indices, 2);

            msTags.add("idioma");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );
        }

        // Unlike the optional fields above, these two moves run without a length check. One byte
        // is skipped, and the cursor lands on the two-byte ldatospropietarios field. If the frame
        // has already ended, the cursor now lies past it, and the test below decides whether
        // anything is read.
        advance(indices, 1);
        advance(indices, 2);
        // The block is read only when the two-byte length field does not end on the last byte of
        // the frame and hasMoreData also agrees. When getUltima() + 1 equals respuesta.length, no
        // byte is left after the length for the data it describes.
        if((indices.getUltima()+1 != respuesta.length) && (hasMoreData(respuesta,indices)))
        {
            msTags.add("ldatospropietarios");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );
            try
            {
                // The width comes from the ldatospropietarios text. If that text is not numeric,
                // the exception is caught here: the length tag stays in the output,
                // datospropietarios is left out, and the rest of the frame is passed over.
                advance
                        (
                                indices
                                , Integer.parseInt
                                        (
                                                RedCLSPupUtils.recuperaStringPosiciones
                                                        (
                                                                respuesta
                                                                , indices.getPrimera()
                                                                , indices.getUltima()
                                                        )
                                        )
                        );
                // datospropietarios spans the width given by ldatospropietarios, so a length of
                // "05" makes it the next five bytes.
                msTags.add("datospropietarios");
                msValores.add
                (
                    RedCLSPupUtils.recuperaStringPosiciones
                    (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                    )
                );

                // The width respuesta.length - getUltima() - 1 moves the last index onto
                // respuesta.length - 1, so any bytes after the proprietary data are consumed
                // without being reported. With a 60-byte frame and the cursor ending at 50, the
                // width is 9 and the new last index is 59.
                advance(indices, (respuesta.length - indices.getUltima() - 1));
            }
            catch(NumberFormatException nfe)
            {
                // printStackTrace writes the parse failure to standard error. The method then goes
                // on and still returns the XML.
                nfe.printStackTrace();
                advance(indices, (respuesta.length - indices.getUltima() - 1));
            }
        }

        // This one-byte skip runs whether or not the proprietary block was present. When that
        // block was read, or its length failed to parse, the cursor already ends on the last byte.
        // This step then puts getUltima() at respuesta.length, so every guard below fails and
        // importetrans and the later fields are left out.
        advance(indices, 1);

        // importetrans is ten bytes and is read only when the frame reaches that far.
        if(respuesta.length > indices.getUltima() + 10)
        {
            advance(indices, 10);

            msTags.add("importetrans");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );

        }
        // Another skipped byte separates importetrans from indiceclaveautent. Like the skip above,
        // it runs even when importetrans was not read.
        advance(indices, 1);
        if(respuesta.length > indices.getUltima() + 2)
        {
            advance(indices, 2);

            msTags.add("indiceclaveautent");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );
        }


        // algoritmofirma (five bytes) and firmamensaje (eight bytes) close the card read frame,
        // each under its own length guard.
        if(respuesta.length > indices.getUltima() + 5)
        {
            advance(indices, 5);

            msTags.add("algoritmofirma");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );
        }

        if(respuesta.length > indices.getUltima() + 8)
        {
            advance(indices, 8);

            msTags.add("firmamensaje");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );
        }

        // Only the tags added above reach buildXml, so the set of tags in the result varies with
        // the frame length.
        return (buildXml(msTags,msValores));
    }

    /**
     * Traduccion de la respuesta al mensaje de operacion con tarjeta sin obtención de PAN
     * @param respuesta respuesta de la PUP
     * @return String con la respuesta de la PUP parseada
     */

    static public String parseOperationResponse(final byte[] respuesta)
    {
        // Operation frame walk without PAN: id at 0..3, longitud at 4..7, a one-byte contactless
        // flag at 8 and a two-byte BIN length at 9..10. It has no flagcontrol or track fields.
        // Instead it carries a length-prefixed peta and a 30-byte codigosaccion. Its trailing
        // fields are gated by hasMoreData after each move, not by comparing against the frame
        // length.
        ArrayList<String> msTags = new ArrayList();
        ArrayList<String> msValores = new ArrayList();
        RedCLSPupV14TratamientoRespuesta.Indices indices = new RedCLSPupV14TratamientoRespuesta.Indices(0, 3);

        msTags.add("id");
        msValores.add(
                RedCLSPupUtils.recuperaStringPosiciones(
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        advance(indices, 4);

        msTags.add("longitud");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        advance(indices, 1);

        msTags.add("contactless");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        advance(indices, 2);

        msTags.add("lbin");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        // The BIN length is parsed once into longBin and checked before use. A zero such as "00"
        // leaves bin out of the XML and keeps the cursor on lbin, so the three-byte move below
        // puts codigoservicio at 11..13. With "06", bin covers 11..16 and codigoservicio 17..19. A
        // non-numeric lbin still throws NumberFormatException out of this method.
        int longBin = Integer.parseInt(
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        if(longBin > 0)
        {
            advance
                    (
                            indices
                            , longBin
                    );

            msTags.add("bin");
            msValores.add
            (
                    RedCLSPupUtils.recuperaStringPosiciones
                    (
                            respuesta
                            , indices.getPrimera()
                            , indices.getUltima()
                    )
            );
        }

        advance(indices, 3);

        msTags.add("codigoservicio");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        // cifrado and idclave are one byte each, directly after codigoservicio.
        advance(indices, 1);

        msTags.add("cifrado");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        advance(indices, 1);

        msTags.add("idclave");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        // lpeta is a four-byte decimal length. Like lbin, it is parsed once and only a positive
        // value adds peta.
        advance(indices, 4);

        msTags.add("lpeta");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        // When longPeta is zero, the cursor stays on lpeta and the four-byte estado is taken
        // straight after it.
        int longPeta = Integer.parseInt
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        if(longPeta > 0)
        {
            advance
                    (
                            indices
                            , longPeta
                    );

            msTags.add("peta");
            msValores.add
            (
                    RedCLSPupUtils.recuperaStringPosiciones
                    (
                            respuesta
                            , indices.getPrimera()
                            , indices.getUltima()
                    )
            );
        }

        // estado is four bytes, followed by the 30-byte codigosaccion and then the six-byte
        // numerocifrado.
        advance(indices, 4);

        msTags.add("estado");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        advance(indices, 30);

        msTags.add("codigosaccion");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        // From here the cursor always moves first, and hasMoreData then decides whether to record
        // the field. Because the moves are unconditional, each later field keeps its fixed offset
        // whether or not an earlier one was recorded.
        advance(indices, 6);

        if(hasMoreData(respuesta,indices))
        {
            msTags.add("numerocifrado");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );
        }


        // bloquepincifrado is sixteen bytes. Unlike the card read parser, there is no length
        // comparison, only hasMoreData.
        advance(indices, 16);
        if(hasMoreData(respuesta,indices))
        {
            msTags.add("bloquepincifrado");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );
        }

        // zonaclavepin is two bytes, and digitospin and cajonpinpad follow it with one and two
        // bytes.
        advance(indices, 2);
        if(hasMoreData(respuesta,indices))
        {
            msTags.add("zonaclavepin");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );
        }

        advance(indices, 1);
        if(hasMoreData(respuesta,indices))
        {
            msTags.add("digitospin");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );
        }

        // This frame has no autenticaciontitular, aceptacionmoviles, referenciacuenta or idioma
        // fields, so cajonpinpad is the last optional field before the skipped byte.
        advance(indices, 2);
        if(hasMoreData(respuesta,indices))
        {
            msTags.add("cajonpinpad");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );
        }

        


        // The frame skips one byte and then takes the 2-byte proprietary data length. This is the
        // same layout as in the card read parser.
        advance(indices, 1);
        advance(indices, 2);
        // Only hasMoreData gates the block here. There is no separate test for the length ending
        // on the last byte, as the card read parser has.
        if(hasMoreData(respuesta,indices))
        {
            msTags.add("ldatospropietarios");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );

            // This parseInt is not wrapped in a try, so a non-numeric ldatospropietarios throws
            // NumberFormatException out of the method.
            advance
            (
                indices
                , Integer.parseInt
                (
                        RedCLSPupUtils.recuperaStringPosiciones
                        (
            	            respuesta
                            , indices.getPrimera()
                            , indices.getUltima()
                        )
                )
            );
                        
            msTags.add("datospropietarios");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );

            advance(indices, (respuesta.length - indices.getUltima() - 1));

        }

        // The pairs gathered so far are passed to buildXml, whose result is returned unchanged.
        return (buildXml(msTags,msValores));
    }

    /**
     * Parseo de la respuesta con los datos de tarjeta (numero, caducidad y CVC2/CVV2)
     * @param respuesta Respuesta de la PUP
     * @return cadena con la respuesta parseada
     */
    static public String parseCardDataResponse(final byte[] respuesta)
    {
        // Card data frame walk: id at 0..3, longitud at 4..7, flagcontrol at 8, ultimointentochip
        // at 9 and a two-byte BIN length at 10..11. Then come bin, one-byte cifradotarjeta and
        // idclave, a four-byte lnumt, the card number of that width, caducidad (4), cvc2cvv2 (5)
        // and numeroaleatoriocifrado (6). Two length-prefixed trailing blocks follow, each gated
        // by hasMoreData.
        ArrayList<String> msTags = new ArrayList();
        ArrayList<String> msValores = new ArrayList();
        RedCLSPupV14TratamientoRespuesta.Indices indices = new RedCLSPupV14TratamientoRespuesta.Indices(0, 3);
        msTags.add("id");
        msValores.add(
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        advance(indices, 4);

        msTags.add("longitud");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        advance(indices, 1);

        msTags.add("flagcontrol");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        advance(indices, 1);

        msTags.add("ultimointentochip");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        // There is no tarjetacaducada or contactless byte in this frame, so lbin sits at 10..11
        // rather than at 12..13 as in the card read frame.
        advance(indices, 2);

        msTags.add("lbin");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        // The lbin text is parsed as the bin width. With "06", bin covers 12..17, cifradotarjeta
        // is 18, idclave is 19 and lnumt is 20..23. A non-numeric lbin throws
        // NumberFormatException.
        advance
        (
                indices
                , Integer.parseInt
                (
                        RedCLSPupUtils.recuperaStringPosiciones
                        (
                                respuesta
                                , indices.getPrimera()
                                , indices.getUltima()
                        )
                )
        );

        msTags.add("bin");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        advance(indices, 1);

        msTags.add("cifradotarjeta");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        advance(indices, 1);

        msTags.add("idclave");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        advance(indices, 4);

        msTags.add("lnumt");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        // The lnumt text sets the width of numerotarjeta. Continuing the example, "0016" makes it
        // bytes 24..39, so caducidad falls on 40..43, cvc2cvv2 on 44..48 and
        // numeroaleatoriocifrado on 49..54.
        advance(
                indices
                , Integer.parseInt
                (
                        RedCLSPupUtils.recuperaStringPosiciones
                        (
                                respuesta
                                , indices.getPrimera()
                                , indices.getUltima()
                        )
                )
        );

        msTags.add("numerotarjeta");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        advance(indices, 4);

        msTags.add("caducidad");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        advance(indices, 5);

        msTags.add("cvc2cvv2");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        advance(indices, 6);

        msTags.add("numeroaleatoriocifrado");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        // One byte is skipped, and the cursor moves onto the two-byte ldatospropietarios. In the
        // example above, byte 55 is skipped and the length sits at 56..57.
        advance(indices, 1);
        advance(indices, 2);

        if(hasMoreData(respuesta,indices))
        {
            msTags.add("ldatospropietarios");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );

            // The proprietary data width comes from the ldatospropietarios text. A non-numeric
            // value throws NumberFormatException out of the method.
            advance
                    (
                            indices
                            , Integer.parseInt
                            (
                                    RedCLSPupUtils.recuperaStringPosiciones
                                    (
                                            respuesta
                                            , indices.getPrimera()
                                            , indices.getUltima()
                                    )
                            )
                    );

            msTags.add("datospropietarios");
            msValores.add
            (
                    RedCLSPupUtils.recuperaStringPosiciones
                    (
                            respuesta
                            , indices.getPrimera()
                            , indices.getUltima()
                    )
            );

            // The cursor is moved so that its last index is respuesta.length - 1, which takes the
            // rest of the frame as consumed.
            advance(indices, (respuesta.length - indices.getUltima() - 1));

        }

        // These two moves run whatever the first block did. When it was read, the cursor already
        // ends on the last byte, so the two-byte ldatostarjeta window lies beyond the frame, and
        // hasMoreData below decides whether it is read.
        advance(indices, 1);
        advance(indices, 2);

        if(hasMoreData(respuesta,indices))
        {
            msTags.add("ldatostarjeta");
            msValores.add
            (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                    respuesta
                    , indices.getPrimera()
                    , indices.getUltima()
                )
            );

            // ldatostarjeta is parsed as the width of datostarjetacifrados, in the same way as the
            // proprietary length above.
            advance
                    (
                            indices
                            , Integer.parseInt
                            (
                                    RedCLSPupUtils.recuperaStringPosiciones
                                    (
                                            respuesta
                                            , indices.getPrimera()
                                            , indices.getUltima()
                                    )
                            )
                    );

            msTags.add("datostarjetacifrados");
            msValores.add
            (
                    RedCLSPupUtils.recuperaStringPosiciones
                    (
                            respuesta
                            , indices.getPrimera()
                            , indices.getUltima()
                    )
            );

            advance(indices, (respuesta.length - indices.getUltima() - 1));

        }

        // The result holds the proprietary and card data tags only when their hasMoreData checks
        // passed.
        return (buildXml(msTags,msValores));
    }

    /**
     * Parseo de la respuesta con la informacion del dispositivo (serie, fabricante, modelo, software)
     * @param respuesta Respuesta de la PUP
     * @return cadena con la respuesta parseada
     */
    static public String parseDeviceVersionResponse(final byte[] respuesta)
    {
        // Device version frame with fixed widths only and no length checks: id 0..3, longitud
        // 4..7, numserie 8..18, buffer 19..26, clavepublica 27..29, clavepista 30..32,
        // versionparam 33..35, fabricante 36..37, modelo 38..39, funcionalidades 40..43,
        // nombresoft 44..51, versionsoft 52..55, versionpup 56..58, cajones 59..60 and numcajon
        // 61..62. All fields lie inside the array only when the frame has at least 63 bytes.
        ArrayList<String> msTags = new ArrayList();
        ArrayList<String> msValores = new ArrayList();
        RedCLSPupV14TratamientoRespuesta.Indices indices = new RedCLSPupV14TratamientoRespuesta.Indices(0, 3);
        msTags.add("id");
        msValores.add(
            RedCLSPupUtils.recuperaStringPosiciones
            (
            	respuesta
                , indices.getPrimera()
                , indices.getUltima()
            )
        );
        advance(indices, 4);

        msTags.add("longitud");
        msValores.add
        (
            RedCLSPupUtils.recuperaStringPosiciones
            (
                respuesta
                , indices.getPrimera()
                , indices.getUltima()
            )
        );
        // numserie is the widest field here, eleven bytes starting right after longitud.
        advance(indices, 11);

        msTags.add("numserie");
        msValores.add
        (
            RedCLSPupUtils.recuperaStringPosiciones
            (
                respuesta
                , indices.getPrimera()
                , indices.getUltima()
            )
        );
        advance(indices, 8);

        msTags.add("buffer");
        msValores.add
        (
            RedCLSPupUtils.recuperaStringPosiciones
            (
                respuesta
                , indices.getPrimera()
                , indices.getUltima()
            )
        );
        // clavepublica, clavepista and versionparam are three bytes each, in that order.
        advance(indices, 3);

        msTags.add("clavepublica");
        msValores.add
        (
            RedCLSPupUtils.recuperaStringPosiciones
            (
                respuesta
                , indices.getPrimera()
                , indices.getUltima()
            )
        );
        advance(indices, 3);

        msTags.add("clavepista");
        msValores.add
        (
            RedCLSPupUtils.recuperaStringPosiciones
            (
                respuesta
                , indices.getPrimera()
                , indices.getUltima()
            )
        );
        advance(indices, 3);            

        msTags.add("versionparam");
        msValores.add
        (
            RedCLSPupUtils.recuperaStringPosiciones
            (
                respuesta
                , indices.getPrimera()
                , indices.getUltima()
            )
        );
        // fabricante and modelo are two bytes each, at 36..37 and 38..39.
        advance(indices, 2);                                              

        msTags.add("fabricante");
        msValores.add
        (
            RedCLSPupUtils.recuperaStringPosiciones
            (
                respuesta
                , indices.getPrimera()
                , indices.getUltima()
            )
        );
        advance(indices, 2);  

        msTags.add("modelo");
        msValores.add
        (
            RedCLSPupUtils.recuperaStringPosiciones
            (
                respuesta
                , indices.getPrimera()
                , indices.getUltima()
            )
        );
        advance(indices, 4);

        msTags.add("funcionalidades");
        msValores.add
        (
            RedCLSPupUtils.recuperaStringPosiciones
            (
                respuesta
                , indices.getPrimera()
                , indices.getUltima()
            )
        );
        // nombresoft is eight bytes and versionsoft four, at 44..51 and 52..55.
        advance(indices, 8);

        msTags.add("nombresoft");
        msValores.add
        (
            RedCLSPupUtils.recuperaStringPosiciones
            (
                respuesta
                , indices.getPrimera()
                , indices.getUltima()
            )
        );
        advance(indices, 4);

        msTags.add("versionsoft");
        msValores.add
        (
            RedCLSPupUtils.recuperaStringPosiciones
            (
                respuesta
                , indices.getPrimera()
                , indices.getUltima()
            )
        );                                                                                    
    
        advance(indices, 3);

        msTags.add("versionpup");
        msValores.add
        (
            RedCLSPupUtils.recuperaStringPosiciones
            (
                respuesta
                , indices.getPrimera()
                , indices.getUltima()
            )
        );

        // cajones and numcajon are two bytes each and end the frame at index 62. Nothing after
        // them is read.
        advance(indices, 2);
        msTags.add("cajones");
        msValores.add
        (
            RedCLSPupUtils.recuperaStringPosiciones
            (
                respuesta
                , indices.getPrimera()
                , indices.getUltima()
            )
        );

        advance(indices, 2);
        msTags.add("numcajon");
        msValores.add
        (
            RedCLSPupUtils.recuperaStringPosiciones
            (
                respuesta
                , indices.getPrimera()
                , indices.getUltima()
            )
        );
        
        return (buildXml(msTags,msValores));
    }

    /**
     * Parseo de la respuesta de indicador de proceso
     * @param respuesta Respuesta de la peticion
     * @return string con la respuesta parseada
     */
    static public String parseDeviceInfo(final byte[] respuesta)
    {
        // Device info frame, also with fixed widths: id 0..3, longitud 4..7, indicadorproceso
        // 8..10, numeroserie 11..21, fabricante 22..23, cajon 24..25, rn2 26..33, vcc 34..39 and
        // mac1 40..47. All fields fit only when the frame has at least 48 bytes. Here the serial
        // number comes after a three-byte indicator, not directly after longitud as in the device
        // version frame.
        ArrayList<String> msTags = new ArrayList();
        ArrayList<String> msValores = new ArrayList();
        RedCLSPupV14TratamientoRespuesta.Indices indices = new RedCLSPupV14TratamientoRespuesta.Indices(0, 3);
        msTags.add("id");
        msValores.add(
                RedCLSPupUtils.recuperaStringPosiciones
                        (
                                respuesta
                                , indices.getPrimera()
                                , indices.getUltima()
                        )
        );
        advance(indices, 4);

        msTags.add("longitud");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        // indicadorproceso is three bytes, at 8..10.
        advance(indices, 3);

        msTags.add("indicadorproceso");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        advance(indices, 11);


        msTags.add("numeroserie");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                        (
                                respuesta
                                , indices.getPrimera()
                                , indices.getUltima()
                        )
        );
        advance(indices, 2);

        msTags.add("fabricante");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                        (
                                respuesta
                                , indices.getPrimera()
                                , indices.getUltima()
                        )
        );
        advance(indices, 2);

        msTags.add("cajon");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                        (
                                respuesta
                                , indices.getPrimera()
                                , indices.getUltima()
                        )
        );
        // rn2 is eight bytes, at 26..33.
        advance(indices, 8);

        msTags.add("rn2");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                        (
                                respuesta
                                , indices.getPrimera()
                                , indices.getUltima()
                        )
        );
        // vcc is six bytes, and the eight-byte mac1 after it is the last field.
        advance(indices, 6);

        msTags.add("vcc");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                        (
                                respuesta
                                , indices.getPrimera()
                                , indices.getUltima()
                        )
        );
        advance(indices, 8);

        msTags.add("mac1");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                        (
                                respuesta
                                , indices.getPrimera()
                                , indices.getUltima()
                        )
        );

        return (buildXml(msTags,msValores));
    }

    /**
     * Parseo de la respuesta a la peticion de leer solo los datos de chip
     * @param respuesta Respuesta de la PUP
     * @return cadena con la respuesta parseada
     */
    static public String parseChipDataResponse(final byte[] respuesta)
    {
        // Chip data frame walk: id 0..3, longitud 4..7, one-byte flagcontrol, chip, caducada and
        // tipotarjeta at 8 to 11, and a two-byte BIN length at 12..13. Then come bin,
        // codigoservicio (3), cifrado (1), idclave (1), a four-byte lpista2, pista2 of that width,
        // numeroaleatoriocifrado (6) and a 14-byte AID. No track 1 is read, and one
        // length-prefixed proprietary block may follow.
        ArrayList<String> msTags = new ArrayList();
        ArrayList<String> msValores = new ArrayList();
        RedCLSPupV14TratamientoRespuesta.Indices indices = new RedCLSPupV14TratamientoRespuesta.Indices(0, 3);

        msTags.add("id");
        msValores.add(
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        advance(indices, 4);

        msTags.add("longitud");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        advance(indices, 1);

        msTags.add("flagcontrol");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        advance(indices, 1);

        msTags.add("chip");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        advance(indices, 1);

        msTags.add("caducada");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        advance(indices, 1);

        msTags.add("tipotarjeta");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );
        advance(indices, 2);

        msTags.add("lbin");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        // The lbin text sets the width of bin. With "06", bin covers 14..19, codigoservicio
        // 20..22, cifrado 23, idclave 24 and lpista2 25..28.
        advance
        (
                indices
                ,
                Integer.parseInt
                (
                        RedCLSPupUtils.recuperaStringPosiciones
                        (
                                respuesta
                                , indices.getPrimera()
                                , indices.getUltima()
                        )
                )
        );

        msTags.add("bin");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        advance(indices, 3);

        msTags.add("codigoservicio");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        advance(indices, 1);

        msTags.add("cifrado");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        advance(indices, 1);

        msTags.add("idclave");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        advance(indices, 4);

        msTags.add("lpista2");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        // The lpista2 text sets the width of pista2. Continuing the example, "0037" puts pista2 on
        // 29..65, numeroaleatoriocifrado on 66..71 and the AID on 72..85.
        advance
        (
                indices
                , Integer.parseInt
                (
                        RedCLSPupUtils.recuperaStringPosiciones
                        (
                                respuesta
                                , indices.getPrimera()
                                , indices.getUltima()
                        )
                )
        );

        msTags.add("pista2");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        advance(indices, 6);

        msTags.add("numeroaleatoriocifrado");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        advance(indices, 14);

        msTags.add("AID");
        msValores.add
        (
                RedCLSPupUtils.recuperaStringPosiciones
                (
                        respuesta
                        , indices.getPrimera()
                        , indices.getUltima()
                )
        );

        // One byte is skipped, and the two-byte ldatospropietarios follows. In the example above,
        // byte 86 is skipped and the length sits at 87..88.
        advance(indices, 1);
        advance(indices, 2);

        if(hasMoreData (respuesta,indices) )
        {
            msTags.add("ldatospropietarios");
            msValores.add
                    (
                            RedCLSPupUtils.recuperaStringPosiciones
                                    (
                                            respuesta
                                            , indices.getPrimera()
                                            , indices.getUltima()
                                    )
                    );

            // The proprietary data width comes from the ldatospropietarios text. A non-numeric
            // value throws NumberFormatException, since this parser has no catch.
            advance
            (
                    indices
                    , Integer.parseInt
                    (
                            RedCLSPupUtils.recuperaStringPosiciones
                                    (
                                            respuesta
                                            , indices.getPrimera()
                                            , indices.getUltima()
                                    )
                    )
            );

            msTags.add("datospropietarios");
            msValores.add
                    (
                            RedCLSPupUtils.recuperaStringPosiciones
                                    (
                                            respuesta
                                            , indices.getPrimera()
                                            , indices.getUltima()
                                    )
                    );

            // The cursor's last index is moved to respuesta.length - 1, so any bytes after the
            // proprietary data are left unreported.
            advance(indices, (respuesta.length - indices.getUltima() - 1));
        }

        // The proprietary tags appear in the result only when hasMoreData allowed the block to be
        // read.
        return (buildXml(msTags,msValores));
    }

}
