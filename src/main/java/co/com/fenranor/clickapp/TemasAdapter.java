/*
 * Binds a list of Tema objects to rows of R.layout.tema showing picture, name, description and an
 * extra text. For each built-in topic (negative id), every getView call starts a thread that reads
 * login_info and asks the server for that topic's new-item count, then writes it into the row on
 * the UI thread. The list is kept by reference, not copied, and the context must be an Activity
 * because results are posted with runOnUiThread. Without a readable login file or a 200 reply, the
 * extra text stays blank.
 */
package co.com.fenranor.clickapp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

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
import java.util.List;

import org.json.JSONObject;

public class TemasAdapter extends BaseAdapter implements AsyncLoginResponse {

    Context context;
    List<Tema> temas;
    /**
     * Points at the text view of the last inflated or updated row; asyncLoginResponse writes into
     * it, and it stays null until a row is inflated.
     */
    TextView extra;


    public TemasAdapter(Context context, List<Tema> temas) {

        this.context = context;
        this.temas = temas;
        this.extra = null;
    }

    @Override
    public int getCount() {
        return temas.size();
    }

    @Override
    public Object getItem(int i) {
        return temas.get(i);
    }

    @Override
    public long getItemId(int i) {
        // indexOf returns the first position whose element equals the item, which is i unless an
        // earlier element is equal to it.
        return temas.indexOf(getItem(i));
    }


    /**
     * Expects JSON with an integer count, for example 3, which is shown as "3 nuevos"; a null
     * extra or bad JSON is only printed.
     */
    public void asyncLoginResponse(final String output) {
        try {

            //Check for online connection
            if ((output != "NOCONNECT") && (output != null)) {
                Log.d("outputTemasAdapter", output);
                JSONObject countInfo = new JSONObject(output);
                int count = countInfo.getInt("count");

                extra.setText(String.valueOf(count) + " nuevos");
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * row_pos records which Tema the row currently shows, so network replies that arrive after the
     * row was recycled can be ignored.
     */
    private class ViewHolder {
        TextView tema;
        ImageView tema_img;
        TextView descripcion;
        TextView extra;
        Tema row_pos;
    }

    ViewHolder holder;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final Tema row_pos;

        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates only when there is no recycled view; otherwise the cached holder is reused.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.tema, null);
            holder = new ViewHolder();
            holder.tema = (TextView)convertView.findViewById(R.id.tema_txt);
            holder.tema_img = (ImageView)convertView.findViewById(R.id.tema_img);
            holder.descripcion = (TextView)convertView.findViewById(R.id.desc_tema_txt);
            holder.extra = (TextView)convertView.findViewById(R.id.extra_tema_txt);
            extra = (TextView)convertView.findViewById(R.id.extra_tema_txt);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder)convertView.getTag();


        row_pos =  temas.get(position);
        holder.row_pos = row_pos;

        holder.tema_img.setImageResource(row_pos.getTema_pic_id());
        holder.tema.setText(row_pos.getTema());
        holder.descripcion.setText(row_pos.getDescripcion());
        // Clears the old count first so a recycled row doesn't show the previous topic's number
        // while its request is running.
        holder.extra.setText("");

        //Task for loading notifications in the background
        final View currentConvertView = convertView;
        final int currentPosition = position;
        // A new thread is started on every getView, so scrolling back to a row sends its request
        // again.
        Thread t = new Thread(new Runnable() {
            public void run()
            {

                try {
                    String categoria;
                    HttpURLConnection conn;
                    int status;
                    final int TIMEOUT = 15000; //15 secs
                    final int OK = 200;

                    String FILENAME = "login_info";
                    FileInputStream fis = context.openFileInput(FILENAME);
                    DataInputStream din = new DataInputStream(fis);
                    BufferedReader br = new BufferedReader(new InputStreamReader(din));
                    String email = br.readLine();
                    br.readLine();
                    String empresario_id = br.readLine();
                    br.readLine();
                    String token = br.readLine();
                    din.close();

                    // Only built-in topics get a count; Favoritos (id 0) and server topics
                    // (positive ids) take the else branch, which blanks the text.
                    if (row_pos.getTema_id() < 0) {

                        Log.d("doInBackground", "iniciando try");
                        String urlAdress = "https://videoportal.example/new_count?";
                        // Topic id to categoria: -1 gives "1", -2 gives "2", -3 gives "5", -4
                        // gives "6"; any other negative id, such as -5, gives "0".
                        switch (row_pos.getTema_id()) {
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
                            default:
                                categoria = "0";
                                break;
                        }


                        Log.d("categoria", row_pos.getTema());
                        Log.d("categoria",categoria);
                        Log.d("categoria",String.valueOf(currentPosition));

                        urlAdress += "categoria="+categoria+"&email="+email+"&empresario_id="+empresario_id+"&token="+token;
                        URL url = new URL(urlAdress);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setConnectTimeout(TIMEOUT);
                        conn.setRequestProperty("Content-Type","application/json;charset=UTF-8");
                        conn.setRequestProperty("Accept","application/json");

                        Log.i("STATUS", String.valueOf(conn.getResponseCode()));
                        Log.i("MSG" , conn.getResponseMessage());
                        status = conn.getResponseCode();

                        StringBuilder result = new StringBuilder();


                        // Any status other than 200 leaves the text blank; the body must be JSON
                        // whose count is shown as-is, so a count of 4 shows "4", not "4 nuevos".
                        if (status == OK)
                        {
                            InputStream in = new BufferedInputStream(conn.getInputStream());
                            // Load and convert the received data.

                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                result.append(line);
                            }

                            String output = result.toString();

                            JSONObject countInfo = new JSONObject(output);
                            final String count = countInfo.getString("count");

                            ((Activity)TemasAdapter.this.context).runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    // A recycled row that shows another topic now keeps its own count
                                    if (holder.row_pos != row_pos)
                                        return;
                                    // Writes through the captured row view, not a lookup by
                                    // position, so the row_pos check above is what keeps the
                                    // number on the right topic.
                                    extra = (TextView)currentConvertView.findViewById(R.id.extra_tema_txt);
                                    extra.setText(count);
                                }
                            });

                            Log.d("temas.count", output);
                        }
                        conn.disconnect();
                    }else {
                        ((Activity)TemasAdapter.this.context).runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                if (holder.row_pos != row_pos)
                                    return;
                                extra = (TextView)currentConvertView.findViewById(R.id.extra_tema_txt);
                                extra.setText("");

                            }
                        });
                    }

                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        t.start();


        return convertView;

    }

}
