/*
 * A WebChromeClient that drives a progress bar from page loading, answers page requests for
 * microphone and camera, and serves file inputs through a camera or file picker. When Android
 * permissions are missing, both permission paths store a handler in the activity's
 * permission-result table under a code (12 for media, 11 for files) and then call
 * requestPermissions with that same code, so the activity must route the result back through that
 * table. The file chooser keeps the wrapped page callback and the capture Uri in fields, and
 * registers result code 1. When the picker returns, handlerResultWithShowFileChooser reads those
 * fields, so one chooser is expected at a time.
 */
package com.velvara.webcontainer;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ymt.qrfix.QrImageSupport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HzWebClient extends WebChromeClient {

    MainActivity mainActivity;
    ProgressBar progressBar;

    public HzWebClient(MainActivity activity, ProgressBar progressBar) {
        this.mainActivity = activity;
        this.progressBar = progressBar;
    }

    /**
     * Any value below 100 shows the bar at that value, for example 40 shows it at 40; 100 hides
     * it.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress < 100) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(newProgress);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    // --------------------------------------------------
    // WebView 获取麦克风 / 摄像头权限
    // --------------------------------------------------
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // grant collects web resources to hand back to the page; askRuntime collects Android
        // permissions that are still missing for them.
        ArrayList<String> grant = new ArrayList<>();
        ArrayList<String> askRuntime = new ArrayList<>();

        // Only audio and video capture are handled; other resources, or a feature switched off in
        // BuildConfig, are left out, so a request made only of those is denied.
        for (String r : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                if (BuildConfig.ENABLE_MICROPHONE) {
                    grant.add(r);
                    if (!isGranted(Manifest.permission.RECORD_AUDIO)) {
                        askRuntime.add(Manifest.permission.RECORD_AUDIO);
                    }
                }
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) {
                if (BuildConfig.ENABLE_CAMERA) {
                    grant.add(r);
                    if (!isGranted(Manifest.permission.CAMERA)) {
                        askRuntime.add(Manifest.permission.CAMERA);
                    }
                }
            }
        }
        if (grant.isEmpty()) {
            request.deny();
            return;
        }
        // Every needed permission is already held, so the page gets its resources at once with no
        // dialog.
        if (askRuntime.isEmpty()) {
            request.grant(grant.toArray(new String[0]));
            return;
        }
        // The handler is stored before requestPermissions runs so it is in place when the result
        // arrives. It re-checks permissions with isGranted instead of reading grantResults. If the
        // microphone is allowed but the camera refused, only audio capture is granted.
        mainActivity.dictHandlerWithPermissionsResult.put(12, (permissions, grantResults) -> {
            ArrayList<String> finalGrant = new ArrayList<>();
            for (String r : grant) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) && isGranted(Manifest.permission.RECORD_AUDIO)) {
                    finalGrant.add(r);
                } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && isGranted(Manifest.permission.CAMERA)) {
                    finalGrant.add(r);
                }
            }
            if (finalGrant.isEmpty()) {
                request.deny();
                Toast.makeText(mainActivity, "权限不足，请在系统设置中允许程序使用麦克风和摄像头", Toast.LENGTH_LONG).show();
            } else {
                request.grant(finalGrant.toArray(new String[0]));
            }
        });
        mainActivity.requestPermissions(askRuntime.toArray(new String[0]), 12);
    }

    // --------------------------------------------------
    // 文件上传 / 拍摄上传
    // --------------------------------------------------
    ValueCallback<Uri[]> filePathCallback;
    Uri cameraFile;

    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        ArrayList<String> waitingPermissions = new ArrayList<>();
        // The camera permission is required even for plain file picking, so refusing it makes the
        // whole chooser return nothing.
        waitingPermissions.add(Manifest.permission.CAMERA);
        // Storage permissions are requested only on API 28 and lower.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            waitingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            waitingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        ArrayList<String> requestPermissionsArray = new ArrayList<>();
        for (String permission : waitingPermissions) {
            if (!isGranted(permission)) {
                requestPermissionsArray.add(permission);
            }
        }
        if (requestPermissionsArray.isEmpty()) {
            return onShowFileChooserInternal(webView, filePathCallback, fileChooserParams);
        } else {
            // After the dialog, if any required permission is still missing, the page callback
            // gets null, which the WebView treats as a cancel.
            mainActivity.dictHandlerWithPermissionsResult.put(11, (permissions, grantResults) -> {
                for (String permission : waitingPermissions) {
                    if (!isGranted(permission)) {
                        filePathCallback.onReceiveValue(null);
                        Toast.makeText(mainActivity, "权限不足，请在系统设置中允许程序使用相机和文件存储", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                onShowFileChooserInternal(webView, filePathCallback, fileChooserParams);
            });
            mainActivity.requestPermissions(requestPermissionsArray.toArray(new String[0]), 11);
            // Returning true tells the WebView that the callback will be called later, from the
            // permission handler.
            return true;
        }
    }

    public boolean onShowFileChooserInternal(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // The wrapped callback is kept in the field because the result handler calls the field,
        // not this parameter.
        this.filePathCallback = QrImageSupport.wrapFileCallback(mainActivity, filePathCallback, fileChooserParams);
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        boolean isCaptureEnabled = fileChooserParams.isCaptureEnabled();
        int mode = fileChooserParams.getMode();

        // 创建临时目录将拍摄的照片保存
        File cameraPhotoDir = mainActivity.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        if (cameraPhotoDir != null && !cameraPhotoDir.exists()) {
            cameraPhotoDir.mkdirs();
        }

        String path = cameraPhotoDir + File.separator;
        Date dateNow = new Date(System.currentTimeMillis()); //获取当前时间
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");//定义并修改日期格式
        // The name is a prefix and suffix chosen from the accept types around a timestamp of
        // seconds resolution.
        String filename = QrImageSupport.capturePrefix(acceptTypes) + formatter.format(dateNow) + QrImageSupport.captureSuffix(acceptTypes);
        Intent cameraIntent = new Intent(QrImageSupport.captureAction(acceptTypes));
        // The content Uri is kept in cameraFile so a camera result that carries no data can still
        // be reported. The authority string must match a FileProvider the app declares.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFile = FileProvider.getUriForFile(mainActivity, "com.ymt162.app.qrtest.fileProvider", new File(path + filename)));
        QrImageSupport.prepareCapture(cameraIntent, acceptTypes);

        // Code 1 must match the request code passed to startActivityForResult below.
        mainActivity.dictHandlerWithActivityResult.put(1, (resultCode, data) -> handlerResultWithShowFileChooser(resultCode, data));

        // Capture mode opens the camera straight away. Otherwise a chooser offers the camera as
        // its main intent and the file picker as an extra choice.
        if (isCaptureEnabled) {
            mainActivity.startActivityForResult(cameraIntent, 1);
            return true;
        } else {
            Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            fileIntent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
            fileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mode == FileChooserParams.MODE_OPEN_MULTIPLE);
            // The broad type plus EXTRA_MIME_TYPES lets the picker filter by the page's accept
            // types.
            fileIntent.setType("*/*");
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "选择文件");
            chooserIntent.putExtra(Intent.EXTRA_INTENT, cameraIntent);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{fileIntent});
            mainActivity.startActivityForResult(chooserIntent, 1);
            return true;
        }
    }

    /**
     * Checks run in order: no data means a camera shot; a single data Uri comes next; then clip
     * data for multiple picks; anything else is taken as the camera file. A result other than OK
     * sends null, which cancels the input.
     */
    void handlerResultWithShowFileChooser(Integer resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                // If there is not data, then we may have taken a photo
                filePathCallback.onReceiveValue(new Uri[]{cameraFile});
                return;
            }
            Uri uri = data.getData();
            if (uri != null) {
                filePathCallback.onReceiveValue(new Uri[]{uri});
                return;
            }
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                // A pick of three files yields a three-element array in clip order.
                Uri[] uris = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uris[i] = clipData.getItemAt(i).getUri();
                }
                filePathCallback.onReceiveValue(uris);
                return;
            }
            // Data with neither a Uri nor clip data is a camera result too: send the capture Uri.
            filePathCallback.onReceiveValue(new Uri[]{cameraFile});
        } else {
            filePathCallback.onReceiveValue(null);
        }
    }

    // --------------------------------------------------
    // 复用
    // --------------------------------------------------
    boolean isGranted(String permission) {
        // Reads the current grant state, so it reflects any choice the user just made in the
        // dialog.
        return mainActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
    boolean isGranted(int grantResult) {
        return grantResult == PackageManager.PERMISSION_GRANTED;
    }
}
