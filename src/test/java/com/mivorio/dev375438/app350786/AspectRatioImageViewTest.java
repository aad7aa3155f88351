/*
 * Checks the measured size of AspectRatioImageView under Robolectric with a 200x100 drawable, so
 * every expected height is half its width. Each test builds the view from attributes or a layout,
 * measures it against given specs and compares the result. The cases cover keeping the width,
 * keeping the height, fitting both into a box, and capping the space by a reference ancestor's
 * size. They also check that a reference id which is not an ancestor changes nothing.
 */
package com.mivorio.dev375438.app350786;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Application context used to build views and inflate layouts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The 2:1 intrinsic size sets the ratio every test relies on.
     */
    private static ShapeDrawable drawable200x100() {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        return drawable;
    }

    /**
     * Sets the drawable after construction so the ratio is known before measuring.
     */
    private AspectRatioImageView view(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        view.setImageDrawable(drawable200x100());
        return view;
    }

    /**
     * AT_MOST on both sides lets the view end up smaller than the given box.
     */
    private static void measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void rowArtworkInflatedFromXmlKeepsWidthAndFollowsWithHeight() {
        // Inflates the real row layout with no parent, so the artwork's attributes come from the
        // XML.
        View row = LayoutInflater.from(app).inflate(R.layout.audio_list_row_audio40865, null);
        AspectRatioImageView artwork = row.findViewById(R.id.row_artwork);
        artwork.setImageDrawable(drawable200x100());

        // The exact width of 300 is kept, and the height follows the ratio: 300 / 2 = 150, well
        // within the 1000 limit.
        artwork.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));

        assertEquals(300, artwork.getMeasuredWidth());
        assertEquals(150, artwork.getMeasuredHeight());
    }

    @Test
    public void keepHeightMakesWidthFollow() {
        // In "height" mode the exact height of 60 is kept and the width follows: 60 * 2 = 120.
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "height").build());

        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY));

        assertEquals(120, view.getMeasuredWidth());
        assertEquals(60, view.getMeasuredHeight());
    }

    @Test
    public void keepBothFitsInsideTheBox() {
        // Both sides are limited to 300. A height of 300 would need a width of 600, so the width
        // limit wins: 300 x 150.
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width|height").build());

        measure(view, 300, 300);

        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void referenceAncestorCapsTheSpaceByItsRatio() {
        // The ancestor's id matches referenceView, and its layout params give a size of 400x400.
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(R.id.row);
        FrameLayout parent = new FrameLayout(app);
        ancestor.addView(parent, new FrameLayout.LayoutParams(400, 400));
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // Ratios of 0.5 cap the space at 200x200 inside the 1000x1000 box. A 2:1 fit in that space
        // is 200x100.
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width|height")
                .addAttribute(R.attr.referenceView, "@id/row")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        parent.addView(view);

        measure(view, 1000, 1000);

        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void referenceThatIsNoAncestorLeavesTheSpaceAsItIs() {
        // The matching id sits on a sibling, not on an ancestor of the view.
        FrameLayout parent = new FrameLayout(app);
        View sibling = new View(app);
        sibling.setId(R.id.row);
        parent.addView(sibling);
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width|height")
                .addAttribute(R.attr.referenceView, "@id/row")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        parent.addView(view);
        // In a window the search climbs past the root view.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);

        // With no ancestor to cap the space, the 300x300 box gives 300x150, the same as the
        // box-only case.
        measure(view, 300, 300);

        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
