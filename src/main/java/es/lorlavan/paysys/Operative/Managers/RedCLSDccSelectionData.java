/*
 * Holds the data of a DCC selection (original amount and currency, converted amount, currency
 * code, name and symbol, commission and rates) plus a set of literal text lines, and carries it
 * across Android components as a Parcelable. Package code fills it through the protected
 * constructor and setters. The Parcel constructor rebuilds it through readFromParcel, which must
 * read fields in exactly the order writeToParcel writes them. The converted amount is a primitive
 * double; every other field is a nullable String or Boolean, and the Boolean travels as a string
 * so that null survives the round trip.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Implements Parcelable so instances can be written to a Parcel, for example inside an Intent or
 * Bundle, and rebuilt through CREATOR.
 */
public class RedCLSDccSelectionData implements Parcelable {
    /**
     * The Android framework looks up this field by name to unparcel the class, so it has to stay a
     * public static final field named CREATOR.
     */
    public static final Creator<RedCLSDccSelectionData> CREATOR = new Creator<RedCLSDccSelectionData>() {
        @Override
        public RedCLSDccSelectionData createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor, which reads the values back in writeToParcel
            // order.
            return new RedCLSDccSelectionData(source);
        }

        @Override
        public RedCLSDccSelectionData[] newArray(int size) {
            // The array elements start as null and are filled by the caller.
            return new RedCLSDccSelectionData[size];
        }
    };

    /**
     * Protected constants, visible to package code and subclasses, naming the data items that
     * correspond to the fields below.
     */
    protected static final String ORIGINAL_AMOUNT = "ImporteOriginal";
    protected static final String ORIGINAL_CURRENCY = "MonedaOriginal";
    protected static final String CURRENCY_CHANGE_AMOUNT = "ImporteDivisa";
    protected static final String CURRENCY_CHANGE_CODE = "CodigoDivisa";
    protected static final String CURRENCY_CHANGE_NAME =  "NombreDivisa";
    protected static final String CURRENCY_CHANGE_SYMBOL = "SimboloDivisa";
    protected static final String PERCENTAGE_COMMISSION = "PorcentajeComision";
    protected static final String PERCENTAGE_COMMISSIONWRONGSPELL = "PocentajeComision";
    protected static final String CURRENCY_RATE_WITH_COMMISSION = "TasaDivisaConComision";
    protected static final String CURRENCY_RATE_WITH_OUT_COMMISSION = "TasaDivisaSinComision";
    protected static final String NAME_ENT_TERM_ACT = "NombreEntTermAct";
    protected static final String DATOS_DCC = "DatosDCC";
    protected static final String LIN_LIN_TRANS = "LinLitTrans";
    protected static final String LIN_MARCA = "LinMarca";
    protected static final String LIN_MARKUP = "LinMarkUp";
    protected static final String LIN_LIT_COMISION = "LinLitComision";
    protected static final String LIN_LIT_ENTIDAD = "LinLitEntidad";
    protected static final String LIN_CAMBIO = "LinCambio";
    protected static final String LIN_LIT_INF_CAMBIO = "LinLitInfCambio";
    protected static final String LIN_LIT_DIVISA = "LinLitDivisa";
    protected static final String LIN_LIT_INF = "LinLitInf";

    private String originalAmount = null;
    private String originalCurrency = null;
    /**
     * Primitive, so it defaults to 0.0 rather than null and goes through writeDouble and
     * readDouble instead of the string calls.
     */
    private double currencyChangeAmount;
    private String currencyChangeCode = null;
    private String currencyChangeName = null;
    private String currencyChangeSymbol = null;
    private String percentageCommission = null;
    private String currencyRateWithCommission = null;
    private String currencyRateWithOutCommission = null;
    private String nameEntTermAct = null;
    /**
     * Tri-state: null means the flag was never set, which is distinct from false, and the parcel
     * code keeps that third state.
     */
    private Boolean isDCCOperation = null;
    private String literalLinLitTrans = null;
    private String literalLinMarca = null;
    private String literalLinMarkUp = null;
    private String literalLinLitComision = null;
    private String literalLinLitEntidad = null;
    private String literalLinCambio = null;
    private String literalLinLitInfCambio = null;
    private String literalLinLitDivisa = null;

    /**
     * Leaves every String and Boolean field null and the amount at 0.0 until callers set them
     * through the setters.
     */
    protected RedCLSDccSelectionData() {

    }

    /**
     * The Parcel must have been written by writeToParcel of this class, because the values carry
     * no tags and are read purely by position.
     */
    protected RedCLSDccSelectionData(Parcel src) {
        readFromParcel(src);
    }

    /**
     * Returns null for null; otherwise true only for a case-insensitive "true". For example,
     * "TRUE" gives true, while "yes" or "1" gives false.
     */
    private Boolean parseBooleanString(String in) {
        if (in == null)
            return null;
        return in.equalsIgnoreCase("true");
    }

    /**
     * Inverse of parseBooleanString: null stays null, and true or false become "true" or "false",
     * so the flag comes back unchanged after the parcel round trip.
     */
    private String booleanToString(Boolean in) {
        if (in == null)
            return null;
        return in ? "true" : "false";
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads 19 values in the fixed order of writeToParcel. The literal fields follow a different
     * order here than in their declarations (LinCambio first, LinLitDivisa last), so adding or
     * moving a field means changing both methods the same way; otherwise every later value lands
     * in the wrong field.
     */
    private void readFromParcel(Parcel source) {
        setOriginalAmount(source.readString());
        setOriginalCurrency(source.readString());
        // This readDouble pairs with writeDouble; reading this slot as a string would shift every
        // value after it.
        setCurrencyChangeAmount(source.readDouble());
        setCurrencyChangeCode(source.readString());
        setCurrencyChangeName(source.readString());
        setCurrencyChangeSymbol(source.readString());
        setPercentageCommission(source.readString());
        setCurrencyRateWithCommission(source.readString());
        setCurrencyRateWithOutCommission(source.readString());
        setNameEntTermAct(source.readString());
        // The flag arrives as a string and is turned back into a Boolean, with null kept as null.
        setIsDCCOperation(parseBooleanString(source.readString()));
        setLiteralLinCambio(source.readString());
        setLiteralLinLitComision(source.readString());
        setLiteralLinLitEntidad(source.readString());
        setLiteralLinLitInfCambio(source.readString());
        setLiteralLinMarca(source.readString());
        setLiteralLinMarkUp(source.readString());
        setLiteralLinLitTrans(source.readString());
        setLiteralLinLitDivisa(source.readString());
    }

    public double getCurrencyChangeAmount() {
        return currencyChangeAmount;
    }

    public String getCurrencyChangeCode() {
        return currencyChangeCode;
    }

    public String getCurrencyChangeName() {
        return currencyChangeName;
    }

    public String getCurrencyChangeSymbol() {
        return currencyChangeSymbol;
    }

    public String getCurrencyRateWithCommission() {
        return currencyRateWithCommission;
    }

    public String getCurrencyRateWithOutCommission() {
        return currencyRateWithOutCommission;
    }

    /**
     * May return null when the flag was never set, and unboxing that null straight into a boolean
     * throws a NullPointerException.
     */
    public Boolean getIsDCCOperation() {
        return isDCCOperation;
    }

    public String getLiteralLinCambio() {
        return literalLinCambio;
    }

    public String getLiteralLinLitComision() {
        return literalLinLitComision;
    }

    public String getLiteralLinLitDivisa() {
        return literalLinLitDivisa;
    }

    public String getLiteralLinLitEntidad() {
        return literalLinLitEntidad;
    }

    public String getLiteralLinLitInfCambio() {
        return literalLinLitInfCambio;
    }

    public String getLiteralLinLitTrans() {
        return literalLinLitTrans;
    }

    public String getLiteralLinMarca() {
        return literalLinMarca;
    }

    public String getLiteralLinMarkUp() {
        return literalLinMarkUp;
    }

    public String getNameEntTermAct() {
        return nameEntTermAct;
    }

    public String getOriginalAmount() {
        return originalAmount;
    }

    public String getOriginalCurrency() {
        return originalCurrency;
    }

    public String getPercentageCommission() {
        return percentageCommission;
    }

    /**
     * Of the two overloads, this one stores a ready value and the String one parses text.
     */
    protected void setCurrencyChangeAmount(double currencyChangeAmount) {
        this.currencyChangeAmount = currencyChangeAmount;
    }

    /**
     * Uses Double.parseDouble, so "12.50" stores 12.5 and surrounding whitespace is trimmed. A
     * non-numeric string throws NumberFormatException and null throws NullPointerException, and in
     * both cases the old value stays in place.
     */
    protected void setCurrencyChangeAmount(String amount) {
        this.currencyChangeAmount = Double.parseDouble(amount);
    }

    protected void setCurrencyChangeCode(String currencyChangeCode) {
        this.currencyChangeCode = currencyChangeCode;
    }

    protected void setCurrencyChangeName(String currencyChangeName) {
        this.currencyChangeName = currencyChangeName;
    }

    protected void setCurrencyChangeSymbol(String currencyChangeSymbol) {
        this.currencyChangeSymbol = currencyChangeSymbol;
    }

    protected void setCurrencyRateWithCommission(String currencyRateWithCommission) {
        this.currencyRateWithCommission = currencyRateWithCommission;
    }

    protected void setCurrencyRateWithOutCommission(String currencyRateWithOutCommission) {
        this.currencyRateWithOutCommission = currencyRateWithOutCommission;
    }

    /**
     * Public, like the literal setters below and unlike most other setters, so code outside the
     * package can change these values after construction.
     */
    public void setIsDCCOperation(Boolean isDCCOperation) {
        this.isDCCOperation = isDCCOperation;
    }

    public void setLiteralLinCambio(String literalLinCambio) {
        this.literalLinCambio = literalLinCambio;
    }

    public void setLiteralLinLitComision(String literalLinLitComision) {
        this.literalLinLitComision = literalLinLitComision;
    }

    public void setLiteralLinLitDivisa(String literalLinLitDivisa) {
        this.literalLinLitDivisa = literalLinLitDivisa;
    }

    public void setLiteralLinLitEntidad(String literalLinLitEntidad) {
        this.literalLinLitEntidad = literalLinLitEntidad;
    }

    public void setLiteralLinLitInfCambio(String literalLinLitInfCambio) {
        this.literalLinLitInfCambio = literalLinLitInfCambio;
    }

    public void setLiteralLinLitTrans(String literalLinLitTrans) {
        this.literalLinLitTrans = literalLinLitTrans;
    }

    public void setLiteralLinMarca(String literalLinMarca) {
        this.literalLinMarca = literalLinMarca;
    }

    public void setLiteralLinMarkUp(String literalLinMarkUp) {
        this.literalLinMarkUp = literalLinMarkUp;
    }

    protected void setNameEntTermAct(String nameEntTermAct) {
        this.nameEntTermAct = nameEntTermAct;
    }

    protected void setOriginalAmount(String originalAmount) {
        this.originalAmount = originalAmount;
    }

    protected void setOriginalCurrency(String originalCurrency) {
        this.originalCurrency = originalCurrency;
    }

    protected void setPercentageCommission(String percentageCommission) {
        this.percentageCommission = percentageCommission;
    }

    /**
     * Lists all 19 fields, with String values in single quotes and unset values printed as null.
     */
    @Override
    public String toString() {
        return "RedCLSDccSelectionData{" +
                "originalAmount='" + originalAmount + '\'' +
                ", originalCurrency='" + originalCurrency + '\'' +
                ", currencyChangeAmount=" + currencyChangeAmount +
                ", currencyChangeCode='" + currencyChangeCode + '\'' +
                ", currencyChangeName='" + currencyChangeName + '\'' +
                ", currencyChangeSymbol='" + currencyChangeSymbol + '\'' +
                ", percentageCommission='" + percentageCommission + '\'' +
                ", currencyRateWithCommission='" + currencyRateWithCommission + '\'' +
                ", currencyRateWithOutCommission='" + currencyRateWithOutCommission + '\'' +
                ", nameEntTermAct='" + nameEntTermAct + '\'' +
                ", isDCCOperation=" + isDCCOperation +
                ", literalLinLitTrans='" + literalLinLitTrans + '\'' +
                ", literalLinMarca='" + literalLinMarca + '\'' +
                ", literalLinMarkUp='" + literalLinMarkUp + '\'' +
                ", literalLinLitComision='" + literalLinLitComision + '\'' +
                ", literalLinLitEntidad='" + literalLinLitEntidad + '\'' +
                ", literalLinCambio='" + literalLinCambio + '\'' +
                ", literalLinLitInfCambio='" + literalLinLitInfCambio + '\'' +
                ", literalLinLitDivisa='" + literalLinLitDivisa + '\'' +
                '}';
    }

    /**
     * Writes the values in the same order readFromParcel reads them; the flags argument is not
     * consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getOriginalAmount());
        dest.writeString(getOriginalCurrency());
        // Written as a double, so the receiving side needs no parsing.
        dest.writeDouble(getCurrencyChangeAmount());
        dest.writeString(getCurrencyChangeCode());
        dest.writeString(getCurrencyChangeName());
        dest.writeString(getCurrencyChangeSymbol());
        dest.writeString(getPercentageCommission());
        dest.writeString(getCurrencyRateWithCommission());
        dest.writeString(getCurrencyRateWithOutCommission());
        dest.writeString(getNameEntTermAct());
        // Encoded as a string so that a null flag can be written, since writeString accepts null.
        dest.writeString(booleanToString(getIsDCCOperation()));
        dest.writeString(getLiteralLinCambio());
        dest.writeString(getLiteralLinLitComision());
        dest.writeString(getLiteralLinLitEntidad());
        dest.writeString(getLiteralLinLitInfCambio());
        dest.writeString(getLiteralLinMarca());
        dest.writeString(getLiteralLinMarkUp());
        dest.writeString(getLiteralLinLitTrans());
        dest.writeString(getLiteralLinLitDivisa());
    }

}
