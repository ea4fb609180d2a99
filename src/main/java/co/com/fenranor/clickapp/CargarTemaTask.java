/*
 * Fetches, in the background, the JSON list of resources for one fixed category, one playlist or
 * one search, and hands the raw text to delegate on the main thread. doInBackground reads the
 * saved login from the login_info file and turns tema_id into a categoria value and an optional
 * playlist value. It then sends a GET and returns the body on HTTP 200, null on any other status
 * or an unexpected error, and "NOCONNECT" on an I/O failure. delegate must be assigned before
 * execute, because onPostExecute calls it without a null check.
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
import java.net.URLEncoder;

public class CargarTemaTask extends AsyncTask<URL, Void, String> {

    /**
     * Receives the result in onPostExecute and stays null unless the caller sets it.
     */
    public AsyncLoginResponse delegate = null;

    private int tema_id;
    private TemasActivity activity;
    /**
     * Search text, read only when tema_id is -777.
     */
    private String search;

    public CargarTemaTask(int tema_id, TemasActivity activity, String search) {
        this.tema_id = tema_id;
        this.activity = activity;
        this.search = search;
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

            Log.d("doInBackground","iniciando try");

            Log.i("tema-loaded", ""+tema_id);
            String categoria = "";
            String playlist = "";
            // Negative ids are fixed categories, -777 is a search, positive ids are playlists
            switch(tema_id){
                case -1:
                    categoria = "1";
                    break;
                case -2:
                    categoria = "2";
                    break;
                case -3:
                    categoria = "5";
                    break;
                case -4:
                    categoria = "6";
                    break;
                case 0:
                    categoria = "0";
                    break;
                case -777:
                    categoria = "SEARCH";
                    break;
                // Any other id is sent as a playlist under categoria 0, including negatives not
                // listed above. For example, 42 gives categoria=0&playlist=42.
                default:
                    categoria = "0";
                    playlist = tema_id+"";
            }
            Log.i("categoria",categoria);

            String urlAdress = "";

            if(categoria.equals("SEARCH")){

                // Only the search text is URL-encoded; for example, "plan de negocio" becomes
                // plan+de+negocio. Only -777 reaches this branch and it leaves playlist empty, so
                // no playlist parameter is added here.
                urlAdress =
                        "https://" + MainActivity.SERVER_URL + "/recursos.json?search="+
                                URLEncoder.encode(search) +
                                "&email=" + email +
                                "&empresario_id=" + empresario_id +
                                "&token=" + token +
                                (playlist.equals("") ?  ""
                                        : "&playlist=" + playlist)
                        ;
            }
            else{

                urlAdress =
                        "https://" + MainActivity.SERVER_URL + "/recursos.json?categoria="+ categoria +
                                "&email=" + email +
                                "&empresario_id=" + empresario_id +
                                "&token=" + token +
                                (playlist.equals("") ?  ""
                                        : "&playlist=" + playlist)
                        ;
            }

            // The token is left out of the log
            Log.d("recursos-url",urlAdress.substring(0, urlAdress.indexOf("&token=")));

            URL url = new URL(urlAdress);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Connect timeout of 15 seconds. When it expires, SocketTimeoutException is thrown and
            // the task returns "NOCONNECT".
            conn.setConnectTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");

            // The first getResponseCode call sends the request, and the later calls read the same
            // answer.
            Log.i("STATUS", String.valueOf(conn.getResponseCode()));
            Log.i("MSG" , conn.getResponseMessage());

            StringBuilder sb = new StringBuilder();
            String line;

            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                // Lines are joined without separators, which leaves JSON text valid because JSON
                // strings hold no raw line breaks.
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
            // Timeouts and other I/O errors both give "NOCONNECT", which differs from the null
            // returned for a non-200 answer.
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
        delegate.asyncLoginResponse(result);
    }
}
