package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.util.ArrayList;
import java.util.List;

/**
 * /autoLogin request made right after the user/password login: asks for the transparent login of
 * this device on the given terminals. The message is this object as JSON (Gson); it is signed with
 * HMAC keyed by the password hash, which is never sent.
 */
public class RedCLSLoginTransAutoLoginData {

    /**
     * Field names are the JSON keys of the signed message, so renaming one changes what the server
     * receives.
     */
    private String usuario;
    private String sesion;
    private List<Terminal> terminales = new ArrayList<Terminal>();
    private String idDisp;
    private String so;
    private String bundle;
    private String versionLib;
    private String versionApp;
    private boolean forzar;
    private long timestamp;

    // SHA(pwd + usuario), como en el registro; clave de la firma, fuera del JSON
    private transient String pwd;

    /**
     * @param forzar sent as is: asks for a new activation even if the device already had one.
     */
    public RedCLSLoginTransAutoLoginData(Context context, List<RedCLSTerminalData> terminals, RedCLSLoginData loginData,
                                         RedCLSLoginSsmResponse loginResponse, boolean forzar) {
        this.usuario = loginData.getUser();
        try {
            // The password comes first, then the user, as in the registration. If hashing fails,
            // pwd stays null and getPetition then sends an empty signature.
            this.pwd = RedCLSCifradoUtil.SHA(loginData.getPass() + loginData.getUser());
        } catch (RedCLSCifradoException e) {
            this.pwd = null;
        }
        // Only the cookie value goes in the message: "JSESSIONID=abc; Path=/" gives "abc". With no
        // session this is null, and Gson leaves the key out.
        this.sesion = cookieValue(loginResponse.getJsession());
        for (RedCLSTerminalData terminal : terminals) {
            terminales.add(new Terminal(terminal.getFuc(), terminal.getTerminal(), terminal.getType()));
        }
        this.idDisp = RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(context);
        this.so = RedCLSClientServicesSSMUtils.getOperativeSystem();
        this.bundle = RedCLSClientServicesSSMUtils.getAppBundle(context);
        this.versionLib = RedCLSConfigurationLibrary.getVerSdk();
        this.versionApp = RedCLSClientServicesSSMUtils.getVerApp(context);
        this.forzar = forzar;
    }

    /**
     * {mensaje, firma} envelope for the datoEntrada field; the timestamp is taken at each call. If
     * signing fails the envelope carries an empty signature, which the server rejects.
     */
    public String getPetition() {
        // The timestamp is set before serializing so the signed text carries this call's time. Two
        // calls therefore give different messages and signatures.
        timestamp = System.currentTimeMillis();
        // HTML escaping is off so characters such as '=' or '<' are written as is. The HMAC is
        // computed over this exact string.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String mensaje = gson.toJson(this);
        String firma;
        try {
            firma = CifradoUtil.firmaDatosHMAC(mensaje, pwd);
        } catch (Exception e) {
            e.printStackTrace();
            firma = "";
        }
        PetitionData petDat = new PetitionData();
        petDat.setMensaje(mensaje);
        petDat.setFirma(firma);
        return gson.toJson(petDat);
    }

    /**
     * Activation code to give to setActivationCode: the server's code followed by the application
     * bundle (the server derives the same value from the bundle sent in the request).
     */
    public String getMSG(Context context, String activationCode) {
        // Activation code "123" with bundle "x.y.app" gives "123x.y.app".
        return activationCode + RedCLSClientServicesSSMUtils.getAppBundle(context);
    }

    /**
     * Value of a Set-Cookie header: what follows the first '=' up to the first ';'.
     */
    private static String cookieValue(String cookie) {
        if (cookie == null) return null;
        // With no ';' the whole header is the pair. With no '=', indexOf gives -1, the substring
        // starts at 0 and the whole pair is kept.
        String pair = cookie.split(";")[0];
        return pair.substring(pair.indexOf('=') + 1).trim();
    }

    /**
     * Its field names are the keys of each entry of terminales.
     */
    private static class Terminal {
        private final String fuc;
        private final String terminal;
        private final int tipo;

        Terminal(String fuc, String terminal, int tipo) {
            this.fuc = fuc;
            this.terminal = terminal;
            this.tipo = tipo;
        }
    }
}
