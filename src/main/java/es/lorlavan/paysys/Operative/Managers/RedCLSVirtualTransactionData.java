/*
 * Carries the fields of one virtual transaction and can be written to, and rebuilt from, an
 * Android Parcel. Setters that take a String parse or check it; on bad input they log under TAG
 * and leave the field as it was, except that an unrecognised one-character securePayment value
 * sets false. writeToParcel and readFromParcel handle fourteen fields in one fixed order.
 * authorizationCode, language, merchantData and url2Phases are not parceled, so a rebuilt copy has
 * them null. The constant groups list the string codes for transaction types and states and two
 * int response values.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * Transaction data model
 */
public class RedCLSVirtualTransactionData implements Parcelable {

	private final String TAG = "VirtualTransactionData";
	
	private String merchant = null;
	private String terminal = null;
	private String order = null;
    private String dsResponse = null;
	private String authorizationCode = null;
	private String language = null;
	private String merchantData = null;
	private String operationDate = null;
	private String operationHour = null;
	private String url2Phases = null;
	private String type;
	/**
	 * Kept as a double; RedCLSVirtualRefundData multiplies it by 100 and rounds it to send an
	 * integer amount.
	 */
	private double amount;
	/**
	 * Starts at 0. The String setter leaves it unchanged when the text does not parse.
	 */
	private int currency;
	private boolean securePayment;
	private String state;
	private String cardCountry;
	private String cardType;
	private int response;
	
	// Values of type of transactions
	public static final String TRANSACTION_TYPE_AUTORIZATION = "0";
	public static final String TRANSACTION_TYPE_PREAUTORIZATION = "1";
	public static final String TRANSACTION_TYPE_CONFIRMATION = "2";
	public static final String TRANSACTION_TYPE_REFUND = "3";
	public static final String TRANSACTION_TYPE_REFERENCE_PAYMENT = "4";
	public static final String TRANSACTION_TYPE_INITIAL_RECURRENT = "5";
	public static final String TRANSACTION_TYPE_NEXT_RECURRENT = "6";
	public static final String TRANSACTION_TYPE_AUTENTICATION = "7";
	public static final String TRANSACTION_TYPE_CONFIRMATION_SEPARATE = "8";
	public static final String TRANSACTION_TYPE_ANULATED = "9";
	public static final String TRANSACTION_TYPE_TRADICIONAL_PAYMENT = "A";
	public static final String TRANSACTION_TYPE_TWO_PHASES_PAY = "F";
	public static final String TRANSACTION_TYPE_CHECKED_PREPAID_CARD_AMOUNT = "E";
	public static final String TRANSACTION_TYPE_RETURNED_PREPAID_CARD_AMOUNT = "I";
	public static final String TRANSACTION_TYPE_RECHARGE_PREPAID_CARD = "D";
	public static final String TRANSACTION_TYPE_INITIAL_FILE_CARD = "L";
	public static final String TRANSACTION_TYPE_NEXT_FILE_CARD = "M";
	public static final String TRANSACTION_TYPE_CANCELATION_DELAYED = "Q";
	public static final String TRANSACTION_TYPE_INITIAL_RECURRENT_DELAYED = "R";
	public static final String TRANSACTION_TYPE_NEXT_RECURRENT_DELAYED = "S";
	public static final String TRANSACTION_TYPE_CONFIRMATION_DELAYED = "P";
	public static final String TRANSACTION_TYPE_PREAUTHORIZTION_DELAYED = "O";
	public static final String TRANSACTION_TYPE_PAYGOLD_REQUEST = "15";
	public static final String TRANSACTION_TYPE_PAYMENT_BET_AWARD = "37";
	public static final String TRANSACTION_TYPE_PAYGOLD_CONFIRMED = "38";

		// Values for the State
	public static final String STATE_FINALIZED = "F";
	public static final String STATE_NO_RESPONSE = "T";
	public static final String STATE_FORMAT_ERROR = "E";
	public static final String STATE_SPECIAL_INCIDENCE = "I";
	public static final String STATE_IN_PROCESS = "P";
	public static final String STATE_AUTHENTICATING = "A";
	public static final String STATE_REQUESTED = "S";
	public static final String STATE_TEMPORAL = "W";

	public static final int RESPONSE_UNFINISHED = -1;
	public static final int RESPONSE_DEVOLUTION = 900;

	/**
	 * Android looks up this static CREATOR to rebuild instances; createFromParcel delegates to the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<RedCLSVirtualTransactionData> CREATOR = new Parcelable.Creator<RedCLSVirtualTransactionData>() {
		@Override
		public RedCLSVirtualTransactionData createFromParcel(Parcel source) {
			return new RedCLSVirtualTransactionData(source);
		}

		@Override
		public RedCLSVirtualTransactionData[] newArray(int size) {
			return new RedCLSVirtualTransactionData[size];
		}
	};

	public RedCLSVirtualTransactionData() {
	}
	
	/**
	 * Reads fields in the order writeToParcel wrote them, so it only works on a Parcel produced by
	 * that method.
	 */
	public RedCLSVirtualTransactionData(Parcel p) {
		this.readFromParcel(p);
	}

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    public double getAmount() {
		return amount;
	}
	public String getAuthorizationCode() {
		return authorizationCode;
	}
	public String getCardCountry() {
		return cardCountry;
	}
	public String getCardType() {
		return cardType;
	}
	public int getCurrency() {
		return currency;
	}
	public String getDsResponse() {
		return dsResponse;
	}
	public String getLanguage() {
		return language;
	}
	public String getMerchant() {
		return merchant;
	}
	public String getMerchantData() {
		return merchantData;
	}
	public String getOperationDate() {
		return operationDate;
	}
	public String getOperationHour() {
		return operationHour;
	}
	public String getOrder() {
		return order;
	}
	public int getResponse() {
		return response;
	}
	public String getState() {
		return state;
	}
	public String getTerminal() {
		return terminal;
	}
	public String getType() {
		return type;
	}
	public String getUrl2Phases() {
		return url2Phases;
	}
    public boolean isSecurePayment() {
        return securePayment;
    }

