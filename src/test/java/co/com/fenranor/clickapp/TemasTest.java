/*
 * Robolectric tests of the topics screen, TemasActivity, run against the stub Backend after
 * logging in through the helpers inherited from AppTest. They cover the order of the topic list,
 * the unseen counts on fixed topics, opening topics, favourites, playlists and searches in
 * MediaActivity, and importing a playlist from a shared link. mark sends one resource action and
 * waits for its reply. startedBy and join let a test catch the background threads that a step
 * starts, hold them against the backend's lock, and then finish them along with what they post to
 * the main looper.
 */
package co.com.fenranor.clickapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stub.Backend;

public class TemasTest extends AppTest {

    /**
     * Runs one RecursoActionTask for the resource and action type with the value true, and blocks
     * until its delegate gets a non-null result; a null result leaves done false, so how that ends
     * is up to waitFor.
     */
    private void mark(int recursoId, int tipo) {
        final boolean[] done = {false};
        RecursoActionTask task = new RecursoActionTask(recursoId, tipo, true, context);
        task.delegate = output -> done[0] = output != null;
        task.execute();
        waitFor(() -> done[0]);
    }

    /** The threads that a step starts. */
    private static Set<Thread> startedBy(Runnable step) {
        // Compares two snapshots of live threads. A thread that the step starts and that has
        // already ended by the second snapshot is not returned, and a thread that other code
        // starts in the meantime is.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        step.run();
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        return started;
    }

    /** Waits for the threads to end, then runs what they posted to the main looper. */
    private static void join(Set<Thread> threads) throws InterruptedException {
        // Each thread gets up to 10 seconds; idle then runs the main-looper work they posted.
        for (Thread thread : threads)
            thread.join(10000);
        shadowOf(getMainLooper()).idle();
    }

