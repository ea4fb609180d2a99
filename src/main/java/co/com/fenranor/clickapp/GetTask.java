/*
 * Runs one GET off the main thread and passes the reply text to delegate on the main thread. A
 * subclass fixes the URL in its constructor. doInBackground adds the saved session when a context
 * was given, sends the request and reads the body, and onPostExecute hands the text on. Set
 * delegate before execute, or the result is dropped.
 */
package co.com.fenranor.clickapp;

import android.content.Context;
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
import java.net.URL;

/**
 * GET request to the backend. With a context, the credentials saved in login_info are added to
 * the query. The delegate gets the body of a 200 reply, null for any other status and "NOCONNECT"
 * when the server can't be reached.
 */
public class GetTask extends AsyncTask<URL, Void, String> {

    public AsyncLoginResponse delegate = null;

    private Context context;
    private String urlAdress;

    public GetTask(Context context, String urlAdress) {
        this.context = context;
        this.urlAdress = urlAdress;
    }

    @Override
    protected String doInBackground(URL... params) {

        String result;

        try {
            String urlAdress = this.urlAdress;
            if (context != null) {
                // login_info holds the email, an empty line, the id, an empty line and the token.
                // readLine ends a line at either \n or \r, so "ana@x\n\r1001\n\rtoken\n\r" reads
                // as "ana@x", "", "1001", "", "token".
                FileInputStream fis = context.openFileInput("login_info");
                BufferedReader br = new BufferedReader(new InputStreamReader(new DataInputStream(fis)));
                String email = br.readLine();
                br.readLine();
                String empresario_id = br.readLine();
                br.readLine();
                String token = br.readLine();
                br.close();

                // The session part starts with "&", so the subclass URL must already hold a "?",
                // as "playlists.json?" does.
                urlAdress += "&email=" + email + "&empresario_id=" + empresario_id + "&token=" + token;
            }

            HttpURLConnection conn = (HttpURLConnection) new URL(urlAdress).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");

            // The first getResponseCode sends the request; the second reuses the status already
            // read.
            Log.i("STATUS", String.valueOf(conn.getResponseCode()));

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                result = sb.toString();
            } else {
                result = null;
            }

            conn.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
            result = "NOCONNECT";
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (delegate != null)
            delegate.asyncLoginResponse(result);
    }
}
