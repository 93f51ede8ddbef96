/*
 * Builds the launcher list in code: setContentView inflates activity_main and appends one row per
 * entry to its entries layout, in call order. Rows made by addScreen start an activity of the
 * given class; the two store rows create their Market243825 or Market243826 object and call its
 * runIntent with this activity.
 */
package com.ralvitro.tidur;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * The launcher: lists the app's screens and store links and opens the one tapped.
 */
public class MainActivity extends AndromoActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
        LinearLayout entries = (LinearLayout) findViewById(R.id.entries);
        addScreen(entries, R.string.Audio304108_activity_title, Audio304108.class);
        addScreen(entries, R.string.Audio304198_activity_title, Audio304198.class);
        addScreen(entries, R.string.Audio304205_activity_title, Audio304205.class);
        addScreen(entries, R.string.Audio304207_activity_title, Audio304207.class);
        addEntry(entries, R.string.Market243825_activity_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Market243825().runIntent(MainActivity.this);
            }
        });
        addEntry(entries, R.string.Market243826_activity_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Market243826().runIntent(MainActivity.this);
            }
        });
    }

    /**
     * screen is final so the anonymous listener can capture it; every tap starts a new activity of
     * that class.
     */
    private void addScreen(LinearLayout entries, int titleRes, final Class<?> screen) {
        addEntry(entries, titleRes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }

    private void addEntry(LinearLayout entries, int titleRes, View.OnClickListener open) {
        // Inflated with the list as parent but not attached, so the row gets the list's layout
        // parameters and is added only once its title, icon and listener are set.
        View row = LayoutInflater.from(this).inflate(R.layout.launcher_row, entries, false);
        ((TextView) row.findViewById(R.id.title)).setText(titleRes);
        // Every row loads the same drawable through Glide, whose request is tied to this
        // activity's lifecycle.
        Glide.with(this).load(R.drawable.ic_entry).into((ImageView) row.findViewById(R.id.icon));
        row.setOnClickListener(open);
        entries.addView(row);
    }
}
