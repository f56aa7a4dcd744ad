/*
 * Maps the Response object of a terminal reply: the Result, ErrorCondition and AdditionalResponse
 * strings, each read back as empty instead of null. getRefusalMessage first decodes
 * AdditionalResponse from Base64 and parses it with Gson into AdditionalResponse. If any step
 * throws, it parses the raw value with QueryString instead and reads the refusalReason entry.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import es.talrolin.pos.platform.plugins.Pinpad.Adyen.QueryString;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ResponseData {
    @SerializedName("AdditionalResponse")
    private String additionalResponse;
    @SerializedName("ErrorCondition")
    private String errorCondition;
    @SerializedName("Result")
    private String result;

    public ResponseData() {
        additionalResponse = "";
        errorCondition = "";
        result = "";
    }

    public String getAdditionalResponse() {
        // These null checks cover JSON that sets a key explicitly to null, which overrides the
        // constructor's empty defaults.
        return (additionalResponse == null) ? "" : additionalResponse;
    }
    public String getErrorCondition() {
        return (errorCondition == null)?"":errorCondition;
    }
    public String getResult() {
        return (result == null)?"":result;
    }

    // The additional response is either Base64-encoded JSON or a query string
    public String getRefusalMessage() throws UnsupportedEncodingException
    {
        try
        {
            // An empty value returns this fixed text before any decoding is tried.
            if (getAdditionalResponse().length() == 0)
                return "UNKNOW Error";
            // A query-string value may fail Base64 decoding here, or decode to text that is not
            // valid JSON, and either exception sends control to the catch block.
            byte[] data = Base64.decode(getAdditionalResponse(), Base64.DEFAULT);
            String text = new String(data, StandardCharsets.UTF_8);

            Gson gson = new Gson();
            AdditionalResponse additionalResponse = gson.fromJson(text, AdditionalResponse.class);
            // A null parse result makes this call throw as well, which also leads to the
            // query-string fallback.
            return additionalResponse.getRefusalReason();
        }
        catch (Exception ex)
        {
            // Any exception in the try block leads here, not only a decode failure, and an
            // exception thrown by parse itself is not caught but reaches the caller.
            Map<String, String> params = QueryString.parse(getAdditionalResponse());
            if (params.containsKey("refusalReason"))
                return params.get("refusalReason");
            // This text marks a value that has no refusalReason entry, as distinct from the
            // "UNKNOW Error" returned for an empty value.
            return "<UNKNOWN>";
        }
    }
}
