package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.Utils.Log;

class DebugLog {

    /**
     * Always true, because the static block sets it and nothing shown changes it, so both methods
     * always log.
     */
    private static boolean enabled;



    static {
        enabled = true;
    }



    protected static void logError(String tag, String text){
        if(enabled){
            Log.e(tag, text);
        }
    }



    /**
     * Muestra un mensaje informativo en el log.
     *
     * @param tag Etiqueta para indicar que corresponde al mensaje a mostrar.
     * @param texto Texto a mostrar.
     */
    public static void logInfo(String tag, String texto){
        if(enabled){
            Log.i(tag, texto);
        }
    }
}
