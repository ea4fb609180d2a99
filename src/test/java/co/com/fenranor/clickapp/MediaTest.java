/*
 * Drives the media screen as luis, whose stub account has one playlist after the five fixed
 * topics. It covers likes, favourites, share links, adding to playlists, video and audio playback,
 * downloads and the playlist menu. Topic positions 0 to 4 are the fixed topics, with 4 being
 * Favoritos, and playlists start at 5. Server state is checked by reopening a topic through
 * reloaded, because the rows in hand show only what the adapter changed locally. Playback time is
 * advanced by idling the main looper.
 */
package co.com.fenranor.clickapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stub.Backend;

public class MediaTest extends AppTest {

    private static final String AUDIO_URL = "https://storage.example/audios/leccion.wav";

    private TemasActivity temas;

    @Before
    public void logInAsLuis() {
        // Luis logs in with 1002, which the stub accepts for him.
        temas = logIn("luis@empresa.example", "1002");
        // The device's player is the host's part: it is told how long the media lasts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO_URL), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // MediaInfo(3000, 0) means 3000 ms long with no preparation delay. The downloaded copy of
        // audio 2 gets the same length, so playing it behaves like the remote file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloaded(2).getPath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    private File downloaded(int audioId) {
        // Downloads are stored as the id plus ".mp3" in the files directory; audio 2 becomes 2.mp3
        // even though its source is a .wav.
        return new File(context.getFilesDir(), audioId + ".mp3");
    }

