/*
 * Builds the start screen as a plain ListView whose rows show the activity_000_titles strings.
 * Tapping row n opens the class named at position n of activity_000_classes, found by reflection,
 * so the two string arrays must keep the same length and order. An Activity subclass is started
 * with an explicit Intent. Any other class is created through its no-argument constructor, and its
 * runIntent(Context) method is called with this screen.
 */
package com.mivorio.dev689882.app761068;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen (activity 000) and the app's start: lists the entries of activity_000_classes
 * under their titles and opens the one tapped. An activity is started; any other class (a store
 * link) is made and told to runIntent.
 */
public class Activity000 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener((parent, view, position, id) -> open(classNames[position]));
        setContentView(list);
    }

    void open(String className) {
        try {
            Class<?> entry = Class.forName(className);
            if (Activity.class.isAssignableFrom(entry)) {
                startActivity(new Intent(this, entry));
            } else {
                entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // A missing class, a missing runIntent method or a failed constructor is rethrown
            // unchecked rather than swallowed.
            throw new IllegalStateException("no entry " + className, e);
        }
    }
}
