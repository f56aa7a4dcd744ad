package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Estado persistente del login transparente: terminal (idTerm), estado, claves de cifrado y firma,
 * sesion, solicitud de acceso, ultima respuesta de login y digito de control.
 */
public class LTPreferences {

	private static final String PREFERENCES_NAME = "LTPreferences";

	private static final String ID_TERM = "idTerm";
	private static final String LT_STATE = "ltState";
	private static final String SA_DATA = "saData";
	private static final String CS = "cs";
	private static final String SESION = "sesion";
	private static final String SESION_HEADER = "sesionHeader";
	private static final String SIGN = "sign";
	private static final String CIPHER = "cipher";
	private static final String LT_RESPONSE = "ltResponse";
	private static final String CONTROL_DIGIT = "dc";

	private static LTPreferences instance = null;

	private final Context appContext;
	private final SharedPreferences preferences;

	private LTPreferences(Context appContext) {
		this.appContext = appContext;
		preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Una instancia por contexto de aplicacion (en una app, una sola).
	 */
	public static synchronized LTPreferences getInstance(Context context) {
		// The given context is used when it has no application context.
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Contexts are compared by identity. Another application context gives a new instance over
		// the same preferences file.
		if (instance == null || instance.appContext != appContext) {
			instance = new LTPreferences(appContext);
		}
		return instance;
	}

	// commit y no apply: el estado debe estar en disco antes de seguir con la cadena de peticiones
	private void putString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	private void putInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	/**
	 * Identificador del dispositivo entregado en la activacion; 0 si no esta activado.
	 */
	public long getIDTerm() {
		// idTerm is stored as a long, unlike the other numbers here. Reading it with getInt would
		// throw ClassCastException.
		return preferences.getLong(ID_TERM, 0);
	}

	public void saveIDTerm(long idTerm) {
		preferences.edit().putLong(ID_TERM, idTerm).commit();
	}

	/**
	 * Ordinal de LoginTransState; 0 (NO_DISPONIBLE) si no hay ninguno guardado.
	 */
	public int getLTState() {
		// The state is kept as an ordinal, so a saved number only keeps its meaning while the
		// order of the states stays the same.
		return preferences.getInt(LT_STATE, 0);
	}

	public void saveLTState(int state) {
		putInt(LT_STATE, state);
	}

	public String getSAData() {
		return preferences.getString(SA_DATA, null);
	}

	public void saveSAData(String saData) {
		putString(SA_DATA, saData);
	}

	public String getCS() {
		return preferences.getString(CS, null);
	}

	public void saveCS(String cs) {
		putString(CS, cs);
	}

	public String getSesion() {
		return preferences.getString(SESION, null);
	}

	public void saveSession(String session) {
		putString(SESION, session);
	}

	public String getSesionHeader() {
		return preferences.getString(SESION_HEADER, null);
	}

	public void saveSessionHeader(String sessionHeader) {
		putString(SESION_HEADER, sessionHeader);
	}

	/**
	 * Clave con la que se comprueba la respuesta cifrada del login.
	 */
	public String getSign() {
		return preferences.getString(SIGN, null);
	}

	public void saveSign(String sign) {
		putString(SIGN, sign);
	}

	/**
	 * Clave HMAC de las peticiones del dispositivo activado.
	 */
	public String getCipher() {
		return preferences.getString(CIPHER, null);
	}

	public void saveCipher(String cipher) {
		putString(CIPHER, cipher);
	}

	/**
	 * Ultima respuesta de login (JSON); cadena vacia si no hay, para que su lectura como JSON falle
	 * con JSONException.
	 */
	public String getLtresponse() {
		return preferences.getString(LT_RESPONSE, "");
	}

	public void saveLTResponse(String ltResponse) {
		putString(LT_RESPONSE, ltResponse);
	}

	public int getControlDigit() {
		// This is 0 when never saved, so the first getDc gives 1.
		return preferences.getInt(CONTROL_DIGIT, 0);
	}

	public void saveControlDigit(int controlDigit) {
		putInt(CONTROL_DIGIT, controlDigit);
	}

	/**
	 * Borra los datos de la solicitud de acceso y la ultima respuesta de login. Se conservan el
	 * terminal, las claves, el estado, la sesion y el digito de control, que necesitan el siguiente
	 * loginWithoutUser y las operaciones.
	 */
	public void clear() {
		// The three removals go in one commit, so either all are removed or none is.
		preferences.edit().remove(SA_DATA).remove(CS).remove(LT_RESPONSE).commit();
	}
}
