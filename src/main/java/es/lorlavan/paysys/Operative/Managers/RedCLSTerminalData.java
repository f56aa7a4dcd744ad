package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.RedCLSUserData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Terminal de un comercio tal como lo devuelve el login: numero, tipo, moneda, claves, servicios
 * permitidos y el usuario (sesion) que lo ha obtenido.
 */
public class RedCLSTerminalData implements Parcelable {

	// Claves del terminal en el JSON de login
	private static final String TERMINAL = "terminal";
	private static final String TYPE = "type";
	private static final String CURRENCY = "currency";
	private static final String MERCHANT_KEY = "merchantKey";
	private static final String MERCHANT_MERCHANT_KEY = "merchantMerchantKey";
	private static final String TERMINAL_KEY = "terminalKey";
	private static final String USER_SIGNATURE = "userSignature";
	private static final String SERVICES = "services";

	private String fuc = null;
	private String terminal = null;
	private int type = -1;
	private Integer currency = null;
	/** Clave de firma de las peticiones TPV-PC. */
	String merchantKey = null;
	/** Identificador de la clave de firma. */
	String merchantMerchantKey = null;
	private String terminalKey = null;
	private String userSignature = null;
	private List<String> services = null;
	private RedCLSUserData user = null;

	/**
	 * Lee un terminal de la respuesta de login. Sin "merchantKey" propia se usa la del comercio;
	 * sin "currency" la moneda queda a null.
	 */
	public RedCLSTerminalData(String fuc, String merchantKey, JSONObject json, RedCLSUserData user) {
		// The FUC is taken from the caller, not from the terminal JSON.
		this.fuc = fuc;
		this.terminal = RedCLSJSONParser.getJsonString(json, TERMINAL);
		// optInt gives -1 both when "type" is missing and when it is not a number, so -1 is the
		// only "unknown" value.
		this.type = json.optInt(TYPE, -1);
		// A present, non-null but non-numeric "currency" becomes 0 through optInt, not null. For
		// example, "currency":"12" gives 12 and "currency":"abc" gives 0. Only a missing or JSON
		// null value leaves it null.
		this.currency = json.has(CURRENCY) && !json.isNull(CURRENCY) ? json.optInt(CURRENCY) : null;
		String ownKey = RedCLSJSONParser.getJsonString(json, MERCHANT_KEY);
		// Only a null from the parser falls back to the merchant key passed in.
		this.merchantKey = ownKey != null ? ownKey : merchantKey;
		this.merchantMerchantKey = RedCLSJSONParser.getJsonString(json, MERCHANT_MERCHANT_KEY);
		this.terminalKey = RedCLSJSONParser.getJsonString(json, TERMINAL_KEY);
		this.userSignature = RedCLSJSONParser.getJsonString(json, USER_SIGNATURE);
		this.services = RedCLSUserData.readStringList(json, SERVICES);
		this.user = user;
	}

	protected RedCLSTerminalData(Parcel in) {
		fuc = in.readString();
		terminal = in.readString();
		type = in.readInt();
		// readValue pairs with writeValue, so a null currency comes back as null instead of 0.
		currency = (Integer) in.readValue(Integer.class.getClassLoader());
		merchantKey = in.readString();
		merchantMerchantKey = in.readString();
		terminalKey = in.readString();
		userSignature = in.readString();
		// readStringList fills an existing list. Starting from an empty one means services is an
		// empty list, not null, after unparceling, even when null was written.
		services = new ArrayList<String>();
		in.readStringList(services);
		// The class loader is needed to rebuild RedCLSUserData. A null user written by
		// writeParcelable reads back as null.
		user = in.readParcelable(RedCLSUserData.class.getClassLoader());
	}

	public String getFuc() {
		return fuc;
	}

	public String getTerminal() {
		return terminal;
	}

	public int getType() {
		return type;
	}

	public Integer getCurrency() {
		return currency;
	}

	public String getMerchantKey() {
		return merchantKey;
	}

	public String getTerminalKey() {
		return terminalKey;
	}

	public String getUserSignature() {
		return userSignature;
	}

	public List<String> getServices() {
		return services;
	}

	public RedCLSUserData getUser() {
		return user;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * El orden de escritura debe coincidir con el de lectura del constructor (Parcel).
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fuc);
		dest.writeString(terminal);
		dest.writeInt(type);
		// writeValue records a type tag, which lets a null Integer be written. readValue in the
		// Parcel constructor must stay paired with it.
		dest.writeValue(currency);
		dest.writeString(merchantKey);
		dest.writeString(merchantMerchantKey);
		dest.writeString(terminalKey);
		dest.writeString(userSignature);
		dest.writeStringList(services);
		dest.writeParcelable(user, flags);
	}

	public static final Creator<RedCLSTerminalData> CREATOR = new Creator<RedCLSTerminalData>() {
		@Override
		public RedCLSTerminalData createFromParcel(Parcel in) {
			return new RedCLSTerminalData(in);
		}

		@Override
		public RedCLSTerminalData[] newArray(int size) {
			return new RedCLSTerminalData[size];
		}
	};

	/**
	 * Sin claves: se imprime en los logs (RedCLSMerchantData.toString).
	 */
	@Override
	public String toString() {
		return "RedCLSTerminalData{" +
				"fuc='" + fuc + '\'' +
				", terminal='" + terminal + '\'' +
				", type=" + type +
				", currency=" + currency +
				", services=" + services +
				'}';
	}
}
