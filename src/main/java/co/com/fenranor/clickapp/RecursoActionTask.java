/*
 * Reports one action on a resource to the server as a GET, with the stored credentials, resource
 * id, action type and new value all in the query string. The credentials come from the private
 * login_info file, read the same way as by the playlist tasks. The body on HTTP 200, "NOCONNECT"
 * on a timeout or I/O error, or null otherwise is passed to the delegate on the main thread. The
 * finally block closes the response stream and disconnects on every path.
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
import java.net.SocketTimeoutException;
import java.net.URL;

public class RecursoActionTask extends AsyncTask<URL, Void, String> {
    /**
     * onPostExecute calls this without a null check, so it must be set before execute.
     */
    public AsyncLoginResponse delegate = null;
    private int recurso_id;
    private int action;
    /**
     * Sent as the newval parameter, '1' for true and '0' for false.
     */
    private boolean newvalue;
    private Context context;

    public RecursoActionTask(int recurso_id, int action, boolean newvalue, Context context){
        this.recurso_id = recurso_id;
        this.action=action;
        this.newvalue=newvalue;
        this.context=context;
    }
    @Override
    protected String doInBackground(URL... urls) {
        String result = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            String email;
            String empresario_id;
            String token;
            String FILENAME = "login_info";
            FileInputStream fis = context.openFileInput(FILENAME);
            DataInputStream din = new DataInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(din));
            email = br.readLine();
            br.readLine();
            empresario_id = br.readLine();
            br.readLine();
            token = br.readLine();
            din.close();
            Log.d("doInBackground", "iniciando try");
            // For example, recurso_id 7, action 2 and newvalue true end the query with
            // "&recurso_id=7&tipo=2&newval=1".
            String urlAdress = "https://media-portal.example/newaction?email=" + email + "&empresario_id=" + empresario_id + "&token=" + token+"&recurso_id="+String.valueOf(recurso_id)+"&tipo="+String.valueOf(action)+"&newval="+(newvalue?'1':'0');
            URL url = new URL(urlAdress);
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");
            // 15 seconds to connect; no read timeout is set.
            conn.setConnectTimeout(15000);

            //Tell the connection you're sending out JSON
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            //Expect JSON back
            conn.setRequestProperty("Accept", "application/json");


            // getResponseCode sends the GET and waits for the status line.
            Log.i("STATUS", String.valueOf(conn.getResponseCode()));
            Log.i("MSG", conn.getResponseMessage());

            StringBuilder builder = new StringBuilder();
            // read the response
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        in));

                String inputLine;

                while ((inputLine = reader.readLine()) != null) {
                    builder.append(inputLine);
                }

                // Any status other than 200 leaves result null.
                result = builder.toString();
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // SocketTimeoutException extends IOException, so it must be caught first; both give
            // "NOCONNECT".
            result = "NOCONNECT";
        } catch (IOException e) {
            e.printStackTrace();
            result = "NOCONNECT";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) conn.disconnect();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread with the value from doInBackground.
        delegate.asyncLoginResponse(result);
    }
}
