/*
 * Runs a capture-and-recognize screen. The user takes a photo with the CameraView or picks one
 * from the gallery. uploadImage sends it as base64 JPEG over HTTPS with Basic credentials and
 * subscription metadata. A short chain of ResultPollTask requests then fetches the outcome, which
 * showResult renders as HTML with a crop of the returned box. Capture and pick are gated on a
 * subscription token or on a first-time mode, both kept in default SharedPreferences under SUB,
 * FTE, FTD and EULA, and refreshed from an in-app billing service bound from onCreate to
 * onDestroy. The static volatile requestDone flag ties the tasks together: startRecognition clears
 * it, the first final outcome sets it, and every task that starts afterwards returns PERFORMED
 * without touching the network.
 */
package com.pelroria.fds;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.cameraview.AspectRatio;
import com.google.android.cameraview.CameraView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Implements AspectRatioListener so the AspectRatioDialog opened from the options menu can hand
 * the chosen ratio back through onAspectRatioSelected.
 */
public class MainActivity extends AppCompatActivity implements AspectRatioDialog.AspectRatioListener {

    // Flash modes in the same order as the icons and labels below
    private static final int[] flashModes = {
            CameraView.FLASH_AUTO,
            CameraView.FLASH_OFF,
            CameraView.FLASH_ON,
    };

    /**
     * Read with the same index as flashModes and flashLabels in onOptionsItemSelected, so all
     * three arrays must keep the same length and order.
     */
    private static final int[] flashIcons = {
            R.drawable.ic_flash_auto,
            R.drawable.ic_flash_off,
            R.drawable.ic_flash_on,
    };

    /**
     * Labels for the menu item title, indexed in step with flashModes; entry i describes
     * flashModes[i].
     */
    private static final int[] flashLabels = {
            R.string.flash_auto,
            R.string.flash_off,
            R.string.flash_on,
    };

