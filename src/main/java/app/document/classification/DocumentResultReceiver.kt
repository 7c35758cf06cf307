/*
 * Turns the capture flow's broadcasts into calls on the activity. Validation results and captured
 * images are unpacked and passed to the companion's extension functions, with
 * `with(DocumentClassificationBaseActivity)` bringing them into scope. Stop, camera failure and
 * fragment-finish broadcasts close the activity. A time-without-capture notice is sent out again
 * under the activity's own action.
 */
package app.document.classification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.talbetro.lifecycle.VeridasPackageBroadcastHelper
import com.talbetro.vddocumentcapture.other.VDEnums

/**
 * Handles the broadcasts sent during the document capture and forwards them to the activity.
 */
internal class DocumentResultReceiver(val activity: DocumentClassificationBaseActivity) :
    BroadcastReceiver() {

    /**
     * Actions without a branch are ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.veridas.documentCapture.checkDocument.documentValidated" -> {
                // A missing extra counts as validated.
                val success = intent.getBooleanExtra(
                    "com.veridas.documentCapture.checkDocument.documentValidated",
                    true
                )
                // `with` on the companion makes its extension onDocumentValidated callable on
                // `activity`.
                with(DocumentClassificationBaseActivity) {
                    activity.onDocumentValidated(success)
                }
            }
            "com.veridas.documentCapture.stopSdk" -> {
                // Closes without broadcasting a result, unlike the other closing branches.
                activity.finish()
            }
            "com.veridas.documentCapture.dialogFragment.cameraFailure" -> {
                // A camera failure ends the flow as unsuccessful.
                activity.finishSdk(false)
            }
            "com.veridas.documentCapture.documentFragment.imageCaptured" -> {
                // The path and document list are force-unwrapped and the type is cast, so a sender
                // that omits them makes this throw. The three flags default to false.
                val imagePath =
                    intent.getStringExtra("com.veridas.documentCapture.documentFragment.imageCaptured.path")!!
                val captureType =
                    intent.getSerializableExtra("com.veridas.documentCapture.documentFragment.imageCaptured.type") as VDEnums.VDCaptureType
                val documents =
                    intent.getStringArrayListExtra("com.veridas.documentCapture.documentFragment.imageCaptured.documents")!!
                val blurry =
                    intent.getBooleanExtra("com.veridas.documentCapture.documentFragment.imageCaptured.blurry", false)
                val hasBrights =
                    intent.getBooleanExtra("com.veridas.documentCapture.documentFragment.imageCaptured.hasBrights", false)
                val isCut =
                    intent.getBooleanExtra("com.veridas.documentCapture.documentFragment.imageCaptured.cut", false)
                with(DocumentClassificationBaseActivity) {
                    activity.onImageCaptured(
                        imagePath,
                        captureType,
                        documents,
                        blurry,
                        hasBrights,
                        isCut
                    )
                }
            }
            "com.veridas.documentCapture.documentFragment.timeWithoutCapture" -> {
                // When the sender omits the seconds, the configured "secondswithoutpicture" is
                // used.
                val seconds = intent.getIntExtra(
                    "com.veridas.documentCapture.documentFragment.timeWithoutCapture.seconds",
                    DocumentClassificationBaseActivity.documentConfiguration(activity)
                        .getInteger("secondswithoutpicture")
                )
                var captureType =
                    intent.getSerializableExtra("com.veridas.documentCapture.documentFragment.timeWithoutCapture.type") as VDEnums.VDCaptureType
                // A passport obverse is reported as a regular obverse capture
                if (captureType == VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH) {
                    captureType = VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH
                }
                // Sent again under the activity's action with the resolved seconds and the
                // normalized type.
                val secondsIntent =
                    Intent("com.veridas.documentCapture.documentClassificationActivity.timeWithoutCapture")
                secondsIntent.putExtra(
                    "com.veridas.documentCapture.documentClassificationActivity.timeWithoutCapture.seconds",
                    seconds
                )
                secondsIntent.putExtra(
                    "com.veridas.documentCapture.documentClassificationActivity.timeWithoutCapture.type",
                    captureType
                )
                VeridasPackageBroadcastHelper.send(activity, secondsIntent)
            }
            "com.veridas.documentCapture.documentFragment.finishFragment" -> {
                // A missing extra counts as failure, the opposite of the validation default.
                val success = intent.getBooleanExtra(
                    "com.veridas.documentCapture.documentFragment.finishFragment",
                    false
                )
                activity.finishSdk(success)
            }
        }
    }
}
