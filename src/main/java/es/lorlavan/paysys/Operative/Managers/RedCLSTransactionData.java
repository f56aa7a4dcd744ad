/*
 * Holds the data of one card operation as a mutable set of fields: response parsers fill it
 * through setters, callers read a few of them through getters, and Android's Parcel mechanism
 * copies the whole object between components. Every field is written and read in the same fixed
 * order: 52 strings, then four ints, five booleans sent as 0/1 ints, the security byte array, the
 * DCC parcelable, the Premia object through Java serialization and finally the two literal lists.
 * A new field must be added at the same position in writeToParcel and in the Parcel constructor.
 * Several setters with different names write the same field, so the last call wins. toString masks
 * the track and security data and prints every other field as stored.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Operative.Managers.premia.RedCLSPremiaResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Datos de una operación con tarjeta tal como los devuelven el servidor o el PinPad: tipo, tarjeta,
 * importes, estado y resultado, datos EMV y ECI, DCC, literales del recibo, premios Premia y
 * Alipay. Lo rellenan los parsers de respuestas y lo leen devoluciones, anulaciones y el plugin.
 */
public class RedCLSTransactionData implements Parcelable {

    /**
     * Android finds this static field by the name CREATOR when it rebuilds an instance from a
     * Parcel; it hands the Parcel straight to the private constructor, which reads it in
     * writeToParcel's order.
     */
    public static final Parcelable.Creator<RedCLSTransactionData> CREATOR = new Parcelable.Creator<RedCLSTransactionData>() {
        @Override
        public RedCLSTransactionData createFromParcel(Parcel source) {
            return new RedCLSTransactionData(source);
        }

        @Override
        public RedCLSTransactionData[] newArray(int size) {
            // Called by Parcel when it reads an array of this type; the slots start as null and
            // are filled one by one through createFromParcel.
            return new RedCLSTransactionData[size];
        }
    };

    /**
     * Stored as the text the parser passes in; the class does no checking or conversion.
     */
    private String type = null;
    /**
     * Written by both setCardNumber and setCard; whichever is called last decides the value.
     */
    private String cardNumber = null;
    private String customerReceiptCardNumber = null;
    private String receiptCardNumber = null;
    /**
     * Three setters write this field: setExpirationDate, setExpiration and setExpiryDate.
     */
    private String expirationDate = null;
    /**
     * Text form of the amount: either the string given to setAmount(String) or the two-decimal
     * text built by setAmount(double).
     */
    private String amount = null;
    private String currency = null;
    private String terminal = null;
    private String order = null;
    private String invoice = null;
    /**
     * Written by both setIdentifierRTS and setRtsId.
     */
    private String identifierRTS = null;
    private String operationDate = null;
    private String state = null;
    private String result = null;
    private String responseCode = null;
    private String rawResponseCode = null;
    private String actionCode = null;
    private String authorizationCenter = null;
    private String authorizationNumber = null;
    private String authorizationResponseCode = null;
    private String fucId = null;
    private String craCode = null;
    private String operationReference = null;
    private String pinpadData = null;
    private String contactlessCardBrand = null;
    private String contactlessOperation = null;
    private String appliedRateType = null;
    private String rateApplied = null;
    private String arc = null;
    private String appId = null;
    private String appLabel = null;
    private String cardBrand = null;
    private String cardBrandName = null;
    private String cardCountry = null;
    private String cardHolder = null;
    private String cardSequenceNumber = null;
    private String caixaPoints = null;
    private String token = null;
    private String panToken = null;
    private String emvData = null;
    private String emvOperation = null;
    private String verificationResult = null;
    private String transactionCounter = null;
    private String pinAuthenticated = null;
    private String pinAuthenticatedLiteral = null;
    /**
     * The two track fields are never printed by toString; only whether they are set is shown.
     */
    private String pista1 = null;
    private String pista2 = null;
    private String alipayOperation = null;
    private String alipayTransId = null;
    private String alipayResponseCode = null;
    private String alipayResponseDescription = null;
    private String partnerTransId = null;
    /**
     * Ints cannot be null, so these four start at -1 until a setter assigns them; writeInt and
     * readInt carry -1 unchanged, so a copy keeps the "not set" value.
     */
    private int captureMode = -1;
    private int resolutionMode = -1;
    private int technologyType = -1;
    private int authenticationType = -1;
    /**
     * The booleans start as false and cross the Parcel as 1 or 0.
     */
    private boolean contactless = false;
    private boolean customerReceiptOnly = false;
    private boolean fallback = false;
    private boolean tarjetaPrivada = false;
    private boolean taxfree = false;
    /**
     * The setter stores the caller's array reference, so later changes to that array show here;
     * toString prints only its length.
     */
    private byte[] securityData = null;
    // Se crea al leer el primer dato DCC
    private RedCLSDccSelectionData dccSelectionData = null;
    /**
     * Starts as an empty object, so getPremiaResponse returns non-null unless
     * setPremiaResponse(null) has been called.
     */
    private RedCLSPremiaResponse premiaResponse = new RedCLSPremiaResponse();
    /**
     * Both literal lists start empty and no setter replaces them, so their getters hand out the
     * same live list each time.
     */
    private List<String> literals = new ArrayList<>();
    private List<String> restLiterals = new ArrayList<>();

