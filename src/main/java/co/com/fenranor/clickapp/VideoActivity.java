/*
 * Plays one video full screen from a link passed in the starting intent, and notifies the server
 * when playback ends. onCreate reads three intent extras (the link, an optional orientation flag
 * and a resource id) and hands the link to viewVideo. viewVideo shows a loading dialog and
 * attaches the VideoView listeners. The prepared listener sets orientation and immersive mode,
 * closes the dialog and starts playback. The completion listener starts a RecursoActionTask, whose
 * reply comes back through asyncLoginResponse.
 */
package co.com.fenranor.clickapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoActivity extends AppCompatActivity implements AsyncLoginResponse {
    /**
     * Resource id from the intent; -1 when the extra is absent, which makes the completion
     * listener skip the server call.
     */
    int video_id;
    /**
     * Only tested against null: any value requests portrait once the video is prepared, while a
     * missing extra gives landscape.
     */
    String orientation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        Intent intent = getIntent();
        String message = intent.getStringExtra(MainActivity.EXTRA_MESSAGE);
        orientation = intent.getStringExtra(MainActivity.ORIENTATION);
        video_id = intent.getIntExtra(MainActivity.RECURSO_ID, -1);

        viewVideo(message);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Captured so the anonymous listener can finish this activity; the floating button just
        // closes the player.
        final Context activity = this;
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((Activity) activity).finish();
            }
        });



    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the Manager's current context is set to this
        // activity each time.
        Manager.getInstance().setActualContext(this);
    }

    public void viewVideo(String link){

        FragmentManager fm = getSupportFragmentManager();
        final CargandoDialog cargandoDialog = new CargandoDialog();
        // The loading dialog stays up until the player is prepared or fails; onPrepared or onError
        // dismisses it.
        cargandoDialog.show(fm, "cargando_video");


        final VideoView videoView = (VideoView) findViewById(R.id.video_fullscreen);

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT
        );
        Log.d("test", "1");

        // An unreachable or unplayable link is not detected here; it only shows up later through
        // the error listener.
        Uri uri = Uri.parse(link);
        MediaController mediaController = new MediaController(this);

        videoView.setVideoURI(uri);
        Log.d("test", "2");

        // Anchoring places the controller's play and seek bar over the video view it controls.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        Log.d("test", "3");

        final Context activity = this;

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d("test", "4");
                // Orientation changes only after the video is prepared, so the loading dialog is
                // shown in the starting orientation.
                if (orientation == null)
                    ((Activity) activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    ((Activity) activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                Log.d("test", "5");

                // Hides the status and navigation bars; IMMERSIVE_STICKY lets a swipe reveal them
                // briefly, and the LAYOUT flags keep the video laid out beneath them.
                videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                cargandoDialog.dismiss();

                videoView.start();

                Log.d("test", "6");
            }
        });

        // A video that can't be played closes the loading dialog too
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                cargandoDialog.dismiss();
                // Returning false leaves the error unhandled here, so VideoView goes on with its
                // own error handling.
                return false;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Sends action code 1 with status true for this resource once playback ends; the
                // reply arrives in asyncLoginResponse.
                if (video_id != -1){
                    RecursoActionTask ratask = new RecursoActionTask(video_id,1,true, activity);
                    ratask.delegate = (VideoActivity) activity;
                    ratask.execute();
                }
            }
        });


    }

    /**
     * Callback for the completion task; the reply is not inspected, only logged as received.
     */
    public void asyncLoginResponse(String output) {
        Log.d("registro-seen","ok");
    }


}
