/*
 * Deletes one playlist on the server from a background thread and reports the outcome to delegate
 * on the main thread. It reads email, id and token from login_info, sends an HTTP DELETE to
 * /playlists/<id>.json with them as query parameters, and returns the body only for a 200 answer.
 */
package co.com.fenranor.clickapp;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DeletePlaylistTask extends AsyncTask<URL, Void, String> {

    public AsyncLoginResponse delegate = null;

    /**
     * Server id placed in the request path; for example, 15 gives /playlists/15.json.
     */
    private int playlist_id;
    private MediaActivity activity;

    public DeletePlaylistTask(int playlist_id, MediaActivity activity) {
        this.playlist_id = playlist_id;
        this.activity = activity;
    }

    @Override
    protected String doInBackground(URL... params) {

        String result;
        HttpURLConnection conn;

        try{

            String FILENAME = "login_info";
            FileInputStream fis = activity.openFileInput(FILENAME);
            DataInputStream din = new DataInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(din));
            String email = br.readLine();
            br.readLine();
            String empresario_id = br.readLine();
            br.readLine();
            String token = br.readLine();

            din.close();

            Log.d("doInBackground","iniciando try-DeletePlaylistTask");

            String urlAdress = "https://" + MainActivity.SERVER_URL +
                    "/playlists/" + String.valueOf(playlist_id) + ".json?email=" + email +
                    "&empresario_id=" + empresario_id + "&token=" + token;

            URL url = new URL(urlAdress);

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            // The method must be set before the request goes out, which happens at the first
            // getResponseCode call.
            conn.setRequestMethod("DELETE");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");

            Log.i("STATUS", String.valueOf(conn.getResponseCode()));
            Log.i("MSG" , conn.getResponseMessage());

            StringBuilder sb = new StringBuilder();
            String line;

            // Any status other than 200 gives null, other 2xx codes included, so the caller sees
            // them the same way as a refusal.
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                result = sb.toString();
            }
            else{
                result = null;
            }

            conn.disconnect();

        } catch (SocketTimeoutException e) {
            // Timeouts, other network errors and a missing login_info file all give "NOCONNECT".
            // Any other exception gives null.
            e.printStackTrace();
            result = "NOCONNECT";
        } catch (IOException e) {
            e.printStackTrace();
            result = "NOCONNECT";
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // delegate must be assigned before execute; it is called here without a null check.
        delegate.asyncLoginResponse(result);
    }
}
