package com.ymt.qrfix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Capture and upload helpers for the page's file input: image or video capture by the accept
 * types, and large images scaled down so that the page's QR reader can decode them.
 */
public class QrImageSupport {

    // The longer side of an image handed to the page, at most.
    static final int MAX_SIDE = 1024;

    // Video only: at least one accept type, and every non-blank one a video type.
    static boolean isVideoOnly(String[] acceptTypes) {
        boolean video = false;
        for (String type : acceptTypes == null ? new String[0] : acceptTypes) {
            if (!type.trim().isEmpty()) {
                if (!type.trim().startsWith("video/")) {
                    return false;
                }
                video = true;
            }
        }
        return video;
    }

    // Images: no accept types, a blank one, or any image type.
    static boolean wantsImages(String[] acceptTypes) {
        if (acceptTypes == null || acceptTypes.length == 0) {
            return true;
        }
        for (String type : acceptTypes) {
            if (type.trim().isEmpty() || type.trim().startsWith("image/")) {
                return true;
            }
        }
        return false;
    }

    public static String captureAction(String[] acceptTypes) {
        return isVideoOnly(acceptTypes) ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE;
    }

    public static String capturePrefix(String[] acceptTypes) {
        return isVideoOnly(acceptTypes) ? "VID_" : "IMG_";
    }

    public static String captureSuffix(String[] acceptTypes) {
        return isVideoOnly(acceptTypes) ? ".mp4" : ".jpg";
    }

    public static void prepareCapture(Intent cameraIntent, String[] acceptTypes) {
        // The camera app writes the FileProvider output Uri.
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public static ValueCallback<Uri[]> wrapFileCallback(Activity activity, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (!wantsImages(fileChooserParams.getAcceptTypes())) {
            return filePathCallback;
        }
        return uris -> {
            for (int i = 0; uris != null && i < uris.length; i++) {
                uris[i] = scaleDown(activity, uris[i], i);
            }
            filePathCallback.onReceiveValue(uris);
        };
    }

    // An image whose longer side is over MAX_SIDE becomes a JPEG copy in the cache folder; anything
    // else, or anything that cannot be read, comes back as it is.
    static Uri scaleDown(Activity activity, Uri uri, int index) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            int side = Math.max(bounds.outWidth, bounds.outHeight);
            if (side <= MAX_SIDE) {
                return uri;
            }
            Bitmap bitmap;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, bounds.outWidth * MAX_SIDE / side, bounds.outHeight * MAX_SIDE / side, true);
            File file = new File(activity.getCacheDir(), "qr_" + System.currentTimeMillis() + "_" + index + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return Uri.fromFile(file);
        } catch (Exception e) {
            return uri;
        }
    }
}
