/*
 * Checks how AspectRatioImageView sizes itself. Each test builds one view from attributes and
 * gives it a 200x100 drawable. The view sits in a 400x400 FrameLayout that is the activity's
 * content view; the test measures it with the given specs and compares the "WxH" result. The
 * adjust value picks which sides follow the drawable's 2:1 shape. With a ratio, the ancestor named
 * by targetView caps the space.
 */
package com.bridefen.mobilelegend;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity and a fresh
     * targetId.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private int targetId = R.id.recycler;

    /** Builds the view from its attributes with a 200x100 drawable, measures it and returns "WxH". */
    private String measure(String adjust, String ratio, int padding, int widthSpec, int heightSpec) {
        final AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        // Without a ratio, no target is named, so only the specs bound the size.
        if (ratio != null) {
            attributes.addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, ratio)
                    .addAttribute(R.attr.targetView, "@id/recycler");
        }
        final AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Padding is counted inside the measured size, which is why the capped case expects
        // 200x110: 180x90 of image plus 10 on each side.
        view.setPadding(padding, padding, padding, padding);

        final FrameLayout target = new FrameLayout(activity);
        target.setId(targetId);
        target.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        target.addView(view);
        // Setting the frame as content view attaches it to the window, so the view's parent chain
        // runs up to the window's root.
        activity.setContentView(target, target.getLayoutParams());
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void bothSidesTakeTheSmallerScale() {
        // Both sides may grow to 300: the width scale is 300/200 = 1.5 and the height scale is
        // 300/100 = 3, and the smaller, 1.5, gives 300x150.
        assertEquals("300x150", measure("3", null, 0, atMost(300), atMost(300)));
    }

    @Test
    public void oneSideFollowsTheOther() {
        // An exact width of 300 sets the height to 150 by the 2:1 shape; below, an exact height of
        // 300 gives a width of 600, which is within the 1000 limit.
        assertEquals("300x150", measure("1", null, 0, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), atMost(300)));
        assertEquals("600x300", measure("2", null, 0, atMost(1000), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY)));
    }

    @Test
    public void targetAncestorCapsTheSpace() {
        // 400 * 0.5 - 20 padding = 180 available: 180x90 plus the padding.
        assertEquals("200x110", measure("3", "0.5", 10, atMost(300), atMost(300)));
    }

    @Test
    public void missingTargetLeavesTheSpaceUncapped() {
        // No ancestor has the id, so the walk reaches the window's root, whose parent is no view.
        targetId = View.NO_ID;
        assertEquals("300x150", measure("3", "0.5", 0, atMost(300), atMost(300)));
    }

    @Test
    public void noAdjustKeepsTheDefaultMeasure() {
        // Adjust 0 keeps the intrinsic 200x100, which fits inside both 300 limits.
        assertEquals("200x100", measure("0", null, 0, atMost(300), atMost(300)));
    }
}
