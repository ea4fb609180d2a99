/*
 * Binds each Audio in the list to a row view and wires the row's controls. Like, favorite, share
 * and add-to-playlist each set lastClicked, show the activity's loading indicator and start a task
 * whose delegate is this adapter, so asyncLoginResponse can hide the indicator and read the result
 * by that tag. The download box copies the track into app storage as the audio id plus .mp3, and
 * play uses that file before the remote path. Playback goes through one shared player, and
 * audioPrepared records which audio id it holds, so a second click on the same row toggles pause
 * instead of reloading. Click handlers cast the context to MediaActivity, so it must be one.
 */
package co.com.fenranor.clickapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter for Audio rows. One MediaPlayer is shared by all rows, and every task started by a
 * click on a row reports back through asyncLoginResponse, which uses lastClicked to decide how to
 * read the result.
 */
public class AudiosAdapter extends BaseAdapter implements AsyncLoginResponse {

    /**
     * Used for inflating rows, building dialogs, locating the app's files directory and, cast to
     * MediaActivity, for the loading indicator.
     */
    Context context;
    List<Audio> audios;
    /**
     * Null until the first play click; each play click on a row other than the prepared one
     * releases it and puts a new player here.
     */
    MediaPlayer mPlayer;
    /**
     * Audio id whose track is prepared in mPlayer; -1 until a prepare succeeds.
     */
    int audioPrepared;
    /**
     * Taken once from the Manager singleton in the constructor; the playlist dialog lists its
     * entries by index, and its length decides which option means create a new playlist.
     */
    JSONArray playlists;
    /**
     * Holds only the latest action, so a task's result is read as whatever was clicked last when
     * it arrives.
     */
    String lastClicked;

    /**
     * Text typed in the new-playlist dialog, kept so it can be passed to PlaylistTask.
     */
    private String new_playlist_name = "";

    public AudiosAdapter(Context context, List<Audio> audios) {
        this.context = context;
        this.audios = audios;
        this.lastClicked = null;
        this.audioPrepared = -1;
        this.mPlayer = null;
        this.playlists = Manager.getInstance().playlists;
    }

    @Override
    public int getCount() {
        return audios.size();
    }

    @Override
    public Object getItem(int i) {
        return audios.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the index of the first element equal to the one at i, so it equals i unless an
        // earlier element is equal to it.
        return audios.indexOf(getItem(i));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("position", String.valueOf(position));

        ViewHolder holder;

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A view is inflated and its children looked up only once; a recycled view brings its
        // cached holder. Every listener below is set again on each call, so it acts on this
        // position's Audio.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.audio, null);
            holder = new ViewHolder();
            holder.audio_titulo = (RadioButton) convertView.findViewById(R.id.audio_titulo);
            holder.audio_descripcion = (TextView) convertView.findViewById(R.id.audio_descripcion);
            holder.favorito = (CheckBox)  convertView.findViewById(R.id.switch1);
            holder.descargar = (CheckBox) convertView.findViewById(R.id.switch4);
            holder.contLikes = (TextView) convertView.findViewById(R.id.textView5);
            holder.likeButton = (ImageButton) convertView.findViewById(R.id.imageButton);
            holder.buttonPlayStop = (Button) convertView.findViewById(R.id.ButtonPlayStop);
            holder.seekBar = (SeekBar) convertView.findViewById(R.id.SeekBar01);
            holder.compartirButton = (ImageButton) convertView.findViewById(R.id.imageButton3);
            holder.playlistButton = (ImageButton) convertView.findViewById(R.id.imageButton4);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so the anonymous listeners below can capture the row's model, which they both read
        // and change.
        final Audio row_pos = audios.get(position);

        final View finalConvertView = convertView;
        final ViewHolder finalHolder = holder;
        // Remote location built from the row's filename; the download thread reads it and playback
        // streams from it when no local copy exists.
        final String AUDIO_PATH = "https://storage.example/audios/" + row_pos.getFilename();
        Log.d("AUDIO_PATH", AUDIO_PATH);

        // Captured so each task started from a click reports back to this adapter through
        // asyncLoginResponse.
        final AudiosAdapter adapter = this;

        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The new state is taken from the model, not from the button, so each click flips
                // whatever the model holds.
                likeClick(!row_pos.isLiked());
            }