	/**
	 * The read sequence must mirror writeToParcel one for one. A field added, removed or moved in
	 * one method but not the other shifts every later value into the wrong field.
	 */
	public void readFromParcel(Parcel p) {
		this.setMerchant(p.readString());
		this.setTerminal(p.readString());
		this.setOrder(p.readString());
		this.setType(p.readString());
		this.setOperationDate(p.readString());
		this.setOperationHour(p.readString());
		this.setAmount(p.readDouble());
		this.setCurrency(p.readInt());
		// The boolean travels as an int: writeToParcel writes 1 or 0, and any value other than 1
		// reads back as false.
		this.setSecurePayment(p.readInt() == 1);
		this.setState(p.readString());
		this.setResponse(p.readInt());
		this.setCardCountry(p.readString());
		this.setCardType(p.readString());
		this.setDsResponse(p.readString());
	}
	
	public void setAmount(double amount) {
		this.amount = amount;
	}
	protected void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}
	protected void setCardCountry(String cardCountry) {
		this.cardCountry = cardCountry;
	}
	protected void setCardType(String cardType) {
		this.cardType = cardType;
	}
	protected void setCurrency(int currency) {
		this.currency = currency;
	}
	/**
	 * Integer.parseInt throws NumberFormatException for null, empty or non-numeric text, all of
	 * which are caught here. For example, "12" sets 12, while "12a" only logs and keeps the old
	 * value.
	 */
	protected void setCurrency(String value) {
		try {
			int i = Integer.parseInt(value);
			setCurrency(i);
		}
		catch(NumberFormatException e) {
			Log.e(TAG, "Imposible parseInt: "+value);
		}
		
	}
	protected void setDsResponse(String dsResponse) {
		this.dsResponse = dsResponse;
	}
	protected void setLanguage(String language) {
		this.language = language;
	}
	protected void setMerchant(String merchant) {
		this.merchant = merchant;
	}
	protected void setMerchantData(String merchanData) {
		this.merchantData = merchanData;
	}
    protected void setOperationDate(String operationDate) {
        this.operationDate = operationDate;
    }
    protected void setOperationHour(String operationHour) {
        this.operationHour = operationHour;
    }
	protected void setOrder(String order) {
		this.order = order;
	}
	protected void setResponse(int response) {
		this.response = response;
	}
	/**
	 * Parsing accepts leading zeros, so "0900" sets 900, which equals RESPONSE_DEVOLUTION. " 900"
	 * with a space fails, is logged, and leaves response unchanged.
	 */
	protected void setResponse(String response) {
		int i;
		try{
			i = Integer.parseInt(response);
			setResponse(i);
		}
		catch(NumberFormatException nfe) {
			Log.e(TAG, "No se ha podido convertir "+response+"en int");
		}
	}
	/**
	 * Null, empty or longer input is logged and leaves the flag unchanged. Exactly "1" sets true,
	 * "0" sets false, and any other single character such as "S" sets false and is logged.
	 */
	protected void setSecurePayment(String securepayment) {
		if(securepayment == null || securepayment.length() != 1) {
			Log.e(TAG, "SecurePayment null, empty or longer than 1");
			return;
		}
		if(securepayment.equals("0")) {
			setSecurePayment(false);
			return;
		}
		else if(securepayment.equals("1")) {
			setSecurePayment(true);
			return;
		}
		else {
			setSecurePayment(false);
			Log.e(TAG, "Securepayment incorrect value - Make it false");
			return;
		}
	}
	protected void setSecurePayment(boolean securePayment) {
		this.securePayment = securePayment;
	}
	public void setState(String state) {
		this.state = state;
	}
    protected void setTerminal(String terminal) {
        this.terminal = terminal;
    }
	public void setType(String type) {
		this.type = type;
	}
    protected void setUrl2Phases(String url2Phases) {
        this.url2Phases = url2Phases;
    }
	@Override
	public String toString() {
		return "RedCLSVirtualTransactionData{" +
				"merchant='" + merchant + '\'' +
				", terminal='" + terminal + '\'' +
				", order='" + order + '\'' +
				", type=" + type +
				", amount=" + amount +
				", currency=" + currency +
				", securePayment=" + securePayment +
				", state=" + state +
				", cardCountry='" + cardCountry + '\'' +
				", cardType='" + cardType + '\'' +
				", response=" + response +
				", dsResponse='" + dsResponse + '\'' +
				", authorizationCode='" + authorizationCode + '\'' +
				", language='" + language + '\'' +
				", merchantData='" + merchantData + '\'' +
				", operationDate='" + operationDate + '\'' +
				", operationHour='" + operationHour + '\'' +
				", url2Phases='" + url2Phases + '\'' +
				'}';
	}

	/**
	 * flags is not used. The write sequence must stay in step with readFromParcel; the four
	 * unparceled fields would need matching additions in both methods.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.getMerchant());
		dest.writeString(this.getTerminal());
		dest.writeString(this.getOrder());
		dest.writeString(this.getType());
		dest.writeString(this.getOperationDate());
		dest.writeString(this.getOperationHour());
		dest.writeDouble(this.getAmount());
		dest.writeInt(this.getCurrency());
		dest.writeInt(this.isSecurePayment() ? 1 : 0);
		dest.writeString(this.getState());
		dest.writeInt(this.getResponse());
		dest.writeString(this.getCardCountry());
		dest.writeString(this.getCardType());
		dest.writeString(this.getDsResponse());
	}
}
