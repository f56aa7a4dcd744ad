package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import android.content.Context;

import com.google.gson.Gson;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.clientServicesSSM.RedCLSClientServicesSSMUtils;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

/**
 * Datos de la solicitud de acceso de un dispositivo a un terminal. Se guarda como JSON (Gson) y
 * luego da los datos de la activacion, asi que no guarda el Context.
 */
public class RedCLSLoginTransSolicitudAccesoData {

	/**
	 * Field names are the JSON keys of both the petition and the saved copy.
	 */
	private String fuc;
	/**
	 * Gson writes this terminal as a number, not as text.
	 */
	private int terminal;
	private int tipo;
	private String idDisp;
	private String so;
	private String bundle;
	private String versionLib;
	private String versionApp;

	private RedCLSLoginTransSolicitudAccesoData() {
		// Para Gson
	}

	/**
	 * Rellena los datos del dispositivo: identificador, sistema operativo, bundle y versiones.
	 */
	public RedCLSLoginTransSolicitudAccesoData(Context context) {
		idDisp = RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(context);
		so = RedCLSClientServicesSSMUtils.getOperativeSystem();
		// The bundle here is the package name, taken straight from the Context.
		bundle = context.getPackageName();
		versionLib = RedCLSConfigurationLibrary.getVerSdk();
		versionApp = RedCLSClientServicesSSMUtils.getVerApp(context);
	}

	/**
	 * Sobre {mensaje, firma}: mensaje es el JSON de estos datos y firma el SHA-256 de mensaje seguido
	 * de la licencia, como en la peticion de nuevo terminal.
	 */
	public String getPetition() {
		Gson gson = new Gson();
		String mensaje = gson.toJson(this);
		String firma;
		try {
			// The license is appended to the message, not put inside it: for message M and license
			// L the hash is over M+L.
			firma = CifradoUtil.sha256(mensaje + RedCLSConfigurationLibrary.getAppLicense());
		} catch (Exception e) {
			e.printStackTrace();
			firma = "";
		}
		PetitionData petDat = new PetitionData();
		petDat.setMensaje(mensaje);
		petDat.setFirma(firma);
		return gson.toJson(petDat);
	}

	public String getFuc() {
		return fuc;
	}

	public void setFuc(String fuc) {
		this.fuc = fuc;
	}

	public int getTerminal() {
		return terminal;
	}

	public void setTerminal(int terminal) {
		this.terminal = terminal;
	}

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public String getIdDisp() {
		return idDisp;
	}

	public String getSO() {
		return so;
	}

	public String getBundle() {
		return bundle;
	}

	public String getVersionLib() {
		return versionLib;
	}

	public String getVersionApp() {
		return versionApp;
	}
}
