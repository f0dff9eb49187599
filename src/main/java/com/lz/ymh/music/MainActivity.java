/*
 * Hosts a single-page web UI in a WebView and backs it with native services. onCreate starts a
 * NanoHTTPD server on the loopback interface, using the first port from 8080 to 8085 that starts.
 * That server serves bundled www assets and files written to the cache dir, and the page's
 * index.html is loaded from it with a splash overlay spliced into the body. The page calls into
 * Java through four JavaScript interface objects: audio playback and recording, camera and
 * gallery, PDF download and opening, and exit. Java answers asynchronously through callJS, which
 * invokes a named window function only if the page defines it, and all permission prompts share
 * one launcher and one pending-action slot.
 */
package com.lz.ymh.music;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lz.ymh.music.audio.AudioEngine;
import com.lz.ymh.music.audio.VocalM4aEncoder;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends ComponentActivity so the Activity Result launchers can be registered, which the Activity
 * Result API requires to happen before the activity is started, here inside onCreate.
 */
public class MainActivity extends ComponentActivity {

  /**
   * Set in onCreate and cleared in onDestroy; callJS reads it once per call and drops the call
   * once it is null.
   */
  private WebView webView;
  /**
   * Created first in onCreate, so onDestroy can call destroy on it even when onCreate finishes
   * early after every server start fails.
   */
  private AudioEngine audioEngine;
  /**
   * Holds the most recent server instance; a start that throws sets it back to null, so
   * onDestroy's null check skips stopping in that case.
   */
  private AssetServer assetServer;
  /**
   * Overwritten with the port the server actually bound; every localhost URL handed to the page,
   * for index.html, copied videos and encoded m4a files, is built from it.
   */
  private int serverPort = 8080;
  /**
   * Epoch milliseconds of the last back press; the initial 0 makes the first press always fall
   * outside the 3-second exit window.
   */
  private long lastBackPressTime = 0;
  private boolean immersiveMode = false;
  /**
   * Kept so a showing hint toast can be cancelled on the next back press or on exit.
   */
  private Toast backToast;

  // Cached loading overlay HTML snippet (built once in background)
  private volatile String loadingOverlaySnippet;

  // Activity Results API launchers
  private androidx.activity.result.ActivityResultLauncher<String> singlePermLauncher;
  /**
   * Single slot for the action to run when singlePermLauncher reports a grant; a new request
   * overwrites any action still waiting for its result.
   */
  private Runnable pendingPermCallback;
  private androidx.activity.result.ActivityResultLauncher<Uri> cameraLauncher;
  /**
   * Builds the capture URI and launches the camera; takePhoto assigns and runs it at once, and the
   * camera result handler clears it.
   */
  private Runnable pendingCameraPhotoCallback;
  private androidx.activity.result.ActivityResultLauncher<Intent> webFileLauncher;
  /**
   * The WebView's file-chooser callback, held until webFileLauncher returns; the WebView expects
   * exactly one value on it, with null meaning nothing was chosen.
   */
  private android.webkit.ValueCallback<Uri[]> webFileCallback;
  private androidx.activity.result.ActivityResultLauncher<String> videoPickerLauncher;
  private androidx.activity.result.ActivityResultLauncher<String> galleryLauncher;

  // Permission strings — Android 13+ (API 33) uses granular media permissions
  private static final String GALLERY_PERM =
    Build.VERSION.SDK_INT >= 33
      ? Manifest.permission.READ_MEDIA_IMAGES
      : Manifest.permission.READ_EXTERNAL_STORAGE;
  // PDF read: Android 13+ uses READ_MEDIA_IMAGES, older uses READ_EXTERNAL_STORAGE
  private static final String FILE_READ_PERM =
    Build.VERSION.SDK_INT < 33
      ? Manifest.permission.READ_EXTERNAL_STORAGE
      : Manifest.permission.READ_MEDIA_IMAGES;

