/*
 * Checks the login screen end to end. It covers the validation dialogs, and a login that saves
 * login_info and opens topics with a portrait intro video. It also covers refused and unreachable
 * logins, reuse of a saved session, the privacy link, and both ways to log out. The stub accepts
 * ana with 1001 and refuses her with 1002.
 */
package co.com.fenranor.clickapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.VideoView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stub.Backend;

public class LoginTest extends AppTest {

    @Test
    public void fieldsAreCheckedBeforeAnyRequest() {
        typeLogin("", "1001");
        // An empty email, an address like ana@empresa and a non-numeric id each get their own
        // dialog title.
        assertEquals("Datos inválidos", dialogTitle());
        typeLogin("ana@empresa", "1001");
        assertEquals("Email inválido", dialogTitle());
        typeLogin("ana@empresa.example", "uno");
        assertEquals("Información inválida", dialogTitle());
        // Without the reset, dialogTitle could return the dialog left from the previous attempt.
        ShadowDialog.reset();
        typeLogin("Ana.Gil@Correo-2.Empresa.example", "1001");
        assertEquals("Datos inválidos", dialogTitle());
    }

    @Test
    public void loginSavesTheSessionAndOpensTopicsWithTheIntroVideo() {
        MainActivity main = typeLogin("ana@empresa.example", "1001");
        TemasActivity temas = started(main, TemasActivity.class);
        // login_info exists by the time the topics screen has been started.
        assertTrue(new File(context.getFilesDir(), "login_info").exists());
        VideoActivity intro = started(temas, VideoActivity.class);
        // The prepared callback is fired by hand; after it, the intro screen is held in portrait.
        shadowOf((VideoView) intro.findViewById(R.id.video_fullscreen)).getOnPreparedListener().onPrepared(null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, intro.getRequestedOrientation());
    }

    @Test
    public void refusedAndUnreachableLoginsSayWhy() {
        typeLogin("ana@empresa.example", "1002");
        assertEquals("Datos inválidos", dialogTitle());
        assertEquals("Por favor verifica la información e intenta de nuevo", dialogMessage());
        // With the backend down the request throws, GetTask returns "NOCONNECT", and the screen
        // titles that as a connection error.
        Backend.stop();
        ShadowDialog.reset();
        typeLogin("ana@empresa.example", "1001");
        assertEquals("Error de conexión", dialogTitle());
    }

    @Test
    public void savedSessionGoesStraightToTopicsWhichOfflineShowsTheFixedOnes() throws Exception {
        Backend.stop();
        saveSession("ana@empresa.example", "1001");
        // A saved login_info makes MainActivity start TemasActivity at once, with no click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Offline, the topics screen still lists the five fixed topics and no playlists.
        TemasActivity temas = topics(shadowOf(main).getNextStartedActivity());
        assertEquals(Arrays.asList("Emprendizaje", "Diseño Humano", "Jóvenes Emprendedores",
                "Historias de Emprendimiento", "Favoritos"), temaNames(temas.tema_list_view));
    }

    @Test
    public void privacyLinkOpensThePolicyThatTheServerServes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.textViewpp).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The test fetches the opened URL itself, so the stub must serve the policy page.
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("Política de privacidad"));
    }

    private void assertLoggedOutTo(TemasActivity temas) {
        MainActivity main = started(temas, MainActivity.class);
        // Logging out deletes login_info but refills both fields with the last values.
        assertFalse(new File(context.getFilesDir(), "login_info").exists());
        assertEquals("ana@empresa.example", ((EditText) main.findViewById(R.id.editText)).getText().toString());
        assertEquals("1001", ((EditText) main.findViewById(R.id.editText2)).getText().toString());
    }

    @Test
    public void logOutFromTheMenuOrTheDrawerKeepsTheFieldsFilled() {
        TemasActivity temas = logIn("ana@empresa.example", "1001");
        // The logout runs once through the toolbar menu and once through the drawer; each path
        // needs a fresh login, since the first one logs out.
        shadowOf(temas).clickMenuItem(R.id.action_settings);
        assertLoggedOutTo(temas);

        temas = logIn("ana@empresa.example", "1001");
        ((NavigationView) temas.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        assertLoggedOutTo(temas);
    }
}
