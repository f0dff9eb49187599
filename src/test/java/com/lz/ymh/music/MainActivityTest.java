/*
 * Drives a started MainActivity through PageHost and checks what the page and the user see. The
 * local server on port 8080 serves index.html and files from the cache directory. The camera,
 * gallery and video pickers answer the page through JavaScript callbacks. PDF download and
 * opening, exit, the back key, link handling and the WebView file chooser are covered too. Each
 * test gets a fresh host in start and tears it down in stop. Bridge calls go through page.call,
 * dialogs are confirmed by clicking their positive button, and activity results are fed back
 * through the activity shadow.
 */
package com.lz.ymh.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's start, its AssetServer, and the camera, file and app bridges. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Recreated before every test; tests read the activity, its controller, its WebView and the
   * JavaScript the activity ran (js) from it.
   */
  private PageHost page;

  @Before
  public void start() {
    page = PageHost.start();
  }

  @After
  public void stop() {
    // Only walks the controller down while the activity is still alive, so a test that already
    // destroyed it is not torn down a second time.
    if (!page.activity.isDestroyed()) page.controller.pause().stop().destroy();
  }

  private void grant(String permission) {
    // Grants on the application shadow so later permission checks pass; it does not answer a
    // pending request, which takePhoto's test delivers itself through onRequestPermissionsResult.
    shadowOf(page.activity.getApplication()).grantPermissions(permission);
  }

  /**
   * Confirms the most recent AlertDialog, then settles the page with no extra wait so the click's
   * effects run before the test goes on.
   */
  private void clickPositive() throws Exception {
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
        .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    page.settle(0);
  }

  private ShadowActivity.IntentForResult launched() {
    // Pops the next activity started for a result, with its request code, so result can answer it;
    // Robolectric gives null when none was started.
    return shadowOf(page.activity).getNextStartedActivityForResult();
  }

  private void result(Intent launched, Intent data) throws Exception {
    // The shadow matches the launched intent back to its request code, so onActivityResult runs as
    // if the camera or picker had returned RESULT_OK.
    shadowOf(page.activity).receiveResult(launched, Activity.RESULT_OK, data);
    page.settle(0);
  }

  private Uri provide(byte[] bytes) {
    Uri uri = Uri.parse("content://media/external/" + bytes.length);
    // Every read of this URI through the activity's ContentResolver gets a fresh stream over the
    // same bytes.
    shadowOf(page.activity.getContentResolver())
        .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
    return uri;
  }

  @Test
  public void startServesThePageWithTheOverlayAndCacheFiles() throws Exception {
    // The page is loaded over HTTP from localhost on the first port, 8080.
    assertEquals("http://localhost:8080/index.html", page.loadedUrl());
    Object[] index = PageHost.fetch(page.loadedUrl());
    assertEquals(200, index[0]);
    String html = new String((byte[]) index[1], StandardCharsets.UTF_8);
    // The served index.html has a script right after body that defines window.hideLoadingOverlay,
    // plus an inline PNG as a data URL.
    assertTrue(html.contains("<body>\n<script>window.hideLoadingOverlay="));
    assertTrue(html.contains("url(data:image/png;base64,"));

    byte[] take = {1, 2, 3, 4};
    // A file written into the cache directory is served under /cache/ with its bytes unchanged.
    Files.write(new File(page.activity.getCacheDir(), "take.m4a").toPath(), take);
    Object[] cached = PageHost.fetch("http://localhost:8080/cache/take.m4a");
    assertEquals(200, cached[0]);
    assertArrayEquals(take, (byte[]) cached[1]);
  }

  @Test
  public void assetServerRefusesOutsideTheCacheAndTakesTheNextFreePort() throws Exception {
    File secret = new File(page.activity.getFilesDir(), "secret.txt");
    Files.write(secret.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
    // Builds a /cache/ path that climbs out through .. into the files directory; the next line
    // pins it so the probe is the intended one.
    String outside = page.activity.getCacheDir().toPath().relativize(secret.toPath()).toString();
    assertEquals("../files/secret.txt", outside);
    // Climbing out of the cache answers 404, the same as an asset that does not exist.
    assertEquals(404, PageHost.fetch("http://localhost:8080/cache/" + outside)[0]);
    assertEquals(404, PageHost.fetch("http://localhost:8080/missing.js")[0]);

    // A second host, while the first still holds 8080, loads from 8081, the next port up.
    PageHost second = PageHost.start();
    try {
      assertEquals("http://localhost:8081/index.html", second.loadedUrl());
    } finally {
      // In finally so a failed assertion still tears the second activity down.
      second.controller.pause().stop().destroy();
    }
  }

  @Test
  public void takePhotoAsksForTheCameraThenSendsThePhoto() throws Exception {
    // Without the camera permission, takePhoto first shows a dialog, and only its positive button
    // leads to the system permission request.
    page.call("_NativeCamera", "takePhoto");
    clickPositive();
    ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
    grant(Manifest.permission.CAMERA);
    // Robolectric does not answer the request on its own, so the test returns it with the same
    // request code and a granted result.
    page.activity.onRequestPermissionsResult(
        request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    page.settle(0);

    Intent camera = launched().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    byte[] photo = {(byte) 0xff, (byte) 0xd8, 7, 7};
    // The capture result carries no data (null below), so the photo must already sit where the
    // camera writes it, camera_photo.jpg in the cache.
    Files.write(new File(page.activity.getCacheDir(), "camera_photo.jpg").toPath(), photo);
    result(camera, null);
    assertTrue(page.await("_onPhotoTaken", 1000));
    // The page receives the file's bytes as base64 inside the _onPhotoTaken call.
    assertTrue(page.js.stream().anyMatch(s -> s.contains(PageHost.base64(photo))));
  }

  @Test
  public void pickFromGallerySendsTheImage() throws Exception {
    // Granted beforehand so no dialog stands between the call and the picker.
    grant(Manifest.permission.READ_MEDIA_IMAGES);
    page.call("_NativeCamera", "pickFromGallery");
    page.settle(0);
    Intent picker = launched().intent;
    assertEquals("image/*", picker.getType());
    byte[] image = {9, 8, 7};
    result(picker, new Intent().setData(provide(image)));
    assertTrue(page.await("_onGalleryImage", 1000));
    // Gallery images reach the page as a JPEG data URL, whatever the source bytes are.
    assertTrue(page.js.stream().anyMatch(s -> s.contains("'data:image/jpeg;base64," + PageHost.base64(image))));
  }

  @Test
  public void pickImageOffersTheCamera() throws Exception {
    grant(Manifest.permission.CAMERA);
    page.call("_NativeCamera", "pickImage");
    page.settle(0);
    // Item 0 of the choice dialog is the camera; CAMERA is already granted, so the capture intent
    // starts at once.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    page.settle(0);
    Intent camera = launched().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    Files.write(new File(page.activity.getCacheDir(), "camera_photo.jpg").toPath(), new byte[] {1});
    result(camera, null);
    assertTrue(page.await("_onPhotoTaken", 1000));
  }

  @Test
  public void pickVideoCopiesItToTheCacheServed() throws Exception {
    grant(Manifest.permission.READ_MEDIA_VIDEO);
    page.call("_NativeCamera", "pickVideo");
    page.settle(0);
    Intent picker = launched().intent;
    assertEquals("video/*", picker.getType());
    // 100000 bytes with a marker in the last one, so a copy that stops short fails the
    // byte-for-byte compare.
    byte[] video = new byte[100_000];
    video[99_999] = 5;
    result(picker, new Intent().setData(provide(video)));
    assertTrue(page.await("_onVideoPicked", 3000));
    String sent = page.js.stream().filter(s -> s.contains("_onVideoPicked(")).findFirst().get();
    // The page gets a path that is itself an http URL on the local server, fetched below to check
    // the copy.
    Matcher path = Pattern.compile("path:'([^']+)'").matcher(sent);
    assertTrue(path.find());
    assertArrayEquals(video, (byte[]) PageHost.fetch(path.group(1))[1]);
  }

  @Test
  public void downloadPdfReportsProgressDoneAndErrors() throws Exception {
    // 256 KiB starting with a PDF signature, sent in eight 32 KiB writes 50 ms apart, so the
    // transfer lasts long enough to report progress.
    byte[] pdf = new byte[256 * 1024];
    System.arraycopy("%PDF-1.4".getBytes(StandardCharsets.US_ASCII), 0, pdf, 0, 8);
    // Port 0 picks a free port, read back below for the base URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/docs/score.pdf", exchange -> {
      exchange.sendResponseHeaders(200, pdf.length);
      try (OutputStream out = exchange.getResponseBody()) {
        for (int i = 0; i < pdf.length; i += 32 * 1024) {
          out.write(pdf, i, 32 * 1024);
          out.flush();
          try {
            Thread.sleep(50);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    });
    server.start();
    String base = "http://localhost:" + server.getAddress().getPort();
    try {
      grant(Manifest.permission.READ_MEDIA_IMAGES);
      page.call("_NativeFile", "downloadPdf", base + "/docs/score.pdf", "a");
      // Each download first shows a dialog that must be confirmed.
      clickPositive();
      assertTrue(page.await("_onPdfDownloaded", 5000));
      assertTrue(page.sent("_onPdfDownloadProgress"));
      // The file lands in the app's external Downloads folder under PDF/, named after the last
      // segment of the URL path.
      File saved = new File(page.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "PDF/score.pdf");
      assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
      // The done callback carries the caller's id 'a' and the saved absolute path.
      assertTrue(page.js.stream().anyMatch(s -> s.contains("('a','" + saved.getAbsolutePath() + "')")));

      // Only /docs/score.pdf has a context, so HttpServer answers 404 here, which must reach the
      // page as an error keyed by id 'b'.
      page.call("_NativeFile", "downloadPdf", base + "/docs/missing.pdf", "b");
      clickPositive();
      assertTrue(page.await("_onPdfDownloadError", 5000));
      assertTrue(page.js.stream().anyMatch(s -> s.contains("_onPdfDownloadError('b',")));
    } finally {
      // In finally so the server's port and threads are released even when an assertion fails.
      server.stop(0);
    }
  }

  @Test
  public void openPdfSharesItThroughTheFileProvider() throws Exception {
    // The PDF is placed where downloadPdf saves, the folder that the file provider exposes as
    // /pdf/.
    File dir = new File(page.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "PDF");
    dir.mkdirs();
    File pdf = new File(dir, "score.pdf");
    Files.write(pdf.toPath(), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
    grant(Manifest.permission.READ_MEDIA_IMAGES);
    page.call("_NativeFile", "openPdf", pdf.getAbsolutePath());
    clickPositive();
    Intent view = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/pdf", view.getType());
    assertEquals("content://com.lz.ymh.music.fileprovider/pdf/score.pdf", view.getData().toString());
    // The viewer app can read the content URI only through this grant flag.
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void exitAppFinishes() throws Exception {
    page.call("_NativeApp", "exitApp");
    page.settle(0);
    assertTrue(page.activity.isFinishing());
  }

  @Test
  public void backTwiceExits() {
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    // The first back press is consumed and only shows a toast asking to press again.
    assertTrue(page.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    assertFalse(page.activity.isFinishing());
    assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
    // A second press straight after the first finishes the activity.
    page.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    assertTrue(page.activity.isFinishing());
  }

  @Test
  public void externalLinksAndDownloadsOpenOutside() {
    // Links on the local page server stay in the WebView (false) and start no activity.
    assertFalse(page.webView.getWebViewClient()
        .shouldOverrideUrlLoading(page.webView, request("http://localhost:8080/song.html")));
    assertNull(shadowOf(page.activity).getNextStartedActivity());
    // Other hosts are handed to the system as a VIEW intent carrying the same URL.
    assertTrue(page.webView.getWebViewClient()
        .shouldOverrideUrlLoading(page.webView, request("https://example.org/help")));
    assertEquals("https://example.org/help",
        shadowOf(page.activity).getNextStartedActivity().getDataString());

    // Downloads started in the WebView go out as a typed VIEW intent instead of being fetched in
    // the app.
    shadowOf(page.webView).getDownloadListener()
        .onDownloadStart("https://example.org/a.pdf", "", "", "application/pdf", 10);
    Intent download = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, download.getAction());
    assertEquals("application/pdf", download.getType());
  }

  @Test
  public void fileChooserHandsThePickBackToThePage() throws Exception {
    // One-slot array so the lambda can store the URIs it receives.
    Uri[][] chosen = new Uri[1][];
    ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
    // The chooser wraps the intent from createIntent in ACTION_CHOOSER, checked just below.
    page.webView.getWebChromeClient().onShowFileChooser(page.webView, callback,
        new WebChromeClient.FileChooserParams() {
          @Override public int getMode() { return MODE_OPEN; }
          @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
          @Override public boolean isCaptureEnabled() { return false; }
          @Override public CharSequence getTitle() { return null; }
          @Override public String getFilenameHint() { return null; }
          @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
          }
        });
    Intent chooser = launched().intent;
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Uri picked = Uri.parse("content://media/external/images/1");
    result(chooser, new Intent().setData(picked));
    // The picked URI comes back to the page's callback as a one-element array.
    assertArrayEquals(new Uri[] {picked}, chosen[0]);
  }

  private static WebResourceRequest request(String url) {
    // A main-frame GET with a gesture; only the URL differs between calls.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
