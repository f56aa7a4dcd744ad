/*
 * Builds the XML body of the library registration request. The constructor gathers the user,
 * terminal and app values plus the SDK version, app version and operating system, and stores the
 * password only as a SHA hash of the password followed by the user id. generateXML checks the
 * required fields, computes an SHA signature over them and other device and app values, and
 * returns null if a field is missing or hashing fails.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;

class RedCLSRegisterLibraryData extends RedCLSGenericLibraryData {

	private String userId = null, pwd = null, terId = null, appId = null, verSdk = null, verApp = null;
	private String operativeSystem  = null;
	/**
	 * -1 means unset and makes isParametersValid fail; the constructor sets it to 1.
	 */
	private int controlDigit  = -1;
	private String activationCode;

	private String TAG = getClass().getName();


	/**
	 * The context is stored first; generateSignature later reads it back through getContext for
	 * the device identifier and bundle.
	 */
	RedCLSRegisterLibraryData(Context context, String userId, String pwd, String terminalManagementId, String appIdentifier, String activationCode) {
		this.setContext(context);
		this.setUserId(userId);
		this.setPwd(pwd, userId);
		this.setTerId(terminalManagementId);
		this.setAppId(appIdentifier);
		this.setVerSdk(RedCLSConfigurationLibrary.getVerSdk());
		this.setVerApp(RedCLSClientServicesSSMUtils.getVerApp(context));
		this.setOperativeSystem(RedCLSClientServicesSSMUtils.getOperativeSystem());
		this.setControlDigit(1);
		this.setActivationCode(activationCode);
	}

	/**
	 * The signature covers the sent fields plus the license, device identifier, bundle and
	 * activation code, which are not in the XML; the password hash appears twice, second and last.
	 * A null value joins as the text "null", and a hashing failure returns null.
	 */
	private String generateSignature() {
		String salida = getUserId() + getPwd() + getTerId() + getAppId()
				+ getVerSdk() + getVerApp() + getOperativeSystem() + getControlDigit()
				+ RedCLSConfigurationLibrary.getAppLicense() + RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(getContext())
				+ RedCLSClientServicesSSMUtils.getAppBundle(getContext()) + getActivationCode() + getPwd();
		try {
			return RedCLSCifradoUtil.SHA(salida);
		} catch (RedCLSCifradoException e) {
			return null;
		}
	}

	/**
	 * The activation code is not checked here.
	 */
	private boolean isParametersValid(){
		boolean valid = true;

		if (getUserId()==null) valid=false;
		if (getPwd()==null) valid=false;
		if (getTerId()==null) valid=false;
		if (getAppId()==null) valid=false;
	    if (getVerSdk()==null) valid=false;
	    if (getVerApp()==null) valid=false;
		if (getOperativeSystem()==null) valid=false;
		if (getControlDigit()<0) valid=false;

		return valid;
	}

	/**
	 * Example: password "1234" and user "u1" store SHA("1234u1"). On failure pwd becomes null, so
	 * isParametersValid fails and generateXML returns null.
	 */
	private void setPwd(String pwd, String userId) {
		try {
			this.pwd = RedCLSCifradoUtil.SHA(pwd + userId);
		} catch (RedCLSCifradoException e) {
			Log.e(TAG,"Exception: Imposible setPwd");
			this.pwd = null;
		}
	}

	@Override
	public String generateXML() {

		// Null is returned both when a field is missing and when the signature cannot be computed.
		if (!isParametersValid()) return null;

		String signature= generateSignature();

		StringBuilder xmlReg = new StringBuilder();
		if(signature!=null) {
			xmlReg.append("<registro>");
			xmlReg.append("<userId>");
			xmlReg.append(getUserId());
			xmlReg.append("</userId>");
			xmlReg.append("<pwd>");
			xmlReg.append(getPwd());
			xmlReg.append("</pwd>");
			xmlReg.append("<terId>");
			xmlReg.append(getTerId());
			xmlReg.append("</terId>");
			xmlReg.append("<appId>");
			xmlReg.append(getAppId());
			xmlReg.append("</appId>");
			xmlReg.append("<verSdk>");
			xmlReg.append(getVerSdk());
			xmlReg.append("</verSdk>");
			xmlReg.append("<verApp>");
			xmlReg.append(getVerApp());
			xmlReg.append("</verApp>");
			xmlReg.append("<so>");
			xmlReg.append(getOperativeSystem());
			xmlReg.append("</so>");
			xmlReg.append("<dc>");
			xmlReg.append(getControlDigit());
			xmlReg.append("</dc>");
			xmlReg.append("<hc>");
			xmlReg.append(signature);
			xmlReg.append("</hc>");
			xmlReg.append("</registro>");
			// the request carries the password hash, so its body is not logged
			Log.d("peticion registro paysys", "registro generado");
			return xmlReg.toString();
		}
		return null;
	}

	protected String getActivationCode() {
		return activationCode;
	}

	String getAppId() {
		return appId;
	}

	int getControlDigit() {
		return controlDigit;
	}

	String getOperativeSystem() {
		return operativeSystem;
	}

	String getPwd() {
		return pwd;
	}

	String getTerId() {
		return terId;
	}

	String getUserId() {
		return userId;
	}

	String getVerApp() {
		return verApp;
	}

	String getVerSdk() {
		return verSdk;
	}

	protected void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	void setAppId(String appId) {
		this.appId = appId;
	}

	void setControlDigit(int controlDigit) {
		this.controlDigit = controlDigit;
	}

	void setOperativeSystem(String operativeSystem) {
		this.operativeSystem = operativeSystem;
	}

	void setTerId(String terId) {
		this.terId = terId;
	}

	void setUserId(String userId) {
		this.userId = userId;
	}

	void setVerApp(String verApp) {
		this.verApp = verApp;
	}

	void setVerSdk(String verSdk) {
		this.verSdk = verSdk;
	}
}
