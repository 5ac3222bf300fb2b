/*
 * Builds its list in code from the string array main_items and maps a tap by position: the first
 * entries start the screen classes named in ITEM_CLASSES, and any later entry runs the e-mail
 * item.
 */
package com.ixlerel.dev864390.app963326;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the app's items and opens the one tapped. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /** The screens behind R.array.main_items, in its order; the last item is the e-mail action. */
    static final String[] ITEM_CLASSES = {
            "Audioplayer_1602534687_c46a7ca14d",
            "Photogallery_1602532806_2307ca68f9",
            "Website_1602537374_933e2f1b7f" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.main_items)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < ITEM_CLASSES.length) {
            // The class name is the package plus the entry, e.g. position 1 opens the package's
            // Photogallery_1602532806_2307ca68f9; an undeclared name throws
            // ActivityNotFoundException.
            startActivity(new Intent().setClassName(this, getPackageName() + "." + ITEM_CLASSES[position]));
        } else {
            // Every position from ITEM_CLASSES.length on reaches here; with three classes that is
            // position 3 and beyond.
            new Email_1602537527_13b8f24a10().runIntent(this);
        }
    }
}