    /**
     * Null until onServiceConnected runs and again after a disconnect; refreshSubscriptionLabel
     * does nothing while it is null.
     */
    IInAppBillingService billingService;
    /**
     * Bound in onCreate and unbound in onDestroy. The callbacks arrive on the main thread some
     * time after bindService returns, so the label cannot be filled during onCreate itself.
     */
    ServiceConnection billingConnection=new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder bnd) {
            billingService= IInAppBillingService.Stub.asInterface(bnd);
            // Refreshes at once on connect, because the refresh from onCreate's showCaptureTab ran
            // while billingService was still null.
            refreshSubscriptionLabel();
        }
        public void onServiceDisconnected(ComponentName name) {
            billingService=null;
        }
    };

    /**
     * Path of the image to upload and later to crop. onPictureTaken sets it for camera shots, and
     * uploadImage resolves it from pickedUri for picked images. showResult decodes it a second
     * time to cut out the returned box.
     */
    String imagePath;
    Uri pickedUri;
    /**
     * Chooses the image source in uploadImage: true after a gallery pick (request 11), false after
     * a camera shot, so the path is resolved from pickedUri only for picks.
     */
    boolean imagePicked;

    /**
     * Base64 of the GMT time taken once per activity creation, including each recreate after a
     * language change; sent in X-Sub only in first-time mode.
     */
    String timeToken;
    String resultHtml;
    /**
     * Text sent by the share button; stays null until a result with code OK arrives.
     */
    String resultText;
    /**
     * Set by uploadImage just before it returns ERRGET, and shown as a toast by handleUploadResult
     * on the main thread.
     */
    String errorMessage;

    WebView resultsWebView;
    WebView codeWebView;
    WebView timeWebView;
    WebView guideWebView;
    WebView versionWebView;
    RadioButton russianRadio;
    RadioButton englishRadio;
    Button tarifSelButton;
    Button shareButton;
    Button quitButton;
    Button licensesButton;
    FloatingActionButton pickFab;
    FloatingActionButton tarifFab;

    FrameLayout tab1Layout;
    LinearLayout tab2Layout;
    LinearLayout tab3Layout;
    LinearLayout tab4Layout;

    TextView captureTabLabel;
    TextView resultsTabLabel;
    TextView tipsTabLabel;
    TextView settingsTabLabel;

    ImageButton captureButton;
    ImageButton resultsButton;
    ImageButton tipsButton;
    ImageButton settingsButton;

    /**
     * Opened by startRecognition and non-cancelable. Every end state in handleUploadResult and
     * showResult cancels it, except PERFORMED from the upload and AGAIN from a poll.
     */
    ProgressDialog progressDialog;

    /**
     * Shared by the upload task and every poll task. It is cleared only in startRecognition and
     * set true by the first final outcome (success, server refusal, no network or a failed
     * request). Each task checks it first, so later ones return PERFORMED without a request.
     */
    static volatile boolean requestDone = false;

    /**
     * The message/rfc822 type makes the chooser offer mail apps. A null cc puts a null EXTRA_CC
     * rather than an empty array.
     */
    public static Intent createEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        intent.setType("message/rfc822");
        return intent;
    }

    /**
     * Used from KitKat on. A document id has the form type:rowId, for example image:42, and the
     * part after the colon is used as the _ID of a row in the external images table. Its DATA
     * column gives the file path. Returns an empty string when the query yields no cursor or no
     * row.
     */
    @SuppressLint("NewApi")
    public static String getImagePathFromDocument(Context context, Uri uri) {
        // A picker may hand on a plain content Uri, which has no document id.
        if (!DocumentsContract.isDocumentUri(context, uri)) {
            return getImagePathFromQuery(context, uri);
        }
        String id = DocumentsContract.getDocumentId(uri);
        // Takes the second element of the split, so for image:42 the id passed to the selection is
        // 42.
        String id2 = id.split(":")[1];
        String[] columns = {MediaStore.Images.Media.DATA};
        String selection = MediaStore.Images.Media._ID + "=?";
        // Queries the shared external images table rather than the document Uri, so the id must
        // name a row there.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, new String[]{id2}, null);
        String filePath = "";
        if (cursor == null) {
            return filePath;
        }
        int columnIndex = cursor.getColumnIndex(columns[0]);
        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return filePath;
    }

    public static String encodeBitmapBase64(Bitmap b, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        b.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Takes the DATA column of the first row; returns null when there is no cursor, row or column.
     */
    public static String getImagePathFromQuery(Context context, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        // A Uri that the resolver cannot query may give a null cursor, which leads to a null
        // return rather than an exception.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        String s = null;
        if (cursor != null) {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // Checks the column index because getColumnIndex returns -1 when DATA is absent from
            // the result.
            if (column_index >= 0 && cursor.moveToFirst()) {
                s = cursor.getString(column_index);
            }
            cursor.close();
        }
        return s;
    }

    /**
     * Used on Honeycomb to JellyBean. loadInBackground runs the query synchronously on the calling
     * thread, which is the upload task's background thread. getColumnIndexOrThrow throws
     * IllegalArgumentException when the DATA column is absent.
     */
    @SuppressLint("NewApi")
    public static String getImagePathFromLoader(Context context, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        // The loader is built only to run one query; it is never registered with a LoaderManager.
        Cursor cursor = (new CursorLoader(context, uri, projection, null, null, null)).loadInBackground();
        String s = null;
        if (cursor != null) {
            int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            s = cursor.getString(index);
            cursor.close();
        }
        return s;
    }

    /**
     * Joins seven purchase fields with six colons in a fixed order, for example
     * orderId:package:product:time:state:payload:token. orderId and developerPayload use
     * optString, so a missing one becomes an empty field. The other five use get calls, so any
     * missing one throws, shows a toast and returns an empty string.
     */
    private String buildPurchaseInfo(String purchase) {

        String result = "";

        try {
            JSONObject jsonObject = new JSONObject(purchase);

            result += jsonObject.optString("orderId") + ":";
            result += (jsonObject.getString("packageName")) + ":";
            result += (jsonObject.getString("productId")) + ":";
            result += (jsonObject.getLong("purchaseTime")) + ":";
            result += (jsonObject.getInt("purchaseState")) + ":";
            result += jsonObject.optString("developerPayload") + ":";
            result += jsonObject.getString("purchaseToken");

        } catch (Exception ex) {
            // Toasts from here, so callers must be on the main thread; refreshSubscriptionLabel is
            // only called from there.
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
            result = "";
        }

        return (result);
    }

    /**
     * Called from the background tasks before each request. No active network, or one that is not
     * yet connected, counts as unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Scales to exactly width by height through a Matrix. Filtering is off, so pixels are sampled
     * without smoothing. The source bitmap is recycled, so callers must drop their reference to
     * it, which both call sites do by reassigning the variable.
     */
    public Bitmap scaleBitmap(Bitmap b, int width, int height) {

        int oldWidth = b.getWidth();
        int oldHeight = b.getHeight();

        // Float division gives each axis its own factor, so the aspect ratio changes if the target
        // sizes are not proportional.
        float scaleWidth = ((float) width) / oldWidth;
        float scaleHeight = ((float) height) / oldHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(b, 0, 0, oldWidth, oldHeight, matrix, false);
        b.recycle();

        return resizedBitmap;
    }

    /**
     * Looked up in onCreate; the options menu and permission paths check it for null before use.
     */
    private CameraView mCameraView;

    /**
     * Index into the three flash arrays. It starts at 0, the auto entry, and only
     * onOptionsItemSelected advances it.
     */
    private int mCurrentFlash;

    private Handler mBackgroundHandler;

    /**
     * Handles only the take_picture button; other ids fall through the switch with no effect.
     */
    private View.OnClickListener takePictureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.take_picture:
                    // Blocked when no subscription token is stored and first-time mode is off.
                    // First-time mode means FTE true and FTD false. With the stored defaults (FTE
                    // false, FTD true) the condition holds, so a fresh install sees the
                    // TarifNotSel page until a token is saved or first-time mode is turned on.
                    if (getSubscriptionToken().equals("") && (!isFirstTimeExtended() || isFirstTimeDialogShown())) {

                        WebView webViewResults = findViewById(R.id.webViewResults);
                        webViewResults.loadData(getString(R.string.TarifNotSel), "text/html; charset=utf-8", "UTF-8");
                        tarifSelButton.setVisibility(View.VISIBLE);
                        showResultsTab();

                    } else {
                        if (mCameraView != null) {
                            // The JPEG bytes arrive later and asynchronously in
                            // mCallback.onPictureTaken, which starts the upload.
                            mCameraView.takePicture();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Applies the ratio only while a camera view exists. The toast shows the ratio's text form
     * before the preview changes.
     */
    @Override
    public void onAspectRatioSelected(AspectRatio ratio) {
        if (mCameraView != null) {

            Toast.makeText(MainActivity.this, ratio.toString(), Toast.LENGTH_SHORT).show();

            mCameraView.setAspectRatio(ratio);
        }
    }

    /**
     * commit writes synchronously, so a getSubscriptionToken call that follows sees the new value.
     */
    void saveSubscriptionToken(String sub) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SUB", sub);
        editor.commit();
    }

    /**
     * Changes the locale in the app resources' configuration and then rebuilds the activity, so
     * every layout and string is loaded again in the new language. From Honeycomb on, recreate
     * keeps the same instance state. Older versions restart through finish and startActivity with
     * the same intent.
     */
    public void changeLanguage(String lang) {
        Locale locale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // onCreate reads this locale back to set the two radio buttons, so the checked language
        // matches after the rebuild.
        conf.locale = locale;
        res.updateConfiguration(conf, dm);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            recreate();
        } else {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    /**
     * Stores FTD. First-time mode is active only while this flag is false and FTE is true.
     */
    void setFirstTimeDialogShown(boolean fdl) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FTD", fdl);
        editor.commit();
    }

    /**
     * Stores FTE. The EULA accept button and the first successful result both set it to false.
     */
    void setFirstTimeExtended(boolean fd) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FTE", fd);
        editor.commit();
    }

    /**
     * Once true, onCreate no longer shows the EULA dialog.
     */
    void setEulaAccepted(boolean fd) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("EULA", fd);
        editor.commit();
    }

    /**
     * Fills the subscription label from the billing service. With no purchase the label reads
     * TarifNA, or Tarif0 in first-time mode. Only the first owned subscription is used. Its
     * product id picks one of three Tarif labels, or N/A for any other id, and its purchase data
     * is saved as the SUB token. Remote and JSON errors end in a toast and leave the label
     * unchanged.
     */
    void refreshSubscriptionLabel() {

        try {

            if (billingService != null) {

                // Billing API version 3 with type subs and no continuation token, so only the
                // first page of owned subscriptions is returned.
                Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "subs", null);

                TextView subText = findViewById(R.id.subname);
                String x = getString(R.string.TarifNA);

                if (isFirstTimeExtended() && !isFirstTimeDialogShown()) {
                    x = getString(R.string.Tarif0);
                }

                if (ownedItems != null) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                    // With an empty list the saved SUB token is not touched, so a token saved
                    // earlier stays in preferences.
                    if (ownedSkus != null && ownedSkus.size() > 0) {
                        String purchaseData = ownedSkus.get(0);
                        JSONObject jObj = new JSONObject(purchaseData);

                        String productId = jObj.getString("productId");
                        if (productId.equals("com.pelroria.fds.fds_1d")) {
                            x = getString(R.string.Tarif1);
                        } else if (productId.equals("com.pelroria.fds.fds_2d")) {
                            x = getString(R.string.Tarif2);
                        } else if (productId.equals("com.pelroria.fds.fds_3d")) {
                            x = getString(R.string.Tarif3);
                        } else {
                            x = "N/A";
                        }

                        // Only the purchased case gets the TarifTitle prefix; the TarifNA and
                        // Tarif0 texts are shown as they are.
                        x = getString(R.string.TarifTitle) + ": " + x;

                        String sub = buildPurchaseInfo(purchaseData);
                        // This token is sent as X-Sub by uploadImage, and an empty one blocks
                        // capture and pick unless first-time mode is on.
                        saveSubscriptionToken(sub);
                    }
                }
                subText.setText(x);
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns an empty string until refreshSubscriptionLabel has saved a purchase.
     */
    String getSubscriptionToken() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        return prefs.getString("SUB", "");
    }

    /**
     * Defaults to true, so first-time mode stays off until something stores false here.
     */
    boolean isFirstTimeDialogShown() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        return prefs.getBoolean("FTD", true);
    }

    /**
     * Defaults to false; together with the FTD default, a fresh install is not in first-time mode.
     */
    boolean isFirstTimeExtended() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        return prefs.getBoolean("FTE", false);
    }

    boolean isEulaAccepted() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        return prefs.getBoolean("EULA", false);
    }

    /**
     * Ends the whole process rather than finishing the activity; System.exit is reached only if
     * killProcess returns.
     */
    public void quitApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Request code 11 is the gallery pick, 12 the share chooser and 13 TarifActivity. A pick
     * starts recognition right away. Any return from TarifActivity, whatever its result code, goes
     * back to the capture tab and reloads the subscription label.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 11 && resultCode == RESULT_OK) {
            // With RESULT_OK the picker's Intent carries the picked image's Uri, which uploadImage
            // later turns into a file path.
            pickedUri = data.getData();
            imagePicked = true;
            startRecognition();
            showResultsTab();
        }

        if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), getString(R.string.msgShareCompleted), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.msgShareFailed), Toast.LENGTH_LONG).show();
            }
        }

        if (requestCode == 13) {
            showCaptureTab();
            refreshSubscriptionLabel();
        }
    }

    /**
     * Binds billing first, builds the time token, shows the EULA dialog if needed, then wires
     * every view and button. AlertDialog.show does not block, so the rest of onCreate runs while
     * the EULA is still open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package limits the bind to the Play Store's billing service.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        // Built once here, so every upload during this activity instance sends the same token.
        timeToken = buildTimeToken();

        if (!isEulaAccepted()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("EULA");

            // The EULA text is shown in a WebView so links in the HTML can be handled by the
            // client below.
            WebView viewPrivacy = new WebView(this);
            String summary = getString(R.string.htmlPrivacy);

            viewPrivacy.loadData(summary, "text/html; charset=utf-8", "UTF-8");
            // Returning true from shouldOverrideUrlLoading stops the WebView from navigating by
            // itself. mailto links open an email chooser, http and https links open an outside
            // browser, and any other scheme loads inside the view.
            viewPrivacy.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Keeps the page at its top after each load, including the reload after a
                    // mailto link.
                    view.scrollTo(0, 0);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    if (url.startsWith("mailto:")) {
                        MailTo mt = MailTo.parse(url);
                        Intent i = createEmailIntent(MainActivity.this, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                        startActivity(i);
                        // The mailto link is not loaded as a page; reload redraws the EULA text.
                        view.reload();
                    } else if (url.startsWith("http://") || url.startsWith("https://")) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } else {
                        view.loadUrl(url);
                    }
                    return true;
                }
            });

            builder.setView(viewPrivacy);
            // Back cannot close the dialog, so the user must either accept or quit.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Accepting also sets FTE and FTD to false, which leaves first-time mode off;
                    // the capture gate then needs a subscription token.
                    setEulaAccepted(true);
                    setFirstTimeExtended(false);
                    setFirstTimeDialogShown(false);
                    dialog.dismiss();

                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Declining ends the process, so the app cannot be used without accepting.
                    quitApp();
                }
            });
            builder.create().show();
        }

        // The show*Tab methods dereference all of these views, so every id must exist in
        // activity_main before showCaptureTab runs below.
        captureTabLabel = findViewById(R.id.tabname1);
        resultsTabLabel = findViewById(R.id.tabname2);
        tipsTabLabel = findViewById(R.id.tabname3);
        settingsTabLabel = findViewById(R.id.tabname4);

        captureButton = findViewById(R.id.btn1);
        resultsButton = findViewById(R.id.btn2);
        tipsButton = findViewById(R.id.btn3);
        settingsButton = findViewById(R.id.btn4);

        tab1Layout = findViewById(R.id.tab1);
        tab2Layout = findViewById(R.id.tab2);
        tab3Layout = findViewById(R.id.tab3);
        tab4Layout = findViewById(R.id.tab4);

        tarifSelButton = findViewById(R.id.buttonTarifSel);
        tarifSelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final Intent intent = new Intent(getApplicationContext(), TarifActivity.class);
                // Sends RU when the Russian radio is checked, otherwise EN when the English one is
                // checked, and RU when neither is. The same rule is used in tarifFab and
                // uploadImage.
                String language = (englishRadio.isChecked()) ? "EN" : "RU";
                language = (russianRadio.isChecked()) ? "RU" : language;

                intent.putExtra("lang", language);
                // Request code 13 makes onActivityResult return to the capture tab and refresh the
                // label.
                startActivityForResult(intent, 13);
            }
        });
        // Hidden until a blocked capture or a NO_MONEY result shows it.
        tarifSelButton.setVisibility(View.GONE);

        // The initial tab; its label refresh does nothing yet because the billing service has not
        // connected.
        showCaptureTab();

        captureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCaptureTab();
            }
        });

        resultsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showResultsTab();
            }
        });

        tipsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTipsTab();
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSettingsTab();
            }
        });

        // Shares resultText as plain text through a chooser. The result arrives as request code 12
        // and only picks one of two toasts.
        shareButton = findViewById(R.id.buttonShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, resultText);
                startActivityForResult(Intent.createChooser(sendIntent, "Share"), 12);
            }
        });

        russianRadio = findViewById(R.id.rbRU);
        englishRadio = findViewById(R.id.rbEN);

        // The radios follow the current resource locale; any language other than ru checks
        // English.
        String lang = getResources().getConfiguration().locale.getLanguage();

        if (lang.equals("ru")) {
            russianRadio.setChecked(true);
            englishRadio.setChecked(false);
        } else {
            russianRadio.setChecked(false);
            englishRadio.setChecked(true);
        }

        // A click recreates the activity even when that language is already active.
        russianRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeLanguage("ru");
            }
        });

        englishRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeLanguage("en");
            }
        });

        // The results view starts with the htmlResults page and is replaced by each result or
        // error. Its client scrolls every new page to the top.
        resultsWebView = findViewById(R.id.webViewResults);
        resultsWebView.loadData(getString(R.string.htmlResults), "text/html; charset=utf-8", "UTF-8");
        resultsWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                view.scrollTo(0, 0);
            }
        });

        codeWebView = findViewById(R.id.webViewResultsCode);
        // The code and time views start empty; only the time view is filled later, with Time: plus
        // the result timestamp.
        codeWebView.loadData("", "text/html; charset=utf-8", "UTF-8");

        timeWebView = findViewById(R.id.webViewResultsTime);
        timeWebView.loadData("", "text/html; charset=utf-8", "UTF-8");

        // Handles links in the guide page the same way as the EULA dialog does.
        guideWebView = findViewById(R.id.webViewGuide);
        guideWebView.loadData(getString(R.string.htmlGuide), "text/html; charset=utf-8", "UTF-8");
        guideWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                view.scrollTo(0, 0);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = createEmailIntent(MainActivity.this, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    startActivity(i);
                    view.reload();
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        // A NameNotFoundException leaves the name empty. A separate lookup below fills the code,
        // so one failing does not clear the other.
        String verName = "";
        int verCode = -1;
        try {
            verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }

        String revName = "";
        try {
            verCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // revName stays empty when the lookup fails, so the page then shows empty parentheses
            // rather than -1.
            revName = Integer.toString(verCode);

        } catch (PackageManager.NameNotFoundException e) {
        }

        versionWebView = findViewById(R.id.webViewVersion);
        // Gives a two-line page, for example Application: name, then the ver string with 1.2 (12).
        String myDoc = "Application: " + getString(R.string.app_name) + "<br/>";
        myDoc += getString(R.string.ver) + ": " + verName + " (" + revName + ")";
        versionWebView.loadData(myDoc, "text/html; charset=utf-8", "UTF-8");

        // Opens TarifActivity exactly as tarifSelButton does, with the same language rule and
        // request code 13.
        tarifFab = findViewById(R.id.buttonTarif);

        tarifFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final Intent intent = new Intent(getApplicationContext(), TarifActivity.class);
                String language = (englishRadio.isChecked()) ? "EN" : "RU";
                language = (russianRadio.isChecked()) ? "RU" : language;

                intent.putExtra("lang", language);
                startActivityForResult(intent, 13);
            }
        });

        pickFab = findViewById(R.id.buttonPick);
        pickFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The same gate as the capture button: with no stored token and first-time mode
                // off, the results tab asks for a Tarif instead of opening the picker.
                if (getSubscriptionToken().equals("") && (!isFirstTimeExtended() || isFirstTimeDialogShown())) {

                    WebView webViewResults = findViewById(R.id.webViewResults);
                    webViewResults.loadData(getString(R.string.TarifNotSel), "text/html; charset=utf-8", "UTF-8");
                    tarifSelButton.setVisibility(View.VISIBLE);
                    showResultsTab();

                } else {
                    // ACTION_GET_CONTENT with the external images Uri asks for an image; the
                    // result arrives as request code 11.
                    Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // When no app can handle the intent, nothing happens, rather than
                    // startActivityForResult throwing ActivityNotFoundException.
                    if (photoPickerIntent.resolveActivityInfo(getPackageManager(), 0) != null) {
                        startActivityForResult(photoPickerIntent, 11);
                    }
                }
            }
        });

        licensesButton = findViewById(R.id.buttonLicenses);
        licensesButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), LicensesActivity.class);
                startActivity(intent);
            }
        });

        quitButton = findViewById(R.id.buttonQuit);
        quitButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                quitApp();
            }
        });

        // The callback receives the picture bytes; the preview itself starts in onResume or after
        // permissions are granted.
        mCameraView = findViewById(R.id.camera);
        if (mCameraView != null) {
            mCameraView.addCallback(mCallback);
        }

        FloatingActionButton fab = findViewById(R.id.take_picture);
        if (fab != null) {
            fab.setOnClickListener(takePictureListener);
        }

        // The toolbar serves as the action bar so the main menu's camera items appear on it; the
        // title is hidden.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu holds the aspect_ratio, switch_camera and switch_flash items handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // quitSafely, from JellyBean MR2 on, lets messages already due finish before the looper
        // stops; quit drops every pending message.
        if (mBackgroundHandler != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundHandler.getLooper().quitSafely();
            } else {
                mBackgroundHandler.getLooper().quit();
            }
            mBackgroundHandler = null;
        }
        // Pairs with bindService in onCreate; unbinding a connection that was never bound throws
        // IllegalArgumentException.
        unbindService(billingConnection);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {

            // The tag check stops a second dialog from stacking on the first when the item is
            // tapped twice.
            case R.id.aspect_ratio:
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (mCameraView != null && fragmentManager.findFragmentByTag(FRAGMENT_DIALOG) == null) {
                    AspectRatioDialog.newInstance(mCameraView.getSupportedAspectRatios(), mCameraView.getAspectRatio())
                            .show(fragmentManager, FRAGMENT_DIALOG);
                }
                break;
            case R.id.switch_camera:
                if (mCameraView != null) {
                    int facing = mCameraView.getFacing();
                    // Toggles between front and back; any other value becomes front.
                    mCameraView.setFacing(facing == CameraView.FACING_FRONT ? CameraView.FACING_BACK : CameraView.FACING_FRONT);
                }
                break;
            case R.id.switch_flash:
                if (mCameraView != null) {
                    // Cycles 0 to 1 to 2 and back to 0, which is auto, off, on and auto again. The
                    // menu item shows the mode just set.
                    mCurrentFlash = (mCurrentFlash + 1) % flashModes.length;
                    item.setTitle(flashLabels[mCurrentFlash]);
                    item.setIcon(flashIcons[mCurrentFlash]);
                    mCameraView.setFlash(flashModes[mCurrentFlash]);
                }
                break;

            default:
                // Unknown items go to the superclass, which handles Home and returns false for ids
                // it does not know.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        // Stops the preview on every pause. onResume starts it again either directly or after the
        // permission check.
        mCameraView.stop();
        super.onPause();
    }

    /**
     * Starts the camera when CAMERA is among the granted permissions and closes the info dialog. A
     * denied CAMERA leaves the preview stopped until the next onResume asks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] allPermissions, int[] allResults) {

        // Only REQUEST_CAMERA_PERMISSION is handled; other codes are ignored.
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION: {

                // When the request is interrupted the arrays can be empty, and the loop then does
                // nothing.
                for (String permission : allPermissions) {

                    if (permission.equals(Manifest.permission.CAMERA) && allPermissions.length >= 1 && allResults.length >= 1) {
                        // Looks up the grant result at the same position as the permission. For
                        // example, requesting WRITE_EXTERNAL_STORAGE and CAMERA with results
                        // denied and granted finds index 1, which is granted, so the camera
                        // starts.
                        if (allResults[Arrays.asList(allPermissions).indexOf(permission)] == PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (mCameraView != null) {
                                    mCameraView.start();
                                }
                                if (permissionsDialog != null) {
                                    permissionsDialog.cancel();
                                }
                            }
                        }
                    }

                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    }

                    if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                    }
                }

                return;
            }
        }
    }

    /**
     * Restores the tab saved by onSaveInstanceState. A saved 0, meaning no tab was ever shown,
     * matches no branch, so the capture tab set by onCreate stays.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        currentTab = savedInstanceState.getInt("tab");

        if (currentTab == 1) {
            showCaptureTab();
        }

        if (currentTab == 2) {
            showResultsTab();
        }

        if (currentTab == 3) {
            showTipsTab();
        }

        if (currentTab == 4) {
            showSettingsTab();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // From Marshmallow on, runtime permissions are checked first. Older versions grant them at
        // install, so the camera starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCameraPermissions();
        } else {
            // Before Marshmallow, permissions come with the install, so the preview starts without
            // a check.
            mCameraView.start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the 1 to 4 tab number that the show*Tab methods record.
        outState.putInt("tab", currentTab);
    }

    /**
     * Starts one recognition run for the current imagePath or pickedUri. The blocking dialog stays
     * until a final result cancels it. requestDone must be cleared before the task starts, or
     * uploadImage would see the previous run's true value and return PERFORMED without uploading.
     */
    protected void startRecognition() {

        progressDialog = ProgressDialog.show(MainActivity.this, "Waiting...", getString(R.string.msgWaiting));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // Runs on the main thread just before the upload, so a purchase reported by billing
        // updates the SUB token that uploadImage reads.
        refreshSubscriptionLabel();

        requestDone = false;
        // Passes an empty String array; the tasks take no parameters from it.
        new ImageUploadTask().execute(new String[0]);
    }

    /**
     * Only onPictureTaken does work: it saves the JPEG to the public Pictures folder, points
     * imagePath at it and starts recognition.
     */
    private CameraView.Callback mCallback = new CameraView.Callback() {
        @Override
        public void onCameraOpened(CameraView cameraView) {
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {
        }

        @Override
        public void onPictureTaken(CameraView cameraView, final byte[] data) {
            Toast.makeText(cameraView.getContext(), R.string.picture_taken, Toast.LENGTH_SHORT).show();

            // The file name is the app name, an underscore, the local time as yyyyMMdd_HHmmss and
            // .jpg, so shots in different seconds never share a name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

            // Writing to the public Pictures folder needs WRITE_EXTERNAL_STORAGE, which
            // requestCameraPermissions asks for together with CAMERA.
            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
                    File.separator + getString(R.string.app_name) + "_" + timeStamp + JPEG_FILE_EXTENSION;

            // Set before the write, so if the write fails the upload still runs and ends as ERRGET
            // with Cannot read and this path.
            imagePath = filePath;

            File mfile = new File(filePath);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mfile);
                fos.write(data);
                fos.close();

                // The broadcast lets the media scanner add the new file to the gallery; before
                // KitKat a media-mounted broadcast is used instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + filePath)));
                } else {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));
                }
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), "Cannot write to " + filePath, Toast.LENGTH_SHORT).show();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }

            // Cleared so uploadImage uses imagePath as it is instead of resolving an old
            // pickedUri.
            imagePicked = false;
            startRecognition();
            showResultsTab();
        }
    };
    /**
     * Tag that lets onOptionsItemSelected find an AspectRatioDialog that is already showing.
     */
    private static final String FRAGMENT_DIALOG = "dialog";

    /**
     * Must match the case in onRequestPermissionsResult, which ignores every other code.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 3;

    private static final String JPEG_FILE_EXTENSION = ".jpg";

    /**
     * Called only from onResume on Marshmallow and later. Before asking, it shows an info dialog
     * whose OK button requests the missing permissions. Backing out of the dialog requests
     * nothing, so the camera waits for the next onResume.
     */
    void requestCameraPermissions() {

        final String list[] = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };

        // Rebuilt on every call, which means every onResume on Marshmallow and later. The OK
        // button requests only what is still missing. If nothing is missing, the camera starts
        // right away.
        pendingPermissions.clear();
        for (String permission : list) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    pendingPermissions.add(permission);
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            }
        }

        if (pendingPermissions.size() > 0) {

            // Kept in a field so onRequestPermissionsResult can close it once CAMERA is granted.
            permissionsDialog = new AlertDialog.Builder(this).create();
            permissionsDialog.setCancelable(true);
            permissionsDialog.setTitle("Info");
            permissionsDialog.setMessage(getString(R.string.infoRequestPermissions));
            permissionsDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(pendingPermissions.toArray(new String[0]), REQUEST_CAMERA_PERMISSION);
                    }
                    dialog.dismiss();
                }
            });
            permissionsDialog.show();
        } else {

            if (mCameraView != null) {
                mCameraView.start();
            }
        }
    }

    /**
     * One GET poll for the result of an upload. requestId and lastPoll must be set before execute.
     * fetchResult runs on the background thread and showResult on the main thread with its reply.
     */
    public class ResultPollTask extends AsyncTask {

        /**
         * Runs on the main thread through onPostExecute and turns the reply's code into screen
         * state. OK shows the service HTML plus the cropped box. NO_MONEY, ERRMANY and ERRNONE
         * show the service HTML. ERRCX and ERRGET show fixed texts. PERFORMED only closes the
         * dialog. AGAIN and unknown codes change nothing. Any exception, including a bad crop,
         * shows its text in the results view.
         */
        protected synchronized void showResult(String result) {

            // Local time of display, shown in the time view as Time: followed by yyyy-MM-dd
            // HH:mm:ss.
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

            try {

                JSONObject json = new JSONObject(result);
                // A reply without a code field throws here and ends in the exception branch.
                String code = json.getString("code");

                // A later poll after a final result returns this code; the screen already shows
                // the result, so only the dialog is closed.
                if (code.equals("PERFORMED")) {

                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }

                } else if (code.equals("ERRCX")) {

                    String s = getString(R.string.htmlResultsNoInternet);
                    String text = "<p>" + s + "</p>";
                    resultsWebView.loadDataWithBaseURL(null, text, "text/html; charset=utf-8", "UTF-8", null);
                    timeWebView.loadDataWithBaseURL(null, "Time: " + timeStamp, "text/html; charset=utf-8", "UTF-8", null);

                    shareButton.setVisibility(View.GONE);
                    tarifSelButton.setVisibility(View.GONE);

                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }

                } else if (code.equals("ERRGET")) {

                    String s = getString(R.string.textErrorGet);
                    String text = "<p>" + s + "</p>";
                    resultsWebView.loadDataWithBaseURL(null, text, "text/html; charset=utf-8", "UTF-8", null);
                    timeWebView.loadDataWithBaseURL(null, "Time: " + timeStamp, "text/html; charset=utf-8", "UTF-8", null);

                    shareButton.setVisibility(View.GONE);
                    tarifSelButton.setVisibility(View.GONE);

                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }

                } else if (code.equals("AGAIN")) {
                } else if (code.equals("OK")) {

                    // The first successful result ends first-time mode for good: FTD becomes true
                    // and FTE false, so from then on capture needs a subscription token.
                    if (isFirstTimeExtended()) {
                        setFirstTimeDialogShown(true);
                        setFirstTimeExtended(false);
                    }

                    String text = "";
                    String html = "";
                    // The box corners arrive as strings; a value that is not an integer throws
                    // NumberFormatException and shows in the results view.
                    int x1 = (Integer.parseInt(json.getString("x1")));
                    int y1 = (Integer.parseInt(json.getString("y1")));
                    int x2 = (Integer.parseInt(json.getString("x2")));
                    int y2 = (Integer.parseInt(json.getString("y2")));

                    // The image is decoded again from imagePath and reduced the same way
                    // uploadImage reduced it, so the crop is taken from an image the same size as
                    // the one the service received.
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

                    // A null from decodeFile makes these calls throw, and the exception text is
                    // shown.
                    int oldHeight = bitmap.getHeight();
                    int oldWidth = bitmap.getWidth();
                    if (oldHeight > 0 && oldWidth > 0) {
                        // Only images longer than 1000 pixels on a side are reduced, with the
                        // longer side set to 1000. For example, 4000 by 3000 becomes 1000 by 3000
                        // / 4.0 + 0.5 = 750.5, truncated to 750, and 3000 by 4000 becomes 750 by
                        // 1000.
                        if (oldHeight > 1000 || oldWidth > 1000) {
                            if (oldWidth >= oldHeight) {
                                bitmap = scaleBitmap(bitmap, 1000, (int) ((double) oldHeight / (oldWidth / 1000.0f) + 0.5));
                            } else {
                                bitmap = scaleBitmap(bitmap, (int) ((double) oldWidth / (oldHeight / 1000.0f) + 0.5), 1000);
                            }
                        }
                    }

                    // Widen the detected region by a margin proportional to its size
                    int margin = (Math.abs(x2 - x1) + Math.abs(y2 - y1)) / 25;

                    // Example: the box (100,50)-(300,150) gives margin = (200 + 100) / 25 = 12, so
                    // the crop grows to (88,38)-(312,162). Integer division gives no margin when
                    // width plus height is under 25.
                    x1 = x1 - margin;
                    x2 = x2 + margin;
                    y1 = y1 - margin;
                    y2 = y2 + margin;

                    // Clamps the widened box to the bitmap. The right and bottom limits are one
                    // pixel inside the edge, so the last column or row is never included.
                    if (x1 < 0) {
                        x1 = 0;
                    }
                    if (x2 > bitmap.getWidth() - 1) {
                        x2 = bitmap.getWidth() - 1;
                    }
                    if (y1 < 0) {
                        y1 = 0;
                    }
                    if (y2 > bitmap.getHeight() - 1) {
                        y2 = bitmap.getHeight() - 1;
                    }

                    // Takes x2 - x1 by y2 - y1 pixels from (x1, y1). An empty or inverted box, or
                    // one starting past the right or bottom edge, makes createBitmap throw
                    // IllegalArgumentException, which the catch shows.
                    Bitmap crop = Bitmap.createBitmap(bitmap, x1, y1, x2 - x1, y2 - y1);
                    html = json.getString("html");
                    // Appends the crop as an inline data URI after the service HTML, encoded as
                    // JPEG at quality 95 and drawn at three quarters of the div width.
                    html += "<div style=\"width:auto;display:inline-block;text-align:center;\"><img style=\"border-radius:4%;width:75%;height:auto;\" src=\"data:image/jpeg;base64," + encodeBitmapBase64(crop, Bitmap.CompressFormat.JPEG, 95) + "\"></div>";

                    text = json.getString("text");

                    // Kept so the share button sends the text of the latest successful result.
                    resultHtml = html;
                    resultText = text;

                    resultsWebView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null);
                    timeWebView.loadDataWithBaseURL(null, "Time: " + timeStamp, "text/html; charset=utf-8", "UTF-8", null);

                    // Only a successful result enables sharing; every other outcome hides the
                    // share button.
                    shareButton.setVisibility(View.VISIBLE);
                    tarifSelButton.setVisibility(View.GONE);

                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }

                } else if (code.equals("NO_MONEY") || code.equals("ERRMANY") || code.equals("ERRNONE")) {

                    String text = "";
                    String html = "";
                    html = json.getString("html");
                    text = json.getString("text");

                    resultsWebView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null);
                    timeWebView.loadDataWithBaseURL(null, "Time: " + timeStamp, "text/html; charset=utf-8", "UTF-8", null);

                    shareButton.setVisibility(View.GONE);

                    // Only NO_MONEY offers the Tarif selection button; ERRMANY and ERRNONE hide
                    // it.
                    if (code.equals("NO_MONEY")) {
                        tarifSelButton.setVisibility(View.VISIBLE);
                    } else {
                        tarifSelButton.setVisibility(View.GONE);
                    }

                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                }

            } catch (Exception ex) {

                // Share and Tarif button visibility stay as they were before this result.
                String text = "<p>" + ex.toString() + "</p>";
                resultsWebView.loadDataWithBaseURL(null, text, "text/html; charset=utf-8", "UTF-8", null);
                timeWebView.loadDataWithBaseURL(null, "Time: " + timeStamp, "text/html; charset=utf-8", "UTF-8", null);

                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }
        }

        /**
         * Id from the upload reply, appended to the request path.
         */
        String requestId;
        /**
         * True only for the sixth poll, which turns a still pending result into ERRGET.
         */
        boolean lastPoll;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because execute was passed a String array, which becomes the varargs
            // array itself.
            return fetchResult((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread, so showResult may touch the views.
            showResult((String) result);
        }

        /**
         * Returns a JSON reply for showResult. Fixed replies are built here when the run is
         * already done (PERFORMED), when there is no network (ERRCX) or when the request fails
         * (ERRGET). Otherwise the service body is returned as it is. A final code in that body
         * sets requestDone so the polls still queued stop.
         */
        protected synchronized String fetchResult(String... arg0) {

            if (requestDone) {
                return "{\"code\":\"PERFORMED\"}";
            }

            // Waits before each poll, so six polls are spaced at least 800 ms apart.
            SystemClock.sleep(800);

            if (!isNetworkAvailable()) {
                requestDone = true;
                return "{\"code\":\"ERRCX\"}";
            }

            // Cleared for each poll and filled only when the request completes.
            responseCode = -1;
            responseMessage = "";

            HttpsURLConnection conn = null;
            String line;
            StringBuilder sb;
            String result;

            try {
                URL url = new URL("https://api.scanner.example/api/fds/v4/app/" + requestId);

                SSLContext sc = SSLContext.getInstance("TLS");
                // Null key and trust managers make the context use the platform defaults.
                sc.init(null, null, new SecureRandom());

                conn = (HttpsURLConnection) url.openConnection();
                conn.setSSLSocketFactory(sc.getSocketFactory());

                final String password = "API_PASSWORD_PLACEHOLDER";
                // NO_WRAP matters because DEFAULT adds a trailing line break, which would end up
                // inside the Authorization header.
                final String credentials = Base64.encodeToString((USR + ":" + password).getBytes(), Base64.NO_WRAP);

                conn.setRequestProperty("Authorization", "Basic " + credentials);
                conn.setRequestMethod("GET");
                // Five-second limits for connecting and for each read.
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");

                // HttpURLConnection throws IOException here for error status codes, so an HTTP
                // error becomes ERRGET like any network failure.
                InputStream is = conn.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                sb = new StringBuilder();
                // readLine drops line endings, so a newline is appended after each line; JSON
                // parsing ignores them.
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }

                result = sb.toString();

                is.close();

                responseCode = conn.getResponseCode();
                responseMessage = conn.getResponseMessage();

                conn.disconnect();

            } catch (Exception ex) {
                // Any failure ends the run at once rather than letting later polls retry.
                requestDone = true;
                return "{\"code\":\"ERRGET\"}";
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Final codes stop further polling
            try {
                // AGAIN, any other code and an unparsable body all leave requestDone false, so the
                // next poll that handleUploadResult queued asks again.
                JSONObject json = new JSONObject(result);
                String s = json.getString("code");
                // These four codes end the run. Their reply is still returned below so showResult
                // can display it.
                if (s.equals("OK") ||
                        s.equals("ERRMANY") || s.equals("ERRNONE") || s.equals("NO_MONEY")) {
                    requestDone = true;
                }
            } catch (Exception ex) {
            }

            // After the last poll no reply will come, so a result still pending ends as ERRGET.
            if (lastPoll && !requestDone) {
                requestDone = true;
                return "{\"code\":\"ERRGET\"}";
            }

            // For AGAIN this reply makes showResult do nothing, leaving the dialog up for the next
            // poll.
            return result;
        }
    }

    /**
     * Uploads the image and, on its main-thread completion, queues the result polls. uploadImage
     * runs in the background and returns either a short status word (PERFORMED, ERRCX, ERRGET) or
     * the service's JSON body, which handleUploadResult tells apart.
     */
    public class ImageUploadTask extends AsyncTask {

        /**
         * Resolves the picked image's path if needed, decodes it, reads its EXIF rotation, reduces
         * it to at most 1000 pixels on the longer side and posts it as base64 JPEG. The reply body
         * is returned after a short pause; failures set requestDone and return ERRGET with
         * errorMessage filled.
         */
        protected synchronized String uploadImage(String... arg0) {

            if (requestDone) {
                return "PERFORMED";
            }

            if (!isNetworkAvailable()) {
                requestDone = true;
                return "ERRCX";
            }

            // Each Android range uses its own path lookup. Before Honeycomb it is a plain resolver
            // query, up to JellyBean a CursorLoader, and from KitKat on the documents lookup,
            // which itself falls back to a plain query for Uris that are not documents.
            if (imagePicked) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    imagePath = getImagePathFromQuery(MainActivity.this, pickedUri);
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        imagePath = getImagePathFromLoader(MainActivity.this, pickedUri);
                    } else {
                        imagePath = getImagePathFromDocument(MainActivity.this, pickedUri);
                    }
                }
            }

            // Returns null when the path is null, missing or not an image, for example Cannot read
            // null after a lookup that found no path.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap == null) {
                errorMessage = "Cannot read " + imagePath;
                requestDone = true;
                return "ERRGET";
            }

            // An unreadable EXIF block leaves the orientation undefined, which is sent as angle 0.
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(imagePath);
            } catch (IOException e) {
            }
            int orientation = ExifInterface.ORIENTATION_UNDEFINED;
            if (exif != null) {
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            }
            // Only the three pure rotations give a non-zero angle. Flips and the transpose cases
            // count as 0. The pixels are not rotated here; the angle travels in the X-Angle
            // header.
            String angle = "0";
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    angle = "180";
                }
                break;
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    angle = "90";
                }
                break;
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    angle = "270";
                }
                break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                case ExifInterface.ORIENTATION_NORMAL:
                case ExifInterface.ORIENTATION_UNDEFINED:
                default: {
                    angle = "0";
                }
                break;
            }
            int oldHeight = bitmap.getHeight();
            int oldWidth = bitmap.getWidth();
            if (oldHeight > 0 && oldWidth > 0) {
                if (oldHeight > 1000 || oldWidth > 1000) {
                    if (oldWidth >= oldHeight) {
                        bitmap = scaleBitmap(bitmap, 1000, (int) ((double) oldHeight / (oldWidth / 1000.0f) + 0.5));
                    } else {
                        bitmap = scaleBitmap(bitmap, (int) ((double) oldWidth / (oldHeight / 1000.0f) + 0.5), 1000);
                    }
                }
            }

            // The re-encoded JPEG does not carry the original EXIF tags, so orientation reaches
            // the service only through X-Angle.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            // The body is base64 text, with line breaks every 76 characters from DEFAULT, even
            // though the Content-Type says octet-stream.
            String encodedString = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);

            HttpsURLConnection conn = null;
            String line;
            StringBuilder sb;

            try {
                // The upload posts to the base path; ResultPollTask appends the returned id to the
                // same path.
                URL url = new URL("https://api.scanner.example/api/fds/v4/app/");

                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new SecureRandom());

                conn = (HttpsURLConnection) url.openConnection();
                conn.setSSLSocketFactory(sc.getSocketFactory());

                final String password = "API_PASSWORD_PLACEHOLDER";
                final String credentials = Base64.encodeToString((USR + ":" + password).getBytes(), Base64.NO_WRAP);

                // In first-time mode the time token is sent in place of the subscription
                String meta = "";
                // In first-time mode X-Sub holds seven colons, an x and the time token, with a
                // colon added below. A token abc gives :::::::xabc: in the header. Otherwise it
                // carries the saved SUB token as it is.
                if (isFirstTimeExtended() && !isFirstTimeDialogShown()) {
                    meta += ":::::::" + "x" + timeToken;
                } else {
                    meta += getSubscriptionToken();
                }

                conn.setRequestProperty("Authorization", "Basic " + credentials);
                conn.setRequestMethod("POST");
                // Fifteen-second limits, three times the polls' limit, since this request carries
                // the whole image.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setRequestProperty("X-Angle", angle);
                conn.setRequestProperty("X-Sub", isFirstTimeExtended() && !isFirstTimeDialogShown() ? meta + ":" : meta);
                // Reads the radio buttons from this background thread.
                String language = (englishRadio.isChecked()) ? "EN" : "RU";
                language = (russianRadio.isChecked()) ? "RU" : language;
                conn.setRequestProperty("X-Language", language);

                conn.connect();

                DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream());
                // writeBytes writes only the low byte of each char, which is enough because base64
                // output is ASCII.
                dataOutputStream.writeBytes(encodedString);
                dataOutputStream.flush();

                // Reading the reply completes the request; an error status throws here and becomes
                // ERRGET with the exception text.
                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }

                is.close();

                dataOutputStream.close();

                conn.disconnect();

            } catch (Exception ex) {
                errorMessage = ex.toString();
                requestDone = true;
                return "ERRGET";
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Gives the service a head start before the first poll.
            SystemClock.sleep(400);
            // The body is expected to be JSON with an id field; handleUploadResult reads it.
            return sb.toString();
        }

        /**
         * Runs on the main thread. ERRCX and ERRGET show their fixed texts and close the dialog.
         * Any other reply is parsed for its id, and the result polls are queued with that id. A
         * PERFORMED reply changes nothing.
         */
        protected synchronized void handleUploadResult(String response) {

            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

            if (response.equals("PERFORMED")) {
            } else if (response.equals("ERRCX")) {

                String s = getString(R.string.htmlResultsNoInternet);
                String text = "<p>" + s + "</p>";
                resultsWebView.loadDataWithBaseURL(null, text, "text/html; charset=utf-8", "UTF-8", null);
                timeWebView.loadDataWithBaseURL(null, "Time: " + timeStamp, "text/html; charset=utf-8", "UTF-8", null);

                shareButton.setVisibility(View.GONE);
                tarifSelButton.setVisibility(View.GONE);

                if (progressDialog != null) {
                    progressDialog.cancel();
                }

            } else if (response.equals("ERRGET")) {

                // Shows the exception text or the Cannot read message saved by uploadImage.
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();

                String s = getString(R.string.textErrorGet);
                String text = "<p>" + s + "</p>";
                resultsWebView.loadDataWithBaseURL(null, text, "text/html; charset=utf-8", "UTF-8", null);
                timeWebView.loadDataWithBaseURL(null, "Time: " + timeStamp, "text/html; charset=utf-8", "UTF-8", null);

                shareButton.setVisibility(View.GONE);
                tarifSelButton.setVisibility(View.GONE);

                if (progressDialog != null) {
                    progressDialog.cancel();
                }

            } else {

                // If the reply is not JSON or has no id, the error text is shown and the polls
                // still run with the id 0.
                String id = "0";

                try {
                    JSONObject json = new JSONObject(response);
                    id = json.getString("id");
                } catch (Exception ex) {
                    String text = ex.toString();
                    resultsWebView.loadDataWithBaseURL(null, "Error: " + text, "text/html; charset=utf-8", "UTF-8", null);
                }

                // Runs on the main thread, because onPostExecute calls it, so it does not wait:
                // uploadImage has already waited 400 ms, and each ResultPollTask waits its 800 ms
                // in fetchResult. Each delivers its reply through its own onPostExecute, which can
                // only run after this method returns.

                // Poll for the result a limited number of times until a final code arrives
                int MAX_RETRY = 6;
                // MAX_RETRY is 6, so retryCount runs 0 to 5 and up to six polls are queued in one
                // pass. The whole wait lasts about six times the 800 ms pause plus each request's
                // time.
                int retryCount = 0;

                while (retryCount < MAX_RETRY) {

                    if (requestDone) {
                        break;
                    }

                    try {
                        if (!requestDone) {
                            // From Honeycomb on, execute() runs AsyncTasks one at a time in the
                            // order they were submitted, so up to six polls queue behind each
                            // other. Once one poll sees a final code, the later ones return
                            // PERFORMED without sending a request, and their showResult only
                            // cancels the progress dialog. The last one ends the wait.
                            ResultPollTask task = new ResultPollTask();
                            task.requestId = id;
                            // Only the poll queued with retryCount 5 is marked last, so it alone
                            // turns a pending result into ERRGET.
                            task.lastPoll = retryCount == MAX_RETRY - 1;
                            task.execute(new String[0]);
                        }
                    } catch (Exception ex) {
                        String text = ex.toString();
                        resultsWebView.loadDataWithBaseURL(null, text, "text/html; charset=utf-8", "UTF-8", null);
                    }

                    // requestDone changes only in the background polls, which are still waiting
                    // out their 800 ms pause, so this check normally finds it false and all six
                    // polls are queued.
                    if (requestDone) {
                        break;
                    }

                    retryCount++;

                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because startRecognition passes a String array to execute.
            return uploadImage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread, where the polls are queued and the views updated.
            handleUploadResult((String) result);
        }
    }

    /**
     * Formats the current time with the default locale's time style in GMT and returns it as
     * base64 without line breaks. TimeZone.getTimeZone falls back to GMT for an id it does not
     * recognise, so the zone is GMT either way. Only the time of day is included, for example
     * 3:04:05 PM in US English.
     */
    String buildTimeToken() {

        DateFormat df = DateFormat.getTimeInstance();
        df.setTimeZone(TimeZone.getTimeZone("gmt"));
        String gmtTime = df.format(new Date());

        final String encoded = Base64.encodeToString(gmtTime.getBytes(), Base64.NO_WRAP);

        return (encoded);
    }

    /**
     * 0 until the first tab switch, then 1 to 4 for capture, results, tips and settings; saved and
     * restored through the tab key.
     */
    int currentTab = 0;

    /**
     * tab1Layout is never hidden; the capture tab shows because the other three tab layouts, which
     * lie over it, become invisible.
     */
    void showCaptureTab() {

        currentTab = 1;

        tab2Layout.setVisibility(View.INVISIBLE);
        tab3Layout.setVisibility(View.INVISIBLE);
        tab4Layout.setVisibility(View.INVISIBLE);

        // A semi-transparent white filter over the selected button's background marks it; the
        // other three are cleared and redrawn.
        captureButton.getBackground().setColorFilter(0x77ffffff, PorterDuff.Mode.SRC_ATOP);
        captureButton.invalidate();
        resultsButton.getBackground().clearColorFilter();
        resultsButton.invalidate();
        tipsButton.getBackground().clearColorFilter();
        tipsButton.invalidate();
        settingsButton.getBackground().clearColorFilter();
        settingsButton.invalidate();

        // Image resources ending in 1 mark the selected tab, those ending in 0 the others.
        captureButton.setImageResource(R.mipmap.logo1);
        resultsButton.setImageResource(R.mipmap.results0);
        tipsButton.setImageResource(R.mipmap.tips0);
        settingsButton.setImageResource(R.mipmap.settings0);

        captureTabLabel.setVisibility(View.VISIBLE);
        resultsTabLabel.setVisibility(View.INVISIBLE);
        tipsTabLabel.setVisibility(View.INVISIBLE);
        settingsTabLabel.setVisibility(View.INVISIBLE);

        // The selected button is drawn at full size, and the others at 0.9 except the results
        // button, which shrinks to 0.75.
        captureButton.setScaleX(1.0f);
        captureButton.setScaleY(1.0f);

        resultsButton.setScaleX(0.75f);
        resultsButton.setScaleY(0.75f);

        tipsButton.setScaleX(0.9f);
        tipsButton.setScaleY(0.9f);

        settingsButton.setScaleX(0.9f);
        settingsButton.setScaleY(0.9f);

        // Only the capture tab refreshes the subscription label; the other tabs leave it as it
        // was.
        refreshSubscriptionLabel();
    }

    /**
     * Shows the results layout over the camera. The results button is drawn at 0.85, not full
     * size, when it is the selected one.
     */
    void showResultsTab() {

        currentTab = 2;

        tab2Layout.setVisibility(View.VISIBLE);
        tab3Layout.setVisibility(View.INVISIBLE);
        tab4Layout.setVisibility(View.INVISIBLE);

        captureButton.getBackground().clearColorFilter();
        captureButton.invalidate();
        resultsButton.getBackground().setColorFilter(0x77ffffff, PorterDuff.Mode.SRC_ATOP);
        resultsButton.invalidate();
        tipsButton.getBackground().clearColorFilter();
        tipsButton.invalidate();
        settingsButton.getBackground().clearColorFilter();
        settingsButton.invalidate();

        captureButton.setImageResource(R.mipmap.logo0);
        resultsButton.setImageResource(R.mipmap.results1);
        tipsButton.setImageResource(R.mipmap.tips0);
        settingsButton.setImageResource(R.mipmap.settings0);

        captureTabLabel.setVisibility(View.INVISIBLE);
        resultsTabLabel.setVisibility(View.VISIBLE);
        tipsTabLabel.setVisibility(View.INVISIBLE);
        settingsTabLabel.setVisibility(View.INVISIBLE);

        captureButton.setScaleX(0.9f);
        captureButton.setScaleY(0.9f);

        resultsButton.setScaleX(0.85f);
        resultsButton.setScaleY(0.85f);

        tipsButton.setScaleX(0.9f);
        tipsButton.setScaleY(0.9f);

        settingsButton.setScaleX(0.9f);
        settingsButton.setScaleY(0.9f);
    }

    /**
     * Shows the tips layout over the camera and marks the tips button as selected.
     */
    void showTipsTab() {

        currentTab = 3;

        tab2Layout.setVisibility(View.INVISIBLE);
        tab3Layout.setVisibility(View.VISIBLE);
        tab4Layout.setVisibility(View.INVISIBLE);

        captureButton.getBackground().clearColorFilter();
        captureButton.invalidate();
        resultsButton.getBackground().clearColorFilter();
        resultsButton.invalidate();
        tipsButton.getBackground().setColorFilter(0x77ffffff, PorterDuff.Mode.SRC_ATOP);
        tipsButton.invalidate();
        settingsButton.getBackground().clearColorFilter();
        settingsButton.invalidate();

        captureButton.setImageResource(R.mipmap.logo0);
        resultsButton.setImageResource(R.mipmap.results0);
        tipsButton.setImageResource(R.mipmap.tips1);
        settingsButton.setImageResource(R.mipmap.settings0);

        captureTabLabel.setVisibility(View.INVISIBLE);
        resultsTabLabel.setVisibility(View.INVISIBLE);
        tipsTabLabel.setVisibility(View.VISIBLE);
        settingsTabLabel.setVisibility(View.INVISIBLE);

        captureButton.setScaleX(0.9f);
        captureButton.setScaleY(0.9f);

        resultsButton.setScaleX(0.75f);
        resultsButton.setScaleY(0.75f);

        tipsButton.setScaleX(1.0f);
        tipsButton.setScaleY(1.0f);

        settingsButton.setScaleX(0.9f);
        settingsButton.setScaleY(0.9f);
    }

    /**
     * Shows the settings layout, which holds the language radios, subscription label and app
     * buttons, and marks the settings button as selected.
     */
    void showSettingsTab() {

        currentTab = 4;

        tab2Layout.setVisibility(View.INVISIBLE);
        tab3Layout.setVisibility(View.INVISIBLE);
        tab4Layout.setVisibility(View.VISIBLE);

        captureButton.getBackground().clearColorFilter();
        captureButton.invalidate();
        resultsButton.getBackground().clearColorFilter();
        resultsButton.invalidate();
        tipsButton.getBackground().clearColorFilter();
        tipsButton.invalidate();
        settingsButton.getBackground().setColorFilter(0x77ffffff, PorterDuff.Mode.SRC_ATOP);
        settingsButton.invalidate();

        captureButton.setImageResource(R.mipmap.logo0);
        resultsButton.setImageResource(R.mipmap.results0);
        tipsButton.setImageResource(R.mipmap.tips0);
        settingsButton.setImageResource(R.mipmap.settings1);

        captureTabLabel.setVisibility(View.INVISIBLE);
        resultsTabLabel.setVisibility(View.INVISIBLE);
        tipsTabLabel.setVisibility(View.INVISIBLE);
        settingsTabLabel.setVisibility(View.VISIBLE);

        captureButton.setScaleX(0.9f);
        captureButton.setScaleY(0.9f);

        resultsButton.setScaleX(0.75f);
        resultsButton.setScaleY(0.75f);

        tipsButton.setScaleX(0.9f);
        tipsButton.setScaleY(0.9f);

        settingsButton.setScaleX(1.0f);
        settingsButton.setScaleY(1.0f);
    }

    /**
     * Filled by each poll after its request completes.
     */
    int responseCode = -1;
    String responseMessage = "";

    /**
     * Rebuilt on each requestCameraPermissions call and read by the info dialog's OK button when
     * it requests permissions.
     */
    final List<String> pendingPermissions = new ArrayList<String>();
    /**
     * Null until permissions first turn out to be missing; onRequestPermissionsResult cancels it
     * once CAMERA is granted.
     */
    AlertDialog permissionsDialog = null;

    /**
     * User name half of the Basic credentials that both the upload and the polls send.
     */
    final String USR = "API_USER_PLACEHOLDER";

}
