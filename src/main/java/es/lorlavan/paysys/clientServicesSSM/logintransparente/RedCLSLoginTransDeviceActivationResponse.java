package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData;

/**
 * Respuesta de /activacionTerminal (el mensaje del sobre): {code, desc, idTerm, cipher, sign}.
 * Con code 0 trae el identificador del dispositivo y sus dos claves.
 */
public class RedCLSLoginTransDeviceActivationResponse extends ResponseData {

	private long idTerm;
	private String cipher;
	private String sign;

	public RedCLSLoginTransDeviceActivationResponse() {
	}

	/**
	 * For locally built replies, idTerm stays 0, which LTPreferences reads as not activated, and
	 * both keys stay null.
	 */
	public RedCLSLoginTransDeviceActivationResponse(int code, String desc) {
		setCode(code);
		setDesc(desc);
	}

	public long getIdTerm() {
		return idTerm;
	}

	public String getCipher() {
		return cipher;
	}

	public String getSign() {
		return sign;
	}
}
