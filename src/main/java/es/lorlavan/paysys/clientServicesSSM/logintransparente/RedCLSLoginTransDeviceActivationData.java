package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import com.google.gson.Gson;

import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.io.Serializable;

/**
 * Ésta clase implementa los datos necesarios para el proceso de activación del dispositivo
 */
public class RedCLSLoginTransDeviceActivationData implements Serializable {

	private static final long serialVersionUID = -5372127782678748747L;

	private String fuc;
	private int terminal;
	private int tipo;
	private String idDisp;
	private String so;
	private String bundle;
	private String versionLib;
	private String versionApp;
	private long idSolicitud;
	private long timestamp;

	public RedCLSLoginTransDeviceActivationData(){
	}

	/**
	 * Obtiene el bundle asociado a la petición.
	 * @return Bundle asociado.
	 */
	public String getBundle() {
		return bundle;
	}
	/**
	 * Obtiene el FUC asociado a la petición.
	 * @return FUC asociado.
	 */
	public String getFuc() {
		return fuc;
	}
	/**
	 * Obtiene un String con el json de la activación del dispositivo para la petición.
	 * @return JSON.
	 */
	public String getPetition() {
		// Uses default Gson, which HTML-escapes characters such as '<' and '=', unlike the login
		// petition; the signed text must match what the server rebuilds.
		Gson gson = new Gson();
		// Gson serializes every non-static, non-transient field of this object, so adding a field
		// changes the signed message; the static serialVersionUID is skipped.
		String mensaje = gson.toJson(this);
		String firma;
		try {
			// The HMAC key is the SHA-256 of the activation code, so the server must hash the same
			// code to verify this signature.
			firma = CifradoUtil.firmaDatosHMAC(mensaje, CifradoUtil.sha256(RedCLSMerchantConfigurationManager.getActivationCode()));
		} catch (Exception e) {
			e.printStackTrace();
			// On any signing failure the petition is still sent with an empty signature rather
			// than failing, so callers cannot tell it apart from a signed one here.
			firma = "";
		}
		// The message is nested as a JSON string inside the outer JSON, so it is escaped twice;
		// the signature covers the inner string exactly as produced.
		PetitionData petDat = new PetitionData();
		petDat.setMensaje(mensaje);
		petDat.setFirma(firma);

		return gson.toJson(petDat);
	}
	/**
	 * Obtiene el terminal.
	 * @return ID del terminal
	 */
	public int getTerminal() {
		return terminal;
	}
	/**
	 * Obtiene la marca de tiempo de la petición.
	 * @return Fecha en milisegundos sobre la petición.
	 */
	public long getTimestamp() {
		return timestamp;
	}
	/**
	 * Obtiene el tipo de dispositivo
	 * @return tipo de dispositivo
	 */
	public int getTipo() {
		return tipo;
	}
	/**
	 * Setea el bundle.
	 * @param mBundle Bundle
	 */
	public void setBundle(String mBundle) {
		bundle = mBundle;
	}
	/**
	 * Setea el FUC para la petición.
	 * @param mFuc FUC.
	 */
	public void setFuc(String mFuc) {
		fuc = mFuc;
	}
	/**
	 * Setea el identificador del dispositivo
	 * @param mIdDisp Identificador del dispositivo
	 */
	public void setIdDisp(String mIdDisp) {
		idDisp = mIdDisp;
	}
	/**
	 * Setea el identificador para la petición.
	 * @param mIdSolicitud Identificador de la solicitud
	 */
	public void setIdSolicitud(long mIdSolicitud) {
		idSolicitud = mIdSolicitud;
	}
	/**
	 * Setea el sistema operativo del dispositivo que hace la petición.
	 * @param mSo sistema operativo del dispositivo
	 */
	public void setSo(String mSo) {
		so = mSo;
	}
	/**
	 * Setea el terminal asociado a la petición.
	 * @param mTerminal ID del terminal.
	 */
	public void setTerminal(int mTerminal) {
		terminal = mTerminal;
	}
	/**
	 * Setea el timestamp para la petición.
	 * @param mTimestamp Marca de tiempo
	 */
	public void setTimestamp(long mTimestamp) {
		timestamp = mTimestamp;
	}
	/**
	 * Setea el tipo de dispositivo para la petición
	 * @param mTipo tipo de dispositivo
	 */
	public void setTipo(int mTipo) {
		tipo = mTipo;
	}
	/**
	 * Setea la versión de la aplicación.
	 * @param mVersionApp Versión de la aplicación
	 */
	public void setVersionApp(String mVersionApp) {
		versionApp = mVersionApp;
	}
	/**
	 * Setea la versión de la librería.
	 * @param mVersionLib Versión de la librería
	 */
	public void setVersionLib(String mVersionLib) {
		versionLib = mVersionLib;
	}

	/**
	 * Convierte los datos a un String
	 */
	@Override
	public String toString() {
		return "RedCLSLoginTransDeviceActivationData{" +
				"fuc='" + fuc + '\'' +
				", terminal=" + terminal +
				", tipo=" + tipo +
				", idDisp='" + idDisp + '\'' +
				", so='" + so + '\'' +
				", bundle='" + bundle + '\'' +
				", versionLib='" + versionLib + '\'' +
				", versionApp='" + versionApp + '\'' +
				", idSolicitud=" + idSolicitud +
				", timestamp=" + timestamp +
				'}';
	}
}
