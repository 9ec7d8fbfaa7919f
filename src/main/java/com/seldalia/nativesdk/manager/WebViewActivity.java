/*
 * Hosts a full-screen WebView below a header bar and loads the page named by the launching
 * intent's "url" extra, with optional "title" and "color" extras for the header. onCreate sets up
 * the WebView and injects the app icon into the page as a PNG data URL after each load. When the
 * page asks for a file, the request goes through openImageChooser, comes back in onActivityResult,
 * and is answered on the saved fileCallback. startTime is set only after a load starts, so finish
 * reports a "life" duration in seconds only for sessions that opened a page.
 */
package com.seldalia.nativesdk.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.seldalia.nativesdk.R;
import com.seldalia.nativesdk.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;

import app.ui.LoadingManager;

public class WebViewActivity extends Activity {
    /**
     * Activity-owned main-thread handler used for the delayed loading hide; onDestroy clears every
     * post on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Seconds since the epoch (from Util.timestamp) when the page load started; 0 means no page
     * was opened, and finish then skips the result.
     */
    public long startTime = 0;

    public ValueCallback<Uri[]> fileCallback;  // 文件选择回调
    public String photoPath;                   // 拍照保存的路径
    public WebView webView;                    // destroyed with the activity

    /**
     * Bound as the header back button's click listener in onCreate; going through finish() also
     * reports the session length.
     */
    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Builds one system chooser offering a gallery pick plus a camera capture into a new file
     * under the app's external "share" directory, and starts it with request code 10023, which
     * onActivityResult matches. The camera path is stored in photoPath first because a camera
     * capture usually returns no data, so the result is found by checking that file.
     */
    public static void openImageChooser(WebViewActivity activity) {
        Intent pickImage = new Intent(Intent.ACTION_PICK, null);
        pickImage.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = activity.getExternalFilesDir("share");
        if (file == null) {
            Util.toast(activity, "Your device not support upload.");
            // Answers the page as cancelled, so its file chooser can open again.
            activity.fileCallback.onReceiveValue(null);
            activity.fileCallback = null;
            return;
        }
        // The current time in milliseconds becomes the file name, so each capture gets its own
        // file.
        String imagePath = file.getPath() + "/" + System.currentTimeMillis() + ".jpg";
        activity.photoPath = imagePath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fp", new File(imagePath)));
        } else {
            takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imagePath)));
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Please select your screenshot");
        chooserIntent.putExtra(Intent.EXTRA_INTENT, pickImage);
        // The camera intent is added as an extra initial option beside the pick target, so both
        // appear in the same chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhoto});
        activity.startActivityForResult(chooserIntent, 10023);
    }

    @Override
    public void finish() {
        // Only when a page was loaded is RESULT_OK set with "life" (elapsed seconds); otherwise
        // the result stays RESULT_CANCELED.
        if (startTime > 0) {
            Intent result = new Intent();
            result.putExtra("life", Util.timestamp() - startTime);
            setResult(RESULT_OK, result);
        }
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both result paths end by answering fileCallback, if one is set, and clearing it; the
        // WebView will not show another chooser until the pending one is answered, even with null.
        if (requestCode == 10023) {
            Uri photoUri = null;
            // A gallery pick returns the chosen content Uri in data; a camera capture with
            // EXTRA_OUTPUT normally returns none, so control falls through to the file check.
            if (data != null && resultCode == RESULT_OK) {
                photoUri = data.getData();
            }
            if (photoUri == null) {
                // Falls back to the camera file at photoPath. If it exists, its Uri is used and a
                // media-scan broadcast makes it visible to the gallery; a cancelled chooser leaves
                // no file, so photoUri stays null.
                File file = new File(photoPath);
                if (file.exists()) {
                    photoUri = Uri.fromFile(file);
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri);
                    sendBroadcast(intent);
                }
            }
            if (fileCallback != null) {
                // null, not an empty array, tells the page the pick was cancelled.
                fileCallback.onReceiveValue(photoUri == null ? null : new Uri[]{photoUri});
                fileCallback = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pp_support_activity);
        findViewById(R.id.support_back).setOnClickListener(this::onBackClicked);

        String url = getIntent().getStringExtra("url");
        // Without a url there is nothing to load: the toast shows, the activity finishes 2 seconds
        // later, and startTime stays 0, so no "life" result is sent.
        if (TextUtils.isEmpty(url)) {
            Util.toast(this, "Url is empty, can not open view.");
            Util.getMainHandler().postDelayed(this::finish, 2000);
            return;
        }

        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            TextView tv_title = findViewById(R.id.support_title);
            tv_title.setText(title);
        }
        String navLogo = this.getString(R.string.pp_support_nav_logo);
        // The logo is set INVISIBLE, keeping its space, unless both the title and the nav-logo
        // string resource are non-empty.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(navLogo)) {
            ImageView logo = findViewById(R.id.support_logo);
            logo.setVisibility(View.INVISIBLE);
        }

        // 0 doubles as "not given", so a fully transparent black background cannot be requested.
        int color_int = getIntent().getIntExtra("color", 0);
        if (color_int != 0) {
            findViewById(R.id.support_layout).setBackgroundColor(color_int);
        }

        String pp_logo_base64 = null;
        // Any failure here, such as a null icon, is swallowed and leaves pp_logo_base64 null, so
        // the page gets no logo. Icons that are not bitmaps, such as adaptive icons, are drawn
        // onto an ARGB bitmap of their intrinsic size.
        try {
            Drawable app_icon = Util.getAppIcon(this);
            Bitmap finalBitmap;
            if (app_icon instanceof BitmapDrawable) {
                finalBitmap = ((BitmapDrawable) app_icon).getBitmap();
            } else {
                finalBitmap = Bitmap.createBitmap(
                        app_icon.getIntrinsicWidth(),
                        app_icon.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888
                );
                Canvas canvas = new Canvas(finalBitmap);
                app_icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                app_icon.draw(canvas);
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The quality value is ignored for PNG, which is lossless.
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            // NO_WRAP keeps the data on one line, which the single-quoted JavaScript literal built
            // in onPageFinished needs.
            String logoData = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
            if (!TextUtils.isEmpty(logoData)) {
                pp_logo_base64 = "data:image/png;base64," + logoData;
            }
        } catch (Exception ignored) {
        }

        webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setUseWideViewPort(false);
        // LOAD_NO_CACHE always fetches from the network, so each open shows the current page.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Final copy so the anonymous WebViewClient can capture the logo value.
        final String logoBase64 = pp_logo_base64;
        webView.setWebViewClient(new WebViewClient() {
            private void hideLoading() {
                LoadingManager.getInstance().hide(WebViewActivity.this);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The loading overlay is hidden 100 ms after each page finish; posting through
                // mainHandler lets onDestroy cancel it.
                mainHandler.postDelayed(this::hideLoading, 100);

                if (logoBase64 != null) {
                    // Sets window.pp_logo_base64 and calls showLogo only if the page defines it,
                    // so pages without that function are unaffected. This runs after every page
                    // finish, including later navigations.
                    String js = "window.pp_logo_base64='" + logoBase64 + "';if(typeof showLogo!='undefined'){showLogo();}";
                    webView.evaluateJavascript(js, null);
                }
            }
        });
        // 调试模式: only debuggable builds let a debugger attach to the page.
        WebView.setWebContentsDebuggingEnabled(Util.isDebug(this));
        Util.log("Support url: " + url);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {

                // 保存回调
                fileCallback = filePathCallback;

                // 打开系统选择文件的Intent
                openImageChooser(WebViewActivity.this);
                // Returning true tells the WebView the app will answer filePathCallback; only one
                // request is held at a time in fileCallback.
                return true;
            }
        });

        webView.loadUrl(url);

        // Set after loadUrl, so only sessions that started a load are timed.
        startTime = Util.timestamp();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Puts the WebView below the header by using the header's layout-params height as the top
        // margin; this needs a fixed header height in the layout, not wrap or match values.
        lp.topMargin = findViewById(R.id.support_layout).getLayoutParams().height;
        addContentView(webView, lp);
        // Shown after the WebView is added; hidden by onPageFinished or onDestroy.
        LoadingManager.getInstance().show(this);
    }

    @Override
    public void onDestroy() {
        // Also drops delayed posts such as the pending hideLoading, so nothing runs after
        // destroy.
        super.onDestroy();
        LoadingManager.getInstance().hide(this);
        mainHandler.removeCallbacksAndMessages(null);
        // webView is still null when onCreate returned early for an empty url.
        if (webView != null) {
            webView.destroy();
        }
    }
}
