/*
 * Produces formatted time stamps from a time read over SNTP, falling back to the device clock.
 * Creating an instance with a mode starts an NtpSyncTask; its onPreExecute sets all six shared
 * formatters to CET, and fetchTime stores the result in both the static ntpTime and this
 * instance's syncedTime. getFormattedDate returns null until that time arrives and then formats it
 * with the pattern that mode selects. The static helpers reformat SOAP-style or yyyyMMdd strings
 * and return fixed fallback strings when parsing fails.
 */
package es.lorlavan.paysys.Utils;

import android.os.AsyncTask;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class RedCLSTimeUtil {

    /**
     * Selects the output pattern in getFormattedDate: 0 gives MMddHH, 1 gives yyyy-MM-dd HH:mm:ss,
     * 2 gives yyyyMMdd HHmmss, and 3 gives ddMMyyHHmm; any other value yields null.
     */
    private int mode = 0;
    /**
     * The formatters are static and shared by every instance; they switch to CET only after some
     * task's onPreExecute has run, and until then they use the device's default zone.
     */
    private static SimpleDateFormat monthDayHourFormat = new SimpleDateFormat("MMddHH");
    private static SimpleDateFormat signatureDateFormat = new SimpleDateFormat ("ddMMyyHHmm");
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd HHmmss");
    private static SimpleDateFormat soapDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
    private static SimpleDateFormat momentFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private static NtpSyncTask syncTask;
    private static Date ntpTime;
    // La hora obtenida por la sincronización de esta instancia: otra instancia puede vaciar ntpTime
    // antes de que esta la lea
    private volatile Date syncedTime;

    public RedCLSTimeUtil() {
        super();
    }

    /**
     * The task reference is static, so a newer instance overwrites it, but each task still writes
     * the syncedTime of the instance that created it, because NtpSyncTask is an inner class.
     */
    public RedCLSTimeUtil(int mode){
        super();
        this.mode = mode;
        syncTask = new NtpSyncTask();
        // From Honeycomb on, plain execute runs tasks one after another, so the thread pool is
        // used to let this sync run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            syncTask.execute((Void[])null);
        }
    }

    /**
     * Parses a yyyyMMdd string and returns its four-digit year, or a fixed fallback string when
     * parsing fails.
     */
    public static String getAnoTimestamp(String ts){

        Date fecha = null;

        try {

            fecha = dateFormat.parse(ts);

        } catch (ParseException e) {

            Log.e("TimeUtil",e.getLocalizedMessage());

            return "2012";

        }

        SimpleDateFormat ano  = new SimpleDateFormat("yyyy");

        return ano.format(fecha);
    }

    public static String getAnoTimestamp(Date now){

        SimpleDateFormat ano  = new SimpleDateFormat("yyyy");

        return ano.format(now);
    }

    /**
     * Formats as yyyyMMdd HHmmss and clears the shared static ntpTime, as every helper here that
     * takes a Date does; the Date passed in is left unchanged.
     */
    public static String getCurrentTime(Date ntpTime){

        String retorno = timestampFormat.format(ntpTime);

        RedCLSTimeUtil.ntpTime=null;

        return retorno;
    }

    public static String getCurrentTimeParaFirma(Date ntpTime){

        String retorno = signatureDateFormat.format(ntpTime);

        RedCLSTimeUtil.ntpTime=null;

        return retorno;
    }

    public static String getDiaTimestamp(String ts){

        Date fecha = null;

        try {

            fecha = dateFormat.parse(ts);

        } catch (ParseException e) {

            Log.e("TimeUtil",e.getLocalizedMessage());

            return "24";

        }

        SimpleDateFormat dia  = new SimpleDateFormat("dd");

        return dia.format(fecha);
    }

    public static String getDiaTimestamp(Date now){

        SimpleDateFormat dia  = new SimpleDateFormat("dd");

        return dia.format(now);
    }

    /**
     * Parses the yyyy-MM-dd HH:mm:ss.S form and returns dd/MM/yyyy, exactly as getFechaSoap does.
     */
    public static String getFechaCifrado(String fecha){

        Date fechaSoap = null;

        try {

            fechaSoap = soapDateFormat.parse(fecha);

        } catch (ParseException e) {

            Log.e("TimeUtil",e.getLocalizedMessage());

            return "00/00/00";

        }

        SimpleDateFormat soap  = new SimpleDateFormat("dd/MM/yyyy");

        return soap.format(fechaSoap);

    }

    /**
     * Uses the same parsing but keeps the time of day, giving dd/MM/yyyy HH:mm:ss.
     */
    public static String getFechaEntendibleSoap(String fecha){

        Date fechaSoap = null;

        try {

            fechaSoap = soapDateFormat.parse(fecha);

        } catch (ParseException e) {

            Log.e("TimeUtil",e.getLocalizedMessage());

            return "00/00/00 00:00:00";
        }

        SimpleDateFormat soap  = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        return soap.format(fechaSoap);
    }

    public static String getFechaSoap(String fecha){

        Date fechaSoap = null;

        try {

            fechaSoap = soapDateFormat.parse(fecha);

        } catch (ParseException e) {

            Log.e("TimeUtil",e.getLocalizedMessage());

            return "00/00/00";

        }

        SimpleDateFormat soap  = new SimpleDateFormat("dd/MM/yyyy");

        return soap.format(fechaSoap);

    }

    /**
     * Keeps only HH:mm of the parsed moment, dropping the seconds and the fraction.
     */
    public static String getHoraSoap(String fecha){

        Date fechaSoap = null;

        try {

            fechaSoap = soapDateFormat.parse(fecha);

        } catch (ParseException e) {

            Log.e("TimeUtil",e.getLocalizedMessage());

            return "00:00";

        }

        SimpleDateFormat soap  = new SimpleDateFormat("HH:mm");

        return soap.format(fechaSoap);

    }

    public static String getMesTimestamp(String ts){

        Date fecha = null;

        try {

            fecha = dateFormat.parse(ts);

        } catch (ParseException e) {

            Log.e("TimeUtil",e.getLocalizedMessage());

            return "11";

        }

        SimpleDateFormat mes  = new SimpleDateFormat("MM");

        return mes.format(fecha);
    }

    public static String getMesTimestamp(Date now){

        SimpleDateFormat mes  = new SimpleDateFormat("MM");

        return mes.format(now);
    }

    public static String getMoment(Date ntpTime){

        String retorno = momentFormat.format(ntpTime);

        RedCLSTimeUtil.ntpTime=null;

        return retorno;
    }

    /**
     * An inner, non-static task, so it can write the enclosing instance's syncedTime; because of
     * the raw AsyncTask type, the parameters arrive as Object[] and the result as Object.
     */
    class NtpSyncTask extends AsyncTask{

        private SntpClient ntpClient;
        private List<String> timeServers = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task builds its own list holding one server, which fetchTime later reads on the
            // background thread.
            timeServers.add("nist1-lv.ustiming.org");
            // Clears the shared time, so anything reading ntpTime sees null until this sync
            // finishes.
            ntpTime = null;
            monthDayHourFormat.setTimeZone(TimeZone.getTimeZone("CET"));
            signatureDateFormat.setTimeZone(TimeZone.getTimeZone("CET"));
            timestampFormat.setTimeZone(TimeZone.getTimeZone("CET"));
            soapDateFormat.setTimeZone(TimeZone.getTimeZone("CET"));
            momentFormat.setTimeZone(TimeZone.getTimeZone("CET"));
            dateFormat.setTimeZone(TimeZone.getTimeZone("CET"));
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The constructor passes a null params array, so this cast applies to null, and
            // fetchTime ignores its argument.
            return fetchTime((Void[]) objects);
        }

        protected Date fetchTime(Void... nothing) {

            ntpClient = new SntpClient();
            boolean receivedServerResponse = false;
            // Stops at the first server that answers; each request is given 3000 as its timeout
            // argument.
            for (int timeServer=0;timeServer < timeServers.size() && !receivedServerResponse;timeServer++){
                receivedServerResponse = ntpClient.requestTime(timeServers.get(timeServer) , 3000);
            }

            // Falls back to the device clock when no server answers, so syncedTime is never null
            // after this line, which getFormattedDate relies on.
            ntpTime = syncedTime = receivedServerResponse ? new Date(ntpClient.getNtpTime()) : new Date();

            return ntpTime;
        }

        @Override
        protected void onPostExecute(Object time) {
            // Runs on the UI thread and hands the time to onTimeReceived, which only calls the
            // base onPostExecute.
            onTimeReceived((Date) time);
        }

        protected void onTimeReceived(Date time){
            super.onPostExecute(time);
        }
    }

    public String getCurrentMonthDayHour(Date ntpTime){

        String retorno = monthDayHourFormat.format(ntpTime);

        RedCLSTimeUtil.ntpTime=null;


        return retorno;
    }

    /**
     * Reads the volatile field once into a local, so the null check and the formatting see the
     * same value even if another thread changes the field.
     */
    public String getFormattedDate(){
        Date ntpTime = syncedTime;

        if (ntpTime != null) {

            switch (mode) {

                case 0:
                    return getCurrentMonthDayHour(ntpTime);

                case 1:
                    return getMoment(ntpTime);

                case 2:
                    return getCurrentTime(ntpTime);

                case 3:
                    return getCurrentTimeParaFirma(ntpTime);


            }

        }

        return null;

    }

}
