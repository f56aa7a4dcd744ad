package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

/**
 * Confirmacion (/ackClaves) de que el dispositivo ha recibido y guardado sus claves.
 */
public class RedCLSLoginTransPetAckData {

	private long idTerm;
	private long timestamp;

	public RedCLSLoginTransPetAckData(long idTerm) {
		this.idTerm = idTerm;
		// The time is taken when the object is built, not in getPetition. Calling getPetition
		// again on the same object repeats the timestamp.
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * Sobre {mensaje, firma} con mensaje = {"idTerm":..,"timestamp":..} firmado con HMAC y la clave
	 * de cifrado recibida en la activacion. Cadena vacia si no se puede firmar.
	 */
	public String getPetition(String cipher) {
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String mensaje = gson.toJson(this);
		try {
			PetitionData petDat = new PetitionData();
			petDat.setMensaje(mensaje);
			// A null cipher makes firmaDatosHMAC throw, and the method returns "".
			petDat.setFirma(CifradoUtil.firmaDatosHMAC(mensaje, cipher));
			return gson.toJson(petDat);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
