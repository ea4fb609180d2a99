/*
 * Shows the list of topics. A fixed set is built from resource arrays with negative ids, a
 * "Favoritos" entry has id 0, and server topics with positive ids are reloaded by TemasTask on
 * every onResume. Every background task reports through the single asyncLoginResponse callback,
 * and current_job tells it which task is answering: "loading_temas", "external_playlist", or
 * anything else for a topic or search load from CargarTemaTask. A numeric deep link caught in
 * onNewIntent waits in taskPending until the topic reload has finished. Each task start shows a
 * CargandoDialog that the callback dismisses, so every task needs exactly one dialog.
 */
package co.com.fenranor.clickapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemasActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,AdapterView.OnItemClickListener, AsyncLoginResponse, SearchView.OnQueryTextListener {

    ListView tema_list_view;
    /**
     * The same list object is handed to TemasAdapter, so the removals and additions in
     * asyncLoginResponse change what the adapter shows once a new adapter is set.
     */
    List<Tema> temas;
    String[] temas_txts, descriptions, extras;
    /**
     * Stays open after onCreate because asyncLoginResponse still reads picture index 5 from it for
     * each server topic.
     */
    TypedArray temas_pics;
    /**
     * tema and tema_id are set by a row click or a search, then read by the thread in
     * asyncLoginResponse that opens MediaActivity.
     */
    String tema;
    int tema_id;
    SearchView simpleSearchView;


    /**
     * Replaced each time a task starts; asyncLoginResponse dismisses whichever dialog is current,
     * so two overlapping tasks would leave the first dialog showing.
     */
    CargandoDialog cargandoDialog;
    /**
     * Routes the next asyncLoginResponse call; it must be set before a task executes, and "" makes
     * the next result count as a topic or search load.
     */
    String current_job;
    /**
     * Digits from a deep link, or "" for nothing pending; it must never be null because
     * asyncLoginResponse calls equals on it.
     */
    String taskPending="";


@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Deep-link handling runs before the layout exists; it only reads files and may start
    // MainActivity, and any taskPending it sets is used after the first topic load in onResume.
    onNewIntent(getIntent());

    Intent intent = getIntent();
    // Non-null only when the launching intent carries IS_FIRST_APPEARANCE, which starts the intro
    // video at the end of onCreate.
    String isFirst = intent.getStringExtra(MainActivity.IS_FIRST_APPEARANCE);

    setContentView(R.layout.activity_recursos);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Snackbar.make(view, "Info adicional en www.videoportal.example", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    });
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawer.addDrawerListener(toggle);
    toggle.syncState();

    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

    // The first line of login_info is the email shown in the drawer header; if the file is missing
    // or unreadable, the header shows the generic welcome text instead.
    try {
        String FILENAME = "login_info";
        FileInputStream fis = openFileInput(FILENAME);
        DataInputStream in = new DataInputStream(fis);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String email = br.readLine();

        in.close();
        Log.i("Email-nav", email);

        View headerView = navigationView.getHeaderView(0);
        TextView emailTxt = (TextView)headerView.findViewById(R.id.textView);
        emailTxt.setText(email);
    } catch (Exception e) {
        e.printStackTrace();
        View headerView = navigationView.getHeaderView(0);
        TextView emailTxt = (TextView)headerView.findViewById(R.id.textView);
        emailTxt.setText("Bienvenido a Click");
    }

    navigationView.setNavigationItemSelectedListener(this);
    temas = new ArrayList<Tema>();
    temas_txts = getResources().getStringArray(R.array.temas);
    temas_pics = getResources().obtainTypedArray(R.array.pics_temas);
    descriptions = getResources().getStringArray(R.array.descripcion_temas);
    extras = getResources().getStringArray(R.array.extra_temas);
    // Built-in topics get ids -1, -2, ... (index 0 gives -1, index 3 gives -4); the descriptions,
    // extras and picture arrays must be at least as long as temas_txts.
    for (int i = 0; i < temas_txts.length; i++) {
        // The negative id is what keeps these topics through every server reload and what makes
        // TemasAdapter fetch a new-item count for them.
        Tema tema = new Tema(temas_txts[i], temas_pics.getResourceId(i, -1),
                descriptions[i], extras[i], (i+1)*-1);
        temas.add(tema);
    }

    // Id 0 is neither removed on reload (only positive ids are) nor given a count by TemasAdapter
    // (only negative ids are); it reuses the picture at index 4.
    Tema tema_fav = new Tema("Favoritos", temas_pics.getResourceId(4, -1),
            "Mis favoritos", "", 0);
    temas.add(tema_fav);

    tema_list_view = (ListView) findViewById(R.id.temas);
    simpleSearchView = (SearchView) findViewById(R.id.buscador); // inititate a search view
    simpleSearchView.setOnQueryTextListener(this);

    // On first appearance the intro video opens in portrait on top of this screen.
    if (isFirst != null)
    {
        Intent intentVid = new Intent(this, VideoActivity.class);
        String message = "https://s3.amazonaws.com/videoportal/videos/intro_Vertical_Final.mp4";
        intentVid.putExtra(MainActivity.EXTRA_MESSAGE, message);
        intentVid.putExtra(MainActivity.ORIENTATION, "portrait");
        startActivity(intentVid);
    }
}

