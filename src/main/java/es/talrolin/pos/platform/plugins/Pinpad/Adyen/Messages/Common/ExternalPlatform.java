/*
 * Describes the integrating platform by integrator, name and version for the application info
 * block.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class ExternalPlatform {

    @SerializedName("integrator")
    private String integrator;

    @SerializedName("name")
    private String name;

    @SerializedName("version")
    private String version;

    public ExternalPlatform() {
        this.integrator = "";
        this.name = "";
        this.version = "";
    }

    /**
     * Stores the arguments as given; a null argument is left out of the Gson output, since Gson
     * skips null fields by default, rather than written as an empty string.
     */
    public ExternalPlatform(String integrator, String name, String version) {
        this.integrator = integrator;
        this.name = name;
        this.version = version;
    }
}
