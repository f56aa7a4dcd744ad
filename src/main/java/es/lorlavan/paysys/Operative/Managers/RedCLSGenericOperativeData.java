package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;
import es.lorlavan.paysys.Utils.RedCLSTimeUtil;
import es.lorlavan.paysys.clientServicesSSM.LoginTransState;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

/**
 * Clase base con las propiedades comunes a todas las operaciones.
 * 
 */
public abstract class RedCLSGenericOperativeData {
	
	
	private RedCLSTerminalData terminalData = null;
	private String timestamp = null;
	protected int type = -1; 


	/**
	 * Constructor.
	 * 
	 * @param terminalData
	 *            Informacion sobre el usuario que realiza la operacion.
	 * @param type
	 *            Tipo con el que se genera la marca de tiempo mediante
	 *            {@link RedCLSTimeUtil}.
	 */
	public RedCLSGenericOperativeData(RedCLSTerminalData terminalData, int type) {
		// Loops until the formatter yields a timestamp; if it keeps returning null the constructor
		// never returns.
		this.setTerminalData(terminalData);
		RedCLSTimeUtil timeUtil = new RedCLSTimeUtil(type);
		String timestamp;
		do{
			timestamp = timeUtil.getFormattedDate();
		}while(timestamp == null);
		this.setTimestamp(timestamp);
	}

	/**
	 * Constructor.
	 * 
	 * @param terminalData
	 *            Informacion sobre el usuario que realiza la operacion.
	 * @param timestamp
	 *            La marca de tiempo de la operacion.
	 */
	public RedCLSGenericOperativeData(RedCLSTerminalData terminalData,
			String timestamp) {
		this.setTerminalData(terminalData);
		this.setTimestamp(timestamp);
	}

	/**
	 * Generacion del XML correspondiente para la petición.
	 * 
	 * Interfaz de implementacion obligada por la generacion de informacion para
	 * las peticiones.
	 * 
	 * @param context
	 *            Context del sistema.
	 * 
	 * @return Cadena de caracteres formada a partir del XML creado.
	 */
	protected abstract String generateXML(Context context);

	/**
	 * Construye el mensaje de firma a enviar al pos.
	 * 
	 * @param data
	 *            String con los datos a firmar
	 * 
	 * @param context
	 *            Context del sistema.
	 * 
	 * @return String correspondiente al mensaje de firma elaborado.
	 */
	protected String getSignatureMessage(Context context,String data) {

        // Fetched before the try, so any failure in getInstance is not turned into a null result.
        LTPreferences ltPreference = LTPreferences.getInstance(context);

        try {
            LoginTransState state = RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context);
            // With an activated code the data is HMAC-signed with the stored cipher; otherwise a
            // SHA digest of the data plus license, device id, bundle, activation code and user
            // signature is used.
            if (state == LoginTransState.CODIGO_ACTIVADO) {
                return CifradoUtil.firmaDatosHMAC(data, ltPreference.getCipher());
            } else {
                return RedCLSCifradoUtil.SHA(data + RedCLSConfigurationLibrary.getAppLicense() +
                        getTerminalData().getUser().getUniqueDispositiveIdentifier(context) + getTerminalData().getUser().getAppBundle(context) + getTerminalData().getUser().getActivationCode(context) + getTerminalData().getUserSignature());
            }
        }catch(Exception e) {
            // Any failure, including missing terminal or user data, yields null instead of a
            // signature.
            return null;
        }
    }

    /**
     * Construye el mensaje de firma a enviar al pos.
     *
     * @param data
     *            String con los datos a firmar
     *
     * @param context
     *            Context del sistema.
     *
     * @return String correspondiente al mensaje de firma elaborado.
     */
    protected String getSignatureMessage256(Context context, String data) {

        // Built outside the try, so a null terminal or user throws here rather than returning
        // null.
        String dataToSign = data + RedCLSConfigurationLibrary.getAppLicense() +
                getTerminalData().getUser().getUniqueDispositiveIdentifier(context) + getTerminalData().getUser().getAppBundle(context) + getTerminalData().getUser().getActivationCode(context) + getTerminalData().getUserSignature();

        try {
            String signature = CifradoUtil.sha256(dataToSign);

            return signature;
        }catch(Exception e){
            return null;
        }

    }




	/**
	 * Recupera los datos de usuario.
	 * 
	 * @return La informacion adicional de libreria tipo
	 *         {@link RedCLSTerminalData} con los datos del usuario de la
	 *         operacion.
	 */
	public RedCLSTerminalData getTerminalData() {
		return terminalData;
	}

	/**
	 * Recupera la marca de tiempo del evento.
	 * 
	 * @return La marca de tiempo del evento como una cadena de caracteres.
	 */
	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * Actualiza los datos del usuario.
	 * 
	 * @param terminalData
	 *            La informacion adicional de libreria tipo
	 *            {@link RedCLSTerminalData} con los datos del usuario de la
	 *            operacion.
	 */
	protected void setTerminalData(RedCLSTerminalData terminalData) {
		this.terminalData = terminalData;
	}

	/**
	 * Actualiza la marca de tiempo del evento
	 * 
	 * @param timestamp
	 *            La marca de tiempo del evento como una cadena de caracteres.
	 */
	protected void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Only updates the field; the timestamp already made from the constructor's type is kept.
	 */
	public void setType(int type) {
		this.type = type;
	}



}
