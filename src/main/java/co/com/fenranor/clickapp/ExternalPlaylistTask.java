/*
 * Registers a playlist as external on the server. In the background it reads the saved login,
 * POSTs a small JSON body naming the playlist to /external_playlists, and passes the result to
 * delegate on the main thread. A 200 answer returns its body, and any other status below 300
 * returns "ok". Higher statuses and unexpected errors return null, while network and file errors
 * return "NOCONNECT".
 */
package co.com.fenranor.clickapp;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

public class ExternalPlaylistTask extends AsyncTask<URL, Void, String> {

    public AsyncLoginResponse delegate = null;

    private int playlist_id;
    private TemasActivity activity;

    public ExternalPlaylistTask(int playlist_id, TemasActivity activity) {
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

            Log.d("doInBackground","iniciando try-ExternalPlaylistTask");

            String urlAdress = "https://" + MainActivity.SERVER_URL +
                    "/external_playlists?email=" + email +
                    "&empresario_id=" + empresario_id + "&token=" + token;

            URL url = new URL(urlAdress);

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            // setDoOutput is what allows getOutputStream to be used for the request body.
            conn.setDoOutput(true);
            conn.setDoInput(true);

            JSONObject playlist = new JSONObject();
            JSONObject playlist_data = new JSONObject();

            // The body is nested; for example, id 12 gives
            // {"external_playlist":{"playlist_id":12}}.
            playlist_data.put("playlist_id", playlist_id);
            playlist.put("external_playlist", playlist_data);

            Log.i("JSON", playlist.toString());

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            // The body is written before getResponseCode, because that call sends the request and
            // ends the output phase.
            os.writeBytes(playlist.toString());

            Log.i("STATUS", String.valueOf(conn.getResponseCode()));
            Log.i("MSG" , conn.getResponseMessage());

            StringBuilder sb = new StringBuilder();
            String line;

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

            os.flush();
            os.close();
            conn.disconnect();

            Log.i("plTask","pasa 1");
            Log.i("plTask",result==null ? "ok" : result);

            // Any other 2xx answer counts as success
            if (result == null && conn.getResponseCode() < 300){
                // For example, 201 leaves result null after the check above and becomes "ok" here,
                // while 404 stays null.
                result = "ok";
            }

        } catch (SocketTimeoutException e) {
            // Timeouts, other I/O errors and a missing login_info file end in "NOCONNECT".
            Log.i("plTask","pasa 2");
            e.printStackTrace();
            result = "NOCONNECT";
        } catch (IOException e) {
            Log.i("plTask","pasa 3");
            e.printStackTrace();
            result = "NOCONNECT";
        } catch (Exception e) {
            // JSON building failures and any other unexpected error give null.
            Log.i("plTask","pasa 4");
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // delegate must be set before execute; there is no null check.
        delegate.asyncLoginResponse(result);
    }
}
