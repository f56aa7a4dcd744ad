package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User of a login (SSM or transparent): the session cookie sent with the operations and the device
 * data that goes into their signatures. Every terminal read from the login reply points to the
 * same instance, so the session set after parsing reaches all of them. Only the session is
 * parcelled.
 */
public class RedCLSUserData implements Parcelable {

    // Claves del JSON de login (SSM y login transparente)
    static final String MERCHANTS = "merchants";
    static final String FUC = "fuc";
    static final String NAME_COMPLETE = "nameComplete";
    static final String NAME_REDUCED = "nameReduced";
    static final String MERCHANT_KEY = "merchantKey";
    static final String ACCEPT_TYC = "acceptTYC";
    static final String SERVICES = "services";
    static final String TERMINALS = "terminals";

    /**
     * This is the only field written to a Parcel. Device data is read again from a Context when
     * needed.
     */
    private String jsession = null;

    public RedCLSUserData() {
    }

    protected RedCLSUserData(Parcel in) {
        // This must read what writeToParcel writes, in the same order: just the session string.
        jsession = in.readString();
    }

    /**
     * Set-Cookie value of the login (or of the transparent-login session), as received.
     */
    public String getJsession() {
        return jsession;
    }

    public void setJsession(String jsession) {
        this.jsession = jsession;
    }

    public String getUniqueDispositiveIdentifier(Context context) {
        return RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(context);
    }

    public String getAppBundle(Context context) {
        return RedCLSClientServicesSSMUtils.getAppBundle(context);
    }

    /**
     * Activation code last given to RedCLSMerchantConfigurationManager.setActivationCode in this
     * process; empty when there was none, so the signatures that append it stay computable.
     */
    public String getActivationCode(Context context) {
        String code = RedCLSMerchantConfigurationManager.getActivationCode();
        return code != null ? code : "";
    }

    /**
     * Next control digit: the stored one plus one, saved before it is returned. A login resets it
     * to 0, so the first signed operation after a login sends 1.
     */
    public int getDc(Context context) {
        LTPreferences ltPreferences = LTPreferences.getInstance(context);
        // The read, increment and save happen under the lock of the shared instance, so two
        // threads holding the same instance cannot send the same digit.
        synchronized (ltPreferences) {
            int dc = ltPreferences.getControlDigit() + 1;
            // The digit is saved with commit before it is returned, so the next call starts from
            // this value even after a restart.
            ltPreferences.saveControlDigit(dc);
            return dc;
        }
    }

    /**
     * Builds the merchants of a login reply with their terminals, all of them owned by this user.
     * Missing lists give empty lists.
     */
    public List<RedCLSMerchantData> readMerchantList(JSONObject json) {
        List<RedCLSMerchantData> merchants = new ArrayList<RedCLSMerchantData>();
        JSONArray jsonMerchants = json.optJSONArray(MERCHANTS);
        // A missing "merchants" key, or one that is not an array, gives an empty list, never null.
        if (jsonMerchants == null) return merchants;

        for (int i = 0; i < jsonMerchants.length(); i++) {
            JSONObject jsonMerchant = jsonMerchants.optJSONObject(i);
            // Entries that are not objects are skipped instead of failing the whole reply.
            if (jsonMerchant == null) continue;
            String fuc = RedCLSJSONParser.getJsonString(jsonMerchant, FUC);
            String merchantKey = RedCLSJSONParser.getJsonString(jsonMerchant, MERCHANT_KEY);

            List<RedCLSTerminalData> terminals = new ArrayList<RedCLSTerminalData>();
            JSONArray jsonTerminals = jsonMerchant.optJSONArray(TERMINALS);
            if (jsonTerminals != null) {
                for (int j = 0; j < jsonTerminals.length(); j++) {
                    JSONObject jsonTerminal = jsonTerminals.optJSONObject(j);
                    if (jsonTerminal != null) {
                        // Each terminal gets this instance, not a copy. It takes fuc and
                        // merchantKey from the enclosing merchant.
                        terminals.add(new RedCLSTerminalData(fuc, merchantKey, jsonTerminal, this));
                    }
                }
            }
            merchants.add(new RedCLSMerchantData(fuc, readStringList(jsonMerchant, SERVICES), terminals,
                    RedCLSJSONParser.getJsonString(jsonMerchant, NAME_COMPLETE),
                    RedCLSJSONParser.getJsonString(jsonMerchant, NAME_REDUCED), merchantKey,
                    jsonMerchant.optBoolean(ACCEPT_TYC, false)));
        }
        return merchants;
    }

    /**
     * JSON array of strings as a list; an absent key gives an empty list.
     */
    public static List<String> readStringList(JSONObject json, String key) {
        List<String> list = new ArrayList<String>();
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            // Non-string entries are kept as their text, so 5 gives "5". The list keeps one item
            // per array slot.
            for (int i = 0; i < array.length(); i++) list.add(array.optString(i));
        }
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jsession);
    }

    public static final Creator<RedCLSUserData> CREATOR = new Creator<RedCLSUserData>() {
        @Override
        public RedCLSUserData createFromParcel(Parcel in) {
            return new RedCLSUserData(in);
        }

        @Override
        public RedCLSUserData[] newArray(int size) {
            return new RedCLSUserData[size];
        }
    };
}
