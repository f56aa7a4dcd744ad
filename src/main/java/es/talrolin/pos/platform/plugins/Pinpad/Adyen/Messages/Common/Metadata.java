/*
 * Single action string that Gson writes under the action key; the one-argument constructor is the
 * only way to build it.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class Metadata {
    @SerializedName("action")
    private String action;

    public Metadata(String action){
        this.action = action;
    }
}