    private static View row(MediaActivity media, int listId) {
        ListView list = media.findViewById(listId);
        // Rows exist only after the list is laid out with loaded data, so this waits for the first
        // child.
        waitFor(() -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Clicks a view and waits until the loading dialog it shows is gone. */
    private static void clickAndWait(View row, int id) {
        // Clearing the record first means only a dialog opened by this click can end the wait.
        ShadowDialog.reset();
        row.findViewById(id).performClick();
        // The wait ends when there is no dialog, when it has been dismissed, or when it is an
        // AlertDialog, meaning a result dialog has replaced the loading one.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()
                || ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    private static void clickDialogItem(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        // Idling lets the item's handler finish its posted work before the next dialog is read.
        shadowOf(getMainLooper()).idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // A depth-first search that checks the view itself first and returns the first match, or
        // null.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static int background(View row, int id) {
        // Throws a ClassCastException unless the background is a plain ColorDrawable.
        return ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
    }

    private Recurso reloaded(int position, int listId) {
        // Opens the topic again, so the first row comes fresh from the server rather than from the
        // adapter the test clicked.
        return (Recurso) ((ListView) open(temas, position).findViewById(listId)).getAdapter().getItem(0);
    }

    @Test
    public void likesChangeTheRowAtOnceAndReachTheServer() {
        MediaActivity media = open(temas, 0);
        View video = row(media, R.id.videos);
        // Luis's first video in topic 0 starts unliked at 3 likes; the click shows 4 and paints
        // the button in the accent colour.
        clickAndWait(video, R.id.imageButton);
        assertEquals("4", text(video, R.id.textView5));
        assertEquals(context.getResources().getColor(R.color.colorAccent), background(video, R.id.imageButton));
        View audio = row(media, R.id.audios);
        clickAndWait(audio, R.id.imageButton);
        assertEquals("2", text(audio, R.id.textView5));
        // Reloading shows that both counts were stored by the server and not only shown on screen.
        assertEquals(4, reloaded(0, R.id.videos).getLikes());
        assertEquals(2, reloaded(0, R.id.audios).getLikes());

        // A second click on the same row undoes the like: the count goes from 4 back to 3, the
        // button turns to the primary colour, and liked is false after a reload.
        clickAndWait(video, R.id.imageButton);
        assertEquals("3", text(video, R.id.textView5));
        assertEquals(context.getResources().getColor(R.color.colorPrimary), background(video, R.id.imageButton));
        assertFalse(reloaded(0, R.id.videos).isLiked());
    }

    @Test
    public void favouriteShowsUnderFavoritos() {
        // switch1 marks the first audio of topic 0 as a favourite; position 4, Favoritos, then
        // holds only that audio.
        clickAndWait(row(open(temas, 0), R.id.audios), R.id.switch1);
        assertEquals(Collections.singletonList("Ideas de negocio"), titles(open(temas, 4), R.id.audios));
    }

    @Test
    public void sharedResourceLinkServesOnce() throws Exception {
        MediaActivity media = open(temas, 0);
        // imageButton3 asks for a one-time link through CompartirTask; a dialog naming the
        // sender's email is shown, and a share chooser is started.
        clickAndWait(row(media, R.id.videos), R.id.imageButton3);
        assertEquals("Compartir contenido", dialogTitle());
        assertTrue(dialogMessage().endsWith("luis@empresa.example"));
        Intent chooser = shadowOf(media).getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT, and that intent's text is the link.
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
        // The first visit gets 200 and the second 410, so the link serves only once.
        assertEquals(410, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
    }

    @Test
    public void resourcesGoToAnExistingOrANewPlaylist() {
        MediaActivity media = open(temas, 1);
        // imageButton4 lists the user's playlists followed by an entry to create a new one; with
        // one playlist, that entry sits at position 1.
        row(media, R.id.videos).findViewById(R.id.imageButton4).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("[+] Crear nueva playlist", choice.getListView().getAdapter().getItem(1).toString());
        // Item 0 adds the first video of topic 1 to the existing playlist.
        clickDialogItem(0);
        assertEquals("Recurso añadido", dialogTitle());

        View audio = row(media, R.id.audios);
        audio.findViewById(R.id.imageButton4).performClick();
        clickDialogItem(1);
        Dialog naming = ShadowDialog.getLatestDialog();
        // A name made only of spaces is rejected like an empty one.
        find(naming.getWindow().getDecorView(), EditText.class).setText("  ");
        ((AlertDialog) naming).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Nombre inválido", dialogTitle());

        audio.findViewById(R.id.imageButton4).performClick();
        clickDialogItem(1);
        naming = ShadowDialog.getLatestDialog();
        find(naming.getWindow().getDecorView(), EditText.class).setText("Mis audios");
        // Reset here so dialogTitle waits for the dialog this click causes, not for the naming
        // dialog.
        ShadowDialog.reset();
        ((AlertDialog) naming).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Recurso añadido", dialogTitle());
        // The new playlist reaches Manager once its reload is delivered, making two in all.
        waitFor(() -> Manager.getInstance().playlists.length() == 2);

        // The end of the track, after the addition, is reported as no second addition
        ShadowDialog.reset();
        audio.findViewById(R.id.ButtonPlayStop).performClick();
        // Three seconds is the registered 3000 ms length, so the track reaches its end.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> reloaded(1, R.id.audios).isSeen());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog instanceof AlertDialog);

        // A fresh topics screen lists both playlists: position 5 is the existing one, now with two
        // videos, and 6 is the new one with the audio.
        TemasActivity back = topics(new Intent(context, TemasActivity.class));
        assertEquals(Arrays.asList("Primeros pasos", "Tu diseño"), titles(open(back, 5), R.id.videos));
        assertEquals(Collections.singletonList("Energía y trabajo"), titles(open(back, 6), R.id.audios));
    }

    @Test
    public void videoPlaysFromItsRowAndCountsAsSeen() {
        MediaActivity media = open(temas, 0);
        // Clicking the thumbnail starts VideoActivity, which shows a loading dialog until the
        // video is prepared.
        row(media, R.id.videos).findViewById(R.id.imageView).performClick();
        VideoActivity video = started(media, VideoActivity.class);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        VideoView view = video.findViewById(R.id.video_fullscreen);
        // Firing the prepared callback by hand closes the dialog, turns the screen to landscape
        // and starts playback.
        shadowOf(view).getOnPreparedListener().onPrepared(null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
        assertTrue(view.isPlaying());
        // Completion marks the video as seen, which shows only after the topic is reopened.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        waitFor(() -> reloaded(0, R.id.videos).isSeen());
        video.findViewById(R.id.fab).performClick();
        assertTrue(video.isFinishing());
    }

    @Test
    public void audioPlaysPausesFollowsTheBarAndCountsAsSeen() {
        View audio = row(open(temas, 0), R.id.audios);
        Button button = audio.findViewById(R.id.ButtonPlayStop);
        SeekBar bar = audio.findViewById(R.id.SeekBar01);
        button.performClick();
        assertEquals(context.getString(R.string.pause_str), button.getText().toString());
        // 1500 ms of looper time lets the bar updates run. The bar's max becomes the 3000 ms
        // length, and checking only that progress passed 1000 leaves room for the update interval.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3000, bar.getMax());
        assertTrue(bar.getProgress() >= 1000);
        button.performClick();
        assertEquals(context.getString(R.string.play_str), button.getText().toString());

        button.performClick();
        // Resuming and running past the end returns the label to play and marks the audio as seen
        // on the server.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(context.getString(R.string.play_str), button.getText().toString());
        waitFor(() -> reloaded(0, R.id.audios).isSeen());
    }

    @Test
    public void downloadedAudioIsStoredPlayedAndDeleted() {
        MediaActivity media = open(temas, 0);
        View audio = row(media, R.id.audios);
        // switch4 downloads the audio behind a progress dialog that closes when the work ends.
        audio.findViewById(R.id.switch4).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
        // The stored file has the same length as the stub's source file.
        assertEquals(new File("stubs/audios/leccion.wav").length(), downloaded(2).length());
        audio.findViewById(R.id.ButtonPlayStop).performClick();
        AudiosAdapter adapter = (AudiosAdapter) ((ListView) media.findViewById(R.id.audios)).getAdapter();
        // Once the audio is downloaded, the player reads the local file instead of the remote
        // link.
        assertEquals(DataSource.toDataSource(downloaded(2).getPath()), shadowOf(adapter.mPlayer).getDataSource());
        audio.findViewById(R.id.switch4).performClick();
        assertFalse(downloaded(2).exists());

        // With the backend down the download fails: the dialog closes, the box is unchecked again,
        // and no file is left.
        Backend.stop();
        CheckBox box = audio.findViewById(R.id.switch4);
        box.performClick();
        Dialog failing = ShadowDialog.getLatestDialog();
        waitFor(() -> !failing.isShowing());
        assertFalse(box.isChecked());
        assertFalse(downloaded(2).exists());
    }

    @Test
    public void playingAnotherAudioReleasesThePlayerOfTheFirst() {
        ((SearchView) temas.findViewById(R.id.buscador)).setQuery("a", true);
        MediaActivity media = started(temas, MediaActivity.class);
        ListView list = media.findViewById(R.id.audios);
        row(media, R.id.audios).findViewById(R.id.ButtonPlayStop).performClick();
        AudiosAdapter adapter = (AudiosAdapter) list.getAdapter();
        MediaPlayer first = adapter.mPlayer;
        // getView builds the second row directly, so its button works even if only one row is laid
        // out.
        adapter.getView(1, null, list).findViewById(R.id.ButtonPlayStop).performClick();
        // Starting a second audio releases the first player, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void onlyPlaylistsAreSharedAndDeletedFromTheirMenu() {
        MediaActivity topic = open(temas, 0);
        // Idling lets the toolbar menu be set up before its items are read.
        shadowOf(getMainLooper()).idle();
        assertFalse(((Toolbar) topic.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share_playlist).isVisible());

        MediaActivity playlist = open(temas, 5);
        shadowOf(getMainLooper()).idle();
        assertTrue(((Toolbar) playlist.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete_playlist).isVisible());
        shadowOf(playlist).clickMenuItem(R.id.share_playlist);
        Intent chooser = shadowOf(playlist).getNextStartedActivity();
        // For luis's playlist, the shared text is this app link.
        assertEquals("http://media-portal.example/app/1",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Deleting returns to topics. The wait holds until Manager has no playlists and the list
        // shows only the five fixed topics.
        shadowOf(playlist).clickMenuItem(R.id.delete_playlist);
        TemasActivity back = started(playlist, TemasActivity.class);
        waitFor(() -> Manager.getInstance().playlists.length() == 0 && back.tema_list_view.getAdapter() != null
                && back.tema_list_view.getAdapter().getCount() == 5);
    }

    @Test
    public void backItemStopsTheAudioAndCloses() {
        MediaActivity media = open(temas, 0);
        row(media, R.id.audios).findViewById(R.id.ButtonPlayStop).performClick();
        AudiosAdapter adapter = (AudiosAdapter) ((ListView) media.findViewById(R.id.audios)).getAdapter();
        assertTrue(adapter.mPlayer.isPlaying());
        // action_settings is the back item here: it stops the player and finishes the screen.
        shadowOf(media).clickMenuItem(R.id.action_settings);
        assertFalse(adapter.mPlayer.isPlaying());
        assertTrue(media.isFinishing());
    }
}