    private static String title(MediaActivity media) {
        return ((Toolbar) media.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void topicsListTheUsersPlaylistsAfterTheFixedOnesAndFavourites() {
        TemasActivity temas = logIn("luis@empresa.example", "1002");
        // Later tests rely on these positions: 0 is Emprendizaje, 4 Favoritos and 5 the user's
        // playlist Para empezar.
        assertEquals(Arrays.asList("Emprendizaje", "Diseño Humano", "Jóvenes Emprendedores",
                "Historias de Emprendimiento", "Favoritos", "Para empezar"), temaNames(temas.tema_list_view));
        assertEquals("luis@empresa.example",
                ((TextView) temas.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void fixedTopicCountsWhatTheUserHasNotSeen() {
        TemasActivity temas = logIn("ana@empresa.example", "1001");
        // Row 0 is Emprendizaje; its count arrives asynchronously, hence the wait for non-empty
        // text.
        TextView extra = temas.tema_list_view.getChildAt(0).findViewById(R.id.extra_tema_txt);
        waitFor(() -> extra.getText().length() > 0);
        assertEquals("2", extra.getText().toString());

        // In the stub backend, tipo 1 records resource 1 as seen by this user, so a fresh topics
        // screen must count one fewer.
        mark(1, 1);
        TemasActivity again = topics(new Intent(context, TemasActivity.class));
        TextView extraAgain = again.tema_list_view.getChildAt(0).findViewById(R.id.extra_tema_txt);
        waitFor(() -> extraAgain.getText().length() > 0);
        assertEquals("1", extraAgain.getText().toString());
    }

    @Test
    public void aRecycledRowGetsNoCountOfTheTopicItShowedBefore() throws Exception {
        Backend backend = Backend.start();
        typeLogin("ana@empresa.example", "1001");
        waitFor(() -> context.getFileStreamPath("login_info").exists());
        TemasActivity temas = Robolectric.buildActivity(TemasActivity.class).create().get();
        TemasAdapter adapter = new TemasAdapter(temas, temas.temas);
        View[] row = new View[1];
        Set<Thread> counting;
        // Backend.handle is synchronized on the backend, so holding its monitor stalls every
        // request until this block ends.
        synchronized (backend) {
            // Emprendizaje's count waits for the backend while the row is recycled for Favoritos
            counting = startedBy(() -> row[0] = adapter.getView(0, null, temas.tema_list_view));
            // Recycling row 0's view for position 4 runs to the end inside the block, before
            // Emprendizaje's count can be answered.
            join(startedBy(() -> adapter.getView(4, row[0], temas.tema_list_view)));
        }
        // Leaving the block lets the stalled count finish; the row must stay blank because it now
        // shows Favoritos.
        join(counting);
        assertEquals("", ((TextView) row[0].findViewById(R.id.extra_tema_txt)).getText().toString());
    }

    @Test
    public void topicsFavouritesAndPlaylistsOpenTheirVideosAndAudios() {
        TemasActivity temas = logIn("luis@empresa.example", "1002");
        MediaActivity media = open(temas, 0);
        assertEquals("Temas > Emprendizaje", title(media));
        assertEquals(Collections.singletonList("Primeros pasos"), titles(media, R.id.videos));
        assertEquals(Collections.singletonList("Ideas de negocio"), titles(media, R.id.audios));

        // In the stub, tipo 3 favourites resource 8, and category 0 lists only favourites, so
        // Favoritos shows just that audio.
        mark(8, 3);
        media = open(temas, 4);
        assertEquals("Temas > Favoritos", title(media));
        assertEquals(Collections.emptyList(), titles(media, R.id.videos));
        assertEquals(Collections.singletonList("De la idea a la tienda"), titles(media, R.id.audios));

        // The user's playlist at position 5 holds the same two resources as Emprendizaje.
        media = open(temas, 5);
        assertEquals("Temas > Para empezar", title(media));
        assertEquals(Collections.singletonList("Primeros pasos"), titles(media, R.id.videos));
        assertEquals(Collections.singletonList("Ideas de negocio"), titles(media, R.id.audios));
    }

    @Test
    public void searchOpensWhatMatchesTitleAuthorOrDescription() {
        TemasActivity temas = logIn("ana@empresa.example", "1001");
        ((SearchView) temas.findViewById(R.id.buscador)).setQuery("PAZ", true);
        MediaActivity media = started(temas, MediaActivity.class);
        assertEquals("Temas > Busq.: PAZ", title(media));
        assertEquals(Collections.singletonList("Emprender joven"), titles(media, R.id.videos));
        assertEquals(Collections.singletonList("Primer cliente"), titles(media, R.id.audios));
    }

    private static Intent link(int playlistId) {
        // Shared playlist links end with the playlist id after /app/.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://media-portal.example/app/" + playlistId));
    }

    @Test
    public void sharedPlaylistLinkImportsThePlaylistOrShowsTheServersError() {
        logIn("ana@empresa.example", "1001");
        TemasActivity temas = Robolectric.buildActivity(TemasActivity.class, link(1)).setup().get();
        assertEquals("Playlist cargado", dialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> temas.tema_list_view.getAdapter().getCount() == 6);
        assertEquals("Para empezar", temaNames(temas.tema_list_view).get(5));

        ShadowDialog.reset();
        // Playlist 99 is not in the stub data, so the import reply carries the errors field, which
        // appears as the dialog message.
        Robolectric.buildActivity(TemasActivity.class, link(99)).setup();
        assertEquals("Error al cargar Playlist", dialogTitle());
        assertEquals("El playlist no existe", dialogMessage());

        // A non-numeric id is passed with nothing asserted afterwards, so the test only needs this
        // call to complete.
        topics(new Intent(Intent.ACTION_VIEW, Uri.parse("http://media-portal.example/app/uno")));
    }

    @Test
    public void sharedPlaylistRefusedByTheServerIsNotShownAsLoaded() throws Exception {
        logIn("ana@empresa.example", "1001");
        CountDownLatch hold = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in the order they are submitted; this first
        // task blocks it on the latch, so the tasks queued during setup wait behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        Robolectric.buildActivity(TemasActivity.class, link(1)).setup();
        // The session ends on the server after the topics load and before the import
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                // Backend.start() lays the data anew and clears the issued tokens, so the stub no
                // longer accepts the token the app holds.
                Backend.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Releasing the latch lets the queued tasks run in their order.
        hold.countDown();
        assertEquals("No se puede cargar playlist", dialogTitle());
    }

    @Test
    public void sharedPlaylistLinkAsksToLogInFirst() {
        // No logIn precedes this, so the link must lead to MainActivity and a login prompt.
        TemasActivity temas = Robolectric.buildActivity(TemasActivity.class, link(1)).setup().get();
        started(temas, MainActivity.class);
        assertEquals("Inicia sesión", dialogTitle());
    }

    @Test
    public void staticTopicsScreenListsTheFixedTopicsWithTheirDescriptions() {
        ListView list = Robolectric.buildActivity(TemasUnusedActivity.class).setup().get().findViewById(R.id.temas);
        // Only the four fixed topics appear, with no favourites or playlists; item 3 is Historias
        // de Emprendimiento.
        assertEquals(Arrays.asList("Emprendizaje", "Diseño Humano", "Jóvenes Emprendedores",
                "Historias de Emprendimiento"), temaNames(list));
        assertEquals("Emprendedores cuentan su experiencia", ((Tema) list.getAdapter().getItem(3)).getDescripcion());
    }
}
