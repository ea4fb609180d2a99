/*
 * Delivers a push message to the Notificaciones service while a media screen is open. It checks
 * that the message body appears in a dialog built on that screen.
 */
package co.com.fenranor.clickapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class NotificacionesTest extends AppTest {

    @Test
    public void notificationBodyShowsOnTheScreenNowShown() {
        MediaActivity media = open(logIn("ana@empresa.example", "1001"), 0);
        Bundle message = new Bundle();
        // RemoteMessage reads its notification from keys in this form; gcm.n.e set to 1 marks one
        // as present.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.body", "Nuevo video en Emprendizaje");
        Robolectric.buildService(Notificaciones.class).create().get().onMessageReceived(new RemoteMessage(message));
        // Idling runs any work the service posted to the main thread before the dialog is read.
        shadowOf(getMainLooper()).idle();

        assertEquals("Notificacion", dialogTitle());
        assertEquals("Nuevo video en Emprendizaje", dialogMessage());
        Context owner = ShadowDialog.getLatestDialog().getContext();
        // A dialog's context may be a wrapper, so base contexts are followed until an activity
        // appears; it must be the media screen that was opened.
        while (owner instanceof ContextWrapper && !(owner instanceof MediaActivity))
            owner = ((ContextWrapper) owner).getBaseContext();
        assertSame(media, owner);
    }
}
