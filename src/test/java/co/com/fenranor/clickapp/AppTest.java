/*
 * Base for Robolectric tests that drive the real activities against the stub backend. Helpers
 * build activities with setup(), press their views as a user would, and then poll with waitFor.
 * Polling is needed because replies come from AsyncTask threads and reach the screen only once the
 * main looper runs. Started activities are read from each activity's shadow and built from their
 * intents, so a test walks from screen to screen by hand.
 */
package co.com.fenranor.clickapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.Backend;

/** Runs the app against the stub backend, with helpers that act as the user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        // Runs before every test, so a test that stops the backend does not leave it stopped for
        // the next one.
        Backend.start();
    }

    /** Fills the login screen and presses its button. */
    protected MainActivity typeLogin(String email, String empresarioId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.editText)).setText(email);
        ((EditText) main.findViewById(R.id.editText2)).setText(empresarioId);
        // The button is found as a sibling of the email field, and every Button in that parent is
        // clicked.
        ViewGroup form = (ViewGroup) main.findViewById(R.id.editText).getParent();
        for (int i = 0; i < form.getChildCount(); i++)
            if (form.getChildAt(i) instanceof Button)
                form.getChildAt(i).performClick();
        return main;
    }

    /** Logs in through the login screen and opens the topics screen it starts, past the intro video. */
    protected TemasActivity logIn(String email, String empresarioId) {
        MainActivity main = typeLogin(email, empresarioId);
        // The login reply arrives from a background thread, so the TemasActivity is started only
        // after the looper delivers it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        TemasActivity temas = topics(shadowOf(main).getNextStartedActivity());
        // Drops the intro VideoActivity that the topics screen starts, so the next activity a test
        // reads is one that the test caused.
        shadowOf(temas).clearNextStartedActivities();
        return temas;
    }

    /** Saves a session as a login would, with a token the backend did not give. */
    protected void saveSession(String email, String empresarioId) throws Exception {
        try (FileOutputStream out = context.openFileOutput("login_info", Context.MODE_PRIVATE)) {
            // The "\n\r" separators give the five lines GetTask reads: email, empty, id, empty,
            // token.
            out.write((email + "\n\r" + empresarioId + "\n\rtoken\n\r").getBytes());
        }
    }

    /** Opens the topics screen and waits until its list is shown. */
    protected TemasActivity topics(Intent intent) {
        TemasActivity temas = Robolectric.buildActivity(TemasActivity.class, intent).setup().get();
        // Waits for both the adapter and current_job, so rows can be read as soon as this returns.
        waitFor(() -> temas.tema_list_view.getAdapter() != null && "".equals(temas.current_job));
        return temas;
    }

    /** Clicks a topic and opens the media screen it starts. */
    protected MediaActivity open(TemasActivity temas, int position) {
        // Clicks by position with no row view; the id passed is the position itself.
        temas.tema_list_view.performItemClick(null, position, position);
        return started(temas, MediaActivity.class);
    }

    /** Opens the next activity that the given one started. */
    protected <T extends Activity> T started(Activity from, Class<T> type) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if a different activity was started, before trying to build it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static List<String> temaNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((Tema) list.getAdapter().getItem(i)).getTema());
        return names;
    }

    protected static List<String> titles(Activity activity, int listId) {
        ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Both media lists hold Recurso items, so videos and audios give their titles the same
            // way.
            titles.add(((Recurso) adapter.getItem(i)).getTitulo());
        }
        return titles;
    }

    /** The title of the dialog shown last, once one with a title is up. */
    protected static String dialogTitle() {
        // The dialog may come from a background reply, so this waits for one that has a title
        // view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Does not wait; call it after dialogTitle so the dialog is already up.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Lets the main looper run until the condition holds, while background tasks work. */
    protected static void waitFor(BooleanSupplier condition) {
        // Runs at most 1000 rounds of idling plus a 10 ms sleep, about ten seconds. Idling runs
        // posted work such as onPostExecute, and the sleep gives background threads time to
        // finish.
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }
}
