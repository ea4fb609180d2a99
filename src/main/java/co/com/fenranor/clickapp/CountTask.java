/*
 * Asks the server in the background for a count for one category, named by its display text, and
 * passes the raw response to delegate on the main thread. It reads the saved login from
 * login_info, maps the name to a categoria code and sends a GET to /new_count. It returns the body
 * on HTTP 200, null on other statuses or unexpected errors, and "NOCONNECT" on network or file
 * errors.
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

public class CountTask extends AsyncTask<URL, Void, String> {

    public AsyncLoginResponse delegate = null;

    /**
     * Display name of the topic. Its exact text, accents included, selects the category code.
     */
    private String tema = "";
    private TemasActivity activity;

    public CountTask(String tema, TemasActivity activity) {
        this.tema = tema;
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

            String categoria = "";
            // These codes match the ones CargarTemaTask uses for ids -1 to -4. An unlisted name
            // falls to 0. A null tema makes the switch throw NullPointerException, which the last
            // catch turns into a null result.
            switch (tema){
                case "Emprendizaje":
                    categoria = "1";
                    break;
                case "Diseño Humano":
                    categoria = "2";
                    break;
                case "Jóvenes Emprendedores":
                    categoria = "5";
                    break;
                case "Historias de Emprendimiento":
                    categoria = "6";
                    break;
                default:
                    categoria = "0";
            }

            Log.d("doInBackground","CountTask");
            Log.d("categoria",tema);
            Log.d("categoria",categoria);

            // The login values are appended exactly as read from the file, with no URL encoding.
            String urlAdress = "https://" + MainActivity.SERVER_URL + "/new_count"
                    +"?categoria="+categoria
                    +"&email="+email
                    +"&empresario_id="+empresario_id
                    +"&token="+token;

            URL url = new URL(urlAdress);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");

            Log.i("STATUS", String.valueOf(conn.getResponseCode()));
            Log.i("MSG" , conn.getResponseMessage());

            StringBuilder sb = new StringBuilder();
            String line;

            // Only status 200 yields text; every other status returns null.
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
            // A missing login_info file also ends here, because FileNotFoundException is an
            // IOException.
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
        // delegate must be set before execute, since it is called without a null check.
        delegate.asyncLoginResponse(result);
    }
}