@Override
protected void onResume() {
    super.onResume();
    // Registers this activity as Manager's actual context every time it comes to the front.
    Manager.getInstance().setActualContext(this);

    simpleSearchView.clearFocus();

    // Reload the temas in the background
    current_job = "loading_temas";
    TemasTask temasTask = new TemasTask(TemasActivity.this);
    temasTask.delegate = this;
    FragmentManager fm = getSupportFragmentManager();
    cargandoDialog = new CargandoDialog();
    cargandoDialog.show(fm, "cargando_video");
    temasTask.execute();
}


@Override
protected void onNewIntent(Intent intent) {
    // Only ACTION_VIEW intents with data are handled; the last path segment is taken, so a path
    // ending in "/playlist/123" gives "123".
    String action = intent.getAction();
    String data = intent.getDataString();
    boolean loadMain = true;
    if (Intent.ACTION_VIEW.equals(action) && data != null) {
        String request = data.substring(data.lastIndexOf("/") + 1);
        Log.d("onNewIntent", request);

        // login_info is expected to hold the email, a skipped line, empresario_id, a skipped line
        // and the token; if the file or the token line is missing, an exception is caught and
        // loadMain stays true.
        try {
            String FILENAME = "login_info";
            FileInputStream fis = openFileInput(FILENAME);
            DataInputStream in = new DataInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String email = br.readLine();
            br.readLine();
            String empresario_id = br.readLine();
            br.readLine();
            String token = br.readLine();
            in.close();

            Log.i("email", email); Log.i("empresario_id", empresario_id); Log.i("token", String.valueOf(token.length()));

            // Only 1 to 9 digits are kept, so parseInt later can't overflow (999999999 is below
            // 2147483647); other text gives "", and the user stays here with nothing pending.
            taskPending = request.matches("[0-9]{1,9}") ? request : "";
            loadMain = false;
        } catch (FileNotFoundException e) {
            Log.i("LoginInfo", "File not found");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no readable login, the user is sent to MainActivity with a message asking them to
        // sign in and open the link again; the link itself is not kept.
        if(loadMain) {
            Intent intentMain = new Intent(this, MainActivity.class);
            intentMain.putExtra(MainActivity.LOGIN_FIRST, "Inicia sesión y haz clic en el link nuevamente");
            startActivity(intentMain);
        }
    }
}

@Override
public void onBackPressed() {
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
        drawer.closeDrawer(GravityCompat.START);
    } else {
        super.onBackPressed();
    }
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.recursos, menu);
    return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_settings) {
        // The action_settings menu item logs out rather than opening settings.
        logout();
        return true;
    }

    return super.onOptionsItemSelected(item);
}

@SuppressWarnings("StatementWithEmptyBody")
@Override
public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    int id = item.getItemId();

    Log.d("nav_logout", "pasa0");
    if (id == R.id.nav_logout) {
        logout();
    }

    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    // The drawer is closed for every item, including after logout has started MainActivity.
    drawer.closeDrawer(GravityCompat.START);
    return true;
}

/**
 * Reads the saved email and empresario_id before deleting login_info and passes them to
 * MainActivity; if the file is missing, MainActivity opens without these extras.
 */
