/*
 * Checks that PixelCopyCapture.capture, given an activity and ids of views to leave out of the
 * shot, delivers either a bitmap or an error and always leaves those views visible afterwards.
 * results collects whatever the subscription emits, a Bitmap on success or the Throwable on error,
 * and awaitResult pumps the main looper until an item arrives. The first test uses a fully set-up
 * activity and expects a bitmap as wide as the decor view; the second uses an activity that was
 * only created and expects IllegalArgumentException.
 */
package com.instabug.library.instacapture.screenshot.pixelcopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.instabug.IbgTestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A screenshot of an activity by window pixel copy, as the SDK's screenshot capture requests it. */
@RunWith(RobolectricTestRunner.class)
public class PixelCopyCaptureTest {

    /**
     * The list accepts adds from a callback thread while the test thread polls isEmpty in
     * awaitResult.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();

    private void awaitResult() throws InterruptedException {
        // Waits up to 500 rounds of 10 ms, about five seconds. There is no assertion on timeout:
        // results.get(0) then throws IndexOutOfBoundsException.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs anything posted alongside the result before the assertions read the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Replaces the activity content with a frame holding one view with a generated id, so capture
     * can find that view by its id.
     */
    private View privateView(Activity activity) {
        FrameLayout content = new FrameLayout(activity);
        View secret = new View(activity);
        secret.setId(View.generateViewId());
        content.addView(secret);
        activity.setContentView(content);
        return secret;
    }

    @Test
    public void screenshotTakenWithIgnoredViewsRestored() throws Exception {
        IbgTestSdk.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View secret = privateView(activity);
        // Both consumers add to results, so an error lands at index 0 just as a bitmap would.
        PixelCopyCapture.capture(activity, new int[]{secret.getId()}).subscribe(results::add, results::add);
        awaitResult();

        Bitmap shot = (Bitmap) results.get(0);
        assertEquals(activity.getWindow().getDecorView().getWidth(), shot.getWidth());
        // The delivered bitmap must still be usable, so capture must not recycle it after handing
        // it on.
        assertFalse(shot.isRecycled());
        assertEquals(View.VISIBLE, secret.getVisibility());
    }

    @Test
    public void failedCopyRestoresIgnoredViews() throws Exception {
        IbgTestSdk.start();
        // create() only, without the start and resume steps of setup(); for this activity the copy
        // is expected to fail with IllegalArgumentException.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        View secret = privateView(activity);
        PixelCopyCapture.capture(activity, new int[]{secret.getId()}).subscribe(results::add, results::add);
        awaitResult();

        assertEquals(IllegalArgumentException.class, results.get(0).getClass());
        assertEquals(View.VISIBLE, secret.getVisibility());
    }
}
