/*
 * Checks that two overlays whose images already sit in the app's cache directory are both reported
 * by OverlayCache after their fetches are started back to back, with no wait between them.
 */
package me.calrolix.standard2.utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import me.calrolix.camera.models.Overlay;
import me.calrolix.mobile.sdk.networking.CalrolixAPI;
import me.calrolix.standard2.R;

import static me.calrolix.standard2.AppHarness.app;
import static me.calrolix.standard2.AppHarness.waitFor;

@RunWith(RobolectricTestRunner.class)
public class OverlayCacheTest {

    /** Two overlay images, stored by an earlier run, looked up by two tasks at once: both are found. */
    @Test
    public void overlaysFetchedAtOnceAreAllFound() throws Exception {
        OverlayCache cache = new OverlayCache(app());
        List<Overlay> overlays = new ArrayList<>();
        for (long id = 1; id <= 2; id++) {
            Overlay overlay = new Overlay();
            overlay.id = id;
            overlay.mImageUrl = app().getString(R.string.api_host) + "/public/overlays/" + id + ".png";
            // An 8x8 RGB image is written as CalrolixOverlay_<id>.png in the cache directory
            // before any fetch starts, so a stored copy exists for each overlay; its pixels don't
            // matter.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png",
                    new File(app().getCacheDir(), "CalrolixOverlay_" + id + ".png"));
            overlays.add(overlay);
        }

        for (Overlay overlay : overlays) {
            // The callbacks do nothing, and the second fetch starts without waiting for the first;
            // the outcome is checked only through getOverlayImageUri below.
            cache.fetchAndCallbackWithOverlay(overlay, new CalrolixAPI.Callback() {
                @Override public void onSuccess(Object bitmap, int code) { }
                @Override public void onFailure(int code, String message) { }
                @Override public void onError(String message) { }
            });
        }
        // Passes once neither overlay gives an empty URI.
        waitFor(() -> overlays.stream().noneMatch(overlay -> cache.getOverlayImageUri(overlay).isEmpty()));
    }
}
