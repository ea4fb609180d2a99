/*
 * Receives Firebase Cloud Messaging messages, logs the sender and any data payload, and shows the
 * body of a notification payload in an alert dialog. The dialog is built on the context that
 * Manager holds, which each MediaActivity sets in onResume. Showing it is posted through a Handler
 * created with the service, so the dialog code runs on the looper of the thread that built the
 * service.
 */
package co.com.fenranor.clickapp;

import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class Notificaciones extends FirebaseMessagingService {
    /**
     * Created at construction, so it binds to the looper of the thread that constructed the
     * service.
     */
    Handler handler = new Handler();

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Log.d("Notificaciones-from", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("Notificaciones-payload", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The context comes from Manager, set by the visible activity's onResume; a
                    // dialog needs an activity context to show.
                    AlertDialog alertDialog = new AlertDialog.Builder(Manager.getInstance().getActualContext()).create();
                    alertDialog.setTitle("Notificacion");
                    alertDialog.setMessage(remoteMessage.getNotification().getBody());

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            });
            Log.d("Notificaciones-body", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Posts instead of running directly, so the dialog is built on the handler's thread rather
     * than the messaging callback thread.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }
}
