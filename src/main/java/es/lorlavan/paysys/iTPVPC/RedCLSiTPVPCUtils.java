/*
 * Static helpers for a payment client: they parse EMV tags out of hex text, convert between hex,
 * ASCII and binary, double DLE bytes, build a SHA-256 signature from concatenated fields, and
 * insert a value into an XML operation result. They also list and read files, check connectivity
 * and storage permissions, and validate numbers. analizarTagEmv8AARC decodes through hexToString,
 * both tag parsers locate their tag with indexOfChars, and generacionFirmaHexSHA formats its
 * digest with bytetoHex. The only shared state is the singleton from getInstance, which holds no
 * fields.
 */
package es.lorlavan.paysys.iTPVPC;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

public class RedCLSiTPVPCUtils {

    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static RedCLSiTPVPCUtils instance;

    public static final String MONEDA_LOCAL = "false";
    public static final String MONEDA_EXTRAJERA = "true";

    /**
     * The operation codes are distinct values, but they are not declared in numeric order; they
     * run 1 to 17, then 20 to 22.
     */
    public static final int OPERACION_EMV_DCC_PINPAD = 6;
    public static final int OPERACION_EMV = 5;
    public static final int INICIALIZACION_CORRECTA = 1;
    public static final int ACTUALIZACION_PARAMETROS = 2;
    public static final int ACTUALIZACION_CLAVES_SIMETRICAS = 3;
    public static final int ACTUALIZACION_SOFTWARE  = 4;
    public static final int OPERACION_BANDA_DCC_PINPAD = 9;
    public static final int OPERACION_BANDA_DCC_PINPAD_FIRMA = 10;
    public static final int OPERACION_BANDA_DCC_APLICACION = 11;
    public static final int OPERACION_BANDA_PIN_ONLINE = 12;
    public static final int OPERACION_MANUAL = 13;
    public static final int OPERACION_EMV_DCC_APLICACION = 7;
    public static final int OPERACION_BANDA = 8;
    public static final int OPERACION_MANUAL_DCC_PINPAD = 14;
    public static final int OPERACION_MANUAL_DCC_APLICACION = 15;
    public static final int OPERACION_EMV_CONTACTLESS = 16;
    public static final int OPERACION_IMPRESION = 17;

    public static final int OPERACION_EMV_PAGO_APLAZADO = 20;
    public static final int OPERACION_BANDA_PAGO_APLAZADO = 21;
    public static final int OPERACION_MANUAL_PAGO_APLAZADO = 22;


    /**
     * Inserts "<key>value</key>" just before the first closing ResultadoOperacion tag; key and
     * value are appended as given. Example:
     * "<R><ResultadoOperacion><a>1</a></ResultadoOperacion></R>" with key "b" and value "2"
     * becomes "<R><ResultadoOperacion><a>1</a><b>2</b></ResultadoOperacion></R>".
     */
    public static String addValueToXMLiTPVPCResponse(String xmlResponse, String key, String value) throws RedCLSProcesoErroneoException {
        StringBuilder xml = new StringBuilder();

        // Without this check indexOf would return -1 and the substring calls below would throw
        // instead of raising the library's own exception.
        if(!xmlResponse.contains("</ResultadoOperacion>")) {
            throw new RedCLSProcesoErroneoException("Error parsing itpvpc response, cannot add operation result", RedCLSErrorCodes.unrealizedOperation);
        }

        xml.append(xmlResponse.substring(0,xmlResponse.indexOf("</ResultadoOperacion>")));
        xml.append("<").append(key).append(">").append(value).append("</").append(key).append(">");
        xml.append(xmlResponse.substring(xmlResponse.indexOf("</ResultadoOperacion>")));
        return xml.toString();
    }

