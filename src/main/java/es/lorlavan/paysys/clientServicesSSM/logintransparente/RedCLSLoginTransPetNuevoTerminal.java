package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import com.google.gson.Gson;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.io.Serializable;

public class RedCLSLoginTransPetNuevoTerminal implements Serializable {

	private static final long serialVersionUID = 8924778747140235523L;

	private String fuc;
	private int terminal;
	private long idTerm;
	private int tipo;
	private String descripcion;
	private long timestamp;

	public RedCLSLoginTransPetNuevoTerminal() {
		//Constructor por defecto.
	}

	/**
	 * Obtiene la descripcion del terminal.
	 * @return Descripcion del terminal
	 */
	public String getDescripcion() {
		return descripcion;
	}

	/**
	 * Obtiene el FUC del comercio.
	 * @return FUC del comercio.
	 */
	public String getFuc() {
		return fuc;
	}

	/**
	 * Obtiene el ID del terminal.
	 * @return ID del terminal.
	 */
	public long getIdTerm() {
		return idTerm;
	}

	/**
	 * Devuelve la petición para el servicio.
	 * @return Petición para el servicio.
	 */
	public String getPetition(){

		// The timestamp is overwritten on every call, so two calls produce different messages and
		// signatures, and any earlier setTimestamp is lost.
		setTimestamp(System.currentTimeMillis());

		Gson gson = new Gson();
		// The message holds all instance fields including descripcion, which may be null and then
		// is omitted by Gson.
		String mensaje = gson.toJson(this);
		String firma;
		try {
			// This signature is a plain SHA-256 of the message concatenated with the app license,
			// not an HMAC; the license must be appended after the JSON in this order.
			firma = CifradoUtil.sha256(mensaje+RedCLSConfigurationLibrary.getAppLicense());
		} catch (Exception e) {
			e.printStackTrace();
			// If hashing throws, the petition is still built with an empty signature.
			firma = "";
		}
		PetitionData petDat = new PetitionData();
		petDat.setMensaje(mensaje);
		petDat.setFirma(firma);

		return gson.toJson(petDat);
	}

	/**
	 * Obtiene el ID del terminal POS.
	 * @return ID del terminal POS.
	 */
	public int getTerminal() {
		return terminal;
	}

	/**
	 * Obtiene la marca de tiempo.
	 * @return Marca de tiempo de la petición.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Obtiene el tipo de dispositivo.
	 * @return Tipo de dispositivo.
	 */
	public int getTipo(){
		return tipo;
	}


	/**
	 * Setea la descripción para el terminal POS.
	 * @param mDescr Descripción.
	 */
	public void setDescripcion(String mDescr) {
		descripcion = mDescr;
	}

	/**
	 * Setea el FUC asociado.
	 * @param mFuc FUC.
	 */
	public void setFuc(String mFuc) {
		fuc = mFuc;
	}

	/**
	 * Setea el ID del terminal.
	 * @param mIdTerm ID del terminal.
	 */
	public void setIdTerm(long mIdTerm) {
		idTerm = mIdTerm;
	}

	/**
	 * Setea el número de terminal del dispositivo.
	 * @param mTerminal Número del terminal.
	 */
	public void setTerminal(int mTerminal) {
		terminal = mTerminal;
	}

	/**
	 * Setea la marca de tiempo.
	 * @param mTimestamp Marca de tiempo.
	 */
	public void setTimestamp(long mTimestamp) {
	 timestamp = mTimestamp;
	}

	/**
	 * Setea el tipo de dispositivo.
	 * @param mTipo Tipo de dispositivo.
	 */
	public void setTipo(int mTipo){
		tipo = mTipo;
	}
}
