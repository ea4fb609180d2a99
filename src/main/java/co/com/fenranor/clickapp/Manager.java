/*
 * A lazily created singleton that holds the context of the current screen and the playlists array.
 * updatePlaylists starts a TemasTask with that context, so setActualContext must have run first.
 * The task's onPostExecute calls back here on the main thread, where the array is refilled.
 */
package co.com.fenranor.clickapp;

import android.content.Context;

import org.json.JSONArray;

/**
 * The app's shared state: the screen now shown and the user's playlists.
 */
public class Manager implements AsyncLoginResponse {

    private static Manager instance;

    private Context actualContext;

    /** The user's playlists. Adapters keep this array, so a reload changes it in place. */
    public JSONArray playlists = new JSONArray();

    public static synchronized Manager getInstance() {
        if (instance == null)
            instance = new Manager();
        return instance;
    }

    public Context getActualContext() {
        return actualContext;
    }

    public void setActualContext(Context actualContext) {
        this.actualContext = actualContext;
    }

    /** Loads the user's playlists again from the backend. */
    public void updatePlaylists() {
        new TemasTask(actualContext).execute();
    }

    /** Takes the playlists a TemasTask loaded; a failed load keeps the ones there are. */
    @Override
    public void asyncLoginResponse(String output) {
        try {
            // Parsing comes before clearing, so "NOCONNECT" or any other non-JSON reply throws
            // before the old entries are touched.
            JSONArray loaded = new JSONArray(output);
            while (playlists.length() > 0)
                playlists.remove(0);
            for (int i = 0; i < loaded.length(); i++)
                playlists.put(loaded.get(i));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
