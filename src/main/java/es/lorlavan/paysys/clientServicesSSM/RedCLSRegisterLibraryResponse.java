/*
 * Reads a registration reply, adding the terminalId field to the common code, description and
 * operation fields. inString renders all four as text with the terminal id masked.
 */
package es.lorlavan.paysys.clientServicesSSM;

import es.lorlavan.paysys.Utils.RedCLSJSONParser;

import org.json.JSONObject;

class RedCLSRegisterLibraryResponse extends RedCLSGenericLibraryResponse {

	private static final String TERMINAL_ID_DB = "terminalId";
	private String terminalIdDb = null;

	protected RedCLSRegisterLibraryResponse() {

	}

	@Override
	protected void getDataFromJson(JSONObject json) {
		// The parent fills the common fields before the terminal id is read.
		super.getDataFromJson(json);
		setTerminalIdDb(RedCLSJSONParser.getJsonString(json, TERMINAL_ID_DB));
	}

	protected String getTerminalIdDb() {
		return terminalIdDb;
	}

	protected String inString(){
		StringBuilder salida = new StringBuilder();

		salida.append("\nTerminalIdDb:");
		// The terminal id is shown masked with stars; code, description and operation appear as
		// they are.
		salida.append(hideDataWithStars(getTerminalIdDb()));

		salida.append("\nCode: ");
		salida.append(getCode());

		salida.append("\nDesc: ");
		salida.append(getDesc());

		salida.append("\nOperation: ");
		salida.append(getOperation());

		return salida.toString();
	}

	protected void setTerminalIdDb(String terminalIdDb) {
		this.terminalIdDb = terminalIdDb;
	}
}
