package es.lorlavan.paysys.logger;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import es.lorlavan.paysys.Utils.RedCLSTimeUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/***************************************************************************************
 * <p>
 * Clase generica para escribir logs en un fichero.
 * <p>
 * El fichero se ubicará: sdcard/PaySys/log_paysys_[idClave]_[diaSemana].log
 * <p>
 * Si ya existiera se "actualiza" la fecha del fichero al actual, si no existe se crea
 * <p>
 * Si la última vez que se "actualizo" la fecha del registro es superior a 24 horas
 * este se considera expirado y se crea uno nuevo con el mismo nombre, sino se copia el
 * nuevo registro al existente.
 * <p>
 * ***************************************************************************************
 */
public class Logger {

    /***********************************************************************************
     * String de prioridades.
     * ***********************************************************************************
     */
    public static final String PRIORITY_VERBOSE = "VERBOSE";
    public static final String PRIORITY_DEBUG = "DEBUG";
    public static final String PRIORITY_INFO = "INFO";
    public static final String PRIORITY_ERROR = "ERROR";
    public static final String PRIORITY_WARNING = "WARNING";
    public static final String PRIORITY_WTF = "WTF";

    /***********************************************************************************
     * Comprueba si una fecha es anterior y se encuentra dentro de los siguientes dias
     * recibidos como parametro.
     *
     * @param cal  Calendar
     * @param days number of days
     * @return true - Si se cumple la condición
     * <p>
     * ***********************************************************************************
     */
    private static boolean isWithinDays(Calendar cal, int days) {
        // Steps a clone forward one day at a time, so the caller's Calendar is left unchanged. The
        // result is true only if the clone reaches now in fewer than days steps. For example, with
        // days=7, a date 3 days back gives i=3 and true, 8 days back stops at i=7 and gives false,
        // and a future date gives i=0 and true.
        Calendar daysAgo = (Calendar) cal.clone();
        Calendar now = Calendar.getInstance();
        int i = 0;
        while (daysAgo.before(now) && i < days) {
            daysAgo.add(Calendar.DAY_OF_MONTH, 1);
            i++;
        }
        return i < days;
    }

    /***********************************************************************************
     * Graba una linea con los datos recibidos, al final del fichero de log.
     * <p>
     * Si se trata de una exception hay varias opciones para obtener el mensaje por
     * parametro:
     *
     * @param data:       - Lo que queremos que se mostrara en la linea del log,para las
     *                    exceptions normalmente lo obtendremos con: e.getLocalizeMessage()
     * @param prioridad:  - Sera un string con el resultado de invocar alguna de las
     *                    prioridades: PRIORITY_...static strings arriba definidos.
     * @param aplicacion: - Nombre de la aplicacion que desea realizar el logeo
     * @param key         clave con la que se cifra la linea del log
     * @return boolean - true: si no hubo problema. false: Si hubo algún fallo en el
     * acceso al SDCARD, creacion del fichero, o no esta el permiso de
     * lectura del fichero.
     * <p>
     * ***********************************************************************************
     */

    public static final boolean writeLog(String data, String prioridad, String aplicacion, LoggerCipherKey key) {

        // Se establece la prioridad, por defecto WARNING
        if (prioridad == null) {
            // Only null is replaced with WARNING; any other string is written as given, even one
            // that is not a PRIORITY_ constant.
            prioridad = PRIORITY_WARNING;
        }

        return writeFile(data, prioridad, aplicacion, key);
    }


    protected static final String fileStart = "log_paysys_";

    /***********************************************************************************
     * Accede al fichero /sdcard/PaySys/log_paysys_[idClave]_[diaSemana].log y escribe
     * linea, sea de error o no, dependiendo de lo que se le pase como parametros.
     *
     * @param data        - texto a escribir en general info si es error con la
     *                    exception: e.getLocalizeMessage()
     * @param prioridad:  - String con la prioridad de la linea
     * @param aplicacion: -Nombre de la aplicacion que genera el log
     * @return boolean - true: si no hubo problema. false: Si hubo algún fallo en el
     * acceso al SDCARD, creacion del fichero, o no esta el permiso de
     * lectura del fichero.
     * <p>
     * Linea de forma idClave*cifrado(Prioridad*Fecha*info*aplicación)
     * Prioridad algunos de estos valores VERBOSE - DEBUG - INFO - ERROR - WARNING - WTF
     * ***********************************************************************************
     */

