/*
 * Drives the file chooser of MainActivity's WebView as a page would, through the WebChromeClient's
 * onShowFileChooser, and plays back picker, camera and permission results with Robolectric's
 * shadows. Every answer the page receives is added to answers in order, so tests index it by call:
 * a Uri array for an image, or null for a cancel or an unreadable file. A picked image is expected
 * back as a FileProvider content Uri for a copy in the app's external Pictures folder, already
 * reduced to 900 x 900. A camera photo is expected back first and shrunk in place later, so that
 * test polls. Below API 33 the expected permission order is storage read, then write, then camera.
 */
package ir.melderel.shahreasb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImageUploadTest {

    /**
     * The Uris handed to the page must carry this authority; both the picked copy and the camera
     * output Uri are checked against it.
     */
    private static final String AUTHORITY = "ir.melderel.shahreasb.fileprovider";

    private MainActivity activity;
    private WebView webView;
    private WebChromeClient chrome;
    /**
     * Holds one entry per answer the page receives; a cancel shows up as a null entry, since
     * ArrayList keeps nulls.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    /**
     * Stands in for the page's callback, so every onShowFileChooser call in a test appends to the
     * same list.
     */
    private final ValueCallback<Uri[]> page = answers::add;

    @Before
    public void setUp() {
        // FileProvider caches each authority's roots across tests; every test has new app folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Each test gets a fresh activity; setup() runs it through create, start and resume, so
        // its WebView and chrome client already exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.webView;
        // The chooser is reached through the chrome client that the activity installed on its
        // WebView, just as WebView itself would call it.
        chrome = shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void pickedImageIsCopiedCompressedAndHandedToThePage() throws Exception {
        // True means the chooser kept the callback and will answer it; the tests expect false when
        // a permission must be asked first, and then no answer.
        assertTrue(chrome.onShowFileChooser(webView, page, params(false)));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        // The source is a plain file Uri in the cache folder, so the content Uri handed back must
        // point at a separate copy.
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        writeImage(picked);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The first answer is the one-element array for this pick; its last path segment names the
        // copy inside the Pictures folder.
        Uri uri = answers.get(0)[0];
        assertEquals(1, answers.get(0).length);
        assertEquals("content", uri.getScheme());
        assertEquals(AUTHORITY, uri.getAuthority());
        File copy = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
        assertTrue(copy.isFile());
        // Reading back through the content resolver checks the FileProvider mapping as well as the
        // stored image: 1800 x 1800 halved is 900 x 900.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertCompressed(in);
        }

        // A cancel is answered with null rather than left unanswered, so the list grows to two.
        pick(Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));

        // A document that cannot be read is answered with null too.
        pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "gone.jpg"))));
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }

    @Test
    public void cameraPhotoIsHandedToThePageThenCompressed() throws Exception {
        installCamera();
        assertTrue(chrome.onShowFileChooser(webView, page, params(true)));
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The activity gives the camera a FileProvider Uri to write into; the test writes the
        // photo there itself, as a camera app would.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(AUTHORITY, output.getAuthority());
        // The file name is expected to be jpg_, then eight digits, an underscore, six digits, an
        // underscore, any text, and finally .jpg.
        assertTrue(output.getLastPathSegment().matches("jpg_\\d{8}_\\d{6}_.*\\.jpg"));
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        writeImage(photo);

        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // A new capture started before compression runs leaves this photo to it.
        assertTrue(chrome.onShowFileChooser(webView, page, params(true)));

        // The page gets the output Uri right after the result, before shrinking, while the file is
        // still 1800 x 1800.
        assertArrayEquals(new Uri[]{output}, answers.get(0));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The photo is compressed off the test thread, so its bounds are re-read every 20 ms until
        // the width is 900 or ten seconds pass; on timeout, assertCompressed reports the real
        // size.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(20);
            BitmapFactory.decodeFile(photo.getPath(), bounds);
        } while (bounds.outWidth != 900 && System.currentTimeMillis() < deadline);
        try (InputStream in = new FileInputStream(photo)) {
            assertCompressed(in);
        }
    }

    @Test
    public void pickAfterACancelledCaptureHandsOnThePickedImage() throws Exception {
        // With the camera permission granted and a camera activity resolvable, the capture intent
        // really starts instead of a permission request.
        installCamera();
        assertTrue(chrome.onShowFileChooser(webView, page, params(true)));
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);

        File picked = new File(activity.getCacheDir(), "picked.jpg");
        writeImage(picked);
        pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The cancelled capture answers the page with null. The later pick is answered at index 1
        // with a new Uri, not the unused camera output.
        assertNull(answers.get(0));
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotEquals(photo, answers.get(1)[0]);
    }

    @Test
    public void captureWithoutCameraPermissionAsksForItAndCancels() {
        // Without installCamera the camera permission is missing, so the chooser returns false and
        // the page receives no answer.
        assertFalse(chrome.onShowFileChooser(webView, page, params(true)));

        // 101 is the request code expected for the camera permission; 102 and 103 below are the
        // ones expected for storage read and write.
        assertRequested(101, Manifest.permission.CAMERA);
        assertTrue(answers.isEmpty());
    }

    @Test
    public void belowApi33StorageIsAskedBeforePickingAndWriteBeforeCamera() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 32 to reach the older storage-permission path; the finally block
        // restores it so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            // Each call asks for one missing permission and returns false; granting it moves the
            // next call on to the next one in line: read, write, then camera.
            assertFalse(chrome.onShowFileChooser(webView, page, params(false)));
            assertRequested(102, Manifest.permission.READ_EXTERNAL_STORAGE);

            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            assertFalse(chrome.onShowFileChooser(webView, page, params(true)));
            assertRequested(103, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            assertFalse(chrome.onShowFileChooser(webView, page, params(true)));
            assertRequested(101, Manifest.permission.CAMERA);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Grants the camera permission and registers an activity that resolves ACTION_IMAGE_CAPTURE,
     * so the activity's camera path finds a camera app.
     */
    private void installCamera() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit intents started for a result match only filters with CATEGORY_DEFAULT, so
        // without it the capture intent would not resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, filter);
    }

    /**
     * Opens a picker-only chooser and delivers resultCode and data to the intent it started; each
     * call adds one answer.
     */
    private void pick(int resultCode, Intent data) {
        assertTrue(chrome.onShowFileChooser(webView, page, params(false)));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
    }

    /**
     * Checks only the latest permission request: that it carries exactly the given permission with
     * the given request code.
     */
    private void assertRequested(int requestCode, String permission) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
    }

    /** An image over twice the Compressor's 612 x 816 bounds, which it halves. */
    private static void writeImage(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1800, 1800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Decodes only the header bounds, not the pixels; callers close the stream.
     */
    private static void assertCompressed(InputStream image) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(image, null, bounds);
        assertEquals(900, bounds.outWidth);
        assertEquals(900, bounds.outHeight);
    }

    /**
     * Minimal chooser params: open mode, images only, and capture on or off; the title, file name
     * hint and intent are null.
     */
    private static WebChromeClient.FileChooserParams params(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }
}
