/*
 * Shows the media of one tema in a three-page tabbed pager, with a toolbar menu to go back, share
 * the playlist or delete it. onCreate copies the tema name, id and JSON resource list from the
 * launching intent into static fields, because the static PlaceholderFragment pages read them when
 * they build their lists. Page 2 lists the entries whose tipo is 2 as audios, and pages 1 and 3
 * list the tipo 1 entries as videos. Playback is tracked through a static MediaPlayer and the
 * audio list's adapter, and stopAudio halts both. Delete runs a background task that reports back
 * through asyncLoginResponse.
 */
package co.com.fenranor.clickapp;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaActivity extends AppCompatActivity implements AsyncLoginResponse{

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    /**
     * Raw JSON array of resources from the intent, kept static so the static PlaceholderFragment
     * can parse it in onCreateView.
     */
    private static String jsonData;
    /**
     * Tema name from the intent; the fragments compare it with "Emprendizaje" to pick the picture
     * array for videos.
     */
    private static String currentTema;
    /**
     * Player handed in through setMediaPlayer and stopped by stopAudio; static, so it is shared
     * across instances of this activity.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Tema id from the intent; a value of 0 or less hides the share and delete menu items.
     */
    private static int temaId;
    /**
     * Set when page 2 builds its view; stopAudio reaches the audio adapter through it.
     */
    static ListView audio_list_view;
    /**
     * Created by displayLoading and dismissed by hideLoading once the delete task calls back.
     */
    CargandoDialog cargandoDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The player field is static, so it is cleared here so stopAudio does not act on a player
        // left by an earlier instance.
        mediaPlayer=null;
        setContentView(R.layout.activity_media);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);


        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // These two listeners keep the tabs and the pager in step both ways: swiping selects the
        // tab, and tapping a tab moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
        Intent intent = getIntent();
        String message = intent.getStringExtra(MainActivity.EXTRA_MESSAGE);
        // A missing TEMA_ID extra gives 0, which onPrepareOptionsMenu treats as having no
        // playlist.
        int message_tema_id = intent.getIntExtra(MainActivity.TEMA_ID,0);
        String message_json_data = intent.getStringExtra(MainActivity.JSON_DATA);
        myToolbar.setTitle("Temas > "+message);
        // The fragments read these statics in onCreateView, so they must hold this tema's values
        // before the pages build their views.
        currentTema=message;
        temaId=message_tema_id;
        jsonData=message_json_data;
        Log.d("temaId", String.valueOf(temaId));

    }

    @Override
    protected void onResume() {
        super.onResume();
        Manager.getInstance().setActualContext(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_media, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
        // For example, an intent without TEMA_ID leaves temaId at 0, so share and delete are
        // hidden and only the other items stay visible.
        if(temaId<=0){
            menu.findItem(R.id.share_playlist).setVisible(false);
            menu.findItem(R.id.delete_playlist).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // This item acts as back: audio is stopped before finish so playback does not go on after
        // the screen closes.
        if (id == R.id.action_settings) {
            Log.d("back clicked", "ok");
            stopAudio();
            finish();
            return true;
        }
        else if(id == R.id.share_playlist){
            Log.d("share clicked", "ok");
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Descarga este playlist en Click");
            // The shared text is a link ending in the tema id, so the receiver can reach the same
            // playlist.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://media-portal.example/app/"+String.valueOf(temaId));
            startActivity(Intent.createChooser(sharingIntent, "Compartir con"));
            return true;
        }
        else if(id == R.id.delete_playlist){
            Log.d("delete clicked", "ok");
            // The dialog is shown before the task starts; asyncLoginResponse dismisses it when the
            // task finishes.
            displayLoading();
            DeletePlaylistTask ctask = new DeletePlaylistTask(temaId, this);
            // The delegate must be set before execute, because the task's result is delivered to
            // it.
            ctask.delegate=this;
            ctask.execute();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The framework recreates fragments through this empty public constructor; the section
         * number travels in the arguments, not in fields.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number goes into the arguments bundle, so it survives when the framework
            // recreates the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Only an exact, case-sensitive match selects the Emprendizaje picture array; any
            // other tema uses the diseno array.
            boolean emprendizaje= currentTema.contentEquals("Emprendizaje");
            View rootView;
            // getItem passes position+1, so section 2 is the middle tab and shows audios; sections
            // 1 and 3 both show videos.
            if(getArguments().getInt(ARG_SECTION_NUMBER)==2){
                rootView = inflater.inflate(R.layout.audios, container, false);
                List<Audio> audios = new ArrayList<>();
                try {

                    Log.d("ahora", jsonData);
                    // Bad JSON or a missing key throws and lands in the catch below, which leaves
                    // the inflated layout without an adapter.
                    JSONArray recursos = new JSONArray(jsonData);
                    for(int i = 0; i< recursos.length();i++){
                        JSONObject jsonobject = recursos.getJSONObject(i);
                        int id =jsonobject.getInt("id");
                        String titulo = jsonobject.getString("titulo");
                        String autor = jsonobject.getString("autor");
                        String link = jsonobject.getString("link");
                        String descripcion= jsonobject.getString("descripcion");
                        int tipo= jsonobject.getInt("tipo");
                        int reproducciones = jsonobject.getInt("reproducciones");
                        int likes = jsonobject.getInt("likes");
                        JSONObject user_info = jsonobject.getJSONObject("user_info");
                        // The user_info flags arrive as ints; any nonzero value counts as true, so
                        // 0 is false and 1 or 2 are true.
                        boolean seen = (user_info.getInt("seen")!=0);
                        boolean liked = (user_info.getInt("liked")!=0);
                        boolean favorited = (user_info.getInt("favorited")!=0);
                        // Only entries with tipo 2 become audios; all other entries are skipped on
                        // this page.
                        if(tipo==2) {
                            Audio audio = new Audio(id, titulo, descripcion, autor, link, likes, reproducciones, seen, liked, favorited);
                            audios.add(audio);
                        }
                    }
                    // Stored in the static field so the activity's stopAudio can reach this list's
                    // adapter.
                    audio_list_view = (ListView) rootView.findViewById(R.id.audios);
                    AudiosAdapter adapter = new AudiosAdapter(getActivity(),audios);
                    audio_list_view.setAdapter(adapter);
                } catch (Exception e) {
                    Log.d("exception", "audio");
                    e.printStackTrace();
                }
            }
            else {
                rootView = inflater.inflate(R.layout.videos, container, false);
                List<Video> videos = new ArrayList<>();
                TypedArray videos_pics;
                Resources resources = getResources();


                try {
                    // obtainTypedArray returns an array that has to be handed back with recycle,
                    // done after the loop.
                    if(emprendizaje)
                        videos_pics = resources.obtainTypedArray(R.array.emprendizaje_videos_pics); //videos_pics es un array de opciones de imagenes
                    else
                        videos_pics = resources.obtainTypedArray(R.array.diseno_videos_pics);

                    Log.d("ahora", jsonData);
                    JSONArray recursos = new JSONArray(jsonData);
                    for(int i = 0; i< recursos.length();i++){
                        JSONObject jsonobject = recursos.getJSONObject(i);
                        int id =jsonobject.getInt("id");
                        String titulo = jsonobject.getString("titulo");
                        String autor = jsonobject.getString("autor");
                        String link = jsonobject.getString("link");
                        String descripcion= jsonobject.getString("descripcion");
                        int tipo= jsonobject.getInt("tipo");
                        int reproducciones = jsonobject.getInt("reproducciones");
                        int likes = jsonobject.getInt("likes");
                        JSONObject user_info = jsonobject.getJSONObject("user_info");
                        boolean seen = (user_info.getInt("seen")!=0);
                        boolean liked = (user_info.getInt("liked")!=0);
                        boolean favorited = (user_info.getInt("favorited")!=0);
                        // Only entries with tipo 1 become videos; all other entries are skipped on
                        // these pages.
                        if(tipo==1) {
                            Log.d("resourceID", String.valueOf(videos_pics.getResourceId(i, -1)));
                            Video video = new Video(id, titulo, descripcion, autor, link, videos_pics.getResourceId(0, -1), likes, reproducciones, seen, liked, favorited);
                            videos.add(video);
                        }
                    }
                    // Returns the typed array to the resources once the pictures have been read.
                    videos_pics.recycle();


                    ListView video_list_view = (ListView) rootView.findViewById(R.id.videos);
                    VideosAdapter adapter = new VideosAdapter(getActivity(),videos);
                    video_list_view.setAdapter(adapter);
                } catch (Exception e) {
                    Log.d("exception", "video");
                    e.printStackTrace();
                }
            }
            // The view is returned even when parsing failed, so the tab shows its layout with an
            // empty list.
            return rootView;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Pager positions 0, 1 and 2 become sections 1, 2 and 3.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class).
            return PlaceholderFragment.newInstance(position+1);
        }

        /**
         * Three pages: sections 1 and 3 hold videos and section 2 holds audios.
         */
        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }
    }
    /**
     * Callback from DeletePlaylistTask, set as delegate in onOptionsItemSelected; the output is
     * ignored, the loading dialog closed, TemasActivity opened and Manager asked to refresh the
     * playlists.
     */
    @Override
    public void asyncLoginResponse(String output){
        hideLoading();
        Intent intent = new Intent(this,TemasActivity.class);
        startActivity(intent);
        Manager.getInstance().updatePlaylists();




    }

    /**
     * Opens VideoActivity with the link under EXTRA_MESSAGE and the resource id under RECURSO_ID.
     */
    public void viewVideo(String link, int video_id){
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra(MainActivity.EXTRA_MESSAGE, link);
        intent.putExtra(MainActivity.RECURSO_ID, video_id);
        startActivity(intent);
    }

    /**
     * Stopping audio here ends playback whenever the activity is no longer visible.
     */
    @Override
    protected void onStop(){
        stopAudio();
        super.onStop();
    }

    /**
     * The shared player is stopped only if it is playing, then the audio adapter is asked to stop
     * its own player; any exception, such as audio_list_view still being null because page 2 never
     * built its view, is caught and printed.
     */
    public void stopAudio(){
        try {
            Log.d("terminando", "ok");
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                Log.d("stopping", "ok");
                mediaPlayer.stop();
            }

            AudiosAdapter adapter = (AudiosAdapter) audio_list_view.getAdapter();
            adapter.stopMediaPlayer();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Each call makes a new dialog and replaces the field, so hideLoading dismisses only the
     * latest one.
     */
    public void displayLoading(){
        FragmentManager fm = getSupportFragmentManager();
        cargandoDialog = new CargandoDialog();
        cargandoDialog.show(fm, "cargando_video");
        Log.d("cargandoTema", "iniciado");
    }

    /**
     * The null check covers a callback that arrives without displayLoading having run.
     */
    public void hideLoading(){
        if(cargandoDialog!=null)
            cargandoDialog.dismiss();
    }

    /**
     * Records the active player so stopAudio can stop it on back or in onStop.
     */
    public void setMediaPlayer(MediaPlayer mp){
        mediaPlayer = mp;
    }
}