private void logout() {
    Intent intent = new Intent(this, MainActivity.class);
    Log.d("nav_logout", "pasa1");

    String FILENAME = "login_info";
    try {
        Log.d("nav_logout", "pasa2");
        FileInputStream fis = openFileInput(FILENAME);
        DataInputStream din = new DataInputStream(fis);
        BufferedReader br = new BufferedReader(new InputStreamReader(din));
        String email = br.readLine();
        br.readLine();
        String empresario_id = br.readLine();
        br.readLine();
        br.readLine();
        din.close();
        intent.putExtra(MainActivity.EMAIL, email);
        intent.putExtra(MainActivity.EMPRESARIO_ID, empresario_id);
    } catch (FileNotFoundException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    }

    Log.d("nav_logout", "pasa3");
    File dir = getFilesDir();
    File file = new File(dir, "login_info");
    // Once the file is gone, later reads here and in TemasAdapter take their no-login paths, for
    // example the welcome text in the header and no counts.
    file.delete();

    startActivity(intent);
}

public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id){
    // Position indexes temas directly, which matches the rows because the adapter wraps the same
    // list.
    tema_id = temas.get(position).getTema_id();
    tema = temas.get(position).getTema();
    Log.d("debug", tema);

    //showLoading
    FragmentManager fm = getSupportFragmentManager();
    // Create and show the dialog.
    cargandoDialog = new CargandoDialog();
    cargandoDialog.show(fm, "cargando_video");


    // current_job is not changed here; it is "" after a finished topic load, so the result reaches
    // the final branch of asyncLoginResponse that opens MediaActivity. The "" argument means no
    // search text.
    CargarTemaTask temaTask = new CargarTemaTask(tema_id, TemasActivity.this, "");
    temaTask.delegate = this;
    temaTask.execute();
    Log.d("cargandoTema", "iniciado");
}

