/*
 * Turns a response frame held as a byte array into named text fields by moving an index window
 * over it, one layout per public method. Each method starts a
 * RedCLSPupV14TratamientoRespuesta.Indices window at 0 and 3 and reads the text under it with
 * RedCLSPupUtils.recuperaStringPosiciones. It then calls the inherited advance with the width of
 * the next field, so the order of the calls is the layout. Names and values collect in two
 * parallel lists that PupResponseParser.buildXml turns into the returned string. Some widths come
 * from the frame itself, as a length field parsed with Integer.parseInt just before the data it
 * sizes, and trailing fields are kept only when hasMoreData or a length test allows. Each call
 * builds its own lists and window.
 */
package es.lorlavan.paysys.PUP;

import java.util.ArrayList;

// Splits fixed-layout PUP response frames into named fields.
class PupFieldParser extends PupResponseParser {
   /**
    * Reads a frame of nine fields, all of fixed width, so nothing in the frame changes the layout.
    * After the id window set by the constructor, the widths passed to advance add up to
    * 4+3+11+2+2+8+6+8 = 44 positions, so mac1 ends 44 positions past the end of id. Nothing past
    * mac1 is read, whatever the array length.
    */
   public static String parseDeviceInfo(byte[] byteArray) {
      ArrayList<String> fieldNames = new ArrayList<>();
      ArrayList<String> fieldValues = new ArrayList<>();
      // Only this first window comes from the constructor; every later position follows from the
      // widths handed to advance, so changing one width moves every field after it.
      RedCLSPupV14TratamientoRespuesta.Indices oIndices = new RedCLSPupV14TratamientoRespuesta.Indices(0, 3);
      // Each name is added right before its value, so the name at each index matches the value at
      // the same index when both lists go to buildXml.
      fieldNames.add("id");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      // The width given to advance is that of the field read next, longitud here, not of the field
      // just read.
      advance(oIndices, 4);
      fieldNames.add("longitud");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 3);
      fieldNames.add("indicadorproceso");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 11);
      fieldNames.add("numeroserie");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 2);
      fieldNames.add("fabricante");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 2);
      fieldNames.add("cajon");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 8);
      fieldNames.add("rn2");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 6);
      fieldNames.add("vcc");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 8);
      fieldNames.add("mac1");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      return PupResponseParser.buildXml(fieldNames, fieldValues);
   }

   /**
    * Reads a frame with two variable parts, bin and peta, each sized by the length field read just
    * before it, then a run of trailing fields that are each recorded only when hasMoreData passes.
    * A length whose text is not a decimal integer makes Integer.parseInt throw
    * NumberFormatException out of this method, and no partial result is returned.
    */
   public static String parseOperationResponse(byte[] byteArray) {
      ArrayList<String> fieldNames = new ArrayList<>();
      ArrayList<String> fieldValues = new ArrayList<>();
      RedCLSPupV14TratamientoRespuesta.Indices oIndices = new RedCLSPupV14TratamientoRespuesta.Indices(0, 3);
      fieldNames.add("id");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 4);
      fieldNames.add("longitud");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 1);
      fieldNames.add("contactless");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 2);
      fieldNames.add("lbin");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      // The lbin window is parsed a second time, now as a number, to size bin. Example: text 06
      // gives 6, so the next window is six positions wide; text 00 gives 0, bin gets no entry in
      // either list, and codigoservicio starts right after lbin.
      int lbin = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      if (lbin > 0) {
         advance(oIndices, lbin);
         fieldNames.add("bin");
         fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      }

      // Runs whether or not bin was read, so codigoservicio follows whichever window came last,
      // lbin or bin.
      advance(oIndices, 3);
      fieldNames.add("codigoservicio");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 1);
      fieldNames.add("cifrado");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 1);
      fieldNames.add("idclave");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 4);
      fieldNames.add("lpeta");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      // Same rule as lbin, on a four-position length: text 0032 gives a 32-position peta window,
      // while 0000 leaves peta out.
      int lpeta = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      if (lpeta > 0) {
         advance(oIndices, lpeta);
         fieldNames.add("peta");
         fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      }

      advance(oIndices, 4);
      fieldNames.add("estado");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 30);
      fieldNames.add("codigosaccion");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      // From here each trailing field's window is moved over without condition, and only the
      // adding to the lists sits under hasMoreData. An absent numerocifrado therefore still uses
      // up its six positions, and the fields after it keep fixed offsets.
      advance(oIndices, 6);
      if (hasMoreData(byteArray, oIndices)) {
         fieldNames.add("numerocifrado");
         fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      }

      advance(oIndices, 16);
      if (hasMoreData(byteArray, oIndices)) {
         fieldNames.add("bloquepincifrado");
         fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      }

      advance(oIndices, 2);
      if (hasMoreData(byteArray, oIndices)) {
         fieldNames.add("zonaclavepin");
         fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      }

      advance(oIndices, 1);
      if (hasMoreData(byteArray, oIndices)) {
         fieldNames.add("digitospin");
         fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      }

      advance(oIndices, 2);
      if (hasMoreData(byteArray, oIndices)) {
         fieldNames.add("cajonpinpad");
         fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      }

      // The single position passed here is added to neither list; the second call then sets the
      // two-position window that holds ldatospropietarios.
      advance(oIndices, 1);
      advance(oIndices, 2);
      if (hasMoreData(byteArray, oIndices)) {
         fieldNames.add("ldatospropietarios");
         fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
         // The ldatospropietarios text, parsed as a decimal number, is the width of
         // datospropietarios; text 12 gives a twelve-position window right after it.
         advance(oIndices, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima())));
         fieldNames.add("datospropietarios");
         fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
         // The width here is the count of positions from the current end index to the last index
         // of the array, so the window is taken to the end of the frame and nothing after
         // datospropietarios is read.
         advance(oIndices, byteArray.length - oIndices.getUltima() - 1);
      }

      // The lists passed here hold no entry at all for any optional field that was skipped, rather
      // than an empty value.
      return PupResponseParser.buildXml(fieldNames, fieldValues);
   }

   /**
    * Reads a frame where bin is sized by lbin and pista1 and pista2 each by a four-position length
    * before them. Everything after numerocifrado sits under tests that compare the array length
    * with the end index the next window would reach, so each of those fields is read only when its
    * whole window lies inside the array.
    */
   public static String parseCardReadResponse(byte[] byteArray) {
      ArrayList<String> fieldNames = new ArrayList<>();
      ArrayList<String> fieldValues = new ArrayList<>();
      RedCLSPupV14TratamientoRespuesta.Indices oIndices = new RedCLSPupV14TratamientoRespuesta.Indices(0, 3);
      fieldNames.add("id");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 4);
      fieldNames.add("longitud");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 1);
      // Four one-position flags, flagcontrol to contactless, follow longitud, then lbin takes two
      // positions.
      fieldNames.add("flagcontrol");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 1);
      fieldNames.add("ultimointentochip");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 1);
      fieldNames.add("tarjetacaducada");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 1);
      fieldNames.add("contactless");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 2);
      fieldNames.add("lbin");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      // Unlike in parseOperationResponse, no check for zero is made. Whatever value lbin holds
      // is passed straight to advance.
      advance(oIndices, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima())));
      fieldNames.add("bin");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 3);
      fieldNames.add("codigoservicio");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 1);
      fieldNames.add("cifrado");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 1);
      fieldNames.add("idclave");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 4);
      fieldNames.add("lpista1");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      // lpista1 gives the width of pista1; text 0037 makes the next window 37 positions wide, and
      // lpista2 sizes pista2 the same way.
      advance(oIndices, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima())));
      fieldNames.add("pista1");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 4);
      fieldNames.add("lpista2");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima())));
      fieldNames.add("pista2");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      // numerocifrado is read with no condition here, unlike parseOperationResponse, where it sits
      // under hasMoreData.
      advance(oIndices, 6);
      fieldNames.add("numerocifrado");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      // The test checks that the sixteen-position window would end at an index inside the array.
      // Example: with the current end at index 60, a 77-byte array passes (77 > 76) and
      // bloquepincifrado ends at index 76, the last one; a 76-byte array fails, and none of the
      // fields below are read.
      if (byteArray.length > oIndices.getUltima() + 16) {
         advance(oIndices, 16);
         fieldNames.add("bloquepincifrado");
         fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
         // Each optional field after the PIN block is advanced over only when the array is longer
         // than its end position. This is unlike parseOperationResponse, so a field that is
         // absent does not shift the offsets of the fields after it.
         if (byteArray.length > oIndices.getUltima() + 2) {
            advance(oIndices, 2);
            fieldNames.add("zonaclavepin");
            fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
         }

         // Each test uses the end index left by the fields read before it. A skipped field leaves
         // the window unmoved, so a later, narrower field can still pass its own test and is then
         // read from where the skipped one would have begun.
         if (byteArray.length > oIndices.getUltima() + 12) {
            advance(oIndices, 12);
            fieldNames.add("autenticaciontitular");
            fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
         }

         if (byteArray.length > oIndices.getUltima() + 2) {
            advance(oIndices, 2);
            fieldNames.add("aceptacionmoviles");
            fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
         }

         if (byteArray.length > oIndices.getUltima() + 1) {
            advance(oIndices, 1);
            fieldNames.add("digitospin");
            fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
         }

         if (byteArray.length > oIndices.getUltima() + 2) {
            advance(oIndices, 2);
            fieldNames.add("cajonpinpad");
            fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
         }

         // These two steps have no length test: they pass one unrecorded position and set the
         // two-position ldatospropietarios window, which may lie past the end of the array; the
         // check below decides whether it is used.
         advance(oIndices, 1);
         advance(oIndices, 2);
         // ldatospropietarios is recorded only when the array does not end exactly at the current
         // window's last index and hasMoreData also passes.
         if (oIndices.getUltima() + 1 != byteArray.length && hasMoreData(byteArray, oIndices)) {
            fieldNames.add("ldatospropietarios");
            fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));

            // If the length text is not a decimal integer, parseInt throws NumberFormatException
            // before anything more is added. The catch prints the trace and parsing goes on to
            // build the result, which then holds ldatospropietarios without datospropietarios.
            try {
               advance(oIndices, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima())));
               fieldNames.add("datospropietarios");
               fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
               advance(oIndices, byteArray.length - oIndices.getUltima() - 1);
            } catch (NumberFormatException e) {
               e.printStackTrace();
            }
         }
      }

      // A frame that fails the PIN-block test arrives here with numerocifrado as the last entry in
      // the lists.
      return PupResponseParser.buildXml(fieldNames, fieldValues);
   }

   /**
    * Reads a frame that matches the card-read layout from lbin to pista2, but with chip, caducada
    * and tipotarjeta as one-position flags and with no pista1. A six-position
    * numeroaleatoriocifrado and a fourteen-position AID follow, both read with no length test.
    * Only the closing ldatospropietarios block is optional.
    */
   public static String parseChipDataResponse(byte[] byteArray) {
      ArrayList<String> fieldNames = new ArrayList<>();
      ArrayList<String> fieldValues = new ArrayList<>();
      RedCLSPupV14TratamientoRespuesta.Indices oIndices = new RedCLSPupV14TratamientoRespuesta.Indices(0, 3);
      fieldNames.add("id");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 4);
      fieldNames.add("longitud");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 1);
      fieldNames.add("flagcontrol");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 1);
      fieldNames.add("chip");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 1);
      fieldNames.add("caducada");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 1);
      fieldNames.add("tipotarjeta");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 2);
      fieldNames.add("lbin");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      // bin's width comes straight from lbin; text 08 gives an eight-position bin window.
      advance(oIndices, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima())));
      fieldNames.add("bin");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 3);
      fieldNames.add("codigoservicio");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 1);
      fieldNames.add("cifrado");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 1);
      fieldNames.add("idclave");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 4);
      fieldNames.add("lpista2");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      // lpista2 sizes pista2 in the same way: text 0040 gives a 40-position window.
      advance(oIndices, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima())));
      fieldNames.add("pista2");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 6);
      fieldNames.add("numeroaleatoriocifrado");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 14);
      fieldNames.add("AID");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      // As in the other layouts, one position is passed unrecorded before the two-position
      // ldatospropietarios window.
      advance(oIndices, 1);
      advance(oIndices, 2);
      if (hasMoreData(byteArray, oIndices)) {
         fieldNames.add("ldatospropietarios");
         fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
         advance(oIndices, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima())));
         fieldNames.add("datospropietarios");
         fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
         // Takes the window to the last index of the array, so nothing after datospropietarios is
         // read.
         advance(oIndices, byteArray.length - oIndices.getUltima() - 1);
      }

      return PupResponseParser.buildXml(fieldNames, fieldValues);
   }

   /**
    * Reads a frame where lbin sizes bin and lnumt sizes numerotarjeta, followed by fixed-width
    * caducidad, cvc2cvv2 and numeroaleatoriocifrado. It ends with two optional length-prefixed
    * blocks, ldatospropietarios with datospropietarios and then ldatostarjeta with
    * datostarjetacifrados, each tried in turn with hasMoreData.
    */
   public static String parseCardDataResponse(byte[] byteArray) {
      ArrayList<String> fieldNames = new ArrayList<>();
      ArrayList<String> fieldValues = new ArrayList<>();
      RedCLSPupV14TratamientoRespuesta.Indices oIndices = new RedCLSPupV14TratamientoRespuesta.Indices(0, 3);
      fieldNames.add("id");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 4);
      fieldNames.add("longitud");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 1);
      fieldNames.add("flagcontrol");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 1);
      fieldNames.add("ultimointentochip");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      // lbin follows ultimointentochip directly; this layout has no tarjetacaducada or contactless
      // flag.
      advance(oIndices, 2);
      fieldNames.add("lbin");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima())));
      fieldNames.add("bin");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      // cifradotarjeta takes one position right after bin; this layout has no codigoservicio
      // field.
      advance(oIndices, 1);
      fieldNames.add("cifradotarjeta");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 1);
      fieldNames.add("idclave");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 4);
      fieldNames.add("lnumt");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      // lnumt is four positions wide, so text 0016 gives a sixteen-position numerotarjeta window.
      advance(oIndices, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima())));
      fieldNames.add("numerotarjeta");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 4);
      fieldNames.add("caducidad");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 5);
      fieldNames.add("cvc2cvv2");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 6);
      fieldNames.add("numeroaleatoriocifrado");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 1);
      advance(oIndices, 2);
      if (hasMoreData(byteArray, oIndices)) {
         fieldNames.add("ldatospropietarios");
         fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
         advance(oIndices, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima())));
         fieldNames.add("datospropietarios");
         fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
         // Taking the window to the last index means that, when this block was read, the steps
         // below start from the end of the array.
         advance(oIndices, byteArray.length - oIndices.getUltima() - 1);
      }

      // These steps run whether or not the first block was read; when it was skipped, they pass
      // one more position after the unused ldatospropietarios window and set a two-position
      // ldatostarjeta window.
      advance(oIndices, 1);
      advance(oIndices, 2);
      if (hasMoreData(byteArray, oIndices)) {
         fieldNames.add("ldatostarjeta");
         fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
         // ldatostarjeta sizes datostarjetacifrados; text 48 gives a 48-position window, which is
         // then stretched to the last index, as with the first block.
         advance(oIndices, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima())));
         fieldNames.add("datostarjetacifrados");
         fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
         advance(oIndices, byteArray.length - oIndices.getUltima() - 1);
      }

      return PupResponseParser.buildXml(fieldNames, fieldValues);
   }

   /**
    * Reads a frame of fourteen fixed-width fields after id, with no length field and no optional
    * part, so the layout is the same for every frame. The widths passed to advance add up to 58,
    * so numcajon ends 58 positions past the end of id.
    */
   public static String parseDeviceVersionResponse(byte[] byteArray) {
      ArrayList<String> fieldNames = new ArrayList<>();
      ArrayList<String> fieldValues = new ArrayList<>();
      RedCLSPupV14TratamientoRespuesta.Indices oIndices = new RedCLSPupV14TratamientoRespuesta.Indices(0, 3);
      fieldNames.add("id");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 4);
      fieldNames.add("longitud");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      // numserie is eleven positions, the same width used for numeroserie in parseDeviceInfo.
      advance(oIndices, 11);
      fieldNames.add("numserie");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 8);
      fieldNames.add("buffer");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 3);
      fieldNames.add("clavepublica");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 3);
      fieldNames.add("clavepista");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 3);
      fieldNames.add("versionparam");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 2);
      fieldNames.add("fabricante");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 2);
      fieldNames.add("modelo");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 4);
      fieldNames.add("funcionalidades");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 8);
      fieldNames.add("nombresoft");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 4);
      fieldNames.add("versionsoft");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 2);
      fieldNames.add("versionpup");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 2);
      fieldNames.add("cajones");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      advance(oIndices, 2);
      fieldNames.add("numcajon");
      fieldValues.add(RedCLSPupUtils.recuperaStringPosiciones(byteArray, oIndices.getPrimera(), oIndices.getUltima()));
      // No hasMoreData test appears in this method, so data after numcajon, if any, is not read.
      return PupResponseParser.buildXml(fieldNames, fieldValues);
   }
}
