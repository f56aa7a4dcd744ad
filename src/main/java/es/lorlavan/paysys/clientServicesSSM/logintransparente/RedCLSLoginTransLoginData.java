package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.io.Serializable;

/**
 * Esta clase implementa los métodos necesarios para el servicio de login en el servidor.
 */
public class RedCLSLoginTransLoginData implements Serializable {
	
	private static final long serialVersionUID = 8730856959016539376L;
	
	private long idTerm;
	private long timestamp;
	
	public RedCLSLoginTransLoginData() {
		// Constructor por defecto
	}
	/**
	 * Obtiene el terminal ID.
	 * @return ID del terminal
	 */
	public long getIdTerm() {
		return idTerm;
	}
	
	/**
	 * Devuelve un String con la peticion para el servidor.
	 * @param cipher Clave para la firma HMAC de la peticion.
	 * @return String con la peticion para el servidor
	 */
	public String getPetition(String cipher) {
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String mensaje = gson.toJson(this);
		PetitionData petDat;
		
		try {
			// The key is the caller-supplied cipher as given; a signing failure yields an empty
			// string for the whole petition, not an unsigned message.
			String firma = CifradoUtil.firmaDatosHMAC(mensaje,cipher);
			
			petDat = new PetitionData();
			petDat.setMensaje(mensaje);
			petDat.setFirma(firma);
			return gson.toJson(petDat);
		}catch (Exception e){
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Obtiene la marca de tiempo de la peticion.
	 * @return Marca de tiempos de la peticion.
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Setea el ID del terminal.
	 * @param mIdTerm ID del terminal.
	 */
	public void setIdTerm(long mIdTerm) {
		idTerm = mIdTerm;
	}
	
	/**
	 * Setea la marca de tiempo.
	 * @param mTimestamp Marca de tiempo.
	 */
	public void setTimestamp(long mTimestamp) {
		timestamp = mTimestamp;
	}
}
