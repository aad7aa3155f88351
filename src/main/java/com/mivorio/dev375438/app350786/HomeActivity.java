/*
 * Builds one list of soundboard titles followed by store-link titles and sends each tapped row by
 * its position. A row within the soundboard count opens the soundboard at that index, the next row
 * opens the first store link, and any later row opens the second. Analytics reports the screen
 * title under the type "Home".
 */
package com.mivorio.dev375438.app350786;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The start ("activity 000"): one entry per soundboard, then one per store link. */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
    /**
     * The order must match SOUNDBOARD_TITLES, since one row position indexes both arrays.
     */
    private static final Class<?>[] SOUNDBOARD_CLASSES = {
            Audio40865.class, Audio40870.class, Audio40872.class, Audio40873.class, Audio40874.class,
    };
    private static final int[] SOUNDBOARD_TITLES = {
            R.string.Audio40865_activity_title,
            R.string.Audio40870_activity_title,
            R.string.Audio40872_activity_title,
            R.string.Audio40873_activity_title,
            R.string.Audio40874_activity_title,
    };
    /**
     * These rows come after the soundboards, so their positions are offset by the soundboard
     * count.
     */
    private static final int[] STORE_LINK_TITLES = {
            R.string.Googleplay_1587711699_ebc21ed018_title,
            R.string.Googleplay_1614929558_7098543edf_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.activity_000_title);

        List<String> titles = new ArrayList<>();
        for (int title : SOUNDBOARD_TITLES) {
            titles.add(getString(title));
        }
        for (int title : STORE_LINK_TITLES) {
            titles.add(getString(title));
        }
        ListView list = (ListView) findViewById(R.id.activity_000_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With five soundboards, positions 0 to 4 open soundboards, 5 opens the first store link
        // and 6 the second.
        if (position < SOUNDBOARD_CLASSES.length) {
            startActivity(new Intent(this, SOUNDBOARD_CLASSES[position]));
        } else if (position == SOUNDBOARD_CLASSES.length) {
            new Googleplay_1587711699_ebc21ed018().runIntent(this);
        } else {
            new Googleplay_1614929558_7098543edf().runIntent(this);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.activity_000_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }
}
