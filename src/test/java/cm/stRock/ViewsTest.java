/*
 * Checks custom views under Robolectric: AspectRatioImageView sizing, ColumnGridLayoutManager span
 * counts on large and normal screens, DetachingRecyclerView's adapter release,
 * MaxTextureSizeLinearLayout's bitmap limits, and the Glide setup. Image sizes come from explicit
 * MeasureSpecs. The grid tests idle the main looper to let a RecyclerView be laid out.
 */
package cm.stRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private AspectRatioImageView image(String mode, String parentId, String ratio) {
        // scaleMode is always set; the ancestor id and both ratios are added only when a cap is
        // wanted.
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.scaleMode, mode);
        if (parentId != null) {
            builder.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, ratio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, builder.build());
        ColorDrawable drawable = new ColorDrawable(0xff336699);
        drawable.setBounds(0, 0, 100, 50);
        // A ColorDrawable has no intrinsic size, so the wrapper reports 100 by 50, giving every
        // view here a 2:1 image.
        view.setImageDrawable(new android.graphics.drawable.InsetDrawable(drawable, 0) {
            @Override public int getIntrinsicWidth() { return 100; }
            @Override public int getIntrinsicHeight() { return 50; }
        });
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        // AT_MOST in both directions lets the view come out smaller than the offered size.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
    }

    @Test
    public void aspectRatioImageViewScalesByItsModeAndAncestorCap() {
        // 1: height from width; 2: width from height; 3: fit both.
        assertEquals(300, measure(image("1", null, null), 600, 600)[1]);
        assertEquals(200, measure(image("2", null, null), 600, 100)[0]);
        int[] both = measure(image("3", null, null), 200, 300);
        assertEquals(200, both[0]);
        assertEquals(100, both[1]);
        // An unspecified height, as in a vertical scroll container, leaves the width to decide.
        AspectRatioImageView scrolled = image("3", null, null);
        scrolled.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // 200 * 50 / 100 = 100.
        assertEquals(100, scrolled.getMeasuredHeight());

        // Capped by the named ancestor (400 wide) times 0.5.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.text1);
        // The test never lays out the ancestor; its 400 is set only through these layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(activity);
        // The middle layer makes the walk pass the direct parent before it finds the id.
        ancestor.addView(middle);
        AspectRatioImageView capped = image("3", "@android:id/text1", "0.5");
        middle.addView(capped);
        assertEquals(200, measure(capped, 600, 600)[0]);

        // No ancestor carries the id: the walk ends at the root without a cap.
        AspectRatioImageView loose = image("3", "@android:id/text2", "0.5");
        activity.setContentView(loose);
        // Mode 3 in 600 by 600 gives 600 by 300, as with no ratios at all.
        assertEquals(600, measure(loose, 600, 600)[0]);
    }

    private RecyclerView recycler(int width) {
        RecyclerView recycler = new RecyclerView(activity);
        // The fixed 1600 width is what the manager divides into columns.
        activity.setContentView(recycler, new ViewGroup.LayoutParams(width, 100));
        return recycler;
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void columnGridLayoutManagerPicksTheNearestColumnWidthOnLargeScreens() {
        RecyclerView laidOut = recycler(1600);
        // Idling the looper lays the recycler out at 1600 before the manager is attached.
        ShadowLooper.idleMainLooper();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        laidOut.setLayoutManager(manager);
        // Target 1200 / 3 = 400: four columns of 1600 are 400 wide.
        assertEquals(4, manager.getSpanCount());

        // Before the first layout the count stays, and is recomputed after it.
        RecyclerView fresh = recycler(1600);
        ColumnGridLayoutManager later = new ColumnGridLayoutManager(activity, 3);
        fresh.setLayoutManager(later);
        assertEquals(3, later.getSpanCount());
        ShadowLooper.idleMainLooper();
        assertEquals(4, later.getSpanCount());
    }

    @Test
    public void columnGridLayoutManagerKeepsTheCountOnNormalScreens() {
        RecyclerView laidOut = recycler(1600);
        ShadowLooper.idleMainLooper();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        laidOut.setLayoutManager(manager);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) { return null; }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 0; }
        });
        activity.setContentView(recycler);
        // Replacing the content view detaches the recycler, and that is when the adapter is
        // dropped.
        activity.setContentView(new View(activity));
        assertNull(recycler.getAdapter());
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheHardwareLimitOnce() {
        AttributeSet attrs = Robolectric.buildAttributeSet().build();
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, attrs);
        // The canvas claims hardware acceleration with limits of 4096 by 2048, which drawing
        // copies into BitmapLimits' static fields.
        layout.draw(new Canvas() {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 2048; }
        });
        assertEquals(4096, BitmapLimits.maxBitmapWidth);
        assertEquals(2048, BitmapLimits.maxBitmapHeight);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifest() throws Exception {
        Glide glide = Glide.get(activity);
        // getDecodeFormat is not public, so reflection opens it; assertSame works because enum
        // constants are single instances.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
