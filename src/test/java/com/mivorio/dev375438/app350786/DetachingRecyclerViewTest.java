/*
 * Checks that a DetachingRecyclerView sets its adapter to null once it is removed from its parent.
 * The one-item adapter with bare TextView holders only gives it an adapter to drop.
 */
package com.mivorio.dev375438.app350786;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void dropsItsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The audio_main layout supplies the recycler under the id used below.
        activity.setContentView(R.layout.audio_main);
        DetachingRecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // Before removal the adapter is still set, so the null below comes from the detach alone.
        assertNotNull(recycler.getAdapter());

        ((ViewGroup) recycler.getParent()).removeView(recycler);

        // Removing the view from an attached parent detaches it from the window.
        assertNull(recycler.getAdapter());
    }
}