    /**
     * The input is decoded once from hex, searched for "8A", and the value after the one-byte
     * length is decoded again. Example: decoded text "8A023030" gives index 0, length digits "02",
     * value "3030", result "00". Returns null when the tag is missing, the length is not hex, or
     * the value is cut short.
     */
    public static String analizarTagEmv8AARC(String tagEmvRespuesta){

        String respuesta= null;

        tagEmvRespuesta = hexToString(tagEmvRespuesta);

        char[] chars = tagEmvRespuesta.toCharArray();
        char [] inicio = "8A".toCharArray();

        //Buscamos la cadena 8A
        int indiceTagEncontrado=indexOfChars(chars,inicio);

        // Requires the two length digits after the tag to be present before they are read.
        if(indiceTagEncontrado != -1 && tagEmvRespuesta.length()>(indiceTagEncontrado+4)){

            int posicion = indiceTagEncontrado+2;

            String longitudTag= tagEmvRespuesta.substring(posicion,posicion+2);

            try {
                // The length counts bytes, and each byte takes two hex characters.
                int longitud=Integer.parseInt(longitudTag, 16) * 2;

                // The value may end exactly at the end of the string.
                if(tagEmvRespuesta.length()>=(posicion+2+longitud)) {
                    respuesta = tagEmvRespuesta.substring(posicion + 2, posicion + 2 + longitud);
                    respuesta = hexToString(respuesta);
                }
            } catch(NumberFormatException ex){
                return null;
            }
        }else{
            return null;
        }

        return respuesta;
    }

    /**
     * The bytes are turned into text with the platform charset and searched for "9F27". The value
     * starts after the four tag characters and two length characters, and the result is true when
     * its first digit is '4'. Example: "9F270140" gives length "01", value "40", result true.
     * Returns null when the tag is absent and false when the length is not hex.
     */
    public static Boolean analizarTagEmv9F27(byte[] tagEmvRespuesta) {

        Boolean respuesta = null;
        String tagText = new String( tagEmvRespuesta);

        char[] chars = tagText.toCharArray();
        char [] inicio = "9F27".toCharArray();

        //Buscamos la cadena 9F27
        int indiceTagEncontrado=indexOfChars(chars,inicio);

        if(indiceTagEncontrado != -1){

            int lenght = 2;
            int posicion = indiceTagEncontrado+lenght+2;

            String longitudTag= tagText.substring(posicion,posicion+lenght);

            try {
                if (tagText.substring(posicion+lenght, posicion+lenght+(Integer.parseInt(longitudTag, 16) * 2)).startsWith("4")) {
                    respuesta = true;
                } else {
                    respuesta = false;
                }
            } catch (NumberFormatException ex) {
                return false;

            }
        }

        return respuesta;
    }

    /**
     * Each char becomes Integer.toHexString of its code, unpadded and in lower case, so "A\n"
     * gives "41a".
     */
    public static String asciiToHex(String asciiValue) {
        char[] chars = asciiValue.toCharArray();
        StringBuilder hex = new StringBuilder();
        for (char ch : chars) {
            hex.append(Integer.toHexString(ch));
        }
        return hex.toString();
    }

    /**
     * Each byte becomes two upper-case hex digits, with negative bytes printed unsigned: {0x0A,
     * (byte)0xFF} gives "0AFF".
     */
    public static String bytetoHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for(byte b: bytes) {
            builder.append(String.format("%02X", b));
        }