    /**
     * Leaves every field at its declared default: null strings, -1 ints, false booleans, null DCC
     * and security data, an empty Premia object and two empty lists.
     */
    public RedCLSTransactionData() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private RedCLSTransactionData(Parcel in) {
        type = in.readString();
        cardNumber = in.readString();
        customerReceiptCardNumber = in.readString();
        receiptCardNumber = in.readString();
        expirationDate = in.readString();
        amount = in.readString();
        currency = in.readString();
        terminal = in.readString();
        order = in.readString();
        invoice = in.readString();
        identifierRTS = in.readString();
        operationDate = in.readString();
        state = in.readString();
        result = in.readString();
        responseCode = in.readString();
        rawResponseCode = in.readString();
        actionCode = in.readString();
        authorizationCenter = in.readString();
        authorizationNumber = in.readString();
        authorizationResponseCode = in.readString();
        fucId = in.readString();
        craCode = in.readString();
        operationReference = in.readString();
        pinpadData = in.readString();
        contactlessCardBrand = in.readString();
        contactlessOperation = in.readString();
        appliedRateType = in.readString();
        rateApplied = in.readString();
        arc = in.readString();
        appId = in.readString();
        appLabel = in.readString();
        cardBrand = in.readString();
        cardBrandName = in.readString();
        cardCountry = in.readString();
        cardHolder = in.readString();
        cardSequenceNumber = in.readString();
        caixaPoints = in.readString();
        token = in.readString();
        panToken = in.readString();
        emvData = in.readString();
        emvOperation = in.readString();
        verificationResult = in.readString();
        transactionCounter = in.readString();
        pinAuthenticated = in.readString();
        pinAuthenticatedLiteral = in.readString();
        pista1 = in.readString();
        pista2 = in.readString();
        alipayOperation = in.readString();
        alipayTransId = in.readString();
        alipayResponseCode = in.readString();
        alipayResponseDescription = in.readString();
        partnerTransId = in.readString();
        captureMode = in.readInt();
        resolutionMode = in.readInt();
        technologyType = in.readInt();
        authenticationType = in.readInt();
        // Only the value 1 reads back as true; writeToParcel writes 1 or 0, so the two sides
        // agree.
        contactless = in.readInt() == 1;
        customerReceiptOnly = in.readInt() == 1;
        fallback = in.readInt() == 1;
        tarjetaPrivada = in.readInt() == 1;
        taxfree = in.readInt() == 1;
        // createByteArray returns null when writeByteArray was given null, so an unset
        // securityData stays null after the copy.
        securityData = in.createByteArray();
        // The DCC class's own loader is passed so Parcel can find its CREATOR; a null written by
        // writeParcelable comes back as null.
        dccSelectionData = in.readParcelable(RedCLSDccSelectionData.class.getClassLoader());
        // The cast matches writeSerializable on the Premia object; a null reference comes back as
        // null.
        premiaResponse = (RedCLSPremiaResponse) in.readSerializable();
        // Gives back a new ArrayList with the written elements, so the copy does not share its
        // lists with the source object.
        literals = in.createStringArrayList();
        restLiterals = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        // Zero means the written contents include no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write here pairs with the read at the same position in the Parcel constructor;
        // swapping two lines of the same type would silently move values between fields instead of
        // failing.
        dest.writeString(type);
        dest.writeString(cardNumber);
        dest.writeString(customerReceiptCardNumber);
        dest.writeString(receiptCardNumber);
        dest.writeString(expirationDate);
        dest.writeString(amount);
        dest.writeString(currency);
        dest.writeString(terminal);
        dest.writeString(order);
        dest.writeString(invoice);
        dest.writeString(identifierRTS);
        dest.writeString(operationDate);
        dest.writeString(state);
        dest.writeString(result);
        dest.writeString(responseCode);
        dest.writeString(rawResponseCode);
        dest.writeString(actionCode);
        dest.writeString(authorizationCenter);
        dest.writeString(authorizationNumber);
        dest.writeString(authorizationResponseCode);
        dest.writeString(fucId);
        dest.writeString(craCode);
        dest.writeString(operationReference);
        dest.writeString(pinpadData);
        dest.writeString(contactlessCardBrand);
        dest.writeString(contactlessOperation);
        dest.writeString(appliedRateType);
        dest.writeString(rateApplied);
        dest.writeString(arc);
        dest.writeString(appId);
        dest.writeString(appLabel);
        dest.writeString(cardBrand);
        dest.writeString(cardBrandName);
        dest.writeString(cardCountry);
        dest.writeString(cardHolder);
        dest.writeString(cardSequenceNumber);
        dest.writeString(caixaPoints);
        dest.writeString(token);
        dest.writeString(panToken);
        dest.writeString(emvData);
        dest.writeString(emvOperation);
        dest.writeString(verificationResult);
        dest.writeString(transactionCounter);
        dest.writeString(pinAuthenticated);
        dest.writeString(pinAuthenticatedLiteral);
        dest.writeString(pista1);
        dest.writeString(pista2);
        dest.writeString(alipayOperation);
        dest.writeString(alipayTransId);
        dest.writeString(alipayResponseCode);
        dest.writeString(alipayResponseDescription);
        dest.writeString(partnerTransId);
        dest.writeInt(captureMode);
        dest.writeInt(resolutionMode);
        dest.writeInt(technologyType);
        dest.writeInt(authenticationType);
        // Booleans go out as 1 for true and 0 for false, which the constructor tests with == 1.
        dest.writeInt(contactless ? 1 : 0);
        dest.writeInt(customerReceiptOnly ? 1 : 0);
        dest.writeInt(fallback ? 1 : 0);
        dest.writeInt(tarjetaPrivada ? 1 : 0);
        dest.writeInt(taxfree ? 1 : 0);
        dest.writeByteArray(securityData);
        // When dccSelectionData is null, Parcel writes a null marker, and readParcelable returns
        // null on the other side.
        dest.writeParcelable(dccSelectionData, flags);
        // writeSerializable takes a Serializable, so RedCLSPremiaResponse must implement that
        // interface for this line to compile; the object crosses the Parcel by Java serialization,
        // not as a Parcelable.
        dest.writeSerializable(premiaResponse);
        dest.writeStringList(literals);
        dest.writeStringList(restLiterals);
    }

