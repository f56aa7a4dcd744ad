package es.lorlavan.paysys.clientServicesSSM;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Reply of the user/password login: code, description and the user's merchants with their
 * terminals. The session cookie is set after parsing and reaches every terminal through the shared
 * RedCLSUserData.
 */
public class RedCLSLoginSsmResponse extends RedCLSGenericLibraryResponse {

    /**
     * The same instance is passed to every terminal built from the reply, so a session set later
     * through setJsession reaches all of them.
     */
    private final RedCLSUserData user = new RedCLSUserData();
    private List<RedCLSMerchantData> merchantList = new ArrayList<RedCLSMerchantData>();

    RedCLSLoginSsmResponse() {
    }

    @Override
    protected void getDataFromJson(JSONObject json) {
        super.getDataFromJson(json);
        // The parent reads the common fields first. The merchants are then read from the same
        // JSON, and a reply without merchants leaves the list empty.
        merchantList = user.readMerchantList(json);
    }

    /**
     * Empty (never null) when the login failed.
     */
    public List<RedCLSMerchantData> getMerchantList() {
        return merchantList;
    }

    String getJsession() {
        return user.getJsession();
    }

    void setJsession(String jsession) {
        user.setJsession(jsession);
    }
}
