package es.lorlavan.paysys.PUP;

import es.lorlavan.paysys.Utils.Log;

import java.nio.charset.StandardCharsets;

/**
 * <strong>Utilities used by the PUP protocol.</strong>:<br>
 * <ul>
 * <li>Message framing (DLE, STX, ETX, ETB)</li>
 * <li>CRC-16 calculation and checking</li>
 * <li>Protocol constants and state values</li>
 * <li>Common string operations on messages</li>
 * </ul>
 */
public class RedCLSPupUtils {
    /**
     * All values are below 0x80, so they compare equal to the signed bytes read from a frame. A
     * constant of 0x80 or above would never match a byte.
     */
    public static final int STX = 0x02;
    public static final int ETX = 0x03;
    public static final int ACK = 0x06;
    public static final int NAK = 0x15;
    public static final int DLE = 0x10;

    public static final int ESTADO_0100_PETICION_REALIZADA = 0x0; //La petición ha sido realizada de forma satisfactoria.
    public static final int ESTADO_0100_TARJETA_NO_VALIDA = 0x01; //Tarjeta no válida.
    public static final int ESTADO_0100_OPERACION_CANCELADA = 0x02; //Operación cancelada.
    public static final int ESTADO_0100_APLICACION_INCORRECTA = 0x03; //Aplicación incorrecta.
    public static final int ESTADO_0100_OPERACION_DENEGADA = 0x04; //Operación denegada.

    public static final int PUPv14 = 14;
    public static final int PUPv15 = 15;
    public static final int PUPv16 = 16;
    public static final int PUPv18 = 18;

    /**
     * Codes are the four type digits read as an int, so leading zeros are dropped: "0040" is 40.
     */
    public static final int MSG0010 = 10;
    public static final int MSG0100 = 100;
    public static final int MSG0101 = 101;
    public static final int MSG0102 = 102;
    public static final int MSG0060 = 60;
    public static final int MSG4011 = 4011;
    public static final int MSG4012 = 4012;
    public static final int MSG4013 = 4013;
    public static final int MSG1012 = 1012;
    public static final int MSG2011 = 2011;
    public static final int MSG2012 = 2012;
    public static final int MSG2013 = 2013;
    public static final int MSG2010 = 2010;
    public static final int MSG1010 = 1010;
    public static final int MSG3010 = 3010;
    public static final int MSG0040 = 40;
    public static final int MSG0110 = 110;
    public static final int MSG0200 = 200;
    public static final int MSG0080 = 80;

    public static final int ACTUALIZACION_PARAMETROS_CORRECTA = 1;
    public static final int CONFIRMACION_ENTRADA_MANUAL_MENSAJE_RECIBIDO_CORRECTAMENTE = 1;
    public static final int CONFIRMACION_BANDA_LECTURA_CORRECTA = 1;
    public static final int CONFIRMACION_TELECARGA_CORRECTA = 1;
    public static final int ESTADO_0_INICIO_TELECARGA_ACEPTADA = 0; //Estado inicialización telecarga
    public static final int ESTADO_1_REINICIO_TELECARGA_ACEPTADA = 1; //Estado reinicio telecarga.
    public static final int ESTADO_2_RESERVADO = 2;
    public static final int ESTADO_3_TELECARGA_RECHAZADA = 3;

    public static final int ERROR_PROCESS = 99;

    public static final int ESTADO_1010_LECTURA_ESPERANDO_LECTURA = 0;
    public static final int ESTADO_1010_LECTURA_MENSAJE_INCORRECTO = 1;
    public static final int ESTADO_1010_LECTURA_IMPORTE_INCORRECTO = 2;
    public static final int ESTADO_1010_LECTURA_PINPAD_SIN_INICIALIZAR = 3;
    public static final int ESTADO_1010_LECTURA_PINPAD_NO_OPERATIVO = 9;

    /**
     * Calculates the CRC16 checksum for a Telecharge string.
     * <p>
     * The input char array is converted to an ISO-8859-1 encoded byte array.
     * Each byte is processed bit by bit, and the CRC16 algorithm is applied.
     * The result is returned as an integer (16-bit value).
     *</p>
     *
     * @param data The character array to calculate the CRC for.
     * @return The calculated CRC16 value as an integer.
     */
    public static int CRC16Telecarga(char[] data) {
        String carga = new String(data);
        // Chars above 0xFF cannot be encoded in ISO-8859-1 and are hashed as '?'.
        byte[] bytes = carga.getBytes(StandardCharsets.ISO_8859_1);
        // Initial value 0, no bit reflection and no final XOR; bits enter most significant first.
        // Example: the single byte 0x01 gives 0x1021, and an empty array gives 0.
        int crc = 0x0000;          // initial value
        int polynomial = 0x1021;   // poly valor del polinomio, CCITT polynomial

        for (byte b : bytes) {
            for (int i = 0; i < 8; i++) {
                // Shift binds tighter than &, and the mask keeps one bit, so sign extension of
                // bytes at 0x80 and above has no effect.
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                // crc is not masked inside the loop. Only bit 15 is read, so higher bits do no
                // harm until the final mask.
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynomial;
            }
        }

        crc &= 0xffff;
        return crc;
    }
    /**
     * @return String with (DLE+ETB).
     */
    public static String  DlEb     () { return    new String (new char[]{ DLE, 0x17 });}
    /**
     * @return String with (DLE+ETX).
     */
    public static String  DlEx     () { return    new String (new char[]{ DLE, ETX});}
    /**
     * @return String with (DLE+STX).
     */
    public static String        DlSx     () { return    new String (new char[]{ DLE, STX});}

