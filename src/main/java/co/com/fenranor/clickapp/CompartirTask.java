/*
 * A GetTask for one resource's share link; the context lets GetTask append the saved session after
 * recurso_id.
 */
package co.com.fenranor.clickapp;

import android.content.Context;

/**
 * Asks for a link to a resource that can be visited once; the reply is {"link": url}.
 */
public class CompartirTask extends GetTask {

    public CompartirTask(int recurso_id, Context context) {
        super(context, "https://media-portal.example/compartir?recurso_id=" + recurso_id);
    }
}
