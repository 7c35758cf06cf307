/*
 * Runs a document capture screen that loops through capture, optional preview and validation, all
 * driven by broadcasts. The companion `launch` picks a portrait or landscape subclass from the
 * configured orientation and passes the document ids in the intent. On create, `setUp` fixes the
 * orientation, inflates the layout and registers a DocumentResultReceiver for `actions`, which
 * calls back into the companion extensions `onImageCaptured` and `onDocumentValidated`. Those
 * store image paths in the view model and decide whether to preview or broadcast the images. They
 * then move to the reverse face, repeat the current face, or end through `finishSdk`, which
 * broadcasts the outcome and finishes; the receiver is unregistered just before destroy.
 */
package app.document.classification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle

import app.document.capture.CaptureFragment
import app.document.capture.DocumentPreviewFragment

import com.talbetro.activity.ActivityLifecycleAdapter
import com.talbetro.activity.DasActivity
import com.talbetro.config.Configuration
import com.talbetro.config.InvalidDisplayOrientationException
import com.talbetro.config.PropertyNameNotFoundException
import com.talbetro.display.DisplayOrientation
import com.talbetro.lifecycle.DasViewModel
import com.talbetro.lifecycle.VeridasPackageBroadcastHelper
import com.talbetro.log.Log
import com.talbetro.logger.VDLogger
import com.talbetro.vddocumentcapture.R
import com.talbetro.vddocumentcapture.activities.LandscapeDocumentClassificationActivity
import com.talbetro.vddocumentcapture.activities.PortraitDocumentClassificationActivity
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration
import com.talbetro.vddocumentcapture.document.DocumentFace
import com.talbetro.vddocumentcapture.model.DocumentClassificationViewModel
import com.talbetro.vddocumentcapture.other.VDEnums
import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument

/**
 * Activity that captures documents and classifies them, taking the document ids from the launching intent.
 */
