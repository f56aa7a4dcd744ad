/*
 * Helpers for the logging code. readFile loads a whole text file. httpPost sends one JSON object
 * as a POST body and treats any status other than 200 as failure. Callers shape that body through
 * JSONBodyConfigurator, which receives an empty JSONObject to fill before it is serialized.
 */
package es.talrolin.pos.platform.plugins.Logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogUtils {
    public static String readFile(String fileName) throws IOException {
        File file = new File(fileName);
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            // readLine drops line terminators and each line gets a single '\n' back, so "a\r\nb"
            // reads as "a\nb\n" and an empty file yields "".
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return text.toString();
    }

    public static void httpPost(String targetUrl, JSONBodyConfigurator jsonBodyConfigurator) throws IOException, JSONException {
        URL url = new URL(targetUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; utf-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setReadTimeout(5000); // valor en milisegundos
        conn.setConnectTimeout(5000); // valor en milisegundos
        conn.setDoOutput(true);

        // The body is built inside this block, so a JSONException from the configurator closes the
        // stream and propagates before any status is read.
        try (OutputStream os = conn.getOutputStream()) {
            JSONObject json = new JSONObject();
            jsonBodyConfigurator.configure(json);
            byte[] input = json.toString().getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }

        // Only 200 counts as success; a 201 or 204 response also throws.
        int responseCode = conn.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException(String.format("El servidor ha respondido con el código de error %d", responseCode));
        }
    }

    /**
     * Lets callers add fields with JSONObject.put, whose JSONException passes straight through
     * httpPost.
     */
    public interface JSONBodyConfigurator {
        void configure(JSONObject json) throws JSONException;
    }
}