    /**
     * Calculate CRC16 using CCITT polynomial (0x1021) over UTF-8 bytes.
     *
     * @param data char[] representation of the string to calculate the CRC
     * @return CRC16 value as int
     */
    static int crc16Utf8(char[] data) {

        String carga = new String(data);  // construir desde el array de caracteres
        // Chars at 0x80 and above become several bytes here, so the result differs from
        // CRC16Telecarga for such input.
        byte[] bytes = carga.getBytes(StandardCharsets.UTF_8);

        int crc = 0x0000;           // valor inicial
        final int polynomial = 0x1021; // polinomio CCITT

        for (byte b : bytes) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynomial;
            }
        }
        crc &= 0xffff;
        return crc;
    }
    /**
     * Locates the DLE+ETX sequence in the data array.
     *
     * @param data byte array containing the PUP message
     * @return the index of the DLE preceding the ETX character, or -1 if it is not found
     */
    static int findEtxIndex(byte[] data) {
        // Returns the first DLE+ETX. Arrays shorter than two bytes give -1.
        for (int i = 0; i < data.length - 1; i++) {
            if ((data[i] == DLE) && (data[i + 1] == ETX)) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Verifies the CRC16 checksum of a PUP message.
     * The method compares it with the CRC in the frame. The CRC is calculated over all bytes between the DLE STX header and the CRC bytes.
     * Returns true if the CRC matches, otherwise false.
     * <p>
     * If the CRC calculation fails, the stack trace is printed and true is returned.
     *</p>
     * @param data the complete PUP message byte array
     * @param crcIndex the index where the CRC bytes are located
     * @return true if the calculated CRC matches, otherwise false
     */
    static boolean verifyCrc(byte[] data, int crcIndex)
    {
        boolean correcto = false;//Error en el CRC
        //Quitar cabeceras y CRC
        byte[] dataCRC = new byte[crcIndex - 2];
        byte[] crc = new byte[2];
        // The checksum covers bytes 2..crcIndex-1, which includes the DLE+ETX just before the CRC.
        System.arraycopy(data, 2, dataCRC, 0, crcIndex - 2);    //sacar el CRC de los datos recibidos.

        //Obtener el CRC a partir de la cadena recibida
        System.arraycopy(data, crcIndex, crc, 0, 2);
        try {
            //Cálculo del CRC
            correcto = true;	//Suponemos que el mensaje es correcto
            // ISO-8859-1 maps each byte to one char and back, so the hashed bytes equal the
            // received ones.
            int crcCalculado = CRC16Telecarga(new String(dataCRC, StandardCharsets.ISO_8859_1).toCharArray());

            //Transformación a valor
            byte[] byteCRC = new byte[2];
            for (int i = 0; i < 2; i++) {
                // High byte first: 0x1021 becomes {0x10, 0x21}.
                byteCRC[2 - i - 1] = (byte) ((crcCalculado >> (8 * i)) & 0xFF);
            }
            for (int i = 0; i < 2; i++)    //comparar con el CRC calculado en 2 bytes.
            {
                // There is no break, so a mismatch is logged once per differing byte.
                if (crc[i] != byteCRC[i]) {
                    correcto = false;
                    Log.i("redCLSMSGTratamientoRepuesta", "CRC - Incorrecto");
                }
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return correcto;
    }
    /**
     * <b>Complete with zeros to the left</b><br>
     * This method is used to complete strings to guarantee the requested length.
     * @param number -> Number to be completed.
     * @param length -> Length of the number with zeros to the left.
     * @return numberWithLeftZeros
     */
    public static String completarCerosIzquierda(String number, int length) {
        StringBuilder numberWithLeftZeros= new StringBuilder(number);

        // Example: ("42", 5) gives "00042". Input already at or over length comes back unchanged,
        // and null makes the StringBuilder constructor throw.
        while (numberWithLeftZeros.length() < length){
            numberWithLeftZeros.insert(0,"0");
        }

        return numberWithLeftZeros.toString();
    }
    /**
     * Return the combined length of the PUP headers and CRC.
     * @return 6
     */
    public static int longitudCabecerasYCrc() {
          // responseProcess sizes its message buffer as crcIndex - 6 + 6 / 3, so this value drives
          // that size.
          return 6;
    }
    /**
     * Message without headers and CRC.
     * This method searches for the DLE+ETX position and returns the bytes between the DLE STX header and it.
     * @param data complete PUP message
     * @return the message text, or an empty string if no DLE+ETX is found
     */
    public static String recuperaMsgSinCabeceras(byte[] data) {
        String msgN="";
        int len;
        //Comprobación del ETX
        int pos = 0;
        pos = findEtxIndex(data);
        // pos > 0 ignores a DLE+ETX at index 0. DLE+ETX at index 2 gives len 0 and an empty
        // result.
        if (pos > 0) {
            len = pos - 2;
            if (len > 0) {
                byte[] msg = new byte[len];
                System.arraycopy(data, 2, msg, 0, findEtxIndex(data) - 2);
                msgN = new String(msg);
            }
        }
        return msgN;
    }
    /**
     * Recovers message identification code
     */
    public static String recuperaStringIdMsg(byte[] data){
        // Bytes 2..5 inclusive are the four type digits after DLE STX, such as "0200".
        return RedCLSPupUtils.recuperaStringPosiciones(data, 2, 5);
    }
    /**
     * recovers a string of bytes
     */

    public static String recuperaStringPosiciones(byte[] data, int posIni, int posFin) {
        int cantidad;
        // posFin is inclusive: (2, 5) copies 4 bytes. A posFin below posIni - 1 gives a negative
        // array size.
        cantidad = posFin - posIni + 1;
        byte[] cadena = new byte[cantidad];
        System.arraycopy(data, posIni, cadena, 0, cantidad);
        return (new String(cadena));
    }
}