    private static final boolean writeFile(String data, String prioridad, String
            aplicacion, LoggerCipherKey key) {
        // Añade al principio el id de la clave o N si no hay clave de cifrado

        String logLineIns = "";

		/*Fecha y hora*/
        String fechaActual = "";
        RedCLSTimeUtil timeUtil = new RedCLSTimeUtil(1);

        // There is no retry limit, so this blocks until getFormattedDate returns a non-null value.
        while (true) {
            fechaActual = timeUtil.getFormattedDate();
            if (fechaActual != null) {
                break;
            }
        }

		/*Ofuscación de datos a escribir*/
        String toEncrypt;
        String toEncryptKeyId = "N";
        String ofuscatedData = null;

        // The fields always go in this order, joined with '*'. With a key, the whole joined string
        // is ciphered as one value.
        toEncrypt = prioridad + "*" + fechaActual + "*" + data + "*" + aplicacion;

        if (key != null){
            ofuscatedData = key.cipher(toEncrypt);

            // A cipher failure returns before the file is touched, so nothing is written for this
            // call.
            if (ofuscatedData == null) {
                Log.d("Logger", "Se ha producido un error en el LOGGER a la hora de cifrar el mensaje");
                return false;
            }

            // The key id is used both as the line prefix and in the file name, so each key id
            // writes to its own set of files.
            toEncryptKeyId = key.getKeyId();
        }

        //Construye:  idClave*dataCifrado o N*data
        logLineIns = "\n" + toEncryptKeyId + "*" + (key != null ? ofuscatedData : toEncrypt);

        try {

            // DAY_OF_WEEK runs from 1 to 7, so day is 0 to 6. There is one file per weekday,
            // reused every week; for example, with no key a Monday writes log_paysys_N_1.log.
            int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;

            boolean append = false;
            File directory = new File(Environment.getExternalStorageDirectory(), "PaySys");

            if (!directory.exists()) {
                directory.mkdirs();
            }

            File file = new File(directory, fileStart + toEncryptKeyId + "_" + String.valueOf(day) + ".log");

            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    Log.wtf("Logger", "Error IOException al crear fichero en Log WriteFile: " + e.getMessage());
                    return false;
                } catch (Exception e) {
                    Log.wtf("Logger", "Error generico al crear fichero en Log WriteFile" + e.getMessage());
                    return false;
                }
            } else {
                long lastmodifieddate = file.lastModified();
                Date expiredDate = new Date(lastmodifieddate);
                Date today = new Date();

                // Age is truncated to whole minutes and then to whole hours, and the file is
                // appended to only while the age is 24 hours or less. For example, 1499 minutes is
                // 24 hours and appends, while 1500 minutes is 25 hours and overwrites. A file last
                // written on the same weekday a week ago is therefore overwritten.
                long minutes = (today.getTime() - expiredDate.getTime()) / 1000 / 60;
                if (!((minutes / 60) > 24)) {
                    append = true;
                }

            }

            FileWriter filewriter;
            try {
                filewriter = new FileWriter(file, append);
            } catch (IOException e) {
                Log.d("Logger", "Error IOException creando filewriter en Log WriteFile" + e.getMessage());
                return false;
            } catch (Exception e) {
                Log.d("Logger", "Error generico creando filewriter en Log WriteFile" + e.getMessage());
                return false;
            }

            // Closing the BufferedWriter flushes it and closes the FileWriter under it.
            try (BufferedWriter bw = new BufferedWriter(filewriter);) {
                //Se escribe la cabecera de un fichero nuevo
                if (!append) {
                    // The device header is written only when the file is new or has just been
                    // overwritten.
                    bw.write(getDeviceInfo());
                }
                bw.write(logLineIns);

            } catch (IOException e) {
                Log.d("Logger", "Error IOException escribiendo en Log WriteFile" + e.getMessage());
                return false;
            } catch (Exception e) {
                Log.d("Logger", "Error generico escribienddo en Log WriteFile" + e.getMessage());
                return false;
            }

        } catch (Throwable t) {
            Log.d("Logger", "Capturada exception Throwable en WriteFile");
            return false;
        }

        return true;
    }

    /**
     * Obtiene los datos del dispositivo
     *
     * @return String - String con todos los datos del dispotitivo
     */
    private static final String getDeviceInfo() {
        // The header lines have no trailing newline; the first log line supplies it with its
        // leading newline.
        return "Version kernel: " + System.getProperty("os.version") +
                "\nRelease: " + Build.VERSION.RELEASE +
                "\nDispositivo: " + Build.DEVICE +
                "\nModelo: " + Build.MODEL +
                "\nProducto: " + Build.PRODUCT +
                "\nMarca: " + Build.BRAND +
                "\nPantalla: " + Build.DISPLAY +
                "\nCPU_ABI: " + Build.CPU_ABI +
                "\nCPU_ABI2: " + Build.CPU_ABI2 +
                "\nHardware: " + Build.HARDWARE +
                "\nId: " + Build.ID +
                "\nFabricante: " + Build.MANUFACTURER +
                "\nUser: " + Build.USER +
                "\nHost: " + Build.HOST;
    }

    public String generateLogFilePath(Calendar selectedDate, LoggerCipherKey key) {
        File logFile = null;
        // Only dates within the last 7 days are looked up; older dates return null. The directory
        // is created as a side effect even when no file is found.
        if (isWithinDays(selectedDate, 7)) {
            int day = selectedDate.get(Calendar.DAY_OF_WEEK) - 1;
            File directory = new File(Environment.getExternalStorageDirectory(), "PaySys");

            if (!directory.exists()) {
                directory.mkdirs();
            }
            // This builds the same name as writeFile, with N when there is no key, so lookups find
            // files written under the same key id.
            logFile = new File(directory, fileStart + (key != null ? key.getKeyId() : "N") + "_" + String.valueOf(day) + ".log");
        }
        if (logFile != null && logFile.exists()) {
            return logFile.getPath();
        } else return null;
    }

}
