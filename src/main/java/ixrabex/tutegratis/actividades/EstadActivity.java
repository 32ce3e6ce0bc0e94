/*
 * Builds the statistics screen when created: a fresh GameStats loads the saved values with this
 * activity as context, and each string from describeStats becomes one simple text row of the list.
 */
package ixrabex.tutegratis.actividades;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.game2.GameStats;
import ixrabex.tutegratis.R;

/**
 * Statistics screen: one line of the saved statistics per row.
 */
public class EstadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estad);
        GameStats stats = new GameStats();
        stats.load(this);
        ListView lista = findViewById(R.id.lista_estad);
        lista.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, stats.describeStats()));
    }
}
