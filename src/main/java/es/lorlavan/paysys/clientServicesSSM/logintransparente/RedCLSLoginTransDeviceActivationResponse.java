package es.lorlavan.paysys.clientServicesSSM.logintransparente;

/**
 * Respuesta de /activacionTerminal (el mensaje del sobre): {code, desc, idTerm, cipher, sign}.
 * Con code 0 trae el identificador del dispositivo y sus dos claves.
 */
public class RedCLSLoginTransDeviceActivationResponse {

	private int code;
	private String desc;
	private long idTerm;
	private String cipher;
	private String sign;

	public RedCLSLoginTransDeviceActivationResponse() {
	}

	public RedCLSLoginTransDeviceActivationResponse(int code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	public int getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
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
