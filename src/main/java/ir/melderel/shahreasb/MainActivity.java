/*
 * Hosts the app's web front end in a WebView and connects it to Android: page titles and URLs are
 * watched to open the dialer or an error screen, and file-input requests from the page are
 * answered with a picked image or a new camera photo. openweb sets up the WebView and loads the
 * start URL. onShowFileChooser stores the page's callback in uploadMessage and launches a picker
 * or the camera under request code 100, and onActivityResult sends the chosen URI back through
 * that callback. The field file links the two: it is set before a camera launch, tells the result
 * handler a photo was taken, and is cleared after each result. Back presses move through WebView
 * history, and a second press within 500 ms leaves the activity.
 */
package ir.melderel.shahreasb;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity{

    public WebView webView;
    /**
     * Start URL; the home page is taken to be this plus "/home", compared as an exact string in
     * onBackPressed.
     */
    public String url="https://webapp.example/mobile";
    /**
     * Time of the last handled back press in milliseconds; it starts at 0, so the first press can
     * never count as the second of a pair.
     */
    private long timeback;
    /**
     * Window in milliseconds within which a second back press exits.
     */
    private static final int timebt=500;
    private String currentPhotoPath;
    /**
     * Camera output file for the capture in progress; when it is non-null, onActivityResult treats
     * the result as a photo rather than a document pick.
     */
    File file;
    /**
     * Pending WebView file-chooser callback; the page's file input waits until it receives a
     * value, so an older one is answered with null before it is replaced.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Request code shared by document picks and camera captures; onActivityResult tells them apart
     * by the file field, not by this code.
     */
    public static final int REQUEST_SELECT_FILE=100;
    private final static int FILECHOOSER_RESULTCODE=1;
    private ValueCallback<Uri> mUploadMessage;

    byte[] test=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        openweb();

    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        boolean isStateSaved = fm.isStateSaved();
        if (isStateSaved && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            // State already saved on older versions: ignore the press and let the user press again.
            return;
        }

        if (!isStateSaved && fm.popBackStackImmediate()) {
            // Handled by the fragment manager, so all good.
            return;
        }

        // Worked case: a press at 1000 ms stores timeback 1000; a press at 1300 ms gives 1000 +
        // 500 = 1500 > 1300 and exits through the default handler, while one at 1600 ms does not.
        if (this.timeback + timebt > System.currentTimeMillis()){
            super.onBackPressed();
            return;
        }else {
            // On the home page the first press only shows a long toast; elsewhere it goes back in
            // WebView history, or reloads the start URL through openweb when there is no history.
            if(webView.getUrl().equals(url+"/home")){
                Toast.makeText(getBaseContext(),"برای خروج دوبار دکمه برگشت را فشار دهید",Toast.LENGTH_LONG).show();
            }else{
                if (webView.canGoBack()){
                    webView.goBack();
                }else{
                    openweb();
                }
            }
        }
        // Stamped after every press that did not exit, so the next press is measured from this
        // one.
        timeback=System.currentTimeMillis();
    }


    /**
     * Can run more than once: each call looks up the WebView again, reinstalls both clients and
     * the settings, and reloads url from the start.
     */
    public void openweb()  {
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        // LOAD_NO_CACHE makes every load come from the network rather than the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAllowFileAccess(true);

        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onReceivedTitle(WebView view, String title) {

                // The title callback also acts as a navigation hook: when the current URL is a
                // tel: link, the dialer opens with it and the WebView steps back off that URL.
                if(view.getUrl().startsWith("tel:")){
                    Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse(view.getUrl()));
                    startActivity(intent);
                    webView.goBack();
                }else{
                // A load failure is detected by this exact title text; the error screen then
                // replaces this activity, which finishes.
                if(title.equals("Webpage not available")){
                    Intent intent = new Intent(MainActivity.this, Errorss.class);
                    startActivity(intent);
                    finish();
                }
                }

            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // On Android 13 and above no storage permission is checked; below it,
                // READ_EXTERNAL_STORAGE is requested first and, for capture,
                // WRITE_EXTERNAL_STORAGE and CAMERA, each with its own request code.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }
                    // Stored before launching so onActivityResult can answer it; every failure
                    // path below clears it again and returns false.
                    uploadMessage=filePathCallback;

                    // Without capture enabled the page gets a document picker limited to images;
                    // with it, the camera writes to a new file.
                    if (!fileChooserParams.isCaptureEnabled()){
                        Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");

                        try {
                            startActivityForResult(intent, REQUEST_SELECT_FILE);
                        }catch (ActivityNotFoundException e){
                            uploadMessage=null;
                            return false;
                        }
                    }else {
                        // The request is only started here, and this chooser is cancelled, so
                        // the user must pick again once access is granted.
                        if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)== PackageManager.PERMISSION_DENIED){
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    101);
                            uploadMessage=null;
                            return false;
                        }

                        Intent takePictureIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // No app can handle the capture intent, so the chooser is declined.
                        if (takePictureIntent.resolveActivity(getPackageManager()) == null) {
                            uploadMessage=null;
                            return false;
                        }
                        try {
                            file = createImageFile();
                            if (file != null) {
                                // The camera writes the full-size photo to this content URI from
                                // the FileProvider authority, rather than returning it in the
                                // result intent.
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,FileProvider.getUriForFile(MainActivity.this,"ir.melderel.shahreasb.fileprovider",file));
                                startActivityForResult(takePictureIntent, REQUEST_SELECT_FILE);
                            }
                        } catch (ActivityNotFoundException e) {
                            uploadMessage = null;
                            return false;
                        } catch (IOException ex) {
                            uploadMessage = null;
                            return false;
                        }
                    }
                }else{

                    if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_DENIED){
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                102);
                        uploadMessage=null;
                        return false;
                    }

                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }
                    uploadMessage=filePathCallback;

                    if (!fileChooserParams.isCaptureEnabled()){
                        Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");

                        try {
                            startActivityForResult(intent, REQUEST_SELECT_FILE);
                        }catch (ActivityNotFoundException e){
                            uploadMessage=null;
                            return false;
                        }
                    }else {
                        // Capture checks storage write access before the camera; a denial at
                        // either step requests only that permission and declines this chooser.
                        if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_DENIED){
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    103);
                            uploadMessage=null;
                            return false;
                        }

                        if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)== PackageManager.PERMISSION_DENIED){
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    101);
                            uploadMessage=null;
                            return false;
                        }

                        Intent takePictureIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (takePictureIntent.resolveActivity(getPackageManager()) == null) {
                            uploadMessage=null;
                            return false;
                        }
                        try {
                            file = createImageFile();
                            if (file != null) {
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,FileProvider.getUriForFile(MainActivity.this,"ir.melderel.shahreasb.fileprovider",file));
                                startActivityForResult(takePictureIntent, REQUEST_SELECT_FILE);
                            }
                        } catch (ActivityNotFoundException e) {
                            uploadMessage = null;
                            return false;
                        } catch (IOException ex) {
                            uploadMessage = null;
                            return false;
                        }
                    }
                }
                // Returning true tells the WebView that the callback will be answered later, in
                // onActivityResult.
                return true;
            }
        });

        webView.setInitialScale(100);
        webView.loadUrl(url);
    }


    /**
     * Creates an empty, uniquely named .jpg in the app's external Pictures directory;
     * createTempFile adds random characters between the timestamped prefix and the suffix, so two
     * captures in the same second still get different files. Throws IOException when the file
     * cannot be created.
     */
    private File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "jpg_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode,resultCode,intent);
        if(requestCode==REQUEST_SELECT_FILE){
            Uri[] results=null;

            // Only RESULT_OK fills results; any other result code leaves it null, which the page
            // sees as a cancel.
            if(resultCode==Activity.RESULT_OK){
                // With no pending callback the method returns here, before file is cleared below.
                if(uploadMessage==null)return;
                // No camera file: the image was picked as a document, so copy and compress it locally
                    if (file == null) {
                        // A document pick returns its content URI in the intent data.
                        Uri datauri = intent.getData();
                        ContentResolver cor = this.getContentResolver();
                        File tmp = null;
                        try {
                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                            String imageFileName = "jpg_" + timeStamp + "_";
                            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            tmp = File.createTempFile(
                                    imageFileName,  /* prefix */
                                    ".jpg",         /* suffix */
                                    storageDir      /* directory */
                            );
                            // The content resolver's input stream is closed here, because copyto
                            // leaves closing its source to the caller.
                            try (InputStream inputs = cor.openInputStream(datauri)) {
                                copyto(inputs,tmp);
                            }
                            // Compressor writes a compressed copy elsewhere; copying it back over
                            // tmp keeps the FileProvider URI below pointing at tmp while its bytes
                            // are the compressed ones.
                            File compressedImageFile = new Compressor(this).compressToFile(tmp.getAbsoluteFile());
                            copy(compressedImageFile.getAbsoluteFile(),tmp.getAbsoluteFile());

                        } catch (FileNotFoundException e) {
                            // A document that cannot be read or compressed leaves results null, so
                            // the page is answered as on a cancel.
                            tmp=null;
                        } catch (IOException e) {
                            tmp=null;
                        }
                        // tmp is null only after an exception, so a failed copy or compression
                        // yields no URI.
                        if(tmp!=null)results=new Uri[]{FileProvider.getUriForFile(this,"ir.melderel.shahreasb.fileprovider",tmp)};

                    }else{

                        // The URI goes to the page right away. Compression runs 500 ms later on
                        // the timer thread, on this photo even if a new capture has started, and
                        // renames the compressed copy over it, so a read of the URI sees one whole
                        // file.
                        final File photo=file;
                        results=new Uri[]{FileProvider.getUriForFile(this,"ir.melderel.shahreasb.fileprovider",photo)};
                        Timer timer=new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    // The compressed copy is written next to the photo with a
                                    // "compressed_" prefix, so the rename stays within one
                                    // directory.
                                    File compressedImageFile = new Compressor(MainActivity.this).setDestinationDirectoryPath(photo.getParent()).compressToFile(photo.getAbsoluteFile(),"compressed_"+photo.getName());
                                    compressedImageFile.getAbsoluteFile().renameTo(photo.getAbsoluteFile());
                                } catch (IOException e) {
                                    // A photo that cannot be compressed stays as taken; the page
                                    // already has its URI.
                                }
                                // Cancelling the timer ends its thread once this single task has
                                // run.
                                timer.cancel();
                            }
                        },500);
                    }

            }
            // Reached on both success and cancel, so the WebView always gets an answer. The camera
            // file is cleared here, so the next result is a document pick unless a capture starts.
            file=null;
            uploadMessage.onReceiveValue(results);
            uploadMessage=null;
        }

    }

    /**
     * Copies src over dst in 1 KB chunks; dst is truncated first, and read returns -1 at the end
     * of the stream, which ends the loop. Both streams are closed even when an exception is
     * thrown.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Same loop as copy, but the source stream belongs to the caller and is left open; only the
     * output file's stream is closed here.
     */
    public static void copyto(InputStream src, File dt) throws IOException {
        try (OutputStream out = new FileOutputStream(dt)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = src.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }
}
