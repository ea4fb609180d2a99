/*
 * Turns a list of Video objects into list rows and turns taps on each row into server requests.
 * getView inflates a row or reuses a recycled one, and caches the row's child views in a
 * ViewHolder tag. It fills those views from the Video at that position and attaches listeners for
 * like, favorite, share, add to playlist and play. Each action records its kind in lastClicked,
 * shows the host MediaActivity's loading indicator and starts an async task with this adapter as
 * delegate. asyncLoginResponse then hides the indicator and picks its reaction from lastClicked.
 * The handlers and the reply callback cast the context to MediaActivity, so it must be one.
 */
package co.com.fenranor.clickapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosAdapter extends BaseAdapter implements AsyncLoginResponse {


    //The videos to show
    List<Video> videos;

    //The context to be related
    Context context;

    //Keeps track of last clicked to respond properly :)
    String lastClicked;

    //User's playlist
    JSONArray playlists;
    //New playlistName
    private String new_playlist_name = "";


    /**
     * Keeps the given list itself rather than a copy, and reads Manager's playlists once here. The
     * playlist menu uses this same JSONArray reference from then on.
     */
    public VideosAdapter(Context context, List<Video> videos){
        this.context = context;
        this.videos = videos;
        this.lastClicked = null;
        this.playlists = Manager.getInstance().playlists;
    }

    @Override
    public int getCount() { return this.videos.size();  }

    @Override
    public Object getItem(int i) {  return this.videos.get(i); }

    /**
     * Returns the index of the first element equal to the item at i. This is i unless an earlier
     * element is equal to it.
     */
    @Override
    public long getItemId(int i) { return videos.indexOf(getItem(i)); }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.d("position", String.valueOf(position));

        LayoutInflater mInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);



        //If our view is not initialized, initialize
        //(CACHING THE VIEWS - NICE LITTLE TRICK HERE!!)
        final ViewHolder holder;




        // A null convertView means no recycled row is available, so a new row is inflated and its
        // child lookups are stored as its tag. A recycled row reuses that tag instead.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.video, null);

            holder = new ViewHolder();

            holder.video_titulo  = (RadioButton) convertView.findViewById(R.id.video_titulo);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            holder.video_descripcion = (TextView) convertView.findViewById(R.id.video_descripcion);
            holder.favorito = (CheckBox) convertView.findViewById(R.id.switch1);
            holder.contLikes = (TextView) convertView.findViewById(R.id.textView5);
            holder.likeButton = (ImageButton) convertView.findViewById(R.id.imageButton);
            holder.compartirButton = (ImageButton) convertView.findViewById(R.id.imageButton3);
            holder.playlistButton = (ImageButton) convertView.findViewById(R.id.imageButton4);

            convertView.setTag(holder);

        } else {
            //Else, get the cached values
            holder = (ViewHolder) convertView.getTag();

        }

        //getting the row position
        final Video row_pos = this.videos.get(position);

        // Button click handler
        final View finalConvertView = convertView;

        // Captured so the inner listeners can pass this adapter as the task delegate and reach its
        // context.
        final VideosAdapter adapter = this;

        // Listeners are set again on every bind, replacing those bound to the row's previous
        // Video, so each closes over the current row_pos and holder.
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeClick(!row_pos.isLiked());
            }

            // Updates the button colour, the count and the Video before the server replies. For
            // example, 10 likes become 11 when liking and 9 when unliking, both shown and stored.
            private void likeClick(boolean newStatus){
                lastClicked = "like";


                // findViewById on a view matches the view itself when its own id is the one asked
                // for, so these lookups return the holder's views.
                TextView contLikes = (TextView) holder.contLikes.findViewById(R.id.textView5);
                ImageButton likeButton = (ImageButton) holder.likeButton.findViewById(R.id.imageButton);

                if(newStatus){
                    likeButton.setBackgroundColor(finalConvertView.getResources().getColor(R.color.colorAccent));
                    contLikes.setText(String.valueOf(row_pos.getLikes()+1));
                    row_pos.setLiked(true);
                    row_pos.setLikes(row_pos.getLikes()+1);

                } else {
                    likeButton.setBackgroundColor(finalConvertView.getResources().getColor(R.color.colorPrimary));
                    contLikes.setText(String.valueOf(row_pos.getLikes()-1));
                    row_pos.setLiked(false);
                    row_pos.setLikes(row_pos.getLikes()-1);


                }

                ((MediaActivity)context).displayLoading();

                // Action code 2 carries the new like status; the reply goes to asyncLoginResponse,
                // which reads lastClicked as like.
                RecursoActionTask ratask = new RecursoActionTask(row_pos.getVideo_id(),2, newStatus, adapter.context);
                ratask.delegate = adapter;
                ratask.execute();



            }
        });

        holder.compartirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compartirClick();
            }

            private void compartirClick(){
                lastClicked = "compartir";

                ((MediaActivity)context).displayLoading();

                // Asks the server for a share link; the JSON reply is handled in the compartir
                // branch of asyncLoginResponse.
                CompartirTask ctask = new CompartirTask(row_pos.getVideo_id(), adapter.context);
                ctask.delegate = adapter;
                ctask.execute();


            }
        });

        holder.playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playlistClick();
            }

            // Builds the menu from the playlist names in array order, then appends one create
            // entry. Dialog index i therefore picks playlist i, and index playlists.length() means
            // create.
            private void playlistClick(){
                lastClicked = "playlist";

                List<CharSequence> options_list = new ArrayList<>();

                //Adding existing playlists
                for(int i = 0; i < playlists.length(); i++){
                    try {
                        String nombre = playlists.getJSONObject(i).getString("nombre");

                        options_list.add(nombre);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                //Adding create new playlist
                options_list.add("[+] Crear nueva playlist");

                final CharSequence[] options = options_list.toArray(new CharSequence[0]);


                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Añadir recurso a playlist");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("Option-clicked", String.valueOf(which));
                        // Index equal to the playlist count is the appended entry. For example,
                        // with 3 playlists, items 0 to 2 pick a playlist and item 3 opens the name
                        // prompt.
                        if (which == playlists.length()) {
                            //Creating new playlist
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Nueva playlist");
                            // Set up the input
                            final EditText input = new EditText(context);
                            input.setInputType(InputType.TYPE_CLASS_TEXT );
                            builder.setView(input);

                            // Set up the buttons
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new_playlist_name = input.getText().toString();

                                    // A name that is empty or only whitespace gets an error dialog
                                    // and no request. Any other name is sent untrimmed.
                                    if (new_playlist_name.trim().equals("")) {
                                        Log.d("new_playlist_name", "empty");
                                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                        alertDialog.setTitle("Nombre inválido");
                                        alertDialog.setMessage("El nombre no puede estar vacío");
                                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        alertDialog.show();
                                    } else {

                                        ((MediaActivity)context).displayLoading();

                                        lastClicked = "playlist_action";
                                        // Sends the new name together with this video's id;
                                        // lastClicked is set just before, so the reply is handled
                                        // as playlist_action.
                                        PlaylistTask playlistTask = new PlaylistTask(new_playlist_name, row_pos.getVideo_id(), (MediaActivity) context);
                                        playlistTask.delegate = adapter;
                                        playlistTask.execute();


                                    }
                                }
                            });
                            builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            builder.show();
                        }
                        else{ //Playlist selected (existing)
                            try {
                                // Reads the id of the chosen playlist. If that read fails, the
                                // error is only printed and neither the loading indicator nor a
                                // request follows.
                                int playlistId = playlists.getJSONObject(which).getInt("id");

                                ((MediaActivity)context).displayLoading();

                                lastClicked = "playlist_action";
                                RecursoPlaylistTask recursoPlaylistTask = new RecursoPlaylistTask(playlistId, row_pos.getVideo_id(), (MediaActivity) context);
                                recursoPlaylistTask.delegate = adapter;
                                recursoPlaylistTask.execute();



                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
                builder.show();

            }
        });
        holder.favorito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles from the stored state, not from the checkbox, so the Video's flag
                // decides the new value sent.
                favoriteClick(!row_pos.isFavorited());
            }

            private void favoriteClick(boolean newStatus){

                lastClicked = "favorite";

                CheckBox favorito = (CheckBox) holder.favorito.findViewById(R.id.switch1);
                favorito.setChecked(newStatus);
                // The checkbox and the Video are updated before the server replies; action code 3
                // then carries the new status.
                row_pos.setFavorited(newStatus);


                ((MediaActivity)context).displayLoading();

                RecursoActionTask ratask = new RecursoActionTask(row_pos.getVideo_id(),3, newStatus, adapter.context);
                ratask.delegate = adapter;
                ratask.execute();

            }
        });

        //Initializing content
        //Getting values to the views
        holder.imageView.setImageResource(row_pos.getPic_id());
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception thrown while starting playback is caught here and shown as a
                // connection dialog rather than ending the app.
                try {
                    //Plays the video
                    ((MediaActivity)context).viewVideo("https://s3.amazonaws.com/example-bucket/videos/" + row_pos.getFilename(), row_pos.getVideo_id());
                } catch (Exception e) {
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("No se puede reproducir");
                    alertDialog.setMessage("Revisa tu conexión a internet e intenta de nuevo.");

                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    // Show a dialog saying that connection did not ocurr succesfully
                    e.printStackTrace();
                }
            }
        });

        // Set on every bind because a recycled row still carries the previous Video's colours and
        // text.
        if(row_pos.isLiked())
            holder.likeButton.setBackgroundColor(finalConvertView.getResources().getColor(R.color.colorAccent));
        else
            holder.likeButton.setBackgroundColor(finalConvertView.getResources().getColor(R.color.colorPrimary));


        // A seen video gets a disabled title button, and an unseen one an enabled button.
        if (!row_pos.isSeen())
            holder.video_titulo.setEnabled(true);
        else
            holder.video_titulo.setEnabled(false);




        holder.video_titulo.setText(row_pos.getTitulo());
        // getAutor() must not return null, since it is upper-cased here.
        holder.video_descripcion.setText(row_pos.getReproducciones() + " reproducciones\n" + row_pos.getAutor().toUpperCase() + "\n\n" +  row_pos.getDescripcion());
        holder.favorito.setText("Favorito");
        holder.favorito.setChecked(row_pos.isFavorited());





        holder.contLikes.setText(String.valueOf(row_pos.getLikes()));

        return convertView;

    }


    /**
     * One holder per inflated row, stored as the row's tag, so findViewById runs only when a row
     * is first created.
     */
    private class ViewHolder{
        RadioButton video_titulo;
        ImageView imageView;
        ImageButton likeButton;
        ImageButton compartirButton;
        ImageButton playlistButton;
        TextView video_descripcion;
        CheckBox favorito;
        TextView contLikes;
    }

    /**
     * Shared reply handler for every task this adapter starts. It hides the loading indicator
     * first, then branches on lastClicked, which holds only the most recently started action.
     */
    @Override
    public void asyncLoginResponse(String output) {
        Log.d("data", (output == null? "asyncLoginResponse null" : output)); //Log for server response

        ((MediaActivity)context).hideLoading();

        // For like, favorite and share, a null or no-connection reply shows an error dialog whose
        // OK button opens TemasActivity. Like and favorite do nothing further on success.
        if (lastClicked != null && (lastClicked.equals("like") || lastClicked.equals("favorite") || lastClicked.equals("compartir"))){
            if (output == null || output == "NOCONNECT"){
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("No se puede ejecutar la acción");
                alertDialog.setMessage("Por favor verifica tu conexión a internet e intenta de nuevo");

                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(context, TemasActivity.class);
                        context.startActivity(intent);
                    }
                });
                alertDialog.show();
            }
            else{

                // The share reply must be JSON with a link field. The first line of the private
                // login_info file gives the address shown in the notice.
                if (lastClicked.equals("compartir")) {
                    //Share intent thing
                    try {
                        JSONObject linkInfo = new JSONObject(output);

                        //Reading to know email
                        String FILENAME = "login_info";
                        FileInputStream fis = context.openFileInput(FILENAME);
                        DataInputStream din = new DataInputStream(fis);
                        BufferedReader br = new BufferedReader(new InputStreamReader(din));
                        String email = br.readLine();
                        // Closing the DataInputStream also closes the file stream it wraps.
                        din.close();

                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Compartir contenido");
                        alertDialog.setMessage("El link para visualizar el contenido, únicamente se podrá visitar una vez. Cuando el link se visite, se te enviará un mensaje a: " + email);

                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(context, TemasActivity.class);
                                context.startActivity(intent);
                            }
                        });
                        // The notice is shown and the chooser started straight after, so the
                        // chooser opens over the dialog; OK on the dialog later opens
                        // TemasActivity.
                        alertDialog.show();

                        Log.i("alert-showed","ok");


                        // A plain-text send intent with a subject and the link as body, offered
                        // through a chooser so the user picks the app.
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        String shareBody = linkInfo.getString("link");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Visita este contenido de Click");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                        context.startActivity(Intent.createChooser(sharingIntent, "Compartir con"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if (lastClicked.equals("playlist_action")){ // last clicked is playlist action
            if (output == "NOCONNECT"){
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("No se puede ejecutar la acción");
                alertDialog.setMessage("Por favor verifica tu conexión a internet e intenta de nuevo");

                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(context, TemasActivity.class);
                        context.startActivity(intent);
                    }
                });
                alertDialog.show();
            }
            else {

                // The reply is only logged; its content does not change the confirmation shown.
                Log.i("output-new_playlist", (output == null)? "output null" : output);

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Recurso añadido");
                alertDialog.setMessage("El contenido fue añadido a la playlist");

                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // After confirming, Manager is asked to refresh its playlists, so a newly created
                // list can be included.
                alertDialog.show();

                // Everything is OK with the new playlists!
                //So we update
                Manager.getInstance().updatePlaylists();

            }



        }
    }
}