public void asyncLoginResponse(final String output) {

    //hide loading
    cargandoDialog.dismiss();

    Log.d("asyncLoginResponse", this.current_job);
    //Check for online connection
    if ((output != null) && (output != "NOCONNECT")) {

        //TASK OF LOADING TEMAS
        if (this.current_job.equals("loading_temas")) {

            //clean the dynamic temas
            Iterator<Tema> iter = temas.iterator();
            // Only server topics (positive ids) are removed, so the built-in topics and Favoritos
            // stay and repeated reloads don't pile up duplicates.
            while (iter.hasNext()) {
                Tema t = iter.next();
                if (t.getTema_id() > 0) {
                    iter.remove();
                }
            }

            //Get the JSON array of the extra categories or dynamic temas
            //Cargando los temas
            try {
                // Expects a JSON array of objects with id, nombre and descripcion; if parsing
                // fails partway, the topics added before the error stay in the list.
                JSONArray playlists_json = new JSONArray(output);

                for(int i = 0; i < playlists_json.length(); i++) {
                    JSONObject jsonobject = playlists_json.getJSONObject(i);
                    int tema_id = jsonobject.getInt("id");
                    String nombre = jsonobject.getString("nombre");
                    String descripcion = jsonobject.getString("descripcion");

                    Tema onetema  = new Tema(nombre, temas_pics.getResourceId(5, -1), descripcion, "", tema_id);
                    temas.add(onetema);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //Show temas
            TemasAdapter adapter = new TemasAdapter(this, temas);
            tema_list_view.setAdapter(adapter);
            tema_list_view.setOnItemClickListener(this);
            Log.d("loading_temas", output);

            //Check for tasks pending
            if(!this.taskPending.equals("")) {

                this.current_job = "external_playlist";
                // The dialog's tag matches the one used for other loads; current_job was switched
                // first so the result reaches the external_playlist branch.
                ExternalPlaylistTask externalPlaylistTask = new ExternalPlaylistTask(Integer.parseInt(this.taskPending), TemasActivity.this);
                externalPlaylistTask.delegate = this;

                FragmentManager fm = getSupportFragmentManager();
                // Create and show the dialog.
                cargandoDialog = new CargandoDialog();
                cargandoDialog.show(fm, "cargando_video");

                externalPlaylistTask.execute();
                this.taskPending = "";
            }else {
                this.current_job = "";
            }

        }else if(this.current_job.equals("external_playlist")) {

            //Show the result and restart the loading task of temas
            if (output.equals("ok")) {


                AlertDialog alertDialog = new AlertDialog.Builder(TemasActivity.this).create();
                alertDialog.setTitle("Playlist cargado");
                alertDialog.setMessage("Ya puedes acceder al playlist que cargaste");
                final TemasActivity activity = this;
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                //restart loading task
                                TemasActivity.this.current_job = "loading_temas";
                                TemasTask temasTask = new TemasTask(activity);
                                temasTask.delegate = activity;

                                FragmentManager fm = TemasActivity.this.getSupportFragmentManager();
                                // Create and show the dialog.
                                TemasActivity.this.cargandoDialog = new CargandoDialog();
                                TemasActivity.this.cargandoDialog.show(fm, "cargando_video");
                                temasTask.execute();
                            }
                        });
                alertDialog.show();

            }else {

                //get error message
                String responseString= "Se produjo un error";
                try {
                    JSONObject response = new JSONObject(output);
                    responseString = response.getString("errors");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                AlertDialog alertDialog = new AlertDialog.Builder(TemasActivity.this).create();
                alertDialog.setTitle("Error al cargar Playlist");
                alertDialog.setMessage(responseString);
                final TemasActivity activity = this;
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                //restart loading task
                                TemasActivity.this.current_job = "loading_temas";
                                TemasTask temasTask = new TemasTask(activity);
                                temasTask.delegate = activity;

                                FragmentManager fm = TemasActivity.this.getSupportFragmentManager();
                                // Create and show the dialog.
                                TemasActivity.this.cargandoDialog = new CargandoDialog();
                                TemasActivity.this.cargandoDialog.show(fm, "cargando_video");
                                temasTask.execute();
                            }
                        });
                alertDialog.show();
            }
        }else {

            Log.d("pasando_por","else en temas");

            // Handles the CargarTemaTask result for a clicked topic or a search: it passes the
            // topic name, id and raw JSON output to MediaActivity, and does nothing if tema was
            // never set.
            class MyThread implements Runnable {
                TemasActivity temasActivity;

                public MyThread(TemasActivity parameter) {
                    temasActivity = parameter;
                }

                public void run() {
                    Log.d("tema", output);
                    Log.d("tema", TemasActivity.this.current_job);

                    //Create the new activity (second screen)
                    if( TemasActivity.this.tema != null) {
                        Intent intent = new Intent(temasActivity, MediaActivity.class);
                        intent.putExtra(MainActivity.EXTRA_MESSAGE, TemasActivity.this.tema);
                        intent.putExtra(MainActivity.TEMA_ID, TemasActivity.this.tema_id);
                        intent.putExtra(MainActivity.JSON_DATA, output);

                        TemasActivity.this.startActivity(intent);
                    }
                }
            }
            Runnable r = new MyThread(this);
            new Thread(r).start();
        }
    } else {

        //TASK OF LOADING TEMAS
        if (this.current_job.equals("loading_temas")) {
            //Show temas
            TemasAdapter adapter = new TemasAdapter(this, temas);
            tema_list_view.setAdapter(adapter);
            tema_list_view.setOnItemClickListener(this);
            this.current_job = "";
        }else if (this.current_job.equals("external_playlist")) {

            AlertDialog alertDialog = new AlertDialog.Builder(TemasActivity.this).create();
            alertDialog.setTitle("No se puede cargar playlist");
            alertDialog.setMessage("Por favor verifica tu conexión a internet e intenta de nuevo más tarde");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            // Clearing the job means the next result is treated as a topic load, and no topic
            // reload is started here.
            this.current_job = "";
        }else {
            Log.d("Tema", "null");
            AlertDialog alertDialog = new AlertDialog.Builder(TemasActivity.this).create();
            alertDialog.setTitle("Error de conexión");
            alertDialog.setMessage("Por favor verifica tu conexión a internet e intenta de nuevo");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

}

@Override
public boolean onQueryTextSubmit(String s) {
    Log.i("onQueryTextSubmit", "ok");
    Log.i("String", s);

    FragmentManager fm = getSupportFragmentManager();
    // Create and show the dialog.
    cargandoDialog = new CargandoDialog();
    cargandoDialog.show(fm, "cargando_video");

    //Load search query
    CargarTemaTask temaTask = new CargarTemaTask(-777, TemasActivity.this, s);
    this.tema = "Busq.: " + s;
    temaTask.delegate = this;
    temaTask.execute();
    Log.d("cargandoTema", "iniciado");

    //clean the query
    simpleSearchView.setQuery("", false);
    return false;
}

@Override
public boolean onQueryTextChange(String s) {
    Log.i("onQueryTextChange", "ok");
    Log.i("String", s);
    // Typing does nothing but log; a search is only sent on submit.
    return false;
}

}
