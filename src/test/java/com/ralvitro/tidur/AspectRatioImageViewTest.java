/*
 * Robolectric tests that measure AspectRatioImageView under AT_MOST specs. Every view is built
 * from attributes given as XML strings and holds a 200x100 drawable, so the expected sizes follow
 * from its 2:1 ratio. The first test covers which sides are matched, padding, and views without a
 * usable drawable. The second covers clamping the box by a named ancestor's size and ratio, and an
 * ancestor id that matches nothing.
 */
package com.ralvitro.tidur;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private AspectRatioImageView view(String match, String widthRatio, int parentId) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (match != null) attrs.addAttribute(R.attr.aspectMatch, match);
        if (widthRatio != null) attrs.addAttribute(R.attr.widthRatio, widthRatio);
        if (parentId != 0) attrs.addAttribute(R.attr.parentId, "@id/" + context.getResources().getResourceEntryName(parentId));
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        // A ShapeDrawable lets the intrinsic size be set, giving the 2:1 ratio behind every
        // expected value.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        // AT_MOST makes the sizes upper bounds, so the view can pick a smaller side to keep its
        // ratio.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void sizesItselfToItsDrawablesAspectRatio() {
        // Both matched: fits inside the box, 480x300 with a 200x100 drawable gives 480x240.
        int[] both = measure(view("width|height", null, 0), 480, 300);
        assertEquals(480, both[0]);
        assertEquals(240, both[1]);

        // Width matched: height follows width.
        assertEquals(240, measure(view("width", null, 0), 480, 1000)[1]);

        // Height matched: width follows height.
        assertEquals(200, measure(view("height", null, 0), 1000, 100)[0]);

        // Padding is kept out of the ratio and added back.
        AspectRatioImageView padded = view("width", null, 0);
        padded.setPadding(10, 10, 10, 10);
        // The content is 480 - 20 = 460 wide, so 230 high, and adding 20 of vertical padding gives
        // 250.
        assertEquals(230 + 20, measure(padded, 480, 1000)[1]);

        // A drawable without an intrinsic size, and no drawable, measure as a plain ImageView.
        AspectRatioImageView plain = view("width|height", null, 0);
        ImageView reference = new ImageView(context);
        // A ColorDrawable has no intrinsic size (-1), and null clears the drawable; both cases
        // must measure the same as a plain ImageView.
        for (ColorDrawable drawable : new ColorDrawable[] {new ColorDrawable(Color.BLACK), null}) {
            plain.setImageDrawable(drawable);
            reference.setImageDrawable(drawable);
            assertEquals(measure(reference, 480, 300)[1], measure(plain, 480, 300)[1]);
        }
    }

    @Test
    public void namedAncestorClampsTheBoxByItsRatio() {
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.entries);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        AspectRatioImageView clamped = view("width|height", "0.5", R.id.entries);
        ancestor.addView(clamped);
        // The ancestor's 1000 px at ratio 0.5 shrinks the offered 700 to 500: 500x250.
        int[] size = measure(clamped, 700, 700);
        assertEquals(500, size[0]);
        assertEquals(250, size[1]);

        // With both ratios at 1.0 the ancestor is not consulted.
        AspectRatioImageView unclamped = view("width|height", null, R.id.entries);
        ancestor.addView(unclamped);
        assertEquals(700, measure(unclamped, 700, 700)[0]);

        // An id that no ancestor has: the walk reaches the window and the box stays as offered.
        AspectRatioImageView unmatched = view("width|height", "0.5", R.id.recycler);
        ancestor.addView(unmatched);
        // Putting the ancestor in a real activity gives the parent walk a window to end at,
        // instead of a detached root.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(ancestor);
        assertEquals(700, measure(unmatched, 700, 700)[0]);
    }
}
