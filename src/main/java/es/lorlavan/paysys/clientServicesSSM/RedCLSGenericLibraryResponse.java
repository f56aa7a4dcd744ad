package es.lorlavan.paysys.clientServicesSSM;

import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;

import org.json.JSONObject;

/**
 * Common part of the SSM JSON replies: numeric code (0 = OK), description and operation name.
 * Subclasses read their own keys after calling super.getDataFromJson.
 */
public class RedCLSGenericLibraryResponse {

    static final String CODE = "code";
    static final String DESC = "desc";
    static final String OPERATION = "operation";

    /**
     * Starts as an indeterminate error, so a reply that was never parsed does not read as OK (0).
     */
    private int code = RedCLSErrorCodes.INDETERMINATED_ERROR;
    private String desc = null;
    private String operation = null;

    protected RedCLSGenericLibraryResponse() {
    }

    /**
     * A reply without "code" is left as an indeterminate error (-1).
     */
    protected void getDataFromJson(JSONObject json) {
        setCode(json.optInt(CODE, RedCLSErrorCodes.INDETERMINATED_ERROR));
        setDesc(RedCLSJSONParser.getJsonString(json, DESC));
        operation = RedCLSJSONParser.getJsonString(json, OPERATION);
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    String getOperation() {
        return operation;
    }

    void setCode(int code) {
        this.code = code;
    }

    void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Replaces every character with '*' except the last four (at most half of the value); null
     * stays null.
     */
    String hideDataWithStars(String data) {
        if (data == null) return null;
        // Example: "123456789" (9 chars) keeps min(4, 4) = 4 visible, giving "*****6789". "abc"
        // keeps 1, giving "**c".
        int visible = Math.min(4, data.length() / 2);
        StringBuilder salida = new StringBuilder();
        for (int i = 0; i < data.length() - visible; i++) salida.append('*');
        return salida.append(data.substring(data.length() - visible)).toString();
    }
}
