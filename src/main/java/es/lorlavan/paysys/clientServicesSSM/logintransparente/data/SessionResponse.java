package es.lorlavan.paysys.clientServicesSSM.logintransparente.data;

/**
 * Respuesta de /iniciarSesion: {code, desc, idSesion}. La cabecera de sesion (cookie) no viene en
 * el JSON: se rellena con la cabecera Set-Cookie de la respuesta.
 */
public class SessionResponse {

	private int code;
	private String desc;
	private String idSesion;
	/**
	 * Gson neither reads nor writes transient fields, so this must be set from the Set-Cookie
	 * header after parsing.
	 */
	private transient String headerSession;

	private SessionResponse() {
		// Para Gson
	}

	/**
	 * desc stays null in responses built with this constructor.
	 */
	public SessionResponse(int code, String session, String headerSession) {
		this.code = code;
		this.idSesion = session;
		this.headerSession = headerSession;
	}

	public int getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}

	public String getSession() {
		return idSesion;
	}

	public String getHeaderSession() {
		return headerSession;
	}

	public void setHeaderSession(String headerSession) {
		this.headerSession = headerSession;
	}
}
