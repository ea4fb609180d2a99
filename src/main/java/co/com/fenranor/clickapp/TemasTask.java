/*
 * Fetches the playlists with the saved session and hands the reply to Manager before any delegate
 * sees it.
 */
package co.com.fenranor.clickapp;

import android.content.Context;

/**
 * Loads the user's playlists, a JSON array of {id, nombre, descripcion}, and keeps them in Manager.
 */
public class TemasTask extends GetTask {

    public TemasTask(Context context) {
        // The trailing "?" lets GetTask append "&email=..." as the first parameters.
        super(context, "https://" + MainActivity.SERVER_URL + "/playlists.json?");
    }

    @Override
    protected void onPostExecute(String result) {
        Manager.getInstance().asyncLoginResponse(result);
        super.onPostExecute(result);
    }
}
