/*
 * Drives the page's file input end to end under Robolectric. The chrome client's onShowFileChooser
 * gets a hand-built Params and a callback that stores what the page would receive in received. The
 * intent started for result is then answered through receiveResult, and the stored URIs are
 * checked. The tests also check QrImageSupport's accept-type choices and the scaling of large
 * picks. Native graphics mode makes Bitmap encode and decode produce real pixel sizes.
 */
package com.velvara.webcontainer;

import static android.Manifest.permission.CAMERA;
import static android.app.Activity.RESULT_OK;
import static android.provider.MediaStore.EXTRA_OUTPUT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import com.ymt.qrfix.QrImageSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileChooserTest {

    /**
     * JUnit builds a new instance for each test, so every test gets a freshly set-up activity.
     */
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Starts as a non-null placeholder, so a null seen later means the page callback really
     * received null.
     */
    Uri[] received = {Uri.EMPTY};

    /**
     * Only the capture flag and the accept types vary between tests, and the mode is always
     * multiple.
     */
    static class Params extends WebChromeClient.FileChooserParams {
        boolean capture;
        String[] acceptTypes;

        Params(boolean capture, String... acceptTypes) { this.capture = capture; this.acceptTypes = acceptTypes; }
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return acceptTypes; }
        @Override public boolean isCaptureEnabled() { return capture; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    // FileProvider caches its roots in a static map, which outlives each test's own folders.
    @After
    public void clearFileProviderCache() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Granting CAMERA first skips the permission step, so the chooser opens at once. With capture
     * on, the started intent is the camera intent itself rather than a chooser.
     */
    Intent choose(boolean capture, String... acceptTypes) {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        activity.webView.getWebChromeClient().onShowFileChooser(activity.webView, uris -> received = uris, new Params(capture, acceptTypes));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Hands the result back under the started intent's request code and returns the first URI the
     * page received, or null.
     */
    Uri pick(Intent started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started, resultCode, data);
        return received == null ? null : received[0];
    }

    /**
     * The file is named by width, so a second image with the same width overwrites the first.
     */
    Uri image(int width, int height) throws Exception {
        File file = new File(activity.getCacheDir(), width + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Without CAMERA, opening the chooser asks under code 11. An answer under 11 while the
     * permission is still missing gives the page null. Once the permission is granted, the same
     * answer opens the chooser.
     */
    @Test
    public void chooserOpensAfterCode11AndAnswersThePage() {
        activity.webView.getWebChromeClient().onShowFileChooser(activity.webView, uris -> received = uris, new Params(false, "image/*"));
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(11, null, null);
        assertNull(received);
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(11, null, null);

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser wraps the camera intent as EXTRA_INTENT and offers picking content as its
        // initial intent.
        Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        // OK with no data means the camera wrote its file, so the page gets the EXTRA_OUTPUT URI.
        assertEquals(camera.getParcelableExtra(EXTRA_OUTPUT), pick(chooser, RESULT_OK, null));
        Uri one = Uri.parse("file:///1");
        assertEquals(one, pick(chooser, RESULT_OK, new Intent().setData(one)));
        Intent two = new Intent();
        // Several picks arrive as ClipData items, and the page gets them all, in order.
        two.setClipData(ClipData.newRawUri(null, one));
        two.getClipData().addItem(new ClipData.Item(Uri.parse("file:///2")));
        pick(chooser, RESULT_OK, two);
        assertArrayEquals(new Uri[]{one, Uri.parse("file:///2")}, received);
        assertNull(pick(chooser, Activity.RESULT_CANCELED, null));
    }

    /**
     * Capture on with a video accept type goes straight to video capture. The file is named VID_,
     * eight digits, underscore, six digits, then .mp4.
     */
    @Test
    public void captureOpensCameraWithFileProviderOutput() {
        Intent camera = choose(true, "video/*");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(EXTRA_OUTPUT);
        assertEquals("com.ymt162.app.qrtest.fileProvider", output.getAuthority());
        assertTrue(output.getLastPathSegment().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(output, pick(camera, RESULT_OK, null));
        // Resetting the placeholder shows that the second answer, an Intent carrying no data, also
        // yields the output URI.
        received = new Uri[]{Uri.EMPTY};
        assertEquals(output, pick(camera, RESULT_OK, new Intent()));
    }

    /**
     * 2000 by 1000 has a longer side of 2000, so it becomes 2000*1024/2000 = 1024 by
     * 1000*1024/2000 = 512.
     */
    @Test
    public void largePickedImageReachesThePageScaledToFit1024() throws Exception {
        Uri scaled = pick(choose(false, "image/*"), RESULT_OK, new Intent().setData(image(2000, 1000)));
        Bitmap bitmap = BitmapFactory.decodeFile(scaled.getPath());
        assertEquals(1024, bitmap.getWidth());
        assertEquals(512, bitmap.getHeight());

        // A longer side of 800 is within 1024, so the original URI comes back. A file that cannot
        // be opened is caught and also returned unchanged.
        Uri small = image(800, 600);
        assertEquals(small, pick(choose(false, "image/*"), RESULT_OK, new Intent().setData(small)));
        Uri missing = Uri.parse("file:///none.png");
        assertEquals(missing, pick(choose(false, "image/*"), RESULT_OK, new Intent().setData(missing)));
    }

    /**
     * Blank types are skipped, so {"video/mp4", ""} is video only. {} and {""} have no video type,
     * and one image type among the video ones makes the capture an image.
     */
    @Test
    public void captureKindAndScalingFollowAcceptTypes() throws Exception {
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, QrImageSupport.captureAction(new String[]{"video/mp4", ""}));
        for (String[] types : new String[][]{{}, {""}, {"video/*", "image/*"}}) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, QrImageSupport.captureAction(types));
            assertEquals("IMG_" + ".jpg", QrImageSupport.capturePrefix(types) + QrImageSupport.captureSuffix(types));
        }
        Uri large = image(2000, 1000);
        // With only application/pdf, wantsImages is false and the callback is not wrapped, so even
        // a 2000 by 1000 image reaches the page unscaled.
        assertEquals(large, pick(choose(false, "application/pdf"), RESULT_OK, new Intent().setData(large)));
    }
}