  /**
   * Runs setup in a fixed order: audio engine, overlay builder thread, view tree, WebView
   * settings, server, result launchers, then page load. If no port works the activity finishes
   * before any launcher is registered or the page is loaded.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Init audio engine with cache dir and audio manager
    audioEngine = new AudioEngine(getCacheDir());
    audioEngine.setAudioManager(
      (android.media.AudioManager) getSystemService(AUDIO_SERVICE)
    );

    // Pre-build loading overlay snippet in background thread
    new Thread(
      () -> loadingOverlaySnippet = buildLoadingOverlaySnippet(),
      "OverlaySnippetBuilder"
    ).start();

    // Create WebView
    webView = new WebView(this);
    // fitsSystemWindows pads the WebView so page content starts below the status bar, matching the
    // decor-fits setting applied just after.
    FrameLayout fl = new FrameLayout(this);
    fl.setFitsSystemWindows(true);
    fl.addView(
      webView,
      new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      )
    );
    setContentView(fl);

    // 预先设置系统 UI 状态，显示状态栏
    androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
    // API 30 and later use WindowInsetsController; older releases fall back to the deprecated
    // system UI visibility flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      android.view.WindowInsetsController c =
        getWindow().getInsetsController();
      if (c != null) {
        c.show(android.view.WindowInsets.Type.statusBars());
        // If the bars are hidden later, a swipe from the edge brings them back.
        c.setSystemBarsBehavior(
          android.view.WindowInsetsController.
            BEHAVIOR_SHOW_BARS_BY_SWIPE
        );
      }
    } else {
      getWindow()
        .getDecorView()
        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
    immersiveMode = false;

    // Configure WebView
    configureWebView();

    // Start asset server — retry across ports 8080-8085, 3 attempts each
    boolean serverStarted = false;
    // Gives at most 6 ports × 3 attempts = 18 tries. The first server that reports started wins,
    // and both loop conditions test serverStarted so no further ports are tried.
    for (int port = 8080; port <= 8085 && !serverStarted; port++) {
      for (int attempt = 0; attempt < 3 && !serverStarted; attempt++) {
        try {
          assetServer = new AssetServer(port);
          assetServer.start();
          // start() can return before the socket is accepting, so this polls wasStarted up to 10
          // times at 100 ms, about one second per attempt.
          for (int i = 0; i < 10 && !assetServer.wasStarted(); i++) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException ignored) {}
          }
          if (assetServer.wasStarted()) {
            serverPort = port;
            serverStarted = true;
            Log.i(
              "MainActivity",
              "AssetServer started on port " + port
            );
            // Leaves the attempt loop; the port loop then stops on its own serverStarted
            // condition.
            break;
          }
          Log.w(
            "MainActivity",
            "AssetServer start timeout, port " +
              port +
              " attempt " +
              (attempt + 1)
          );
        } catch (IOException e) {
          Log.w(
            "MainActivity",
            "AssetServer port " +
              port +
              " attempt " +
              (attempt + 1) +
              " failed: " +
              e.getMessage()
          );
          // A failed bind, such as a port already in use, discards the instance and pauses 200 ms
          // before the next attempt on the same port.
          assetServer = null;
          try {
            Thread.sleep(200);
          } catch (InterruptedException ignored) {}
        }
      }
    }
    // Without a server the page has nowhere to load from, so the activity shows a toast and
    // closes.
    if (!serverStarted) {
      Log.e(
        "MainActivity",
        "AssetServer failed after ports 8080-8085, exiting"
      );
      Toast
        .makeText(this, "服务启动失败，请重试", Toast.LENGTH_LONG)
        .show();
      finish();
      return;
    }

    // Register activity result launchers
    // Single permission launcher shared by all permission requests
    singlePermLauncher = registerForActivityResult(
      new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
      isGranted -> {
        // A denial just drops the pending action. The slot is cleared in both cases so a stale
        // action cannot run on a later unrelated grant.
        if (isGranted && pendingPermCallback != null) pendingPermCallback.run();
        pendingPermCallback = null;
      }
    );
    // TakePicture launcher — writes photo to cache file via FileProvider URI
    cameraLauncher = registerForActivityResult(
      new androidx.activity.result.contract.ActivityResultContracts.TakePicture(),
      isSaved -> {
        if (isSaved) {
          try {
            // Same cache path that CameraBridge.takePhoto turns into the FileProvider URI the
            // camera app writes to.
            File photoFile = new File(
              getCacheDir(),
              "camera_photo.jpg"
            );
            // A missing or zero-length file means nothing was captured, so JS gets no callback.
            if (photoFile.exists() && photoFile.length() > 0) {
              byte[] raw = new byte[(int) photoFile.length()];
              try (java.io.FileInputStream fis = new java.io.FileInputStream(photoFile)) {
                fis.read(raw);
              }
              // NO_WRAP keeps the base64 on one line, and its alphabet has no quote characters, so
              // wrapping it in single quotes gives a valid JavaScript string literal.
              String b64 =
                "data:image/jpeg;base64," +
                Base64.encodeToString(raw, Base64.NO_WRAP);
              callJS("_onPhotoTaken", "'" + b64 + "'");
            }
            // Deleted after each saved capture so the next photo is read from a freshly written
            // file.
            photoFile.delete();
          } catch (Exception e) {
            Log.e("MainActivity", "Failed to read camera photo: " + e.getMessage());
          }
        }
        pendingCameraPhotoCallback = null;
      }
    );
    // WebView <input type="file"> result callback
    webFileLauncher = registerForActivityResult(
      new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
      result -> {
        // Stays null when the picker is cancelled or returns no data, which the WebView treats as
        // no file chosen; otherwise only the single URI from getData is passed on.
        Uri[] results = null;
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
          results = new Uri[]{ result.getData().getData() };
        }
        // Cleared after delivering because each WebView callback accepts one value.
        if (webFileCallback != null) {
          webFileCallback.onReceiveValue(results);
          webFileCallback = null;
        }
      }
    );
    // video/* picker — thumbnail for JS, video copied to cache and served by the asset server
    videoPickerLauncher = registerForActivityResult(
      new androidx.activity.result.contract.ActivityResultContracts.GetContent(),
      uri -> {
        // GetContent yields a null URI when the user backs out of the picker.
        if (uri == null) {
          Log.w("MainActivity", "Video picker: uri is null");
          return;
        }
        Log.i("MainActivity", "Video picker: got uri=" + uri);
        try {
          // Extract thumbnail on main thread
          android.media.MediaMetadataRetriever retriever =
            new android.media.MediaMetadataRetriever();
          android.graphics.Bitmap frame;
          try {
            retriever.setDataSource(MainActivity.this, uri);
            // Takes the sync frame closest to 500000 microseconds, that is 0.5 s into the video,
            // as the thumbnail.
            frame = retriever.getFrameAtTime(
              500000,
              android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC
            );
          } finally {
            // Released in finally so the retriever's native resources are freed even when
            // setDataSource throws.
            retriever.release();
          }
          // Stays empty when no frame is available, so JS then receives a data URI prefix with no
          // image data after it.
          String thumbB64 = "";
          if (frame != null) {
            ByteArrayOutputStream baos =
              new ByteArrayOutputStream();
            // JPEG at quality 85 keeps the base64 thumbnail small enough to pass through
            // evaluateJavascript.
            frame.compress(
              android.graphics.Bitmap.CompressFormat.JPEG,
              85,
              baos
            );
            thumbB64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            frame.recycle();
            Log.i("MainActivity", "Video thumbnail extracted: " + thumbB64.length() + " chars");
          } else {
            Log.w("MainActivity", "MediaMetadataRetriever returned null frame");
          }
          final String finalThumb = thumbB64;
          // Copy video to cache for asset server streaming (background thread)
          new Thread(() -> {
            try {
              // The millisecond timestamp gives each pick its own file name and therefore its own
              // served URL.
              File videoFile = new File(MainActivity.this.getCacheDir(), "video_" + System.currentTimeMillis() + ".mp4");
              try (InputStream in = MainActivity.this.getContentResolver().openInputStream(uri);
                   FileOutputStream out = new FileOutputStream(videoFile)) {
                byte[] buf = new byte[65536];
                int bytesRead;
                while ((bytesRead = in.read(buf)) != -1) out.write(buf, 0, bytesRead);
              }
              Log.i("MainActivity", "Video copied to cache: " + videoFile.length() + " bytes");
              // Resolves through AssetServer's cache/ route, which streams the file as video/mp4
              // from the port the server actually bound.
              String cachePath = "http://localhost:" + serverPort + "/cache/" + videoFile.getName();
              // Passed as a JavaScript object literal with thumb and path fields; both values are
              // single-quoted, which works because base64 and the built URL contain no quote
              // characters.
              String args = "{thumb:'data:image/jpeg;base64," + finalThumb + "',path:'" + cachePath + "'}";
              Log.i("MainActivity", "Calling _onVideoPicked — thumbLen=" + finalThumb.length() + " path=" + cachePath);
              callJS("_onVideoPicked", args);
            } catch (Exception ex) {
              Log.e("MainActivity", "Video copy failed: " + ex.getMessage(), ex);
            }
          }, "VideoCopyThread").start();
        } catch (Exception e) {
          Log.e("MainActivity", "Video pick failed: " + e.getMessage(), e);
        }
      }
    );
    // image/* picker — passes the image to JS as a base64 data URI
    galleryLauncher = registerForActivityResult(
      new androidx.activity.result.contract.ActivityResultContracts.GetContent(),
      uri -> {
        // The picked image is read whole into memory and sent to JS as one single-quoted data URI
        // string.
        try {
          if (uri != null) {
            try (InputStream in = getContentResolver().openInputStream(uri);
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
              byte[] buf = new byte[65536];
              int len;
              while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
              String base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
              callJS("_onGalleryImage", "'data:image/jpeg;base64," + base64 + "'");
            }
          }
        } catch (Exception e) {
          // read failures are ignored
        }
      }
    );

    // Clear any leftover WebView state
    webView.clearHistory();
    webView.clearFormData();
    // With true, disk-cached files are removed too, so assets are fetched again from the local
    // server, whose port can differ between launches.
    webView.clearCache(true);
    // A null callback means the result of the cookie removal is not reported.
    android.webkit.CookieManager.getInstance().removeAllCookies(null);
    // resumeTimers applies to every WebView in the process, restarting JavaScript timers if an
    // earlier instance paused them.
    webView.resumeTimers();

    // Load the UI — wait up to 5s for overlay snippet
    for (int i = 0; i < 50 && loadingOverlaySnippet == null; i++) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException ignored) {}
    }
    if (serverStarted) {
      webView.loadUrl("http://localhost:" + serverPort + "/index.html");
    }
  }

  /**
   * Runs before the first loadUrl, so the bridge objects added at its end are already present when
   * index.html loads.
   */
  @SuppressWarnings("deprecation")
  private void configureWebView() {
    WebSettings s = webView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // Lets media start from script without a tap, so playback triggered through bridge callbacks
    // is not blocked.
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

    WebView.setWebContentsDebuggingEnabled(true);

    webView.setWebViewClient(
      new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(
          WebView view,
          android.webkit.WebResourceRequest request
        ) {
          String url = request.getUrl().toString();
          // Pages on the local asset server and the app's own host stay inside the WebView; any
          // other URL is handed to an external app.
          if (
            url.startsWith("http://localhost") ||
            url.startsWith("https://music.app.example")
          ) {
            return false; // load in WebView
          }
          try {
            startActivity(
              new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
              )
            );
          } catch (Exception e) {
            /* no app to handle */
          }
          // Returning true keeps the WebView on the current page, whether or not an external app
          // took the URL.
          return true; // block WebView from loading
        }

        @Override
        public void onReceivedError(
          WebView view,
          android.webkit.WebResourceRequest request,
          android.webkit.WebResourceError error
        ) {
          // Errors are only logged; no error page is shown in place of the failed resource.
          Log.e(
            "WebView",
            "onReceivedError: " +
              error.getDescription() +
              " for " +
              request.getUrl()
          );
        }
      }
    );

    // Enable downloads (PDF → browser)
    s.setJavaScriptCanOpenWindowsAutomatically(true);
    // Hands any download to an external app with the server-supplied MIME type; if no app can take
    // it, a toast is shown instead.
    webView.setDownloadListener(
      (url, userAgent, contentDisposition, mimeType, contentLength) -> {
        // Open in external browser / PDF viewer
        Log.i("MainActivity", "Download requested: " + url);
        try {
          Intent intent = new Intent(
            Intent.ACTION_VIEW
          );
          intent.setDataAndType(Uri.parse(url), mimeType);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
        } catch (Exception e) {
          Toast.makeText(
            MainActivity.this,
            "没有可以打开PDF的应用",
            Toast.LENGTH_SHORT
          ).show();
        }
      }
    );

    // WebChromeClient: file chooser, console logging, no new windows
    webView.setWebChromeClient(
      new WebChromeClient() {
        // Returning true tells the WebView the app now owns filePathCallback. Every path must
        // therefore call onReceiveValue once: webFileLauncher's result on success, or null in the
        // catch below.
        @Override
        public boolean onShowFileChooser(
          WebView webView,
          android.webkit.ValueCallback<Uri[]> filePathCallback,
          FileChooserParams fileChooserParams
        ) {
          // Use the WebView's own createIntent(), based on the <input> element
          Intent originalIntent = fileChooserParams.createIntent();
          try {
            webFileCallback = filePathCallback;
            // Wrap with Intent.createChooser so the user can pick the app
            Intent chooser = Intent.createChooser(originalIntent, "选择文件");
            webFileLauncher.launch(chooser);
          } catch (Exception e) {
            Log.w(
              "MainActivity",
              "File chooser failed: " + e.getMessage()
            );
            webFileCallback = null;
            filePathCallback.onReceiveValue(null);
          }
          return true;
        }
        @Override
        public boolean onConsoleMessage(ConsoleMessage msg) {
          // Forwards page console output to logcat, tagged with its level, and returning true
          // stops the WebView's own logging of it.
          Log.i(
            "WebViewJS",
            "[" + msg.messageLevel() + "] " + msg.message()
          );
          return true; // consume
        }

        @Override
        public boolean onCreateWindow(
          WebView view,
          boolean isDialog,
          boolean isUserGesture,
          android.os.Message resultMsg
        ) {
          // Returning false declines every request to create a new window.
          return false;
        }
      }
    );

    // Each object becomes a global of that name in the page, such as window._NativeAudio. Their
    // annotated methods are called on a WebView background thread, not the main thread.
    webView.addJavascriptInterface(new NativeAudioBridge(), "_NativeAudio");
    webView.addJavascriptInterface(new CameraBridge(), "_NativeCamera");
    webView.addJavascriptInterface(new NativeFileBridge(), "_NativeFile");
    webView.addJavascriptInterface(new NativeAppBridge(), "_NativeApp");
  }

  // ─── Permission helpers ─────────────────────────────────

  /**
   * Runs the action if the permission is granted; otherwise shows a rationale
   * dialog and requests the permission.
   */
  private void requestPermWithRationale(
    String perm,
    String rationale,
    Runnable onGranted
  ) {
    // When the permission is already granted the action runs at once on the calling thread, with
    // no dialog.
    if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) {
      onGranted.run();
      return;
    }
    // The dialog cannot be dismissed by tapping outside. The negative button closes it without
    // running the action; only the positive button stores the action and launches the system
    // request.
    new AlertDialog.Builder(this)
      .setTitle("权限说明")
      .setMessage(rationale)
      .setCancelable(false)
      .setPositiveButton("去打开", (d, w) -> {
        pendingPermCallback = onGranted;
        singlePermLauncher.launch(perm);
      })
      .setNegativeButton("取消", null)
      .show();
  }

  /**
   * Microphone request used by startRecording; on grant the given action runs through the shared
   * pending slot.
   */
  private void ensureMicPermission(Runnable onGranted) {
    requestPermWithRationale(
      Manifest.permission.RECORD_AUDIO,
      "练唱的时候需要麦克风权限，请打开",
      onGranted
    );
  }

  // ─── JS callback ────────────────────────────────────────

  private void callJS(String fn, String args) {
    // Background work may finish after onDestroy has cleared webView; its result is then dropped.
    WebView view = webView;
    if (view == null) return;
    // evaluateJavascript has to run on the WebView's thread, so the call is posted. The
    // window.fn&&window.fn(...) guard makes it a no-op when the page has not defined fn, and args
    // is inserted verbatim, so callers pass ready-made JavaScript such as a quoted string or an
    // object literal.
    view.post(() ->
      view.evaluateJavascript(
        "window." + fn + "&&window." + fn + "(" + args + ")",
        null
      )
    );
  }

  /**
   * Build loading overlay HTML snippet with base64 splash icon.
   * Called once from background thread.
   * Returns HTML+JS string to inject into index.html at serve time.
   */
  private String buildLoadingOverlaySnippet() {
    // Encode splash icon to base64
    String iconDataUri = "";
    try {
      // Runs on the OverlaySnippetBuilder thread started in onCreate; the result is read later by
      // the server thread, which is why the field is volatile.
      android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeResource(
        getResources(),
        R.drawable.ic_cdv_splashscreen
      );
      if (bmp != null) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect on the output.
        bmp.compress(
          android.graphics.Bitmap.CompressFormat.PNG,
          100,
          baos
        );
        iconDataUri =
          "data:image/png;base64," +
          Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        bmp.recycle();
      }
    } catch (Exception e) {
      // On failure iconDataUri stays empty and the overlay shows only its plain background colour.
      Log.w(
        "MainActivity",
        "Failed to encode splash icon: " + e.getMessage()
      );
    }
    // Self-contained snippet: define hideLoadingOverlay directly in the injected HTML
    return (
      "<script>window.hideLoadingOverlay=function(){" +
      "  var el=document.getElementById('_native_loading_overlay');" +
      "  if(el) el.style.display='none';" +
      "};" +
      "window._nativeReady=true;" +
      "window._nativeBridgeReady=Promise.resolve();" +
      "</script>" +
      "<div id=\"_native_loading_overlay\" style=\"" +
      "position:fixed;top:0;left:0;width:100%;height:100%;" +
      "background:#fcfcfc url(" +
      iconDataUri +
      ") no-repeat center;" +
      "background-size:46%;z-index:99999999;" +
      "\"></div>"
    );
  }

  // ─── Window focus — keep status bar visible ──────────────

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Regaining focus, for example after a dialog or an external app closes, shows the status bar
    // again in case it was hidden meanwhile.
    if (hasFocus) {
      // Always show status bar when activity gets focus
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        android.view.WindowInsetsController c =
          getWindow().getInsetsController();
        if (c != null) {
          c.show(android.view.WindowInsets.Type.statusBars());
        }
      } else {
        getWindow()
          .getDecorView()
          .setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      }
    }
  }

  // ─── Double-tap back to exit ────────────────────────────

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
      long now = System.currentTimeMillis();
      // A second press within 3000 ms exits. For example, a press 2500 ms after the first finishes
      // the activity, while one 3500 ms after only restarts the window and shows the hint again.
      if (now - lastBackPressTime < 3000) {
        if (backToast != null) backToast.cancel();
        finish();
        return true;
      }
      lastBackPressTime = now;
      if (backToast != null) backToast.cancel();
      backToast = Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT);
      backToast.show();
      // Returning true consumes the key, so the default back handling does not run and WebView
      // history is not navigated.
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onDestroy() {
    // The engine is torn down first, then the server, then the WebView.
    audioEngine.destroy();
    if (assetServer != null) assetServer.stop();
    if (webView != null) {
      // Destroyed and then nulled, so background threads that reach callJS afterwards find null
      // and return.
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  // ─── Audio Bridge ───────────────────────────────────────

  class NativeAudioBridge {

    /**
     * Parses two JSON arrays, track URLs and per-track semitone shifts, for example
     * ["a.mp3","b.mp3"] and [0,-2]; their lengths are not compared. The engine calls back when
     * ready and JS receives onNativeReady with an empty object, while a parse or init failure goes
     * to onNativeError as a JSON-quoted message in which a null message becomes the text null.
     */
    @JavascriptInterface
    public void init(String urlsJson, String semitonesJson) {
      try {
        JSONArray urlArray = new JSONArray(urlsJson);
        JSONArray semitoneArray = new JSONArray(semitonesJson);
        String[] urls = new String[urlArray.length()];
        int[] semitones = new int[semitoneArray.length()];
        for (int i = 0; i < urls.length; i++) urls[i] = urlArray.getString(i);
        for (int i = 0; i < semitones.length; i++) semitones[i] = semitoneArray.getInt(i);
        audioEngine.init(
          urls,
          semitones,
          () -> callJS("onNativeReady", "{}")
        );
      } catch (Exception e) {
        callJS("onNativeError", JSONObject.quote(String.valueOf(e.getMessage())));
      }
    }

    @JavascriptInterface
    public void resetForSession() {
      // onNativeReady is sent straight after the reset returns, unlike init, where the engine
      // decides when it fires.
      audioEngine.resetForSession();
      callJS("onNativeReady", "{}");
    }

    @JavascriptInterface
    public void setMetronomeVolume(float v) {
      audioEngine.setMetronomeVolume(v);
    }

    @JavascriptInterface
    public void setMetronome(String sortedBeatsJson, float volume, String clickPcmBase64) {
      audioEngine.setMetronome(sortedBeatsJson, volume, clickPcmBase64);
    }

    @JavascriptInterface
    public void playAll() {
      // A false result means playback could not start. Otherwise onAudioStarted arrives later
      // through the engine's callback, and '' passes an empty JS string as its argument.
      boolean started = audioEngine.playAll(
        () -> callJS("onAudioStarted", "''")
      );
      if (!started) {
        callJS("onAudioStartError", "'audio prebuffer failed'");
      }
    }

    @JavascriptInterface
    public void playAllWithCountIn(double beatMs, int beatCount, float clickVolumePercent) {
      // Two callbacks mark the phases: onCountInStarted when the clicks begin and onAudioStarted
      // when the tracks start.
      boolean started = audioEngine.playAllWithCountIn(
        beatMs,
        beatCount,
        clickVolumePercent,
        () -> callJS("onCountInStarted", "''"),
        () -> callJS("onAudioStarted", "''")
      );
      if (!started) {
        callJS("onAudioStartError", "'native count-in prebuffer failed'");
      }
    }

    @JavascriptInterface
    public void pauseAll() {
      audioEngine.pauseAll();
    }

    @JavascriptInterface
    public void stopAll() {
      audioEngine.stopAll();
    }

    @JavascriptInterface
    public void seekAll(double sec) {
      audioEngine.seekAll(sec);
    }

    @JavascriptInterface
    public void seek(double sec, int idx) {
      audioEngine.seek(sec, idx);
    }

    @JavascriptInterface
    public void setTempo(double tempo) {
      audioEngine.setTempo(tempo);
    }

    @JavascriptInterface
    public void setPitchSemitonesAll(int semitones) {
      audioEngine.setPitchSemitonesAll(semitones);
    }

    @JavascriptInterface
    public void setVolume(int idx, double vol) {
      audioEngine.setVolume(idx, vol);
    }

    @JavascriptInterface
    public void setLoop(int idx, boolean looping) {
      audioEngine.setLoop(idx, looping);
    }

    @JavascriptInterface
    public void setRegionLoop(double startSec, double endSec) {
      audioEngine.setRegionLoop(startSec, endSec);
    }

    @JavascriptInterface
    public void clearRegionLoop() {
      audioEngine.clearRegionLoop();
    }

    @JavascriptInterface
    public int getAudioLatencyMs() {
      // Latency and position getters return synchronously, so JS receives the value directly from
      // the bridge call.
      return audioEngine.getAudioLatencyMs();
    }

    @JavascriptInterface
    public int getMeasuredOutputLatencyMs() {
      return audioEngine.getMeasuredOutputLatencyMs();
    }

    @JavascriptInterface
    public int getTrackCount() {
      return audioEngine.getTrackCount();
    }

    @JavascriptInterface
    public long getCurrentTimeMs(int idx) {
      return audioEngine.getCurrentTimeMs(idx);
    }

    @JavascriptInterface
    public long getRawTimeMs(int idx) {
      return audioEngine.getRawTimeMs(idx);
    }

    @JavascriptInterface
    public String getStatus(int idx) {
      // The engine's status object is turned into a string, since the bridge returns only
      // primitives and strings to JS.
      return audioEngine.getStatus(idx).toString();
    }

    @JavascriptInterface
    public void destroy() {
      audioEngine.destroy();
    }

    @JavascriptInterface
    public boolean startRecording() {
      // Returns true only when permission was already granted and the engine started. Without
      // permission it returns false at once; if the user then grants it, recording starts from the
      // permission callback and that start's result is not reported to JS.
      if (
        ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
      ) {
        ensureMicPermission(() -> {
          // The mic WebView is set before every start, in both the granted and deferred paths.
          audioEngine.setMicWebView(webView);
          audioEngine.startRecording();
        });
        return false;
      }
      audioEngine.setMicWebView(webView);
      return audioEngine.startRecording();
    }

    @JavascriptInterface
    public void stopRecording() {
      audioEngine.stopRecording();
    }

    @JavascriptInterface
    public int addTrackFromPcm(String base64, int sampleRate, int channels) {
      // The whole base64 payload is decoded in one call; the chunk variants below instead pass
      // base64 pieces to the engine, with first and last flags marking the start and end of the
      // sequence.
      byte[] pcm = Base64.decode(base64, Base64.DEFAULT);
      return audioEngine.addTrackFromPcm(pcm, sampleRate, channels);
    }

    @JavascriptInterface
    public int addTrackFromPcmChunk(
      String base64, int sampleRate, int channels, boolean first, boolean last
    ) {
      return audioEngine.addTrackFromPcmChunk(
        base64, sampleRate, channels, first, last
      );
    }

    @JavascriptInterface
    public int addTrackFromEncodedChunk(
      String base64, String extension, int initialTrimFrames, boolean first, boolean last
    ) {
      return audioEngine.addTrackFromEncodedChunk(
        base64, extension, initialTrimFrames, first, last
      );
    }

    /**
     * State of one chunked vocal upload, shared across encodeVocalM4aChunk calls: the WAV file
     * being assembled and its open output stream.
     */
    private File pendingEncodeWav;
    private java.io.OutputStream pendingEncodeStream;

    @JavascriptInterface
    public synchronized void encodeVocalM4aChunk(String base64, boolean first, boolean last) {
      try {
        // A new sequence closes any unfinished stream and deletes leftover vocal_upload_*.m4a
        // files from earlier encodes before opening a fresh vocal_upload_source.wav.
        if (first) {
          if (pendingEncodeStream != null) {
            try { pendingEncodeStream.close(); } catch (Exception ignored) {}
          }
          File pendingDir = MainActivity.this.getCacheDir();
          File[] stale = pendingDir.listFiles((d, name) ->
            name.startsWith("vocal_upload_") && name.endsWith(".m4a"));
          if (stale != null) for (File f : stale) f.delete();
          pendingEncodeWav = new File(pendingDir, "vocal_upload_source.wav");
          // A 1 MiB buffer cuts the number of disk writes for many small chunks.
          pendingEncodeStream = new java.io.BufferedOutputStream(
            new FileOutputStream(pendingEncodeWav), 1024 * 1024);
        }
        // A chunk that arrives without a preceding first call fails here and is reported through
        // the catch below.
        if (pendingEncodeStream == null || pendingEncodeWav == null) {
          throw new IllegalStateException("M4A encoder input was not started");
        }
        byte[] chunk = Base64.decode(base64, Base64.DEFAULT);
        pendingEncodeStream.write(chunk);
        // Middle chunks only append; encoding starts after the last one.
        if (!last) return;

        // The stream is closed and both fields are cleared before the encoder thread starts, so a
        // new first call can begin another upload while this one encodes.
        pendingEncodeStream.close();
        pendingEncodeStream = null;
        File srcWav = pendingEncodeWav;
        pendingEncodeWav = null;
        new Thread(() -> {
          File outFile = new File(MainActivity.this.getCacheDir(),
            "vocal_upload_" + System.currentTimeMillis() + ".m4a");
          try {
            VocalM4aEncoder.Result meta =
              VocalM4aEncoder.encode(srcWav, outFile);
            JSONObject obj = new JSONObject();
            // The url goes through the server's cache/ route, which serves .m4a as audio/mp4. The
            // remaining fields copy the encoder result, with its frame counts sent under the
            // Samples keys.
            obj.put("url", "http://localhost:" + serverPort +
              "/cache/" + outFile.getName());
            obj.put("sampleRate", meta.sampleRate);
            obj.put("channels", meta.channels);
            obj.put("bitrate", meta.bitrate);
            obj.put("encoderDelaySamples", meta.encoderDelayFrames);
            obj.put("encoderPaddingSamples", meta.encoderPaddingFrames);
            obj.put("size", outFile.length());
            callJS("_onVocalM4aEncoded", obj.toString());
          } catch (Exception e) {
            Log.e("VocalM4a", "encode failed", e);
            callJS("_onVocalM4aEncodeError",
              JSONObject.quote(e.getMessage() == null ?
                "M4A encode failed" : e.getMessage()));
          } finally {
            // The source WAV is removed whether encoding succeeded or failed.
            if (srcWav.exists()) srcWav.delete();
          }
        }, "VocalM4aEncoder").start();
      } catch (Exception e) {
        Log.e("VocalM4a", "input failed", e);
        // An input failure closes and drops the stream, so the next upload has to start again with
        // first=true.
        if (pendingEncodeStream != null) {
          try { pendingEncodeStream.close(); } catch (Exception ignored) {}
          pendingEncodeStream = null;
        }
        callJS("_onVocalM4aEncodeError",
          JSONObject.quote(e.getMessage() == null ?
            "M4A input failed" : e.getMessage()));
      }
    }

    @JavascriptInterface
    public void removeTrack(int idx) {
      audioEngine.removeTrack(idx);
    }

    @JavascriptInterface
    public void keepScreenOn(boolean on) {
      // Window flags are changed on the main thread because bridge calls arrive on another thread.
      runOnUiThread(() -> {
        if (on) {
          getWindow().addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
          );
        } else {
          getWindow().clearFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
          );
        }
      });
    }
  }

  // ─── Native App Bridge (exit/finish) ────────────────────

  class NativeAppBridge {
    @JavascriptInterface
    public void exitApp() {
      // finish is posted to the main thread for the same reason.
      runOnUiThread(() -> finish());
    }
  }

  // ─── File Bridge (PDF download/open) ──────────────────────

  class NativeFileBridge {
    /**
     * Always shows the explanation dialog first. Only after the positive button is the permission
     * checked, and the download runs directly or after a grant through the shared pending slot.
     * callbackId is echoed in every progress, done and error callback.
     */
    @JavascriptInterface
    public void downloadPdf(String url, String callbackId) {
      // Permission dialog → download to app-specific external dir → notify JS
      new AlertDialog.Builder(MainActivity.this)
        .setTitle("权限说明")
        .setMessage("下载PDF需要读取文件权限，请打开")
        .setCancelable(false)
        .setPositiveButton("去打开", (d, w) -> {
          if (ContextCompat.checkSelfPermission(MainActivity.this, FILE_READ_PERM)
              == PackageManager.PERMISSION_GRANTED) {
            downloadPdfInternal(url, callbackId);
          } else {
            pendingPermCallback = () -> downloadPdfInternal(url, callbackId);
            singlePermLauncher.launch(FILE_READ_PERM);
          }
        })
        .setNegativeButton("取消", null)
        .show();
    }

    /**
     * Runs on a thread named after callbackId. It saves to a PDF folder under the app's external
     * Downloads dir, replaces any file with the same name, reports progress while reading and
     * sends the absolute path when done.
     */
    private void downloadPdfInternal(String url, String callbackId) {
      new Thread(() -> {
        try {
          HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
          conn.setConnectTimeout(15000);
          conn.setReadTimeout(30000);
          conn.connect();
          int contentLength = conn.getContentLength();
          // A missing or zero Content-Length becomes -1, which makes every progress value -1.
          if (contentLength <= 0) contentLength = -1;

          File dir = new File(getExternalFilesDir(
              android.os.Environment.DIRECTORY_DOWNLOADS), "PDF");
          if (!dir.exists()) dir.mkdirs();

          // Takes the last path segment, cuts any query or fragment, and replaces disallowed
          // characters with underscores; for example .../files/Score 1.pdf?x=1 gives Score_1.pdf.
          String fileName = url.substring(url.lastIndexOf('/') + 1)
              .replaceAll("[?#].*$", "").replaceAll("[^a-zA-Z0-9._\\-一-龥]", "_");
          // A URL ending in '/' leaves an empty name, which becomes download.pdf; a name such as
          // notes becomes notes.pdf.
          if (fileName.isEmpty()) fileName = "download.pdf";
          if (!fileName.toLowerCase().endsWith(".pdf")) fileName += ".pdf";

          File outFile = new File(dir, fileName);
          if (outFile.exists()) outFile.delete();

          long lastTime = System.currentTimeMillis();
          long lastBytes = 0;
          long bytesRead = 0;
          try (InputStream in = conn.getInputStream();
               FileOutputStream fos = new FileOutputStream(outFile)) {
            byte[] buf = new byte[65536];
            int read;
            while ((read = in.read(buf)) != -1) {
              fos.write(buf, 0, read);
              bytesRead += read;
              long now = System.currentTimeMillis();
              long elapsed = now - lastTime;
              // Progress is sent at most every 200 ms. For example, 307200 bytes in 250 ms gives
              // 307200 × 1000 / 250 = 1228800 B/s, which formatSpeed shows as 1.2 MB/s.
              if (elapsed >= 200) { // report progress at most every 200 ms
                long speed = elapsed > 0 ? (bytesRead - lastBytes) * 1000 / elapsed : 0;
                // The multiplication is done in long, so large files do not overflow; for example
                // 5000000 of 20000000 bytes gives 25.
                int progress = contentLength > 0 ? (int)(bytesRead * 100 / contentLength) : -1;
                String speedStr = formatSpeed(speed);
                Log.i("NativeFile", "downloadPdf " + callbackId + ": " + progress + "% " + speedStr);
                callJS("_onPdfDownloadProgress", "'" + callbackId + "'," + progress + ",'" + speedStr + "'");
                lastBytes = bytesRead;
                lastTime = now;
              }
            }
          }
          conn.disconnect();

          String absPath = outFile.getAbsolutePath();
          Log.i("NativeFile", "downloadPdf " + callbackId + " done: " + absPath + " (" + outFile.length() + " bytes)");
          // The path is escaped because it is placed inside a single-quoted JS string.
          callJS("_onPdfDownloaded", "'" + callbackId + "','" + escapeJs(absPath) + "'");
        } catch (Exception e) {
          Log.e("NativeFile", "downloadPdf " + callbackId + " error: " + e.getMessage());
          // escapeJs turns a null exception message into an empty string.
          callJS("_onPdfDownloadError", "'" + callbackId + "','" + escapeJs(e.getMessage()) + "'");
        }
      }, "PDFDownload-" + callbackId).start();
    }

    /**
     * Both branches end in openPdfWithRationale, which shows its own dialog before opening.
     * Without permission the user first sees requestPermWithRationale's dialog and then the system
     * prompt.
     */
    @JavascriptInterface
    public void openPdf(String path) {
      // Rationale dialog → request READ_EXTERNAL_STORAGE / READ_MEDIA_IMAGES → FileProvider + ACTION_VIEW
      if (ContextCompat.checkSelfPermission(MainActivity.this, FILE_READ_PERM)
          == PackageManager.PERMISSION_GRANTED) {
        openPdfWithRationale(path);
      } else {
        requestPermWithRationale(
          FILE_READ_PERM,
          "读取PDF需要读取文件权限",
          () -> openPdfWithRationale(path)
        );
      }
    }

    private void openPdfWithRationale(String path) {
      new AlertDialog.Builder(MainActivity.this)
        .setTitle("权限说明")
        .setMessage("读取PDF需要读取文件权限")
        .setCancelable(false)
        .setPositiveButton("去打开", (d, w) -> openPdfInternal(path))
        .setNegativeButton("取消", null)
        .show();
    }

    /**
     * Wraps the file in a FileProvider content URI, whose authority must match the provider's
     * declaration, and grants the viewer read access to that URI.
     */
    private void openPdfInternal(String path) {
      try {
        File pdf = new File(path);
        // A missing file gets a toast and no intent.
        if (!pdf.exists()) {
          Log.e("NativeFile", "openPdf file not found: " + path);
          Toast.makeText(MainActivity.this, "文件不存在", Toast.LENGTH_SHORT).show();
          return;
        }
        Uri uri = FileProvider.getUriForFile(
          MainActivity.this,
          getPackageName() + ".fileprovider",
          pdf
        );
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(uri, "application/pdf");
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

        // When no activity resolves, a second identical intent is still tried, and a failure there
        // becomes the no-viewer toast.
        if (viewIntent.resolveActivity(getPackageManager()) != null) {
          startActivity(viewIntent);
        } else {
          Intent chooser = new Intent(Intent.ACTION_VIEW);
          chooser.setDataAndType(uri, "application/pdf");
          chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
          try {
            startActivity(chooser);
          } catch (Exception e2) {
            Toast.makeText(MainActivity.this, "没有可以打开PDF的应用", Toast.LENGTH_SHORT).show();
          }
        }
      } catch (Exception e) {
        Log.e("NativeFile", "openPdf error: " + e.getMessage());
        Toast.makeText(MainActivity.this, "打开PDF失败", Toast.LENGTH_SHORT).show();
      }
    }

    /**
     * Uses 1024-based units: for example 1536 gives 1.5 KB/s and 500 gives 500 B/s.
     */
    private String formatSpeed(long bytesPerSec) {
      if (bytesPerSec >= 1024 * 1024)
        return String.format("%.1f MB/s", bytesPerSec / (1024.0 * 1024));
      if (bytesPerSec >= 1024)
        return String.format("%.1f KB/s", bytesPerSec / 1024.0);
      return bytesPerSec + " B/s";
    }

    /**
     * Backslashes are doubled first so those added for quotes and newlines are not doubled again;
     * for example C:\a's becomes C:\\a\'s, and carriage returns are dropped.
     */
    private String escapeJs(String s) {
      if (s == null) return "";
      return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "");
    }
  }

  // ─── Camera Bridge ────────────────────────────────────────

  class CameraBridge {
    /**
     * After permission, builds a FileProvider URI for cache/camera_photo.jpg and launches the
     * camera to write there; cameraLauncher's handler reads that same path.
     */
    @JavascriptInterface
    public void takePhoto() {
      // Rationale dialog → request CAMERA → on grant, launch TakePicture
      requestPermWithRationale(
        Manifest.permission.CAMERA,
        "拍照的时候需要使用相机权限，请打开",
        () -> {
          pendingCameraPhotoCallback = () -> {
            File photoFile = new File(getCacheDir(), "camera_photo.jpg");
            Uri photoUri = FileProvider.getUriForFile(
              MainActivity.this,
              getPackageName() + ".fileprovider",
              photoFile
            );
            cameraLauncher.launch(photoUri);
          };
          pendingCameraPhotoCallback.run();
        }
      );
    }

    @JavascriptInterface
    public void pickFromGallery() {
      // Rationale dialog → request gallery/read permission → launch GetContent picker (image only)
      requestPermWithRationale(
        GALLERY_PERM,
        "选择图片的时候需要访问相册权限，请打开",
        () -> galleryLauncher.launch("image/*")
      );
    }

    /**
     * Index 0 is the first item, the camera; any other choice goes to the gallery picker, and each
     * path shows its own permission dialog.
     */
    @JavascriptInterface
    public void pickImage() {
      // Camera/gallery chooser dialog — user picks source, then proceeds
      // (each sub-action handles its own rationale dialog)
      new AlertDialog.Builder(MainActivity.this)
        .setTitle("选择图片来源")
        .setItems(new String[]{"拍照", "从相册选择"}, (dialog, which) -> {
          if (which == 0) {
            takePhoto();
          } else {
            pickFromGallery();
          }
        })
        .show();
    }

    /**
     * API 33 and later ask for READ_MEDIA_VIDEO; older releases use the same permission as the
     * gallery.
     */
    @JavascriptInterface
    public void pickVideo() {
      // Rationale dialog → request video/read permission → launch GetContent picker (video/*)
      requestPermWithRationale(
        Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_VIDEO : GALLERY_PERM,
        "选择视频的时候需要访问存储权限，请打开",
        () -> videoPickerLauncher.launch("video/*")
      );
    }
  }

  // ─── Asset HTTP Server (NanoHTTPD) ──────────────────────

  class AssetServer extends NanoHTTPD {

    AssetServer(int port) {
      super("127.0.0.1", port);
    }

    /**
     * Maps a request path to a cache file or to a bundled asset under www/; for example / becomes
     * index.html and /js/app.js becomes www/js/app.js.
     */
    @Override
    public Response serve(IHTTPSession session) {
      String uri = session.getUri();
      if (uri.startsWith("/")) uri = uri.substring(1);
      if (uri.isEmpty()) uri = "index.html";

      // Serve files from the app cache dir (copied videos, encoded m4a)
      if (uri.startsWith("cache/")) {
        String cachePath = uri.substring("cache/".length());
        File cacheFile = new File(getCacheDir(), cachePath);
        // A missing cache file falls through to the asset lookup below.
        if (cacheFile.exists()) {
          try {
            // Only serve files that resolve inside the cache dir
            if (!cacheFile.getCanonicalPath().startsWith(getCacheDir().getCanonicalPath() + File.separator)) {
              return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404");
            }
            // The open stream is handed to NanoHTTPD as a fixed-length body using the file's size.
            java.io.FileInputStream fis = new java.io.FileInputStream(cacheFile);
            // Only the .m4a suffix gets audio/mp4; every other cache file is labelled video/mp4.
            String mime = uri.endsWith(".m4a") ? "audio/mp4" : "video/mp4";
            return newFixedLengthResponse(Response.Status.OK, mime, fis, cacheFile.length());
          } catch (IOException e) { return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404"); }
        }
      }

      String assetPath = "www/" + uri;
      try {
        InputStream is = getAssets().open(assetPath);

        // Read all bytes into a buffer
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int len;
        while ((len = is.read(buf)) != -1) baos.write(buf, 0, len);
        is.close();
        byte[] data = baos.toByteArray();

        // Inject loading overlay for index.html (cached snippet)
        if (assetPath.endsWith("index.html") && loadingOverlaySnippet != null) {
          String html = new String(data, "UTF-8");
          html = html.replace("<body>", "<body>\n" + loadingOverlaySnippet);
          data = html.getBytes("UTF-8");
        }

        String mime = guessMime(assetPath);
        return newFixedLengthResponse(
          Response.Status.OK,
          mime,
          new ByteArrayInputStream(data),
          data.length
        );
      } catch (IOException e) {
        // Any read failure, including a missing asset, becomes a plain-text 404.
        return newFixedLengthResponse(
          Response.Status.NOT_FOUND,
          "text/plain",
          "404"
        );
      }
    }

    /**
     * Picks the type by file suffix, checked in this order; unknown suffixes get
     * application/octet-stream.
     */
    private String guessMime(String path) {
      if (path.endsWith(".html")) return "text/html";
      if (path.endsWith(".js")) return "application/javascript";
      if (path.endsWith(".css")) return "text/css";
      if (path.endsWith(".json")) return "application/json";
      if (path.endsWith(".wasm")) return "application/wasm";
      if (path.endsWith(".png")) return "image/png";
      if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
      if (path.endsWith(".mp3")) return "audio/mpeg";
      if (path.endsWith(".ogg")) return "audio/ogg";
      if (path.endsWith(".wav")) return "audio/wav";
      if (path.endsWith(".m4a")) return "audio/mp4";
      if (path.endsWith(".mp4")) return "video/mp4";
      return "application/octet-stream";
    }
  }
}
