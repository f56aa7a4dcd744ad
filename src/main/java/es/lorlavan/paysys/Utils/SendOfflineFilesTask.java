package es.lorlavan.paysys.Utils;

import android.content.Context;
import android.os.AsyncTask;

import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * The Class SendOfflineFilesTask.
 */

public class SendOfflineFilesTask extends AsyncTask<Context, Void, Void> {

    /**
     * The file name.
     */
    private String fileName;
    /**
     * Directory scanned for the file to delete after a successful send.
     */
    private File offlineDirectory;
    private JSONObject jsonObject;
    private String url;

    /**
     * Instantiates a new send offline files task.
     *
     * @param url            the final path to send the petition.
     * @param fileName       the file name send to the server.
     * @param fileContent    the file of XML to send to the server.
     * @param offlineDirectory the directory from which all offline files are obtained
     */
    public SendOfflineFilesTask(String url, String fileName, String fileContent, File offlineDirectory) {
        super();

        this.offlineDirectory = offlineDirectory;
        this.fileName = fileName;
        this.url = url;

        // LinkedHashMap keeps fileName before fileContent when iterated. Both values are sent in
        // one JSON object.
        Map<String, String> jsonPetitionParams = new LinkedHashMap<>();
        jsonPetitionParams.put("fileName", fileName);
        jsonPetitionParams.put("fileContent", fileContent);
        jsonObject = new JSONObject(jsonPetitionParams);
    }

    /**
     * Delete offline file.
     */
    private void deleteOfflineFile() {
        // Every file whose name matches ignoring case is deleted, so files that differ only in
        // case are all removed. Failed deletions are silently skipped.
        for (File file : RedCLSiTPVPCUtils.getListFiles(this.offlineDirectory)) {
            String fileNameFromDir = file.getName();
            if (fileNameFromDir.equalsIgnoreCase(fileName)) {
                if (file.delete()) {
                    Log.i("deleted file", fileNameFromDir);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Void doInBackground(Context... params) {
        String jsonPetition = jsonObject.toString();

        Log.e("petition", jsonPetition);

        // Only HTTP 200 counts as delivered. Any other code leaves the file in place.
        int responseCode = RedCLSHttpPetition.post(url, jsonPetition);
        if (responseCode == HttpsURLConnection.HTTP_OK) {
            deleteOfflineFile();
        }
        return null;
    }
}