internal abstract class DocumentClassificationBaseActivity :
    DocumentCaptureActivity<VDDocumentConfiguration, DocumentClassificationViewModel>() {

    companion object {

        val TAG = DocumentClassificationBaseActivity::class.java.simpleName

        /**
         * Only orientation and missing-property errors are caught; they are logged and the
         * activity is not started. The id list is copied into an ArrayList because
         * putStringArrayListExtra takes one.
         */
        @JvmStatic
        fun launch(context: Context, configuration: Configuration, documents: List<String>) {
            try {
                // Any orientation other than PORTRAIT selects the landscape activity.
                val activityClass = if (configuration.getDisplayOrientation("screenorientation") == DisplayOrientation.PORTRAIT) {
                    PortraitDocumentClassificationActivity::class.java
                } else {
                    LandscapeDocumentClassificationActivity::class.java
                }
                val intent = Intent(context, activityClass)
                intent.putStringArrayListExtra(
                    "com.veridas.documentCapture.documentClassificationActivity.imageCapture.documents",
                    ArrayList(documents)
                )
                DasActivity.startActivity(context, intent, configuration)
            } catch (e: InvalidDisplayOrientationException) {
                Log.e(TAG, e.message, e)
            } catch (e: PropertyNameNotFoundException) {
                Log.e(TAG, e.message, e)
            }
        }

        /**
         * Any requested orientation other than portrait collapses to SCREEN_ORIENTATION_LANDSCAPE,
         * so the view model and the activity always hold one of two values. `receiver` is first
         * assigned here and is read in onBeforeDestroyed. This must therefore run from onCreated,
         * or that lateinit read throws.
         */
        fun DocumentClassificationBaseActivity.setUp() {
            val orientation =
                if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            viewModel.setScreenOrientation(orientation)
            requestedOrientation = orientation
            setContentView(R.layout.activity_document)
            receiver = DocumentResultReceiver(this)
            VeridasPackageBroadcastHelper.register(this, receiver, actions)
        }

        /**
         * Runs on every resume and calls showCaptureFragment, which shows the preview again if the
         * view model last recorded it and otherwise shows capture.
         */
        fun DocumentClassificationBaseActivity.onResumeCapture() {
            VDLogger.logTag("ON_RESUME", "capture onResume")

            keepScreenAutoOn()
            inhibitNfcPopup()
            showCaptureFragment()
        }

        /**
         * The flags, document list and capture type are stored first, because later broadcasts and
         * onDocumentValidated read them back from the view model.
         */
        fun DocumentClassificationBaseActivity.onImageCaptured(
            path: String?, captureType: VDEnums.VDCaptureType,
            documents: List<String>?, blurry: Boolean,
            hasBrights: Boolean, isCut: Boolean
        ) {
            viewModel.setBlurry(blurry)
            viewModel.setHasBrights(hasBrights)
            viewModel.setDocuments(documents)
            viewModel.setCaptureType(captureType)

            // A passport obverse is stored as VD_OBVERSE_WITHOUT_FLASH, so onDocumentValidated
            // later takes the plain obverse branch for it. The local captureType keeps the
            // passport value for the decisions below. Cut images go to separate cut paths, and
            // only uncut non-flash captures also become the check image.
            when (captureType) {
                VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH,
                VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH -> {
                    viewModel.setCaptureType(VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH)
                    run {
                        if (isCut) {
                            viewModel.setCutObversePath(path)
                        } else {
                            viewModel.setObversePath(path)
                            viewModel.setCheckImagePath(path)
                        }
                    }
                }
                VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH -> {
                    if (isCut) {
                        viewModel.setCutObverseFlashPath(path)
                    } else {
                        viewModel.setObverseFlashPath(path)
                    }
                }
                VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH -> {
                    if (isCut) {
                        viewModel.setCutReversePath(path)
                    } else {
                        viewModel.setReversePath(path)
                        viewModel.setCheckImagePath(path)
                    }
                }
                VDEnums.VDCaptureType.VD_REVERSE_WITH_FLASH -> {
                    if (isCut) {
                        viewModel.setCutReverseFlashPath(path)
                    } else {
                        viewModel.setReverseFlashPath(path)
                    }
                }
            }

            // With preview on, images are shown for review and are broadcast only after
            // validation. The preview is skipped for a non-flash obverse that still needs its
            // flash shot, and for the reverse flash shot.
            if (configuration.getBoolean("showdocument")) {
                when (captureType) {
                    VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH -> {
                        if (!isObverseFlashRequired()) {
                            showDocumentFragment()
                        }
                    }
                    VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH,
                    VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH,
                    VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH -> {
                        showDocumentFragment()
                    }
                    VDEnums.VDCaptureType.VD_REVERSE_WITH_FLASH -> {
                    }
                }
            } else {

                // Without preview, images are broadcast as soon as they arrive. For example, when
                // obverse flash is required, the non-flash obverse waits; the flash capture then
                // broadcasts both obverse sets and moves to the reverse face.
                when (captureType) {
                    VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH -> {
                        if (!isObverseFlashRequired()) {
                            broadcastObverseImages()
                            viewModel.setDocumentFace(DocumentFace.REVERSE)
                        }
                    }
                    VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH -> {
                        broadcastObverseImages()
                    }
                    VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH -> {
                        broadcastObverseImages()
                        broadcastObverseFlashImages()
                        viewModel.setDocumentFace(DocumentFace.REVERSE)
                    }
                    VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH -> {
                        broadcastReverseImages()
                    }
                    VDEnums.VDCaptureType.VD_REVERSE_WITH_FLASH -> {
                    }
                }
            }
        }

        /**
         * The stored capture type is used rather than a parameter, and `obverse` is computed first
         * so that a rejection repeats the same face.
         */
        fun DocumentClassificationBaseActivity.onDocumentValidated(
            validated: Boolean
        ) {
            val captureType = viewModel.captureType

            val obverse = captureType === VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH ||
                    captureType === VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH ||
                    captureType === VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH

            if (validated) {
                VDLogger.logTag("CONTINUE", "continue with type: $captureType")
                val documents: List<String>? = viewModel.documents
                // Only the first id decides whether the document is a passport. This throws if the
                // list is null or empty.
                val id = documents?.get(0)!!
                val needsOnlyOneCapture = ValiDasDocument.isOfPassportType(id)
                when (captureType) {
                    VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH -> {
                        broadcastObverseImages()
                        // Passports and documents that need no reverse end successfully here. If
                        // an obverse flash shot is still required, it returns without changing the
                        // face or showing the capture fragment.
                        if (needsOnlyOneCapture || !needsReverseCapture()) {
                            finishSdk(true)
                            return
                        }
                        if (isObverseFlashRequired()) {
                            return
                        }
                        viewModel.setDocumentFace(DocumentFace.REVERSE)
                    }
                    VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH -> {
                        broadcastObverseImages()
                        broadcastObverseFlashImages()
                        if (needsOnlyOneCapture || !needsReverseCapture()) {
                            finishSdk(true)
                            return
                        }
                        viewModel.setDocumentFace(DocumentFace.REVERSE)
                    }
                    // A validated reverse always completes the flow successfully.
                    VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH -> {
                        broadcastReverseImages()
                        finishSdk(true)
                        return
                    }
                    // These types return without touching the face or the fragment.
                    VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH,
                    VDEnums.VDCaptureType.VD_REVERSE_WITH_FLASH -> {
                        return
                    }
                }
            } else {
                VDLogger.logTag("REPEAT", "repeat")
                viewModel.setDocumentFace(
                    if (obverse) DocumentFace.OBVERSE else DocumentFace.REVERSE
                )
            }
            // Reached only after a rejection or a move to the reverse face; both restart capture.
            viewModel.setCurrentAction(CaptureFragment::class.java)

            showCaptureFragment()
        }

        fun documentConfiguration(activity: DocumentClassificationBaseActivity): VDDocumentConfiguration {
            return activity.configuration
        }
    }

    /**
     * Assigned in setUp and unregistered in onBeforeDestroyed.
     */
    lateinit var receiver: BroadcastReceiver

    /**
     * Each action listed here has a branch in DocumentResultReceiver.onReceive.
     */
    val actions = listOf(
        "com.veridas.documentCapture.stopSdk",
        "com.veridas.documentCapture.checkDocument.documentValidated",
        "com.veridas.documentCapture.documentFragment.finishFragment",
        "com.veridas.documentCapture.documentFragment.timeWithoutCapture",
        "com.veridas.documentCapture.documentFragment.imageCaptured",
        "com.veridas.documentCapture.dialogFragment.cameraFailure"
    )

    /**
     * Lifecycle work is hooked through the listener rather than through overrides. Screen-on is
     * turned on at resume and off at pause, and the receiver registered in setUp is released
     * before destroy.
     */
    init {
        addActivityLifecycleListener(object : ActivityLifecycleAdapter() {
            override fun onCreated(activity: DasActivity<*, out DasViewModel<*>>, savedInstanceState: Bundle?) {
                this@DocumentClassificationBaseActivity.setUp()
            }

            override fun onResumed(activity: DasActivity<*, out DasViewModel<*>>) {
                this@DocumentClassificationBaseActivity.onResumeCapture()
            }

            override fun onPaused(activity: DasActivity<*, out DasViewModel<*>>) {
                VDLogger.logTag("ON_PAUSE", "capture onPause")
                this@DocumentClassificationBaseActivity.keepScreenAutoOff()
            }

            override fun onBeforeDestroyed(activity: DasActivity<*, out DasViewModel<*>>) {
                VeridasPackageBroadcastHelper.unregister(this@DocumentClassificationBaseActivity, receiver)
            }

        })
    }

    /**
     * While capture is current, the visible CaptureFragment has capture disabled before the flow
     * ends with a false result.
     */
    override fun onBackPressed() {
        if (viewModel.currentAction == CaptureFragment::class.java) {
            (supportFragmentManager.findFragmentById(R.id.vd_document_document_fragment)
                as? CaptureFragment)?.captureEnabled?.set(false)
        }
        VDLogger.logTag("CLOSE", "ON_BACK_PRESSED")
        finishSdk(false)
    }

    /**
     * If the preview is the current action, it is shown again instead. Otherwise capture becomes
     * current, and only a container without a CaptureFragment gets the documents reloaded from the
     * launch intent and a new fragment, so repeated resumes reuse the existing fragment.
     */
    fun showCaptureFragment() {
        if (viewModel.currentAction == DocumentPreviewFragment::class.java) {
            showDocumentFragment()
        } else {
            viewModel.setCurrentAction(CaptureFragment::class.java)
            val fragment = supportFragmentManager.findFragmentById(R.id.vd_document_document_fragment)
            if (fragment !is CaptureFragment) {
                viewModel.setDocuments(
                    intent.getStringArrayListExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture.documents")
                )
                startFragment(R.id.vd_document_document_fragment, CaptureFragment())
            }
        }
    }

    /**
     * Sends one image with its type, the document ids and the cut flag; cut and uncut versions of
     * an image travel in separate broadcasts.
     */
    fun broadcastImageCaptured(path: String?, captureType: VDEnums.VDCaptureType, documents: List<String>, isCut: Boolean) {
        val intent = Intent("com.veridas.documentCapture.documentClassificationActivity.imageCapture")
        intent.putExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture", path)
        intent.putExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture.type", captureType)
        intent.putStringArrayListExtra(
            "com.veridas.documentCapture.documentClassificationActivity.imageCapture.documents",
            ArrayList(documents)
        )
        intent.putExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture.cut", isCut)
        VeridasPackageBroadcastHelper.send(this, intent)
    }

    /**
     * The outcome is broadcast before finish(), so it goes out even though the activity then
     * closes.
     */
    fun finishSdk(success: Boolean) {
        val intent = Intent("com.veridas.documentCapture.documentClassificationActivity.finishSdk")
        intent.putExtra("com.veridas.documentCapture.documentClassificationActivity.finishSdk", success)
        VeridasPackageBroadcastHelper.send(this, intent)
        finish()
    }

    fun isObverseFlashRequired(): Boolean {
        return configuration.getBoolean("obverseflash")
    }

    /**
     * Does nothing when showdocument is off. The current action is set even when a preview is
     * already in the container, but a new fragment is started only if it is not.
     */
    fun showDocumentFragment() {
        if (configuration.getBoolean("showdocument")) {
            viewModel.setCurrentAction(DocumentPreviewFragment::class.java)
            val fragment = supportFragmentManager.findFragmentById(R.id.vd_document_document_fragment)
            if (fragment is DocumentPreviewFragment) {
                return
            }
            startFragment(R.id.vd_document_document_fragment, DocumentPreviewFragment())
        }
    }

    /**
     * The cut image is sent before the uncut one, and null or empty paths are skipped. The view
     * model's documents must be set because they are force-unwrapped.
     */
    fun broadcastObverseImages() {
        val cutObversePath = viewModel.cutObversePath
        if (!cutObversePath.isNullOrEmpty()) {
            broadcastImageCaptured(
                viewModel.cutObversePath!!,
                VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH,
                viewModel.documents!!,
                true
            )
        }
        val obversePath = viewModel.obversePath
        if (!obversePath.isNullOrEmpty()) {
            broadcastImageCaptured(
                viewModel.obversePath!!,
                VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH,
                viewModel.documents!!,
                false
            )
        }
    }

    /**
     * Same order and skipping as broadcastObverseImages, tagged VD_OBVERSE_WITH_FLASH.
     */
    fun broadcastObverseFlashImages() {
        val cutObverseFlashPath = viewModel.cutObverseFlashPath
        if (!cutObverseFlashPath.isNullOrEmpty()) {
            broadcastImageCaptured(
                viewModel.cutObverseFlashPath!!,
                VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH,
                viewModel.documents!!,
                true
            )
        }
        val obverseFlashPath = viewModel.obverseFlashPath
        if (!obverseFlashPath.isNullOrEmpty()) {
            broadcastImageCaptured(
                viewModel.obverseFlashPath!!,
                VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH,
                viewModel.documents!!,
                false
            )
        }
    }

    /**
     * Same order and skipping as broadcastObverseImages, tagged VD_REVERSE_WITHOUT_FLASH.
     */
    fun broadcastReverseImages() {
        val cutReversePath = viewModel.cutReversePath
        if (!cutReversePath.isNullOrEmpty()) {
            broadcastImageCaptured(
                viewModel.cutReversePath!!,
                VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH,
                viewModel.documents!!,
                true
            )
        }
        val reversePath = viewModel.reversePath
        if (!reversePath.isNullOrEmpty()) {
            broadcastImageCaptured(
                viewModel.reversePath!!,
                VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH,
                viewModel.documents!!,
                false
            )
        }
    }

    /**
     * A single id is looked up in the documents database, and a record without a reverse returns
     * false whatever the configuration says. With several ids or none, only onlyobverse decides.
     * For example, two ids with onlyobverse false give true.
     */
    fun needsReverseCapture(): Boolean {
        val documents = viewModel.documents
        if (documents != null && documents.size == 1) {
            val document =
                VDDocumentsDB.getDocumentWithId(applicationContext, documents[0])
            if (!document.hasReverse()) {
                return false
            }
        }
        return !configuration.getBoolean("onlyobverse")
    }
}
