/*
 * Holds a merchant's identity, its service names, its terminals and whether the terms were
 * accepted, and lets Android pass these between components as a Parcel. writeToParcel and the
 * Parcel constructor must use the same order: a four-string array, a one-element boolean array,
 * the service list, then the terminal list. Any change to the fields has to be made in both
 * places, and in the same position.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;

import java.util.ArrayList;
import java.util.List;

public class RedCLSMerchantData implements Parcelable {
    /**
     * merchantKey has no getter; only toString and writeToParcel read it.
     */
    private String
            fuc = null,
            nameComplete = null,
            nameReduced = null,
            merchantKey = null;

    private boolean
            terminosAceptados = false;

    private List<String> services = null;

    private List<RedCLSTerminalData> terminalList = null;

    public RedCLSMerchantData() {
    }

    /**
     * Delegates to the four-argument constructor for the lists and the flag, then sets the two
     * names and the key.
     */
    public RedCLSMerchantData(String fuc, List<String> services, List<RedCLSTerminalData> listTerminal, String nameComplete,
                              String nameReduced, String merchantKey, boolean acceptTYC) {

        this(fuc, services, listTerminal, acceptTYC);
        this.nameComplete = nameComplete;
        this.nameReduced = nameReduced;
        this.merchantKey = merchantKey;

    }

    /**
     * The lists are stored as the given references, so later changes the caller makes to them are
     * visible here.
     */
    public RedCLSMerchantData(String fuc, List<String> services, List<RedCLSTerminalData> terminalList, boolean acceptTYC) {
        setFuc(fuc);
        setServices(services);
        setTerminalList(terminalList);
        setAcceptTYC(acceptTYC);
    }

    /* Constructor necesario para deserializar*/
    public RedCLSMerchantData(Parcel in) {
        // The order of these four values must match the array that writeToParcel writes.
        String[] strings = new String[4];
        in.readStringArray(strings);
        this.fuc = strings[0];
        this.nameComplete = strings[1];
        this.nameReduced = strings[2];
        this.merchantKey = strings[3];

        boolean[] booleans = new boolean[1];
        in.readBooleanArray(booleans);
        this.terminosAceptados = booleans[0];

        this.services = in.readArrayList(String.class.getClassLoader());

        // Terminals are read into a fresh ArrayList, with the element class loader that readList
        // needs to rebuild RedCLSTerminalData entries.
        List<RedCLSTerminalData> terminalData = new ArrayList<RedCLSTerminalData>();
        in.readList(terminalData, RedCLSTerminalData.class.getClassLoader());

        this.terminalList = terminalData;

    }


    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR field to rebuild instances and arrays from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        /** Método necesario para deserializar */
        public RedCLSMerchantData createFromParcel(Parcel source) {
            return new RedCLSMerchantData(source);
        }

        public RedCLSMerchantData[] newArray(int size) {
            return new RedCLSMerchantData[size];
        }
    };


    public String getFuc() {
        return fuc;
    }

    public String getNameComplete() {
        return nameComplete;
    }

    public String getNameReduced() {
        return nameReduced;
    }

    protected List<String> getServices() {
        return services;
    }

    public List<RedCLSTerminalData> getTerminalList() {
        return terminalList;
    }

    public boolean isAcceptTYC() {
        return terminosAceptados;
    }

    public void setAcceptTYC(boolean terminosAceptados) {
        this.terminosAceptados = terminosAceptados;
    }

    protected void setFuc(String fuc) {
        this.fuc = fuc;
    }

    protected void setServices(List<String> services) {
        this.services = services;
    }

    protected void setTerminalList(List<RedCLSTerminalData> terminalList) {
        this.terminalList = terminalList;
    }

    @Override
    public String toString() {
        String terminales = "";
        // terminalList is null after the no-argument constructor; no terminals are listed then.
        for (int i = 0; terminalList != null && i < terminalList.size(); i++) terminales += terminalList.get(i).toString();
        // Terminal strings are joined with no separator between them.
        return "RedCLSMerchantData{" +
                "fuc='" + fuc + '\'' +
                ", nameComplete='" + nameComplete + '\'' +
                ", nameReduced='" + nameReduced + '\'' +
                ", merchantKey='" + merchantKey + '\'' +
                ", services=" + services +
                ", terminalList=" + terminales +
                ", terminosAceptados=" + isAcceptTYC() +
                '}';
    }

    /**
     * Writes in exactly the order the Parcel constructor reads.
     */
    @Override
    /** Método necesario para serializar */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{
                this.fuc,
                this.nameComplete,
                this.nameReduced,
                this.merchantKey});

        dest.writeBooleanArray(new boolean[]{this.terminosAceptados});

        dest.writeList(this.services);
        dest.writeList(this.terminalList);
    }
}