            private void likeClick(boolean newStatus) {
                AudiosAdapter.this.lastClicked = "like";
                // A view looking up its own id returns itself, so these are the holder's own
                // views.
                TextView contLikes = (TextView) finalHolder.contLikes.findViewById(R.id.textView5);
                ImageButton likeButton = (ImageButton) finalHolder.likeButton.findViewById(R.id.imageButton);
                // The count and color change before the task runs and are not changed back when
                // its result arrives. Example: 5 likes, not liked; a click shows 6, marks liked
                // and stores 6.
                if(newStatus) {
                    likeButton.setBackgroundColor(finalConvertView.getResources().getColor(R.color.colorAccent));
                    contLikes.setText(String.valueOf(row_pos.getLikes()+1));
                    row_pos.setLiked(true);
                    row_pos.setLikes(row_pos.getLikes()+1);
                }
                else {
                    // volver al color principal
                    likeButton.setBackgroundColor(finalConvertView.getResources().getColor(R.color.colorPrimary));
                    contLikes.setText(String.valueOf(row_pos.getLikes()-1));
                    row_pos.setLiked(false);
                    row_pos.setLikes(row_pos.getLikes()-1);
                }
                ((MediaActivity) context).displayLoading();
                // Action code 2 with the new like state; favorites use 3 and the completion report
                // uses 1.
                RecursoActionTask ratask = new RecursoActionTask(row_pos.getAudio_id(),2,newStatus, adapter.context);
                ratask.delegate = adapter;
                ratask.execute();
            }
        });

        holder.compartirButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                compartirClick();
            }

            private void compartirClick() {
                // The success path in asyncLoginResponse expects this task's output to be JSON
                // with a link field.
                AudiosAdapter.this.lastClicked = "compartir";
                ((MediaActivity) context).displayLoading();
                CompartirTask ctask = new CompartirTask(row_pos.getAudio_id(), adapter.context);
                ctask.delegate = adapter;
                ctask.execute();
            }
        });

        holder.playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playlistClick();
            }

            private void playlistClick() {
                // Stays the tag if the create dialog rejects a name; only the branches that start
                // a task switch it to playlist_action.
                AudiosAdapter.this.lastClicked = "playlist";
                // One option per playlist name in array order, then the create entry last, so with
                // 3 playlists options 0 to 2 are playlists and option 3 creates one.
                List<CharSequence> options_list = new ArrayList<CharSequence>();
                for (int i = 0; i<AudiosAdapter.this.playlists.length(); i++) {
                    try {
                        String nombre = playlists.getJSONObject(i).getString("nombre");
                        options_list.add(nombre);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                options_list.add("[+] Crear nueva playlist");

                CharSequence[] options = options_list.toArray(new CharSequence[0]);

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Añadir recurso a playlist");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("Option-clicked",String.valueOf(which));
                        // Si el elemento clickeado fue la de crear la playlist
                        if(which == AudiosAdapter.this.playlists.length()) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Nueva playlist");

                            final EditText input = new EditText(context);

                            // Plain text input for the playlist name
                            input.setInputType(InputType.TYPE_CLASS_TEXT);
                            builder.setView(input);

                            // Set up the buttons
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AudiosAdapter.this.new_playlist_name = input.getText().toString();
                                    // A name of only spaces trims to empty, so it gets the error
                                    // dialog and no task is started.
                                    if(new_playlist_name.trim().equals("")){
                                        Log.d("new_playlist_name", "empty");
                                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                        alertDialog.setTitle("Nombre inválido");
                                        alertDialog.setMessage("El nombre no puede estar vacío");
                                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        alertDialog.show();
                                    }
                                    else {
                                        // Create the playlist with this resource
                                        ((MediaActivity) context).displayLoading();
                                        // Tagged so the response shows the added dialog and asks
                                        // Manager to refresh its playlists.
                                        AudiosAdapter.this.lastClicked = "playlist_action";
                                        PlaylistTask playlistTask = new PlaylistTask(AudiosAdapter.this.new_playlist_name,
                                                row_pos.getAudio_id(),
                                                (MediaActivity) AudiosAdapter.this.context);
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
                        else {
                            try {
                                // The id is read before the loading indicator is shown, so a JSON
                                // error only logs and leaves no indicator up.
                                int playlistId = playlists.getJSONObject(which).getInt("id");
                                ((MediaActivity) context).displayLoading();
                                AudiosAdapter.this.lastClicked = "playlist_action";
                                RecursoPlaylistTask recursoPlaylistTask =
                                        new RecursoPlaylistTask(
                                                playlistId,
                                                row_pos.getAudio_id(),
                                                (MediaActivity) AudiosAdapter.this.context);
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
            public void onClick(View v) {
                favoriteClick(!row_pos.isFavorited());
            }

            private void favoriteClick(boolean newStatus) {
                // The click has already toggled the box; it is set again from the model's flipped
                // value so view and model agree.
                AudiosAdapter.this.lastClicked = "favorite";
                CheckBox favorito =  (CheckBox) finalHolder.favorito.findViewById(R.id.switch1);
                favorito.setChecked(newStatus);
                row_pos.setFavorited(newStatus);
                ((MediaActivity) context).displayLoading();
                // Action code 3 with the new favorite state.
                RecursoActionTask ratask = new RecursoActionTask(row_pos.getAudio_id(), 3, newStatus, adapter.context);
                ratask.delegate = adapter;
                ratask.execute();
            }
        });

        // The download box shows whether a local copy exists at bind time, named after the audio
        // id.
        File dir = context.getFilesDir();
        File file = new File(dir, String.valueOf(row_pos.getAudio_id())+".mp3");

        if(file.exists()) {
            holder.descargar.setChecked(true);
            Log.d("file.exists","yes");
            Log.d("file.length",String.valueOf(file.length()));
        }
        else {
            holder.descargar.setChecked(false);
            Log.d("file.exists", "no");
        }

        holder.descargar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The checked state is read after the click toggled it: checked means download,
                // unchecked means delete the copy.
                descargarClick(finalHolder.descargar.isChecked());
            }

            private void descargarClick(boolean newStatus) {
                AudiosAdapter.this.lastClicked = "descargar";

                // Descargar
                if(newStatus) {
                    try{
                        // Shown on the calling thread before the download thread starts; the
                        // thread dismisses it on both success and failure.
                        final ProgressDialog progress = new ProgressDialog(context);
                        progress.setMessage("Descargando...");
                        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progress.setIndeterminate(true);
                        progress.setProgress(0);
                        progress.show();

                        // The download below runs on a thread of its own, so the screen keeps
                        // answering; the relaxed thread policy also lets the main thread reach the
                        // network.
                        if (Build.VERSION.SDK_INT > 9) {
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                                    .permitAll().build();
                            StrictMode.setThreadPolicy(policy);
                        }
                        new Thread(new Runnable() {
                            public void run() {
                                File dir = context.getFilesDir();
                                File file = new File(dir, String.valueOf(row_pos.getAudio_id())+".mp3");
                                InputStream input = null;
                                OutputStream output = null;
                                try {
                                    URL url = new URL(AUDIO_PATH);
                                    // This connection is used only for the reported length; the
                                    // bytes come from url.openStream, a separate request.
                                    URLConnection conexion = url.openConnection();
                                    conexion.connect();
                                    // obtenemos el tamaño del archivo
                                    int lenghtOfFile = conexion.getContentLength();

                                    input = new BufferedInputStream(url.openStream());
                                    output = new FileOutputStream(file);

                                    byte data[] = new byte[1024];

                                    long total = 0;
                                    int count;
                                    // Copies in 1024-byte chunks. For a 2,048,000-byte file, after
                                    // 1,024,000 bytes progress is 1024000 * 100 / 2048000 = 50;
                                    // total is a long, so total * 100 is computed in long
                                    // arithmetic.
                                    while ((count = input.read(data)) != -1) {
                                        total += count;
                                        progress.setProgress((int) (total * 100 / lenghtOfFile));
                                        output.write(data, 0, count);
                                    }

                                    output.flush();
                                    output.close();
                                    input.close();
                                    progress.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A failed download closes its dialog and keeps no partial
                                    // file, and its box is unchecked
                                    try {
                                        if (output != null) output.close();
                                        if (input != null) input.close();
                                    } catch (IOException closing) {
                                        closing.printStackTrace();
                                    }
                                    file.delete();
                                    progress.dismiss();
                                    // Posted so the box is unchecked on the view's UI thread
                                    // rather than the download thread.
                                    finalHolder.descargar.post(new Runnable() {
                                        public void run() {
                                            finalHolder.descargar.setChecked(false);
                                        }
                                    });
                                }
                            }
                        }).start();

                    } catch (Exception e) {e.printStackTrace();}
                }
                // Eliminar descarga
                else {
                    // Unchecking only deletes the local file; no task or loading indicator is
                    // involved.
                    File dir = context.getFilesDir();
                    File file = new File(dir, String.valueOf(row_pos.getAudio_id())+".mp3");
                    if(file.exists()) {
                        file.delete();
                    }
                }
            }
        });

        // Created on the thread running getView and used to schedule the one-second progress
        // polls.
        final Handler handler = new Handler();
        try {
            final Button buttonPlayStop = holder.buttonPlayStop;
            final SeekBar seekBar = holder.seekBar;
            // Every bind resets the button to play.
            holder.buttonPlayStop.setText(context.getString(R.string.play_str));
            holder.buttonPlayStop.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    buttonClick();
                }

                private void buttonClick() {
                    boolean exception_occurred = false;
                    // A click on another row's track builds a fresh player; a click on the
                    // prepared row skips straight to the play or pause toggle.
                    if (AudiosAdapter.this.audioPrepared != row_pos.getAudio_id()) {
                        // Stops whatever the shared player was playing and releases it before the
                        // reference is replaced.
                        stopMediaPlayer();
                        // Released only after stopMediaPlayer, and before the reference is
                        // replaced, so the old player's resources are freed.
                        if (AudiosAdapter.this.mPlayer != null)
                            AudiosAdapter.this.mPlayer.release();
                        final MediaPlayer mediaPlayer = new MediaPlayer();
                        AudiosAdapter.this.mPlayer = mediaPlayer;
                        AudiosAdapter.this.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // The completion report has a delegate of its own, so its result
                                // is not handled as the action clicked last; it is only logged.
                                RecursoActionTask ratask = new RecursoActionTask(row_pos.getAudio_id(), 1, true, AudiosAdapter.this.context);
                                ratask.delegate = new AsyncLoginResponse() {
                                    public void asyncLoginResponse(String output) {
                                        Log.d("registro-seen", "ok");
                                    }
                                };
                                ratask.execute();
                            }
                        });
                        try {
                            File dir = context.getFilesDir();
                            File file = new File(dir, String.valueOf(row_pos.getAudio_id())+".mp3");

                            // A downloaded copy is preferred over streaming.
                            if(file.exists()) {
                                Log.d("file.source","internal.storage");
                                mediaPlayer.setDataSource(file.getPath());
                            }
                            else {
                                Log.d("file.source","online");
                                mediaPlayer.setDataSource(AUDIO_PATH);
                            }
                            // prepare is synchronous, so the click returns only once the source is
                            // ready. audioPrepared is set only after it succeeds, so after a
                            // failure the next click on this row tries to prepare again.
                            mediaPlayer.prepare();
                            AudiosAdapter.this.audioPrepared = row_pos.getAudio_id();
                            // Duration and current position are both in milliseconds, so the bar's
                            // progress maps directly to seekTo.
                            seekBar.setMax(mediaPlayer.getDuration());
                            seekBar.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // A player replaced by another row's is released
                                    if (mediaPlayer == AudiosAdapter.this.mPlayer && mediaPlayer.isPlaying()) {
                                        SeekBar sb = (SeekBar) v;
                                        mediaPlayer.seekTo(sb.getProgress());
                                    }
                                    // Returning false lets the SeekBar handle the touch itself and
                                    // move its thumb.
                                    return false;
                                }
                            });
                        } catch (IOException e) {
                            // Skips the play or pause toggle below, since there is no prepared
                            // track to start.
                            exception_occurred = true;
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle("No se puede reproducir");
                            alertDialog.setMessage("Revisa tu conexión a internet e intenta de nuevo.");
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                            e.printStackTrace();
                        }
                    }

                    // The button's text is the play state: play text starts playback and switches
                    // the text to pause, pause text pauses and switches it back.
                    if(!exception_occurred){
                        // Poner pausa o play según el texto del botón
                        if (buttonPlayStop.getText().toString().equals(context.getString(R.string.play_str))) {
                            buttonPlayStop.setText(context.getString(R.string.pause_str));
                            try {
                                mPlayer.start();
                                // Starts the polling that keeps the seek bar moving and resets the
                                // button when playback ends.
                                startPlayProgressUpdater();
                            } catch (IllegalStateException e) {
                                // If start throws IllegalStateException, the player is asked to
                                // pause instead.
                                mPlayer.pause();
                            }
                        } else {
                            buttonPlayStop.setText(context.getString(R.string.play_str));
                            mPlayer.pause();
                        }
                    }
                }

                // Polls the position once per second while playing. When playback has stopped,
                // including at the end of the track, or another row's track has replaced this one,
                // polling ends and the button goes back to play.
                private void startPlayProgressUpdater() {
                    if (AudiosAdapter.this.audioPrepared != row_pos.getAudio_id()) {
                        buttonPlayStop.setText(context.getString(R.string.play_str));
                        return;
                    }

                    // Moves the bar to the current position, in milliseconds.
                    seekBar.setProgress(mPlayer.getCurrentPosition());

                    if (mPlayer.isPlaying()) {
                        Runnable notification = new Runnable() {
                            public void run() {
                                startPlayProgressUpdater();
                            }
                        };
                        // Schedules the next poll in 1000 ms on the handler; no poll is scheduled
                        // once playback stops.
                        handler.postDelayed(notification, 1000);
                    }else{
                        // Reached when playback has stopped, including at the end of the track.
                        mPlayer.pause();
                        buttonPlayStop.setText(context.getString(R.string.play_str));
                    }
                }
            });
        } catch(Exception e) {
            // Same message as a failed prepare, shown if wiring the play controls throws.
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("No se puede reproducir");
            alertDialog.setMessage("Revisa tu conexión a internet e intenta de nuevo.");
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            e.printStackTrace();
        }

        // Set from the model on each bind, because a recycled view keeps the previous row's color.
        if (row_pos.isLiked()) {
            holder.likeButton.setBackgroundColor(finalConvertView.getResources().getColor(R.color.colorAccent));
        }
        else {
            holder.likeButton.setBackgroundColor(finalConvertView.getResources().getColor(R.color.colorPrimary));
        }

        // The title is enabled only for audios not yet seen.
        if (!row_pos.isSeen()) {
            holder.audio_titulo.setEnabled(true);
        } else {
            holder.audio_titulo.setEnabled(false);
        }

        holder.audio_titulo.setText(row_pos.getTitulo());
        // Example: 12 plays yield "12 reproducciones", then the author in upper case, a blank line
        // and the description.
        holder.audio_descripcion.setText(
                String.valueOf(row_pos.getReproducciones())
                        + " reproducciones\n"
                        + row_pos.getAutor().toUpperCase() + "\n\n"
                        + row_pos.getDescripcion()
        );
        holder.favorito.setText("Favorito");
        // Set from the model on each bind, like the like color, so recycled rows show this row's
        // state.
        holder.favorito.setChecked(row_pos.isFavorited());
        holder.contLikes.setText(String.valueOf(row_pos.getLikes()));

        return convertView;
    }

    /**
     * Holds the row's child views so getView looks them up once per inflated view.
     */
    private class ViewHolder {
        RadioButton audio_titulo;
        TextView audio_descripcion;
        CheckBox favorito;
        CheckBox descargar;
        TextView contLikes;
        ImageButton likeButton;
        Button buttonPlayStop;
        SeekBar seekBar;
        ImageButton compartirButton;
        ImageButton playlistButton;
    }

    /**
     * Called when a task started from a row finishes. It always hides the loading indicator, then
     * branches on lastClicked: like, favorite and share share one error path, and playlist_action
     * has its own. Any other tag, including null, leaves only the hidden indicator.
     */
    @Override
    public void asyncLoginResponse(String output) {
        ((MediaActivity) context).hideLoading();
        if (this.lastClicked != null &&
                (this.lastClicked.equals("like") ||
                        this.lastClicked.equals("favorite") ||
                        this.lastClicked.equals("compartir"))) {
            // error
            if (output == null || output == "NOCONNECT") {
                // On failure the dialog's OK starts TemasActivity.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("No se puede ejecutar la acción");
                alertDialog.setMessage("Por favor verifica tu conexión a internet e intenta de nuevo");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(context, TemasActivity.class);
                                AudiosAdapter.this.context.startActivity(intent);
                            }
                        });
                alertDialog.show();
                Log.d("data", output == null ? "asyncLoginResponse null" : output);
            }
            // success
            else {
                // Like and favorite have nothing more to do on success, since the row was updated
                // before the task ran.
                if (this.lastClicked.equals("compartir")) {
                    try {
                        // A JSON error here is caught and logged, and no dialog or share sheet
                        // appears.
                        JSONObject linkInfo = new JSONObject(output);

                        String FILENAME = "login_info";
                        // The first line of the private login_info file is read as the email shown
                        // in the dialog; a missing file is caught and logged.
                        FileInputStream fis = context.openFileInput(FILENAME);
                        DataInputStream din = new DataInputStream(fis);
                        BufferedReader br = new BufferedReader(new InputStreamReader(din));
                        String email = br.readLine();
                        din.close();

                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Compartir contenido");
                        alertDialog.setMessage("El link para visualizar el contenido, úni" +
                                "camente se podrá visitar una vez. Cuando el link se visite, se" +
                                " te enviará un mensaje a: " + email);
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(context, TemasActivity.class);
                                        AudiosAdapter.this.context.startActivity(intent);
                                    }
                                });
                        alertDialog.show();
                        Log.i("alert-showed", "ok");

                        // The share chooser is launched right after the dialog is shown, carrying
                        // the link from the response.
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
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
        else if ("playlist_action".equals(this.lastClicked)) {
            // Any other output, including null, counts as success.
            if (output == "NOCONNECT") {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("No se puede ejecutar la acción");
                alertDialog.setMessage("Por favor verifica tu conexión a internet e intenta de nuevo");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(context, TemasActivity.class);
                                AudiosAdapter.this.context.startActivity(intent);
                            }
                        });
                alertDialog.show();
            }
            else
            {
                Log.i("output-new_playlist", output == null ? "output null" : output);
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Recurso añadido");
                alertDialog.setMessage("El contenido fue añadido a la playlist");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
                Manager mn = Manager.getInstance();
                // Refreshes the singleton's playlists after the addition.
                mn.updatePlaylists();
            }
        }
    }

    /**
     * Stops the shared player only when one exists and is playing; it neither releases the player
     * nor resets audioPrepared.
     */
    public void stopMediaPlayer(){
        if(mPlayer != null)
            if(mPlayer.isPlaying())
                mPlayer.stop();
    }
}
