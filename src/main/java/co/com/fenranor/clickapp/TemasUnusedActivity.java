/*
 * Builds the built-in topic list from the same resource arrays as TemasActivity and shows it with
 * TemasAdapter on R.layout.activity_temas, with no drawer, search or server loading.
 */
package co.com.fenranor.clickapp;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class TemasUnusedActivity extends AppCompatActivity {

    ListView tema_list_view;
    List<Tema> temas;
    String[] temas_txts, descriptions, extras;
    TypedArray temas_pics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temas);

        temas = new ArrayList<Tema>();
        temas_txts = getResources().getStringArray(R.array.temas);
        temas_pics = getResources().obtainTypedArray(R.array.pics_temas);
        descriptions = getResources().getStringArray(R.array.descripcion_temas);
        extras = getResources().getStringArray(R.array.extra_temas);

        for (int i = 0; i < temas_txts.length; i++) {
                Tema tema = new Tema(temas_txts[i], temas_pics.getResourceId(i, -1),
                    descriptions[i], extras[i], 0);
                temas.add(tema);
        }
        // Recycling is done once the resource ids are read, because each Tema holds only the id
        // and not the TypedArray.
        temas_pics.recycle();

        tema_list_view = (ListView) findViewById(R.id.temas);

        //Initialize the TemasAdapter with the list of temas
        TemasAdapter adapter = new TemasAdapter(this, temas);
        tema_list_view.setAdapter(adapter);
    }
}
