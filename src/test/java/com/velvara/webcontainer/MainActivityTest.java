/*
 * Checks MainActivity and its chrome client under Robolectric. The tests cover the first load and
 * WebView settings, and the progress bar's visibility. They check that page requests for camera or
 * microphone become Android permissions asked under code 12. They also check the Setting round
 * trip, whose URL is loaded and still used by a newly started activity. PageRequest stands in for
 * the page's request and records what the client grants or denies.
 */
package com.velvara.webcontainer;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * The cast gives the test access to the client's progressBar field.
     */
    HzWebClient client = (HzWebClient) shadowOf(activity.webView).getWebChromeClient();

    static class PageRequest extends PermissionRequest {
        String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return null; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void startLoadsTargetInsideWebView() {
        assertEquals(BuildConfig.TARGET_URL, shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        // Returning false lets the WebView load the link itself instead of handing it elsewhere.
        assertFalse(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "https://b.example/"));
        assertEquals(activity.findViewById(R.id.progressBar), client.progressBar);
    }

    @Test
    public void progressShowsBelowHundredAndIsGoneAtHundred() {
        client.onProgressChanged(activity.webView, 30);
        assertEquals(View.VISIBLE, client.progressBar.getVisibility());
        assertEquals(30, client.progressBar.getProgress());
        client.onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, client.progressBar.getVisibility());
    }

    /**
     * Audio plus video capture asks RECORD_AUDIO and CAMERA, in that order. With only CAMERA
     * allowed, the page is granted just the video resource.
     */
    @Test
    public void pageCaptureIsAskedUnderCode12AndGrantedAsAllowed() {
        PageRequest request = new PageRequest(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE);
        client.onPermissionRequest(request);
        assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{RECORD_AUDIO, CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(12, null, null);
        assertArrayEquals(new String[]{RESOURCE_VIDEO_CAPTURE}, request.granted);

        // With both permissions already held, the client grants every resource at once, without
        // asking.
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        client.onPermissionRequest(request = new PageRequest(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE));
        assertArrayEquals(request.resources, request.granted);
    }

    /**
     * A resource with no matching permission is denied immediately. Audio plus video with nothing
     * allowed after code 12 answers is denied and a toast is shown.
     */
    @Test
    public void pageCaptureIsDeniedWhenNothingIsAllowed() {
        PageRequest other = new PageRequest(PermissionRequest.RESOURCE_MIDI_SYSEX);
        client.onPermissionRequest(other);
        assertTrue(other.denied);

        PageRequest refused = new PageRequest(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE);
        client.onPermissionRequest(refused);
        activity.onRequestPermissionsResult(12, null, null);
        assertTrue(refused.denied);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("麦克风"));
    }

    @Test
    public void settingReturnsUrlThatIsLoadedAndKept() {
        // The menu holds only the item onCreateOptionsMenu added, so index 0 opens Setting.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.getItem(0));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        Setting setting = Robolectric.buildActivity(Setting.class, started).setup().get();
        EditText txtUrl = setting.findViewById(R.id.txtUrl);
        assertEquals(BuildConfig.TARGET_URL, txtUrl.getText().toString());
        txtUrl.setText("https://a.example/x");
        setting.findViewById(R.id.btnOk).performClick();
        // The OK result loads and saves the new URL. The cancelled result after it, under the same
        // code, changes nothing.
        shadowOf(activity).receiveResult(started, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals("https://a.example/x", shadowOf(activity.webView).getLastLoadedUrl());
        // A new activity in the same application reads the saved preference, not the build target.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://a.example/x", shadowOf(next.webView).getLastLoadedUrl());

        // Clicking the third child of the field's parent finishes Setting with OK and the build
        // target URL.
        setting = Robolectric.buildActivity(Setting.class, started).setup().get();
        ((ViewGroup) setting.findViewById(R.id.txtUrl).getParent()).getChildAt(2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        assertEquals(BuildConfig.TARGET_URL, shadowOf(setting).getResultIntent().getStringExtra("url"));
    }
}