        return builder.toString();
    }

    /**
     * Builds a new SimpleDateFormat on each call because that class is not thread-safe; the
     * pattern gives 14 digits from year down to second in CET.
     */
    static String formatCetTimestamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        Date now = new Date();
        dateFormat.setTimeZone(TimeZone.getTimeZone("CET"));
        return dateFormat.format(now);
    }

    /**
     * Produces two lower-case hex digits per byte: the do-while runs twice, first for the high
     * nibble and then for the low nibble. Example: 0xAB gives "ab".
     */
    public static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            // The byte is sign-extended to int, and the mask keeps only the high nibble, so
            // negative bytes still give 8 to f.
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Walks the hex text one byte (two chars) at a time and inserts an extra "10" before each "10"
     * pair. incr shifts later positions by two for each insertion already made. Example: "011002"
     * becomes "01101002"; a trailing odd character is left as is.
     */
    public static String duplicateDLEChar(String hex) {
        String str = hex;
        char[] chars = str.toCharArray();
        int incr = 0;

        for (int i = 0 ; i < chars.length ; i=i+2){
            char ch = chars[i];

            if(i<chars.length-1) {
                char ch1 = chars[i + 1];

                if ((ch == '1') && (ch1 == '0') && (i % 2 == 0)) {
                    str = str.substring(0, (i + incr * 2)).concat("10").concat(str.substring((i + incr * 2), str.length()));
                    incr++;
                }
            }
        }
        return str;
    }

    /**
     * Returns the start index of the first match of pattern in original, or -1 when none is found.
     */
    private static int indexOfChars(char[] original, char[] pattern) {
        int index = -1;
        boolean found;

        for (int i = 0; i < original.length - pattern.length; i++) {
            found = true;
            for (int j = 0, k = i; j < pattern.length; j++, k++) {
                if (original[k] != pattern[j]) {
                    found = false;
                    break;
                }
                if (j == pattern.length - 1) {
                    index = i;
                }
            }
            if (found) {
                break;
            }
        }
        return index;
    }

    /**
     * Joins the non-null fields in order, so {"a", null, "b"} signs exactly like {"ab"}. Hashes
     * the bytes in the platform charset with SHA-256 and returns 64 upper-case hex characters.
     */
    public static String generacionFirmaHexSHA(String[] campos){

        String cadenaFirma = "";

        for (String campo : campos) {
            if (campo != null) {
                cadenaFirma = cadenaFirma.concat(campo);
            }
        }

        MessageDigest md;
        byte[] mdbytes = null;

        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(cadenaFirma.getBytes());
            mdbytes = md.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (NoSuchAlgorithmException) No se a completado la generacion de la firma.");
        }
        return bytetoHex(mdbytes);

    }

    /**
     * Takes the text from six characters after the first "9F36" (tag plus two length digits) up to
     * the first "9F37", then hex-encodes its characters. Example: "9F3602ABCD9F37" gives "ABCD",
     * then "41424344". If either tag is missing, indexOf returns -1 and substring throws.
     */
    public static String generateCodAut(String response) {

        String cadena = response.substring(response.indexOf("9F36") + 6  , response.indexOf("9F37"));

        Log.e("tag 9f36", cadena);

        return convertToHex(cadena.getBytes());
    }

    /**
     * The buffer is sized from file.length() and filled by a single read; on any exception the
     * trace is printed and the array is returned as it stands.
     */
    public static byte[] getFileBytes(File file) {
        byte[] fileBytes = new byte[(int)file.length()];
        try(FileInputStream in = new FileInputStream(file)){
            in.read(fileBytes);
        }catch(Exception e){
            e.printStackTrace();
        }
        return fileBytes;
    }

    public static RedCLSiTPVPCUtils getInstance() {

        if(instance == null){
            instance = new RedCLSiTPVPCUtils();
        }

        return instance;
    }

    /**
     * Recurses depth-first into subdirectories and collects files whose names end in ".txt",
     * matched case-sensitively. A null from listFiles adds nothing.
     */
    public static List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(getListFiles(file));
                } else {
                    if (file.getName().endsWith(".txt")) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }

    /**
     * True only when an active network exists and is connected or connecting; a null
     * ConnectivityManager gives false.
     */
    public static boolean hasConnection(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;

        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }

        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Runtime permission checks apply only above API 22. On older devices the manifest grant is
     * assumed and the method returns true.
     */
    public static boolean hasReadPerms(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same rule as hasReadPerms, applied to the write permission.
     */
    public static boolean hasWritePerms(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Maps each hex digit to four bits after upper-casing; null gives "", characters that are not
     * hex add nothing, and "A3" gives "10100011".
     */
    public static String hexToBin(String hex){

        String bin = "";
        String binFragment = "";
        if (hex == null) {
            return bin;
        }
        hex = hex.toUpperCase(Locale.getDefault());

        int tamano = hex.length();
        for(int i = 0; i < tamano; i++){
            char c = hex.charAt(i);
            switch(c){
                case '0':
                    binFragment = "0000";
                    break;
                case '1':
                    binFragment = "0001";
                    break;
                case '2':
                    binFragment = "0010";
                    break;
                case '3':
                    binFragment = "0011";
                    break;
                case '4':
                    binFragment = "0100";
                    break;
                case '5':
                    binFragment = "0101";
                    break;
                case '6':
                    binFragment = "0110";
                    break;
                case '7':
                    binFragment = "0111";
                    break;
                case '8':
                    binFragment = "1000";
                    break;
                case '9':
                    binFragment = "1001";
                    break;
                case 'A':
                    binFragment = "1010";
                    break;
                case 'B':
                    binFragment = "1011";
                    break;
                case 'C':
                    binFragment = "1100";
                    break;
                case 'D':
                    binFragment = "1101";
                    break;
                case 'E':
                    binFragment = "1110";
                    break;
                case 'F':
                    binFragment = "1111";
                    break;
                default:
                    binFragment = "";
                    break;
            }
            bin = bin + binFragment;
        }
        return bin;
    }

    /**
     * Parses each pair of characters as a char code, so "4142" gives "AB". A trailing odd
     * character is ignored, and any pair that is not hex makes the whole result "", as with
     * "41G2".
     */
    public static String hexToString(String hexVal){
        StringBuilder text = new StringBuilder();

        for(int i=0;i< hexVal.length()-1;i+=2) {
            String hexPair = hexVal.substring(i, (i + 2));

            try{
                int decimal = Integer.parseInt(hexPair, 16);
                text.append((char) decimal);
            } catch (NumberFormatException e){
                return "";
            }

        }
        return text.toString();
    }

    /**
     * Trusts the system network state first; if that reports nothing, it falls back to an HTTPS
     * request with a one-second connect timeout and returns true only on status 200. The request
     * blocks the caller, and Android forbids network calls on the main thread.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean netStateOn = false;
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && (networkInfo.isConnected() || networkInfo.isAvailable())) {
                netStateOn = true;
            }
        }
        if (netStateOn) return true;

        try {
            URL url = new URL("https://tpvpc.example/");
            HttpsURLConnection urlc = (HttpsURLConnection)url.openConnection();

            if(urlc != null){
                urlc.setRequestProperty("User-Agent", "test");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(1000);
                urlc.connect();
                return (urlc.getResponseCode() == HttpsURLConnection.HTTP_OK);
            }
        } catch (IOException | NullPointerException e) {
            return false;
        }
        return false;
    }

    /**
     * Accepts anything Double.valueOf parses, including "1e3", "NaN" and text with surrounding
     * spaces. Null throws NullPointerException, which is not caught here.
     */
    public static boolean isDouble(String importeDouble) {
        boolean isDouble = false;
        try{
            if(Double.valueOf(importeDouble) != null) {
                isDouble = true;
            }
        }catch(NumberFormatException ex){
            isDouble = false;
        }
        return isDouble;
    }

    /**
     * A read-only mount returns false here; isExternalStorageReadOnly reports that state.
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean isExternalStorageReadOnly() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True only for text that fits in an int: "2147483648" and "1.5" give false, and null gives
     * false because Integer.valueOf throws NumberFormatException for it.
     */
    public static boolean isNumeric(String texto) {

        boolean isInteger = false;

        try{
            if(Integer.valueOf(texto) != null) {
                isInteger = true;
            }
        }catch(NumberFormatException ex){
            isInteger = false;
        }
        return isInteger;
    }

    /**
     * "#.##" drops trailing zeros and rounds half-even with the default locale's separator:
     * 3.14159 gives "3.14", 2.0 gives "2", and 0.125 gives "0.12" (in a Spanish locale, "3,14").
     */
    public static String roundDoubleTwoDecimals(double toRound) {
        DecimalFormat twoDecimals = new DecimalFormat("#.##");
        return twoDecimals.format(toRound);
    }
}
