/*
 * Creates a playlist named nombre on the server in the background and hands the response body to
 * the delegate. doInBackground reads email, empresario_id and token from the private login_info
 * file, puts them and recurso_id in the query string, and POSTs the JSON body
 * {"playlist":{"nombre":...}}. The result is the body on HTTP 200, "NOCONNECT" on a timeout or I/O
 * error, and null otherwise. onPostExecute passes it to delegate on the main thread.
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

public class PlaylistTask extends AsyncTask<URL, Void, String> {
    /**
     * onPostExecute calls this without a null check, so it must be set before execute.
     */
    public AsyncLoginResponse delegate = null;
    private String nombre;
    private int recurso_id;
    /**
     * Used only as the context for openFileInput on the login file.
     */
    private MediaActivity activity;

    public PlaylistTask(String nombre, int recurso_id, MediaActivity activity){
        this.nombre=nombre;
        this.recurso_id=recurso_id;
        this.activity=activity;
    }

    @Override
    protected String doInBackground(URL... urls) {
        String result = null;
        try {
            String email;
            String empresario_id;
            String token;
            String FILENAME = "login_info";
            FileInputStream fis = activity.openFileInput(FILENAME);
            DataInputStream din = new DataInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(din));
            email = br.readLine();
            br.readLine();
            empresario_id = br.readLine();
            br.readLine();
            token = br.readLine();
            din.close();
            Log.d("doInBackground", "iniciando try-PlaylistTask");
            String urlAdress = "https://media-portal.example/playlists?email=" + email + "&empresario_id=" + empresario_id + "&token=" + token+"&recurso_id="+String.valueOf(recurso_id);
            URL url = new URL(urlAdress);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // 15 seconds to connect; no read timeout is set, so a slow response keeps the task
            // waiting.
            conn.setConnectTimeout(15000);


            //Method
            conn.setRequestMethod("POST");

            //Tell the connection you're sending out JSON
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            //Expect JSON back
            conn.setRequestProperty("Accept", "application/json");
            // Output must be enabled before getOutputStream, or the JSON body cannot be written.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            //Create your JSON object to send to your API



            JSONObject playlist = new JSONObject();
            JSONObject playlist_data = new JSONObject();

            playlist_data.put("nombre", nombre);
            playlist.put("playlist",playlist_data);
            Log.i("JSON", playlist.toString());

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low byte of each char, so the body is sent as single
            // bytes.
            os.writeBytes(playlist.toString());

            // getResponseCode sends the request and waits for the status, so the body has to be
            // written before this line.
            Log.i("STATUS", String.valueOf(conn.getResponseCode()));
            Log.i("MSG", conn.getResponseMessage());

            StringBuilder builder = new StringBuilder();
            // read the response
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        in));

                String inputLine;

                // Lines are joined with no separators, so line breaks in the response are dropped.
                while ((inputLine = reader.readLine()) != null) {
                    builder.append(inputLine);
                }

                // Any status other than 200 leaves result null.
                result = builder.toString();
            }

            os.flush();
            os.close();
            conn.disconnect();

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // SocketTimeoutException extends IOException, so it must be caught first; both give
            // "NOCONNECT".
            result = "NOCONNECT";
        } catch (IOException e) {
            e.printStackTrace();
            result = "NOCONNECT";
        } catch (Exception e) {
            // Other failures, such as a JSONException, leave result null.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread with the value from doInBackground: the body, "NOCONNECT" or
        // null.
        delegate.asyncLoginResponse(result);
    }
}
