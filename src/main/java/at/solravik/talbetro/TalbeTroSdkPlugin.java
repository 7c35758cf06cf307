/*
 * Runs a native document or selfie capture when JavaScript asks for one, and returns the captured
 * images as base64 JSON. execute stores the caller's callback and builds a string configuration
 * map from built-in defaults plus the call's JSON options. It also builds a separate compression
 * map, keeps the screen on, and starts the capture on the Cordova thread pool, asking for storage
 * permission first when saving to the photo library is turned on. The capture libraries then call
 * the delegate methods here. These methods optionally re-encode each image according to the
 * compression map and send it to the stored callback, and the finished callbacks clear the screen
 * flag. The fields callbackContext, documents, configuration and compressionConfig are shared
 * across these steps, so execute must set them before any capture callback reads them.
 */
package at.solravik.talbetro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;

import com.talbetro.vddocumentcapture.VDDocumentCapture;
import com.talbetro.vddocumentcapture.other.VDDocument;
import com.talbetro.vddocumentcapture.other.VDEnums;
import com.talbetro.vdphotoselfiecapture.VDPhotoSelfieCapture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin is both the Cordova entry point and the listener that both capture libraries report
 * to, so every capture result arrives on this same instance and reads the state that execute
 * stored.
 */
@SuppressWarnings("SpellCheckingInspection")
public class TalbeTroSdkPlugin extends CordovaPlugin
        implements
        VDDocumentCapture.IVDDocumentCapture,
        VDPhotoSelfieCapture.IVDPhotoSelfieCapture {
    //region static members
    private final static String TAG = "TalbeTroSdkPlugin";
    /**
     * Action names matched by execute; any other action name makes execute return false.
     */
    private static final String ACTION_START_DOCUMENT_CAPTURE = "startDocumentCapture";
    private static final String ACTION_START_SELFIE_CAPTURE = "startSelfieCapture";
    private static final String OTHER_DOCUMENTS_KEY = "Not groupable document";
    //endregion

    //region members
    private CallbackContext callbackContext;
    /**
     * Set once in initialize and used for the document list, permission checks and saving to the
     * media store.
     */
    private Context applicationContext;
    /**
     * Refers to this instance; the thread-pool lambdas hand it to the capture libraries as their
     * listener.
     */
    private final TalbeTroSdkPlugin delegate = this;
    /**
     * Document IDs passed to startWithDocumentIDs. execute only appends to this list, and it is
     * emptied in VDDocumentCaptureFinished.
     */
    private final List<String> documents = new ArrayList<>();
    /**
     * String options for the current capture, replaced on each accepted start; the result builders
     * read savePicturesToPhotoLibrary from it.
     */
    private Map<String, String> configuration;
    /**
     * Holds Boolean values for the two enable flags and Integer values for the rest; the result
     * code casts them to exactly these types.
     */
    private Map<String, Object> compressionConfig;
    //endregion

    private enum PermissionRequestCode {
        /**
         * The ordinal is used as the Cordova permission request code, and
         * onRequestPermissionResult maps it back with values()[requestCode].
         */
        DOCUMENT_CAPTURE, SELFIE_CAPTURE
    }

    /**
     * JavaScript receives errors as ordinals, so this order fixes the numbers: CAPTURE_ABORTED is
     * 0, CAPTURE_ALREADY_STARTED is 1, COUNTRY_NOT_FOUND is 3.
     */
    private enum TalbeTroSdkPluginError {
        CAPTURE_ABORTED,
        CAPTURE_ALREADY_STARTED,
        DOCUMENT_NOT_FOUND,
        COUNTRY_NOT_FOUND,
        NO_IMAGE_DATA
    }

    /**
     * The "document" option indexes this order: 0 PASSPORT, 1 ID_CARD, 2 DRIVERS_LICENSE, 3
     * OLD_DRIVERS_LICENSE, 4 OTHER, 5 RESIDENCE_PERMIT.
     */
    private enum DocumentType {
        PASSPORT,
        ID_CARD,
        DRIVERS_LICENSE,
        OLD_DRIVERS_LICENSE,
        OTHER,
        RESIDENCE_PERMIT
    }

    //region Cordova Plugin override methods
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Keeps the application context rather than the activity; it is held for the plugin's
        // lifetime.
        applicationContext = cordova.getActivity().getApplicationContext();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // A call that starts a capture replaces the stored callback, so capture results and errors
        // go to that call. A call turned away gets its error on its own callback.
        switch (action) {
            case ACTION_START_DOCUMENT_CAPTURE:
                // Allows only one running document capture. A second call gets
                // CAPTURE_ALREADY_STARTED on its own callback and leaves the stored state
                // untouched.
                if (!VDDocumentCapture.isStarted()) {
                    this.callbackContext = callbackContext;
                    JSONObject userInput;
                    try {
                        // If the first argument is missing or is not an object, an empty options
                        // object is used and every default applies.
                        userInput = args.getJSONObject(0);
                    }
                    catch (JSONException e) {
                        userInput = new JSONObject();
                    }

                    int toFindDocumentType;
                    try {
                        // A missing "document" falls back to the ordinal of the library's passport
                        // enum value, which is then used as an index into this plugin's
                        // DocumentType.
                        toFindDocumentType = userInput.getInt("document");
                    }
                    catch (JSONException e) {
                        toFindDocumentType = VDEnums.VDDocumentType.VD_PASSPORT.ordinal();
                    }
                    // The index must lie between 0 and 5 for this lookup; for example, 3 selects
                    // OLD_DRIVERS_LICENSE.
                    DocumentType documentType = DocumentType.values()[toFindDocumentType];
                    String countryId;
                    try {
                        // The country code is only consulted in the default branch below, which is
                        // reached for ID_CARD and DRIVERS_LICENSE.
                        countryId = userInput.getString("country");
                    }
                    catch (JSONException ignore) {
                        countryId = "AT";
                    }

                    Map<String, List<VDDocument>> countryToVDDocument = VDDocumentCapture.getCountryDocuments(applicationContext);

                    // Fixed types add hard-coded document IDs. The other types take every document
                    // the library lists for the country, except the four IDs excluded below.
                    switch (documentType) {
                        case PASSPORT:
                            documents.add("XX_Passport_YYYY");
                            break;
                        case OLD_DRIVERS_LICENSE:
                            this.documents.add("AT_DrivingLicense_2004");
                            break;
                        case OTHER:
                            documents.add("XX_XX_XXXX");
                            break;
                        case RESIDENCE_PERMIT:
                            this.documents.add("AT_ResidencePermit_2005");
                            this.documents.add("AT_ResidencePermit_2011");
                            this.documents.add("AT_ResidencePermit_2020");
                            break;
                        default:
                            // Example: ID_CARD with "AT" adds every AT document except the ID card
                            // and the three residence permits; another country's list is added
                            // unfiltered, since none of its IDs match.
                            List<VDDocument> countryDocuments = countryToVDDocument.get(countryId);
                            if (countryDocuments == null) {
                                // For an unknown country, the error goes to the callback just
                                // stored, and true is returned because the action was handled. No
                                // capture starts and the screen flag stays unchanged.
                                handleError(TalbeTroSdkPluginError.COUNTRY_NOT_FOUND);
                                return true;
                            }
                            for (VDDocument vdDocument : countryDocuments) {
                                if (!vdDocument.getID().equals("AT_IDCard_2002") &&
                                        !vdDocument.getID().equals("AT_ResidencePermit_2005") &&
                                        !vdDocument.getID().equals("AT_ResidencePermit_2011") &&
                                        !vdDocument.getID().equals("AT_ResidencePermit_2020"))
                                    this.documents.add(vdDocument.getID());
                            }
                            break;
                    }

                    // A fresh default map is built on every start, so options from an earlier call
                    // never carry over.
                    configuration = overrideDefaultConfigWithUserConfig(createDefaultDocumentConfigMap(), userInput);
                    compressionConfig = buildCompressionConfig(userInput);

                    // The flag is turned off again in VDDocumentCaptureFinished or
                    // VDPhotoSelfieFinished.
                    setKeepScreenOnLayoutFlag(true);

                    // Saving to the photo library needs write storage permission, so the start
                    // goes through the permission check. Otherwise the capture starts at once.
                    if (Objects.equals(configuration.get("savePicturesToPhotoLibrary"), "YES")) {
                        requestStoragePermissionIfNeeded(PermissionRequestCode.DOCUMENT_CAPTURE);
                    }
                    else {
                        startDocumentCapture();
                    }
                }
                else callbackContext.error(TalbeTroSdkPluginError.CAPTURE_ALREADY_STARTED.ordinal());
                // Returns true for a handled action, whether the capture started or was refused.
                return true;
            case ACTION_START_SELFIE_CAPTURE:
                // Follows the same flow as the document capture, but without a document list or
                // country lookup.
                if (!VDPhotoSelfieCapture.isStarted()) {
                    this.callbackContext = callbackContext;
                    JSONObject userInput;
                    try {
                        userInput = args.getJSONObject(0);
                    }
                    catch (JSONException e) {
                        userInput = new JSONObject();
                    }

                    configuration = overrideDefaultConfigWithUserConfig(createDefaultSelfieConfigMap(), userInput);
                    compressionConfig = buildCompressionConfig(userInput);

                    setKeepScreenOnLayoutFlag(true);

                    if (Objects.equals(configuration.get("savePicturesToPhotoLibrary"), "YES")) {
                        requestStoragePermissionIfNeeded(PermissionRequestCode.SELFIE_CAPTURE);
                    }
                    else {
                        startSelfieCapture();
                    }
                }
                else callbackContext.error(TalbeTroSdkPluginError.CAPTURE_ALREADY_STARTED.ordinal());
                return true;
        }
        // Returning false makes Cordova report the action as invalid.
        return false;
    }
    //endregion

    //region start capture method calls
    private void startDocumentCapture() {
        // The task runs on a pool thread, not on the WebView thread that called execute. It passes
        // the same documents list object, not a copy.
        cordova.getThreadPool().execute(() ->
            VDDocumentCapture.startWithDocumentIDs(delegate, applicationContext, documents, configuration));
    }

    private void startSelfieCapture() {
        cordova.getThreadPool().execute(() -> VDPhotoSelfieCapture.start(delegate, applicationContext, configuration));
    }
    //endregion

    //region configuration methods
    private Map<String, String> overrideDefaultConfigWithUserConfig(Map<String, String> defaultConfig, JSONObject userConfig) throws JSONException {
        // Modifies and returns the passed defaults. A key present in the defaults takes a boolean
        // as YES/NO or a string as is; numbers and arrays are ignored. A key missing from the
        // defaults but holding an object has every entry copied as text under its own name,
        // whether or not that name is a known option. Example: {"arrows": false,
        // "secondswithoutpicture": 20, "texts": {"infoalert": "Hi"}} gives arrows NO, leaves
        // secondswithoutpicture at "30", and sets infoalert to "Hi". The "compressionConfig"
        // object is not a default key, so its entries are copied here as text too.
        for (Iterator<String> iterator = userConfig.keys(); iterator.hasNext();) {
            String key = iterator.next();
            if (defaultConfig.containsKey(key)) {
                // put can't deal with booleans - so we try to parse the boolean and put it as string
                try {
                    // org.json getBoolean also accepts the strings "true" and "false" in any case,
                    // so those become YES/NO as well.
                    boolean boolValue = userConfig.getBoolean(key);
                    defaultConfig.put(key, boolValue ? "YES" : "NO");
                }
                catch (JSONException e) {
                    // Not a boolean: only string values are taken over
                    if (userConfig.get(key) instanceof String) {
                        defaultConfig.put(key, userConfig.getString(key));
                    }
                }
            }
            else if (userConfig.get(key) instanceof JSONObject) {
                // getString coerces nested numbers and booleans to text, so {"x": {"arrows":
                // true}} stores "true", not "YES".
                JSONObject nestedConfig = userConfig.getJSONObject(key);
                for (Iterator<String> nestedIterator = nestedConfig.keys(); nestedIterator.hasNext();) {
                    String nestedKey = nestedIterator.next();
                    defaultConfig.put(nestedKey, nestedConfig.getString(nestedKey));
                }
            }
        }
        return defaultConfig;
    }

    private Map<String, String> createDefaultDocumentConfigMap() {
        // Every value is a string: flags are YES/NO, numbers are decimal text, and colours are hex
        // strings.
        Map<String, String> local = new HashMap<>();
        // Camera Settings
        local.put("arrows", "YES");
        // Reads the NFC of e-passport
        local.put("nfc", "NO");
        // If you want to maximize detection and don't care about the size, set to NO
        local.put("fixedrectangle", "YES");
        local.put("fixedtemplate", "YES");
        local.put("reverseflash", "NO");
        // Controls if the capture shows a User Manual or not
        local.put("showUserHelp", "NO");
        local.put("onpicturevibration", "NO");
        local.put("imagequality", "max");
        // The picture is also cut, not just cropped
        local.put("cutimage", "NO");
        local.put("secondswithoutpicture", "30");
        local.put("showdocument", "NO");
        local.put("closebutton", "YES");
        local.put("infoalertshow", "NO");
        local.put("obverseflash", "YES");
        // Only the exact value "YES" turns on the permission request and saving; execute and the
        // result builders both compare against it.
        local.put("savePicturesToPhotoLibrary", "NO");
        local.put("shutterbuttonshow", "NO");
        local.put("secondswithoutshutterbutton", "1000");
        local.put("secondswithshutterbuttonmessage", "6");
        local.put("onlyobverse", "NO");
        local.put("showtutorial", "NO");
        local.put("secondswithoutshutterbuttonobverse", "1000");
        local.put("secondswithoutshutterbuttonreverse", "1000");
        local.put("brightshelp", "NO");

        // Text instructions
        local.put("documentveryclose", "Zu nah!\nBewegen Sie das Gerät weiter vom Ausweis weg.");
        local.put("documentveryfar", "Zu weit weg!\nBewegen Sie das Gerät näher an den Ausweis.");
        local.put("flashwaitingalert", "Gerät nicht bewegen!");
        local.put("obversenotfoundtext", "Vorderseite am vorgegebenen Rahmen ausrichten.");
        local.put("passportnotfoundtext", "Reisepass am\nvorgegeben\nRahmen ausrichten.");
        local.put("permissionrefused", "Sie haben den Kamerazugriff abgelehnt. Erlauben Sie diesen manuell unter Einstellungen > Mein HoT > Kamera.");
        local.put("permissionrefusedbutton", "Einstellungen öffnen");
        local.put("permissionrefusedtitle", "Berechtigung abgelehnt");
        local.put("positivebuttontext", "Weiter");
        local.put("reversenotfoundtext", "Jetzt Rückseite fotografieren. Bitte am vorgegebenen Rahmen ausrichten.");
        // Dialog instructions
        local.put("userinfo", "");
        // Texts
        local.put("repeatbuttontext", "Erneut versuchen");
        // Sets the text for the button when the user can accept the picture
        local.put("continuebuttontext", "Weiter");
        // Sets the text to show when the user can accept the picture
        local.put("checkdocumenttext", "Bitte überprüfen Sie ob das Ausweisdokument lesbar ist und keine Spiegelungen enthält.");
        // Sets the text to show when the shutter button is visible
        local.put("shutterbuttonmessage", "Tap the button to take the photo");
        // Sets the text for the alert before taking a picture
        local.put("infoalert", "Stellen Sie sicher, dass das Foto bei guten Lichtverhältnissen scharf und ohne Spiegelungen oder Schatten aufgenommen wird.");
        // Sets the text for the alert before taking a picture
        local.put("infoalertpass", "Stellen Sie sicher, dass das Foto bei guten Lichtverhältnissen scharf und ohne Spiegelungen oder Schatten aufgenommen wird.");
        local.put("badqualitypictureinfo", "Die Qualität des Fotos ist nicht ausreichend. Stellen Sie sicher, dass das Foto bei guten Lichtverhältnissen scharf und ohne Spiegelungen oder Schatten aufgenommen wird.");
        // Sets the text for the info text when the light glares are seen
        local.put("brightshelptext", "Vermeiden Sie Spiegelungen auf dem Ausweisdokument.");
        local.put("repeatnoflashalert", "Die Qualität des Fotos ist nicht ausreichend. Stellen Sie sicher, dass das Foto bei guten Lichtverhältnissen scharf und ohne Spiegelungen oder Schatten aufgenommen wird.");

        // Colours
        // The rectangle draw if the document is very far
        local.put("documentdetectedveryfarcolor", "#094FA4");
        // The rectangle draw if the document is very close
        local.put("documentdetectedveryclosecolor", "#FC321E");
        // The rectangle draw if the document is OK to take a picture
        local.put("documentdetectedoklevel3color", "#7FFFD4");
        // The rectangle draw if the document is OK to take a picture
        local.put("documentdetectedoklevel2color", "#3FFF7F");
        // The rectangle draw if the document is OK to take a picture
        local.put("documentdetectedoklevel1color", "#00FF00");
        // This is the colour for all texts when the info text option is used
        local.put("textbackgroundcolor", "#AA000000");
        // This is the colour for the buttons when Repeat and continue buttons are visible
        local.put("repeatandcontinuebuttonscolor", "#116466");
        // This is the colour for the text view background when the shutter button option is used
        local.put("shutterbuttonmessagebackgroundcolor", "#AA000000");
        // This is the colour for the circle of the check when Repeat and continue buttons are visible
        local.put("tickcirclecolor", "#FF424242");
        // This is the colour for the check when Repeat and continue buttons are visible
        local.put("tickcolor", "#FFFFFFFF");

        local.put("validationbackgroundcolor", "#424242");
        local.put("arrowcolor1", "#FF006EC1");
        local.put("arrowcolor2", "#FF009EE5");
        local.put("arrowcolor3", "#FF52BCEC");
        local.put("arrowcolor4", "#FF89D1F3");
        local.put("arrowcolor5", "#FFB5E5F9");
        return local;
    }

    private Map<String, String> createDefaultSelfieConfigMap() {
        // Includes savePicturesToPhotoLibrary as well, so the same permission and saving path
        // applies to selfies.
        Map<String, String> local = new HashMap<>();
        local.put("closebutton", "YES");
        local.put("fixedoval", "YES");
        local.put("infoalertshow", "YES");
        local.put("mobileoval", "YES");
        local.put("orientationopacity", "YES");
        local.put("smartselfie", "YES");
        local.put("imagequality", "high");
        local.put("qualitylevel", "high");
        local.put("smiletimeout", "YES");
        local.put("showselfie", "YES");
        local.put("smiletimeoutseconds", "10");
        local.put("smilewarningseconds", "5");
        local.put("livephoto", "NO");
        // Empty by default; a caller can supply it as a top-level string option or inside a nested
        // object.
        local.put("jws_token", "");
        local.put("facing", "front");
        local.put("savePicturesToPhotoLibrary", "NO");
        local.put("veridaslogoshow", "NO");
        local.put("showtutorial", "NO");

        // Colours

        //The rectangle draw if the face is not in the oval
        local.put("facedetectednotcenteredcolor", "#FC321E");

        //This is the colour for the buttons when Repeat and continue buttons are visible
        local.put("repeatandcontinuebuttonscolor", "#0060b4");

        // This is the colour for all texts when the info text option is used
        local.put("textbackgroundcolor", "#AA000000");

        //The rectangle draw if the face in the oval
        local.put("facedetectedokcolor", "#93bc1e");

        // Text instructions
        local.put("fixedovaltextalmostfinished", "Gleich fertig ...");
        local.put("fixedovaltextfacecorrect", "Still halten");
        local.put("fixedovaltextfacenotfound", "Kein Gesicht erkannt");
        local.put("fixedovaltextfacenotcentered", "Gesicht mittig ausrichten");
        local.put("fixedovaltextdown", "Weiter nach unten");
        local.put("fixedovaltextup", "Weiter nach oben");

        // Texts
        local.put("infoalert", "Im folgenden Schritt wird automatisch ein Foto von Ihrem Gesicht aufgenommen, stellen Sie sicher, dass Sie vollständig erkennbar sind.");
        local.put("infoalerttitle", "");
        local.put("permissionrefused", "Sie müssen den Kamera-Zugriff erlauben.");
        local.put("permissionrefusedtitle", "Kamerazugriff abgelehnt");
        local.put("positivebuttontext", "Weiter");

        local.put("repeatbuttontext", "Nein, erneut versuchen");
        // Sets the text for the button when the user can accept the picture
        local.put("continuebuttontext", "Ja, weiter");
        // Sets the text to show when the user can accept the picture
        local.put("checkselfietext", "Sind Sie auf dem Foto gut erkennbar?");

        // Sets the explanatory text
        local.put("userinfo", "Stellen Sie sicher, dass Ihr Gesicht komplett und mit einem natürlichen Gesichtsausdruck ohne Reflexionen, Schatten oder Ähnlichem aufgenommen wurde.");
        local.put("livephotonotavailable", "");
        return local;
    }

    /**
     * Starts from fixed defaults and overrides only keys that already exist, taken from the
     * "compressionConfig" object. The two enable flags must read as booleans and the other keys as
     * integers. A value that fails to parse keeps its default. Example: {"enableResizing": true,
     * "maxWidthInPx": 800, "foo": 1} gives resizing on, a width limit of 800, and ignores foo.
     */
    private Map<String, Object> buildCompressionConfig(JSONObject userConfig) {
        Map<String, Object> local = new HashMap<>();
        local.put("enableCompression", false);
        local.put("jpegCompressionQuality", 50);
        local.put("enableResizing", false);
        local.put("maxWidthInPx", 1600);
        local.put("maxHeightInPx", 1200);

        // Stays empty when the key is missing, so the loop below runs zero times and only defaults
        // are returned.
        JSONObject userCompressionConfig = new JSONObject();
        try {
            userCompressionConfig = userConfig.getJSONObject("compressionConfig");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        for(Iterator<String> iterator = userCompressionConfig.keys(); iterator.hasNext();) {
            String key = iterator.next();
            if (local.containsKey(key)) {
                try {
                    if (key.equals("enableCompression") || key.equals("enableResizing")){
                        boolean value = userCompressionConfig.getBoolean(key);
                        local.put(key, value);
                    }
                    else {
                        // org.json getInt also accepts numeric strings and truncates fractions, so
                        // 800.7 becomes 800.
                        int value = userCompressionConfig.getInt(key);
                        local.put(key, value);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return local;
    }
    //endregion

    //region utility methods
    private void setKeepScreenOnLayoutFlag(final boolean keepScreenOnFlag) {
        // Window flags must be changed on the UI thread. The change is posted there, so it happens
        // after this method returns.
        cordova.getActivity().runOnUiThread(() -> {
            Window window = cordova.getActivity().getWindow();
            if (keepScreenOnFlag) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Sends the error to the callback stored by the last accepted start, not to the callback of
     * the current execute call.
     */
    private void handleError(TalbeTroSdkPluginError error) {
        callbackContext.error(error.ordinal());
    }

    /**
     * For a ByteArrayInputStream, available() equals the bytes not yet read, so one read fills the
     * buffer. A fully consumed stream yields an empty array.
     */
    private byte[] byteArrayInputStreamToByteArray(ByteArrayInputStream byteArrayInputStream) {
        byte[] buffer = new byte[byteArrayInputStream.available()];
        try {
            byteArrayInputStream.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }
    //endregion

    //region Permission methods
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is not read, so the capture starts whether access was granted or denied.
        // After a denial, compressAndResizeImage's own check just skips saving.
        for (String permission : permissions) {
            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Turns the request code back into the enum by its ordinal, as set in
                // requestStoragePermissionIfNeeded.
                PermissionRequestCode permissionRequestCode = PermissionRequestCode.values()[requestCode];

                switch (permissionRequestCode) {
                    case DOCUMENT_CAPTURE:
                        startDocumentCapture();
                        break;
                    case SELFIE_CAPTURE:
                        startSelfieCapture();
                        break;
                }
            }
        }
    }

    private boolean hasPermission(final  String permission) {
        return applicationContext.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermissionIfNeeded(PermissionRequestCode permissionRequestCode) {
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Starting is deferred: Cordova later calls onRequestPermissionResult, which begins
            // the capture.
            cordova.requestPermission(this, permissionRequestCode.ordinal(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        else {
            switch (permissionRequestCode) {
                case DOCUMENT_CAPTURE:
                    startDocumentCapture();
                    break;
                case SELFIE_CAPTURE:
                    startSelfieCapture();
                    break;
            }
        }
    }
    //endregion

    //region image memory and disk handling
    private Bitmap resizeBitmap(Bitmap originalBitmap, int maxWidth, int maxHeight) {
        // Fits the image inside maxWidth by maxHeight while keeping its aspect ratio. It never
        // enlarges, and the int casts truncate. Example with the 1600x1200 defaults: 3000x4000 has
        // ratio 0.75 < 1.33, so the width becomes 1200/4000*3000 = 900, giving 900x1200. 4000x1000
        // has ratio 4 > 1.33, so the height becomes 1600/4000*1000 = 400, giving 1600x400.
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        // Same aspect ratio as the limits: scale to the limits
        int resultingWidth = maxWidth;
        int resultingHeight = maxHeight;

        double originalAspectRatio = (double) originalWidth / originalHeight;
        double maxPossibleAspectRatio = (double) maxWidth / maxHeight;

        // An image already within both limits keeps its size, so createScaledBitmap makes a
        // same-size bitmap.
        if ((originalHeight <= maxHeight) && (originalWidth <= maxWidth)) {
            resultingWidth = originalWidth;
            resultingHeight = originalHeight;
        }
        else if (originalAspectRatio < maxPossibleAspectRatio) {
            resultingWidth = (int) ((double) maxHeight / originalHeight * originalWidth);
        }
        else if (originalAspectRatio > maxPossibleAspectRatio) {
            resultingHeight = (int) ((double) maxWidth / originalWidth * originalHeight);
        }

        return Bitmap.createScaledBitmap(originalBitmap, resultingWidth, resultingHeight, true);
    }

    private byte[] compressAndResizeImage(byte[] inputImageData, boolean enableResizing, boolean writeToDisk) {
        final int compressionQuality = (int) compressionConfig.get("jpegCompressionQuality");
        // Decodes the whole image into memory before any resizing or JPEG encoding.
        final Bitmap inputBitmap = BitmapFactory.decodeByteArray(inputImageData, 0, inputImageData.length);
        Bitmap bitmapToCompress = inputBitmap;

        if (enableResizing) {
            final int maxWidth = (int) compressionConfig.get("maxWidthInPx");
            final int maxHeight = (int) compressionConfig.get("maxHeightInPx");
            bitmapToCompress = resizeBitmap(inputBitmap, maxWidth, maxHeight);
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Always re-encodes as JPEG at the configured quality, which defaults to 50, even when
        // only resizing or saving is enabled.
        bitmapToCompress.compress(Bitmap.CompressFormat.JPEG, compressionQuality, outputStream);

        // Saves the resized bitmap, not the JPEG bytes, titled with the current milliseconds, and
        // only if permission is held at this moment.
        if (writeToDisk && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            final String timeNowAsTitle = "" + System.currentTimeMillis();
            MediaStore.Images.Media.insertImage(applicationContext.getContentResolver(), bitmapToCompress, timeNowAsTitle, "");
        }

        // After recycle the bitmap's pixels are gone, so saving has to happen before this line.
        bitmapToCompress.recycle();

        byte[] outputImageData = outputStream.toByteArray();
        try {
            outputStream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return outputImageData;
    }

    private String processImage(byte[] untreatedImageData, boolean enableCompression, boolean enableResizing, boolean writeToDisc) {
        final byte[] imageData;

        // Any one flag triggers decoding and re-encoding; for example, saving alone still yields a
        // JPEG at the configured quality. With no flag set, the original bytes pass through
        // unchanged.
        boolean processingNeeded = enableCompression || enableResizing || writeToDisc;

        if (processingNeeded) {
            imageData = compressAndResizeImage(untreatedImageData, enableResizing, writeToDisc);
        }
        else {
            imageData = untreatedImageData;
        }

        // Base64.DEFAULT inserts line breaks into the output.
        return Base64.encodeToString(imageData, Base64.DEFAULT);
    }
    //endregion

    //region result handling methods
    private JSONObject buildSelfieResult(byte[] imageData) {
        // These casts depend on buildCompressionConfig storing Boolean values for both flags.
        final boolean enableCompression = (boolean) compressionConfig.get("enableCompression");
        final boolean enableResizing = (boolean) compressionConfig.get("enableResizing");
        // Uses the same exact "YES" check as execute.
        final boolean writeToDisc = Objects.equals(configuration.get("savePicturesToPhotoLibrary"), "YES");

        String imageAsString = processImage(imageData, enableCompression, enableResizing, writeToDisc);

        JSONObject imageJSONObject = new JSONObject();
        try {
            imageJSONObject.put("image", imageAsString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return imageJSONObject;
    }

    // region VDDocumentCapture delegation methods
    private PluginResult buildDocumentResult(byte[] imageData, VDEnums.VDCaptureType captureType, List<VDDocument> possibleDocumentTypes) {
        final boolean enableCompression = (boolean) compressionConfig.get("enableCompression");
        final boolean enableResizing = (boolean) compressionConfig.get("enableResizing");
        final boolean writeToDisc = Objects.equals(configuration.get("savePicturesToPhotoLibrary"), "YES");

        String imageAsString = processImage(imageData, enableCompression, enableResizing, writeToDisc);

        JSONObject jsonResult = new JSONObject();
        try {
            jsonResult.put("image", imageAsString);
            // captureType is sent as the ordinal of the library's enum.
            jsonResult.put("captureType", captureType.ordinal());

            JSONArray possibleDocumentTypeStrings = new JSONArray();
            for (VDDocument vdDocument : possibleDocumentTypes) {
                // Document IDs are listed in the order the library reported them.
                possibleDocumentTypeStrings.put(vdDocument.getID());
            }

            jsonResult.put("documentType", possibleDocumentTypeStrings);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonResult);
        // Keeps the JavaScript callback open, so several captures of one run each arrive as a
        // separate OK result on the same callback.
        pluginResult.setKeepCallback(true);
        return pluginResult;
    }

    @Override
    public void VDDocumentCaptured(byte[] imageData, VDEnums.VDCaptureType captureType, List<VDDocument> possibleDocumentTypes) {
        // Image processing runs off the listener's thread, and callbackContext is read when the
        // task runs.
        cordova.getThreadPool().execute(() -> {
            PluginResult pluginResult = buildDocumentResult(imageData, captureType, possibleDocumentTypes);
            callbackContext.sendPluginResult(pluginResult);
        });
    }

    @Override
    public void VDDocumentCaptureFinished(boolean isFinished) {
        // An aborted run sends CAPTURE_ABORTED. A completed run sends nothing more, and earlier
        // results have already been delivered.
        if (!isFinished) {
            handleError(TalbeTroSdkPluginError.CAPTURE_ABORTED);
        }

        // Empties the list here, so the next start builds it from nothing.
        documents.clear();
        setKeepScreenOnLayoutFlag(false);
    }

    // Not used by this plugin, but required by the interface
    @Override
    public void VDTimeWithoutPhotoTaken(int seconds, VDEnums.VDCaptureType captureType) { }

    @Override
    public void VDDocumentCutCaptured(byte[] imageData, VDEnums.VDCaptureType captureType, List<VDDocument> possibleDocumentTypes) { }

    @Override
    public void VDDocumentCutCaptured(ByteArrayInputStream byteArrayInputStream, VDEnums.VDCaptureType captureType, List<VDEnums.VDDocumentType> possibleDocumentTypes) { }

    /**
     * The stream-based variants do nothing; only the byte-array VDDocumentCaptured sends document
     * results.
     */
    @Override
    public void VDDocumentCaptured(ByteArrayInputStream byteArrayInputStream, VDEnums.VDCaptureType captureType, List<VDEnums.VDDocumentType> possibleDocumentTypes) { }
    //endregion

    // region VDPhotoSelfieCapture delegation methods
    @Override
    public void VDPhotoSelfieAndFaceCaptured(ByteArrayInputStream selfie, ByteArrayInputStream face) {
        // Only the selfie stream is turned into the result. The face stream is not used. success()
        // ends the JavaScript callback after this single result.
        cordova.getThreadPool().execute(() -> {
            // Reads the selfie stream in the pool task rather than in the listener call.
            byte[] imageData = byteArrayInputStreamToByteArray(selfie);

            JSONObject jsonObject = buildSelfieResult(imageData);

            // success() delivers the single selfie result and closes the JavaScript callback.
            callbackContext.success(jsonObject);
        });
    }

    @Override
    public void VDPhotoSelfieFinished(boolean success) {
        // Only the screen flag is reset here. The success flag is not sent to JavaScript.
        setKeepScreenOnLayoutFlag(false);
    }

    // Not used by this plugin, but required by the interface
    @Override
    public void VDPhotoSelfieAndChallengeVideoCaptured(ByteArrayInputStream video, String fileName) { }

    @Override
    public void VDPhotoSelfieChallengeFinishedWithError() { }

    /**
     * Only the stream form of VDPhotoSelfieAndFaceCaptured sends a result; the byte-array and
     * live-detection forms do nothing here.
     */
    @Override public void VDPhotoSelfieAndFaceCaptured(byte[] selfie, byte[] face) { }
    @Override public void VDPhotoSelfieAndFaceCapturedWithLiveDetection(ByteArrayInputStream selfie, ByteArrayInputStream face) { }
    @Override public void VDPhotoSelfieAndFaceCapturedWithLiveDetection(byte[] selfie, byte[] face) { }
    @Override public void VDPhotoSelfieAndChallengeVideoCaptured(byte[] video, String fileName) { }
    //endregion
}
