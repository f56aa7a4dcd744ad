package es.lorlavan.paysys.clientServicesSSM.logintransparente.data;

/**
 * Resultado {code, desc} de los servicios del login transparente (0 = correcto).
 */
public class ResponseData {

	/**
	 * The code starts at 0, the success value, until it is set.
	 */
	private int code;
	private String desc;

	public ResponseData() {
	}

	public int getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