    /**
     * Returns the stored text unchanged: whatever the string setter received, or for example
     * "7.00" after setAmount(7.0).
     */
    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Returns the value from setIdentifierRTS or setRtsId, whichever ran last.
     */
    public String getIdentifierRTS() {
        return identifierRTS;
    }

    public String getInvoice() {
        return invoice;
    }

    public String getOrder() {
        return order;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResult() {
        return result;
    }

    public String getState() {
        return state;
    }

    /**
     * Null until a setter assigns a DCC object; callers must check for null before use.
     */
    public RedCLSDccSelectionData getDccSelectionData() {
        return dccSelectionData;
    }

    /**
     * Literales del recibo; lista modificable, nunca null.
     */
    public List<String> getLiterals() {
        return literals;
    }

    /**
     * Resto de literales del recibo; lista modificable, nunca null.
     */
    public List<String> getRestLiterals() {
        return restLiterals;
    }

    /**
     * Returns the live object, not a copy, so changes made through it also change this operation.
     */
    public RedCLSPremiaResponse getPremiaResponse() {
        return premiaResponse;
    }

    public void setActionCode(String actionCode) {
        this.actionCode = actionCode;
    }

    public void setAlipayOperation(String alipayOperation) {
        this.alipayOperation = alipayOperation;
    }

    public void setAlipayResponseCode(String alipayResponseCode) {
        this.alipayResponseCode = alipayResponseCode;
    }

    public void setAlipayResponseDescription(String alipayResponseDescription) {
        this.alipayResponseDescription = alipayResponseDescription;
    }

    public void setAlipayTransId(String alipayTransId) {
        this.alipayTransId = alipayTransId;
    }

    public void setAmount(String amount) {
        // Stores the text as given, with no formatting, unlike the double overload.
        this.amount = amount;
    }

    /**
     * Importe en unidades con dos decimales y punto decimal, por ejemplo 15.5 queda "15.50".
     */
    public void setAmount(double amount) {
        // Locale.US fixes the decimal separator to a point, where a Spanish default locale would
        // give "15,50"; with no grouping flag, 1234.5 gives "1234.50" and 7 gives "7.00".
        this.amount = String.format(Locale.US, "%.2f", amount);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public void setAppliedRateType(String appliedRateType) {
        this.appliedRateType = appliedRateType;
    }

    public void setArc(String arc) {
        this.arc = arc;
    }

    public void setAuthorizationCenter(String authorizationCenter) {
        this.authorizationCenter = authorizationCenter;
    }

    public void setAuthorizationNumber(String authorizationNumber) {
        this.authorizationNumber = authorizationNumber;
    }

    public void setAuthorizationResponseCode(String authorizationResponseCode) {
        this.authorizationResponseCode = authorizationResponseCode;
    }

    public void setCaixaPoints(String caixaPoints) {
        this.caixaPoints = caixaPoints;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public void setCardBrandName(String cardBrandName) {
        this.cardBrandName = cardBrandName;
    }

    public void setCardCountry(String cardCountry) {
        this.cardCountry = cardCountry;
    }

    public void setCardHolder(String cardHolder) {
        this.cardHolder = cardHolder;
    }

    public void setCardNumber(String cardNumber) {
        // Overwrites any value stored earlier by setCard, because both write cardNumber.
        this.cardNumber = cardNumber;
    }

    public void setCardSequenceNumber(String cardSequenceNumber) {
        this.cardSequenceNumber = cardSequenceNumber;
    }

    public void setContactlessCardBrand(String contactlessCardBrand) {
        this.contactlessCardBrand = contactlessCardBrand;
    }

    public void setContactlessOperation(String contactlessOperation) {
        this.contactlessOperation = contactlessOperation;
    }

    public void setCraCode(String craCode) {
        this.craCode = craCode;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCustomerReceiptCardNumber(String customerReceiptCardNumber) {
        this.customerReceiptCardNumber = customerReceiptCardNumber;
    }

    public void setEmvData(String emvData) {
        this.emvData = emvData;
    }

    public void setEmvOperation(String emvOperation) {
        this.emvOperation = emvOperation;
    }

    public void setExpirationDate(String expirationDate) {
        // Shares its field with setExpiration and setExpiryDate.
        this.expirationDate = expirationDate;
    }

    public void setFucId(String fucId) {
        this.fucId = fucId;
    }

    public void setIdentifierRTS(String identifierRTS) {
        // Shares its field with setRtsId.
        this.identifierRTS = identifierRTS;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public void setOperationDate(String operationDate) {
        this.operationDate = operationDate;
    }

    public void setOperationReference(String operationReference) {
        this.operationReference = operationReference;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setPanToken(String panToken) {
        this.panToken = panToken;
    }

    public void setPartnerTransId(String partnerTransId) {
        this.partnerTransId = partnerTransId;
    }

    public void setPinAuthenticated(String pinAuthenticated) {
        this.pinAuthenticated = pinAuthenticated;
    }

    public void setPinAuthenticatedLiteral(String pinAuthenticatedLiteral) {
        this.pinAuthenticatedLiteral = pinAuthenticatedLiteral;
    }

    public void setPinpadData(String pinpadData) {
        this.pinpadData = pinpadData;
    }

    public void setPista1(String pista1) {
        this.pista1 = pista1;
    }

    public void setPista2(String pista2) {
        this.pista2 = pista2;
    }

    public void setRateApplied(String rateApplied) {
        this.rateApplied = rateApplied;
    }

    public void setRawResponseCode(String rawResponseCode) {
        this.rawResponseCode = rawResponseCode;
    }

    public void setReceiptCardNumber(String receiptCardNumber) {
        // A separate field from cardNumber and customerReceiptCardNumber; setting one leaves the
        // others untouched.
        this.receiptCardNumber = receiptCardNumber;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTransactionCounter(String transactionCounter) {
        this.transactionCounter = transactionCounter;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVerificationResult(String verificationResult) {
        this.verificationResult = verificationResult;
    }

    // Tarjeta de la consulta RTS ("tarjeta"): el mismo dato que cardNumber
    public void setCard(String card) {
        // Overwrites any value stored earlier by setCardNumber, because both write cardNumber.
        this.cardNumber = card;
    }

    // Caducidad ("caducidad") en las consultas: el mismo dato que expirationDate
    public void setExpiration(String expiration) {
        this.expirationDate = expiration;
    }

    /**
     * A third name for writing expirationDate; it overwrites anything stored by setExpiration or
     * setExpirationDate.
     */
    public void setExpiryDate(String expiryDate) {
        this.expirationDate = expiryDate;
    }

    // IdentificadorRTS de la respuesta de una operación: el mismo dato que identifierRTS
    public void setRtsId(String rtsId) {
        this.identifierRTS = rtsId;
    }

    public void setCaptureMode(int captureMode) {
        // Any int is accepted, with no range check; -1 is only the initial value.
        this.captureMode = captureMode;
    }

    public void setResolutionMode(int resolutionMode) {
        this.resolutionMode = resolutionMode;
    }

    public void setTechnologyType(int technologyType) {
        this.technologyType = technologyType;
    }

    public void setAuthenticationType(int authenticationType) {
        this.authenticationType = authenticationType;
    }

    public void setContactless(boolean contactless) {
        this.contactless = contactless;
    }

    public void setCustomerReceiptOnly(boolean customerReceiptOnly) {
        this.customerReceiptOnly = customerReceiptOnly;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    public void setTarjetaPrivada(boolean tarjetaPrivada) {
        this.tarjetaPrivada = tarjetaPrivada;
    }

    public void setTaxfree(boolean taxfree) {
        this.taxfree = taxfree;
    }

    public void setSecurityData(byte[] securityData) {
        // Keeps the caller's array rather than a copy; writeToParcel sends whatever that array
        // holds when the object is parcelled.
        this.securityData = securityData;
    }

    public void setDccSelectionData(RedCLSDccSelectionData dccSelectionData) {
        // Replaces any DCC object already present; null is allowed and crosses the Parcel as null.
        this.dccSelectionData = dccSelectionData;
    }

    public void setPremiaResponse(RedCLSPremiaResponse premiaResponse) {
        // Passing null makes getPremiaResponse return null and sends a null through
        // writeSerializable.
        this.premiaResponse = premiaResponse;
    }

    /**
     * De las pistas y de los datos de seguridad sólo se indica si están presentes.
     */
    @Override
    public String toString() {
        // The tracks print as "***" when set and as null otherwise, and a 16-byte securityData
        // prints as "16 bytes"; the DCC and Premia objects use their own toString, and the lists
        // print in List form such as [A, B].
        return "RedCLSTransactionData{" +
                "type='" + type + '\'' +
                ", cardNumber='" + cardNumber + '\'' +
                ", customerReceiptCardNumber='" + customerReceiptCardNumber + '\'' +
                ", receiptCardNumber='" + receiptCardNumber + '\'' +
                ", expirationDate='" + expirationDate + '\'' +
                ", amount='" + amount + '\'' +
                ", currency='" + currency + '\'' +
                ", terminal='" + terminal + '\'' +
                ", order='" + order + '\'' +
                ", invoice='" + invoice + '\'' +
                ", identifierRTS='" + identifierRTS + '\'' +
                ", operationDate='" + operationDate + '\'' +
                ", state='" + state + '\'' +
                ", result='" + result + '\'' +
                ", responseCode='" + responseCode + '\'' +
                ", rawResponseCode='" + rawResponseCode + '\'' +
                ", actionCode='" + actionCode + '\'' +
                ", authorizationCenter='" + authorizationCenter + '\'' +
                ", authorizationNumber='" + authorizationNumber + '\'' +
                ", authorizationResponseCode='" + authorizationResponseCode + '\'' +
                ", fucId='" + fucId + '\'' +
                ", craCode='" + craCode + '\'' +
                ", operationReference='" + operationReference + '\'' +
                ", pinpadData='" + pinpadData + '\'' +
                ", contactlessCardBrand='" + contactlessCardBrand + '\'' +
                ", contactlessOperation='" + contactlessOperation + '\'' +
                ", appliedRateType='" + appliedRateType + '\'' +
                ", rateApplied='" + rateApplied + '\'' +
                ", arc='" + arc + '\'' +
                ", appId='" + appId + '\'' +
                ", appLabel='" + appLabel + '\'' +
                ", cardBrand='" + cardBrand + '\'' +
                ", cardBrandName='" + cardBrandName + '\'' +
                ", cardCountry='" + cardCountry + '\'' +
                ", cardHolder='" + cardHolder + '\'' +
                ", cardSequenceNumber='" + cardSequenceNumber + '\'' +
                ", caixaPoints='" + caixaPoints + '\'' +
                ", token='" + token + '\'' +
                ", panToken='" + panToken + '\'' +
                ", emvData='" + emvData + '\'' +
                ", emvOperation='" + emvOperation + '\'' +
                ", verificationResult='" + verificationResult + '\'' +
                ", transactionCounter='" + transactionCounter + '\'' +
                ", pinAuthenticated='" + pinAuthenticated + '\'' +
                ", pinAuthenticatedLiteral='" + pinAuthenticatedLiteral + '\'' +
                ", pista1=" + (pista1 != null ? "***" : null) +
                ", pista2=" + (pista2 != null ? "***" : null) +
                ", alipayOperation='" + alipayOperation + '\'' +
                ", alipayTransId='" + alipayTransId + '\'' +
                ", alipayResponseCode='" + alipayResponseCode + '\'' +
                ", alipayResponseDescription='" + alipayResponseDescription + '\'' +
                ", partnerTransId='" + partnerTransId + '\'' +
                ", captureMode=" + captureMode +
                ", resolutionMode=" + resolutionMode +
                ", technologyType=" + technologyType +
                ", authenticationType=" + authenticationType +
                ", contactless=" + contactless +
                ", customerReceiptOnly=" + customerReceiptOnly +
                ", fallback=" + fallback +
                ", tarjetaPrivada=" + tarjetaPrivada +
                ", taxfree=" + taxfree +
                ", securityData=" + (securityData != null ? securityData.length + " bytes" : null) +
                ", dccSelectionData=" + dccSelectionData +
                ", premiaResponse=" + premiaResponse +
                ", literals=" + literals +
                ", restLiterals=" + restLiterals +
                '}';
    }
}
