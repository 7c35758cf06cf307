/*
 * Defines the property keys for the selfie capture module and registers a default value for each
 * one on top of the Configuration base class. The companion object holds compile-time strings used
 * as property names, along with a few constants used as values for some of those properties, such
 * as FRONT, TIGHT or HIGH. initialize fills protectedProperties, then calls the base
 * setDefault…Property setters with string-encoded defaults, many of them localized texts read from
 * the given Resources. isSelfieAlive and isSelfieAlivePro read two of those properties back and
 * split live-photo mode by whether a JWS token is set.
 */
package com.talbetro.vdphotoselfiecapture.config

import android.content.res.Resources
import android.text.TextUtils

import com.talbetro.config.Configuration
import com.talbetro.config.PropertyNameNotFoundException
import com.talbetro.vdphotoselfiecapture.R

/**
 * The Resources object goes both to the base constructor and, as a parameter, to initialize. The
 * class declares no field of its own, so every setting it reads or writes lives in the base
 * Configuration.
 */
class VDPhotoSelfieConfiguration(resources: Resources) : Configuration(resources) {
    /**
     * Callers pass these constants as keys, for example getString(JWS_TOKEN), so changing a
     * constant's text changes which property every caller reads or writes, even though the Kotlin
     * name stays the same.
     */
    companion object {
        /**
         * These are boolean switches for the main flow; initialize defaults tutorial, selfie and
         * smart selfie to YES and live photo, debug mode and firebase to NO.
         */
        const val SHOW_TUTORIAL = "showtutorial"
        const val SHOW_SELFIE = "showselfie"
        const val SMART_SELFIE = "smartselfie"
        const val LIVE_PHOTO = "livephoto"
        const val DEBUG_MODE_ENABLED = "debugmodeenabled"
        const val FIREBASE = "firebase"

        /**
         * FACING is a key, while FRONT and BACK are values for it; initialize sets FACING to FRONT
         * by default.
         */
        const val FACING = "facing"
        const val FRONT = "front"
        const val BACK = "back"

        /**
         * The default is the literal "black", not one of the value constants in this object.
         */
        const val ALERT_STYLE = "alertstyle"

        /**
         * This is one of the two keys placed in protectedProperties; its boolean default is YES.
         */
        const val ALLOW_CHALLENGE_RETRY = "allowchallengeretry"
        /**
         * SMILE_TIMEOUT is the boolean switch, with default YES; the length is a separate long
         * key, SMILE_TIMEOUT_SECONDS.
         */
        const val SMILE_TIMEOUT = "smiletimeout"

        /**
         * The default is an empty string, and isSelfieAlive and isSelfieAlivePro branch on whether
         * this value is empty.
         */
        const val JWS_TOKEN = "jws_token"

        /**
         * These get long defaults of 10 and 5, so by default the warning value is half the timeout
         * value; nothing in this class checks how the two relate.
         */
        const val SMILE_TIMEOUT_SECONDS = "smiletimeoutseconds"
        const val SMILE_WARNING_SECONDS = "smilewarningseconds"
        const val SELFIEALIVE_SHOW_ARROWS = "selfiealive_show_arrows"
        const val SELFIEALIVE_SHOW_GIF = "selfiealive_show_gif"
        /**
         * FACE_TIGHTNESS defaults to TIGHT. MEDIUM has the same text, "medium", as
         * QUALITY_LEVEL_MEDIUM.
         */
        const val FACE_TIGHTNESS = "facetightness"
        const val TIGHT = "tight"
        const val MEDIUM = "medium"
        const val LOOSE = "loose"

        /**
         * These are registered with the integer setter (defaults 6 and 10), not the long setter
         * used for the smile seconds.
         */
        const val NGAS_TIMEOUT = "ngastimeout"
        const val NGAS_FIRSTMOVEMENT_TIMEOUT = "ngas_firstmovement_timeout"

        /**
         * VIDEO_QUALITY defaults to QUALITY_LEVEL_MEDIUM. HIGH is also the default given to
         * QUALITY_LEVEL.
         */
        const val VIDEO_QUALITY = "videoquality"
        const val LOW = "low"
        const val HIGH = "high"

        /**
         * This is the only key with a double default, "2.4".
         */
        const val MEGAPIXELS = "megapixels"

        /**
         * SCREEN_ORIENTATION is the second protected key and defaults to "portrait". The
         * permission title and message default to localized strings.
         */
        const val SCREEN_ORIENTATION = "screenorientation"
        const val PERMISSION_REFUSED_TITLE = "permissionrefusedtitle"
        const val PERMISSION_REFUSED = "permissionrefused"
        const val POSITIVE_BUTTON_TEXT = "positivebuttontext"

        /**
         * QUALITY_LEVEL defaults to HIGH, not to QUALITY_LEVEL_MEDIUM, which is declared next to
         * it.
         */
        const val QUALITY_LEVEL = "qualitylevel"
        const val QUALITY_LEVEL_MEDIUM = "medium"

        //UI texts
        const val BRING_CLOSER_FACE_TEXT = "bringcloserfacetext"
        /**
         * Most text keys in this group default to an R.string resource. INFO_ALERT_TITLE instead
         * defaults to an empty string.
         */
        const val CENTER_FACE_TEXT = "centerfacetext"
        const val CHECK_SELFIE_TEXT = "checkselfietext"
        const val CONTINUE_BUTTON_TEXT = "continuebuttontext"
        const val INFO_ALERT = "infoalert"
        const val SMILE_REQUEST_SERIOUS = "smilerequestserious"
        const val SMILE_REQUEST_SMILE = "smilerequestsmile"
        const val SMILE_REQUEST_MORE_SMILE = "smilerequestmoresmile"
        const val SMILE_REQUEST_MORE_SERIOUS = "smilerequestmoreserious"
        const val SMILE_TIMEOUT_MESSAGE = "smiletimeoutmessage"
        const val REPEAT_BUTTON_TEXT = "repeatbuttontext"
        const val USER_INFO = "userinfo"
        /**
         * INFO_ALERT_SHOW is a boolean with default NO.
         */
        const val INFO_ALERT_SHOW = "infoalertshow"
        const val INFO_ALERT_TITLE = "infoalerttitle"


        /**
         * These are the texts of the NGAS error alert, each with its own R.string default; the
         * alert's title color is a separate color key further down.
         */
        const val SELFIE_NGAS_ERROR_ALERT_TITLE = "selfiengaserroralerttitle"
        const val SELFIE_NGAS_ERROR_ALERT_DESCRIPTION = "selfiengaserroralertdescription"
        const val SELFIE_NGAS_ERROR_ALERT_STEP1 = "selfiengaserroralertstep1"
        const val SELFIE_NGAS_ERROR_ALERT_STEP2 = "selfiengaserroralertstep2"
        const val SELFIE_NGAS_ERROR_ALERT_STEP3 = "selfiengaserroralertstep3"
        const val SELFIE_NGAS_ERROR_ALERT_BUTTON_TEXT = "selfiengaserroralertbuttontext"

        /**
         * SEARCHING_FACE_STEP_INSTRUCTION defaults to a localized help text. The two image keys,
         * like CLOSE_BUTTON_IMAGE, are registered with the literal "undefined" rather than an
         * empty string.
         */
        const val SEARCHING_FACE_STEP_INSTRUCTION = "searchingfacestepinstruction"
        const val SMILE_REQUEST_SMILE_IMAGE = "smilerequestsmileimage"
        const val SMILE_REQUEST_SERIOUS_IMAGE = "smilerequestseriousimage"
        const val CLOSE_BUTTON_IMAGE = "closebuttonimage"

        /**
         * This key is registered as a color with default "#FFFFFF".
         */
        const val REPEAT_BUTTON_TEXT_COLOR = "repeatbuttontextcolor"

        //UI booleans
        const val CLOSE_BUTTON = "closebutton"
        /**
         * In this group every key gets a boolean default except SELFIEALIVE_ARROW_COLOR, which
         * initialize registers as a color. FIXED_OVAL starts at YES and MOBILE_OVAL at NO.
         */
        const val FINAL_TUTORIAL_ALERT_SHOW = "finaltutorialalertshow"
        const val FIXED_OVAL = "fixedoval"
        const val MOBILE_OVAL = "mobileoval"
        const val ORIENTATION_OPACITY = "orientationopacity"
        const val TICK_SHOW = "tickshow"
        const val VERIDAS_LOGO_SHOW = "veridaslogoshow"
        const val FACE_SHAPE_OVAL = "faceshapeoval"
        const val LIVE_PHOTO_IMAGE = "livephotoimage"
        const val SELFIEALIVE_ARROW_COLOR = "selfiealive_arrow_color"


        //UI colors
        const val BACKGROUND_COLOR = "backgroundcolor"
        /**
         * Each key in this group gets a hex string through setDefaultColorProperty. Both six-digit
         * forms such as "#424242" and eight-digit forms such as "#AA000000" appear among the
         * defaults.
         */
        const val CONTINUE_BUTTON_BACKGROUND_COLOR = "continuebuttonbackgroundcolor"
        const val CONTINUE_BUTTON_TEXT_COLOR = "continuebuttontextcolor"
        const val FACE_DETECTED_OK_COLOR = "facedetectedokcolor"
        const val FACE_DETECTED_NOT_CENTERED_COLOR = "facedetectednotcenteredcolor"
        const val INFORMATIVE_TEXT_COLOR = "informativetextcolor"
        const val INFORMATIVE_TEXT_BACKGROUND_COLOR = "informativetextbackgroundcolor"
        const val MOBILE_OVAL_COLOR = "mobileovalcolor"
        const val POPUP_VALIDATION_BACKGROUND_COLOR = "popupvalidationbackgroundcolor"
        const val POPUP_VALIDATION_TEXT_COLOR = "popupvalidationtextcolor"
        const val REPEAT_BUTTON_BACKGROUND_COLOR = "repeatbuttonbackgroundcolor"
        const val TEXT_BACKGROUND_COLOR = "textbackgroundcolor"
        const val TICK_CIRCLE_COLOR = "tickcirclecolor"
        const val TICK_COLOR = "tickcolor"


        /**
         * The icon keys default to the literal "undefined", the same as the image keys above.
         */
        const val CONTINUE_BUTTON_ICON = "continuebuttonicon"
        const val REPEAT_BUTTON_ICON = "repeatbuttonicon"

        //CAMERA MOVEMENT
        const val TOP = "top"
        const val BOTTOM = "bottom"
        const val CENTER = "center"
        /**
         * Each challenge text key defaults to its own localized movement string from R.string.
         */
        const val SELFIE_NGAS_CHALLENGE_TOP_TEXT = "challengetoptext"
        const val SELFIE_NGAS_CHALLENGE_BOTTOM_TEXT = "challengebottomtext"
        const val SELFIE_NGAS_CHALLENGE_LEFT_TEXT = "challengelefttext"
        const val SELFIE_NGAS_CHALLENGE_RIGHT_TEXT = "challengerighttext"
        const val SELFIE_NGAS_CHALLENGE_CENTER_TEXT = "challengecentertext"
        /**
         * This defaults to a localized text read from resources in initialize.
         */
        const val DEVICE_INCORRECT_POSITION = "deviceincorrectposition"

        //SELFIE TUTORIAL STRINGS
        const val SELFIE_TUTORIAL_GENERAL_TITLE = "selfietutorialgeneraltitle"
        const val SELFIE_TUTORIAL_STEP1_TITLE = "selfietutorialstep1title"
        const val SELFIE_TUTORIAL_STEP2_TITLE = "selfietutorialstep2title"
        /**
         * Step 3 of the tutorial has two variants, NGAS and SMILE, each with its own title and
         * description key, while steps 1 and 2 have one key each.
         */
        const val SELFIE_NGAS_TUTORIAL_STEP3_TITLE = "selfiengastutorialstep3title"
        const val SELFIE_SMILE_TUTORIAL_STEP3_TITLE = "selfiesmiletutorialstep3title"
        const val SELFIE_TUTORIAL_CONTINUE_BUTTON_TEXT = "selfietutorialcontinuebuttontext"

        /**
         * The description keys are spelled "selfietutorialdescription1" and so on, which differs
         * from the title pattern "selfietutorialstep1title". Look them up through these constants,
         * not by building the text.
         */
        const val SELFIE_TUTORIAL_STEP1_DESCRIPTION = "selfietutorialdescription1"
        const val SELFIE_TUTORIAL_STEP2_DESCRIPTION = "selfietutorialdescription2"
        const val SELFIE_NGAS_TUTORIAL_STEP3_DESCRIPTION = "selfiengastutorialdescription3"
        const val SELFIE_SMILE_TUTORIAL_STEP3_DESCRIPTION = "selfiesmiletutorialdescription3"

        const val SELFIE_TUTORIAL_STEP_BUTTON_NEXT_TEXT = "selfietutorialstepbuttonnexttext"
        const val SELFIE_TUTORIAL_STEP_BUTTON_PREVIOUS_TEXT = "selfietutorialstepbuttonprevioustext"

        //COLORS
        const val SELFIE_TUTORIAL_CURRENT_POINT_COLOR = "selfietutorialcurrentpointcolor"
        /**
         * The two gradient stops default to "#3b9ed7" and "#1a5db0".
         */
        const val SELFIE_TUTORIAL_CONTINUE_BUTTON_FIRST_GRADIENT_COLOR = "selfietutorialcontinuebuttonfirstgradientcolor"
        const val SELFIE_TUTORIAL_CONTINUE_BUTTON_SECOND_GRADIENT_COLOR = "selfietutorialcontinuebuttonsecondgradientcolor"
        const val SELFIE_TUTORIAL_BACKGROUND_COLOR = "selfietutorialbackgroundcolor"
        const val SELFIE_TUTORIAL_CONTINUE_BUTTON_TEXT_COLOR = "selfietutorialcontinuebuttontextcolor"
        const val SELFIE_TUTORIAL_GENERAL_TITLE_COLOR = "selfietutorialgeneraltitlecolor"
        const val SELFIE_TUTORIAL_STEP_TITLE_COLOR = "selfietutorialsteptitlecolor"
        const val SELFIE_TUTORIAL_STEP_DESCRIPTION_COLOR = "selfietutorialdescriptioncolor"
        /**
         * The constant names end in COLOR, while their key texts end in "textcolor".
         */
        const val SELFIE_TUTORIAL_STEP_BUTTON_NEXT_COLOR = "selfietutorialstepbuttonnexttextcolor"
        const val SELFIE_TUTORIAL_STEP_BUTTON_PREVIOUS_COLOR = "selfietutorialstepbuttonprevioustextcolor"

        const val COLOR_WHITE = "white"

        /**
         * This color key for the NGAS alert title defaults to "#1a5eb0".
         */
        const val SELFIE_NGAS_ERROR_ALERT_TITLE_COLOR = "selfiengaserroralerttitlecolor"


        //Firebase keys
        const val FIREBASE_USER_ID = "userid"
        /**
         * Together with FIREBASE_USER_ID, these keys get fixed literal string defaults in
         * initialize; the FIREBASE switch itself defaults to NO.
         */
        const val FIREBASE_STORAGE_BUCKET = "storagebucket"
        const val FIREBASE_PROJECT_ID = "projectid"
        const val FIREBASE_APPLICATION_ID = "applicationid"
    }

    /**
     * Registers every default through the base setters, one call per key, with each value passed
     * as text: booleans as "YES" or "NO", numbers as digits and colors as hex. Localized texts are
     * read from the Resources argument at the moment this runs, so they follow that object's
     * configuration. A missing string resource makes Resources.getString throw
     * Resources.NotFoundException.
     */
    override fun initialize(resources: Resources) {
        // Assigns a new mutable list holding exactly these two keys, which replaces whatever list
        // protectedProperties referenced before.
        protectedProperties = mutableListOf(ALLOW_CHALLENGE_RETRY, SCREEN_ORIENTATION)
        setDefaultBooleanProperty(FIREBASE, "NO")
        setDefaultStringProperty(FIREBASE_USER_ID, "12345678901234567890123456789012_12345678901234567890123456789012")
        setDefaultStringProperty(FIREBASE_STORAGE_BUCKET, "12345678901234567890123456789012_12345678901234567890123456789012")
        setDefaultStringProperty(FIREBASE_PROJECT_ID, "YOUR_FIREBASE_PROJECT_ID")
        setDefaultStringProperty(FIREBASE_APPLICATION_ID, "YOUR_FIREBASE_APPLICATION_ID")
        // The smile durations use the long setter; the NGAS timeouts further down use the integer
        // setter.
        setDefaultLongProperty(SMILE_TIMEOUT_SECONDS, "10")
        setDefaultLongProperty(SMILE_WARNING_SECONDS, "5")
        setDefaultBooleanProperty(DEBUG_MODE_ENABLED, "NO")
        setDefaultBooleanProperty(SHOW_TUTORIAL, "YES")
        setDefaultBooleanProperty(LIVE_PHOTO, "NO")
        setDefaultBooleanProperty(ALLOW_CHALLENGE_RETRY, "YES")
        setDefaultBooleanProperty(CLOSE_BUTTON, "NO")
        setDefaultBooleanProperty(FIXED_OVAL, "YES")
        setDefaultBooleanProperty(INFO_ALERT_SHOW, "NO")
        setDefaultBooleanProperty(MOBILE_OVAL, "NO")
        setDefaultBooleanProperty(ORIENTATION_OPACITY, "YES")
        setDefaultBooleanProperty(SHOW_SELFIE, "YES")
        setDefaultBooleanProperty(SMART_SELFIE, "YES")
        setDefaultBooleanProperty(SMILE_TIMEOUT, "YES")
        setDefaultBooleanProperty(SELFIEALIVE_SHOW_ARROWS, "YES")
        setDefaultBooleanProperty(SELFIEALIVE_SHOW_GIF, "YES")
        setDefaultBooleanProperty(FINAL_TUTORIAL_ALERT_SHOW, "YES")
        setDefaultBooleanProperty(TICK_SHOW, "YES")
        setDefaultBooleanProperty(VERIDAS_LOGO_SHOW, "YES")
        setDefaultBooleanProperty(FACE_SHAPE_OVAL, "YES")
        setDefaultBooleanProperty(LIVE_PHOTO_IMAGE, "YES")

        // MEGAPIXELS is the only double default; the two NGAS timeouts are integers, 6 and 10.
        setDefaultDoubleProperty(MEGAPIXELS, "2.4")
        setDefaultIntegerProperty(NGAS_TIMEOUT, "6")
        setDefaultIntegerProperty(NGAS_FIRSTMOVEMENT_TIMEOUT, "10")
        setDefaultStringProperty(ALERT_STYLE, "black")
        // Each localized default here comes from one resources.getString call.
        setDefaultStringProperty(BRING_CLOSER_FACE_TEXT, resources.getString(R.string.vd_photo_bring_closer_face_text))
        setDefaultStringProperty(CENTER_FACE_TEXT, resources.getString(R.string.vd_photo_center_face_text))
        setDefaultStringProperty(CHECK_SELFIE_TEXT, resources.getString(R.string.vd_photo_check_selfie_text))
        setDefaultStringProperty(CONTINUE_BUTTON_TEXT, resources.getString(R.string.vd_photo_continue_text))
        // These two defaults use value constants instead of literals: FACE_TIGHTNESS gets TIGHT
        // ("tight") and FACING gets FRONT ("front").
        setDefaultStringProperty(FACE_TIGHTNESS, TIGHT)
        setDefaultStringProperty(FACING, FRONT)
        setDefaultStringProperty(INFO_ALERT, resources.getString(R.string.vd_photo_info_alert))
        // The title defaults to empty, unlike INFO_ALERT above, which has localized text.
        setDefaultStringProperty(INFO_ALERT_TITLE, "")
        setDefaultStringProperty(PERMISSION_REFUSED, resources.getString(R.string.vd_photo_permission_camera))
        setDefaultStringProperty(
            PERMISSION_REFUSED_TITLE,
            resources.getString(R.string.vd_photo_permission_required)
        )
        // This reads the same continue string resource as CONTINUE_BUTTON_TEXT, so by default both
        // keys hold identical text.
        setDefaultStringProperty(POSITIVE_BUTTON_TEXT, resources.getString(R.string.vd_photo_continue_text))
        // QUALITY_LEVEL gets HIGH here, while VIDEO_QUALITY further down gets
        // QUALITY_LEVEL_MEDIUM.
        setDefaultStringProperty(QUALITY_LEVEL, HIGH)
        setDefaultStringProperty(REPEAT_BUTTON_TEXT, resources.getString(R.string.vd_photo_repeat_text))
        // This is the second key in protectedProperties, with default "portrait".
        setDefaultStringProperty(SCREEN_ORIENTATION, "portrait")
        setDefaultStringProperty(
            SMILE_REQUEST_MORE_SERIOUS,
            resources.getString(R.string.vd_photo_smile_request_more_serious)
        )
        setDefaultStringProperty(SMILE_REQUEST_MORE_SMILE, resources.getString(R.string.vd_photo_smile_request_more_smile))
        setDefaultStringProperty(SMILE_REQUEST_SERIOUS, resources.getString(R.string.vd_photo_smile_request_serious))
        setDefaultStringProperty(SMILE_REQUEST_SMILE, resources.getString(R.string.vd_photo_smile_request_smile))
        setDefaultStringProperty(SMILE_TIMEOUT_MESSAGE, resources.getString(R.string.vd_photo_smile_timeout_message))
        // Because the default is empty, isSelfieAlive is the live-photo variant that returns true
        // until a non-empty token is set.
        setDefaultStringProperty(JWS_TOKEN, "")
        setDefaultStringProperty(USER_INFO, resources.getString(R.string.vd_photo_user_info))
        setDefaultStringProperty(
            SELFIE_NGAS_ERROR_ALERT_TITLE,
            resources.getString(R.string.vd_photo_ngas_alert_error_title)
        )
        setDefaultStringProperty(
            SELFIE_NGAS_ERROR_ALERT_DESCRIPTION,
            resources.getString(R.string.vd_photo_ngas_alert_error_description)
        )
        setDefaultStringProperty(
            SELFIE_NGAS_ERROR_ALERT_STEP1,
            resources.getString(R.string.vd_photo_ngas_alert_error_step1)
        )
        setDefaultStringProperty(
            SELFIE_NGAS_ERROR_ALERT_STEP2,
            resources.getString(R.string.vd_photo_ngas_alert_error_step2)
        )
        setDefaultStringProperty(
            SELFIE_NGAS_ERROR_ALERT_STEP3,
            resources.getString(R.string.vd_photo_ngas_alert_error_step3)
        )
        setDefaultStringProperty(
            SELFIE_NGAS_ERROR_ALERT_BUTTON_TEXT,
            resources.getString(R.string.vd_photo_ngas_alert_error_button)
        )
        setDefaultStringProperty(SELFIE_NGAS_CHALLENGE_TOP_TEXT, resources.getString(R.string.vd_photo_movement_top))
        setDefaultStringProperty(SELFIE_NGAS_CHALLENGE_BOTTOM_TEXT, resources.getString(R.string.vd_photo_movement_bottom))
        setDefaultStringProperty(SELFIE_NGAS_CHALLENGE_LEFT_TEXT, resources.getString(R.string.vd_photo_movement_left))
        setDefaultStringProperty(SELFIE_NGAS_CHALLENGE_RIGHT_TEXT, resources.getString(R.string.vd_photo_movement_right))
        setDefaultStringProperty(
            SELFIE_NGAS_CHALLENGE_CENTER_TEXT,
            resources.getString(R.string.vd_photo_movement_center)
        )
        setDefaultStringProperty(
            DEVICE_INCORRECT_POSITION,
            resources.getString(R.string.vd_photo_device_incorrect_position)
        )
        setDefaultStringProperty(
            SEARCHING_FACE_STEP_INSTRUCTION,
            resources.getString(R.string.vd_photo_selfie_help_text)
        )
        // Every icon and image key gets the literal "undefined" as its default.
        setDefaultStringProperty(CONTINUE_BUTTON_ICON, "undefined")
        setDefaultStringProperty(REPEAT_BUTTON_ICON, "undefined")
        setDefaultStringProperty(CLOSE_BUTTON_IMAGE, "undefined")
        setDefaultStringProperty(SMILE_REQUEST_SMILE_IMAGE, "undefined")
        setDefaultStringProperty(SMILE_REQUEST_SERIOUS_IMAGE, "undefined")

        // The tutorial continue button reads vd_photo_like, not the continue string used by
        // CONTINUE_BUTTON_TEXT.
        setDefaultStringProperty(SELFIE_TUTORIAL_CONTINUE_BUTTON_TEXT,
            resources.getString(R.string.vd_photo_like))

        setDefaultStringProperty(SELFIE_TUTORIAL_GENERAL_TITLE,
            resources.getString(R.string.vd_photo_selfie_tutorial_general_title))

        setDefaultStringProperty(SELFIE_TUTORIAL_STEP1_TITLE,
            resources.getString(R.string.vd_photo_selfie_tutorial_step1_title))

        setDefaultStringProperty(SELFIE_TUTORIAL_STEP2_TITLE,
            resources.getString(R.string.vd_photo_selfie_tutorial_step2_title))

        setDefaultStringProperty(SELFIE_NGAS_TUTORIAL_STEP3_TITLE,
            resources.getString(R.string.vd_photo_selfie_tutorial_ngas_step3_title))

        setDefaultStringProperty(SELFIE_SMILE_TUTORIAL_STEP3_TITLE,
            resources.getString(R.string.vd_photo_selfie_tutorial_smile_step3_title))

        setDefaultStringProperty(SELFIE_TUTORIAL_STEP1_DESCRIPTION,
            resources.getString(R.string.vd_photo_selfie_tutorial_step1_description))

        setDefaultStringProperty(SELFIE_TUTORIAL_STEP2_DESCRIPTION,
            resources.getString(R.string.vd_photo_selfie_tutorial_step2_description))

        setDefaultStringProperty(SELFIE_NGAS_TUTORIAL_STEP3_DESCRIPTION,
            resources.getString(R.string.vd_photo_selfie_tutorial_ngas_step3_description))

        setDefaultStringProperty(SELFIE_SMILE_TUTORIAL_STEP3_DESCRIPTION,
            resources.getString(R.string.vd_photo_selfie_tutorial_smile_step3_description))

        setDefaultStringProperty(SELFIE_TUTORIAL_STEP_BUTTON_NEXT_TEXT,
            resources.getString(R.string.vd_photo_next_button))

        setDefaultStringProperty(SELFIE_TUTORIAL_STEP_BUTTON_PREVIOUS_TEXT,
            resources.getString(R.string.vd_photo_previous_button))

        // This stores the text "medium" through QUALITY_LEVEL_MEDIUM; MEDIUM holds the same text.
        setDefaultStringProperty(VIDEO_QUALITY, QUALITY_LEVEL_MEDIUM)

        // The color defaults start here, one setDefaultColorProperty call per key.
        setDefaultColorProperty(BACKGROUND_COLOR, "#424242")
        setDefaultColorProperty(CONTINUE_BUTTON_BACKGROUND_COLOR, "#116466")
        setDefaultColorProperty(CONTINUE_BUTTON_TEXT_COLOR, "#FFFFFF")
        setDefaultColorProperty(FACE_DETECTED_NOT_CENTERED_COLOR, "#FC321E")
        setDefaultColorProperty(FACE_DETECTED_OK_COLOR, "#3b9dd6")
        setDefaultColorProperty(INFORMATIVE_TEXT_COLOR, "#1a5eb0")
        setDefaultColorProperty(INFORMATIVE_TEXT_BACKGROUND_COLOR, "#FFFFFF")
        setDefaultColorProperty(MOBILE_OVAL_COLOR, "#00CC00")
        // The popup background and TEXT_BACKGROUND_COLOR share the eight-digit value "#AA000000".
        setDefaultColorProperty(POPUP_VALIDATION_BACKGROUND_COLOR, "#AA000000")
        setDefaultColorProperty(POPUP_VALIDATION_TEXT_COLOR, "#FFFFFF")
        setDefaultColorProperty(REPEAT_BUTTON_BACKGROUND_COLOR, "#116466")
        setDefaultColorProperty(REPEAT_BUTTON_TEXT_COLOR, "#FFFFFF")
        setDefaultColorProperty(TEXT_BACKGROUND_COLOR, "#AA000000")
        setDefaultColorProperty(TICK_CIRCLE_COLOR, "#1a5eb0")
        setDefaultColorProperty(MOBILE_OVAL_COLOR, "#00CC00")
        // TICK_COLOR uses the eight-digit "#FFFFFFFF", while the other white defaults use the
        // six-digit "#FFFFFF" or "#ffffff".
        setDefaultColorProperty(TICK_COLOR, "#FFFFFFFF")
        setDefaultColorProperty(SELFIEALIVE_ARROW_COLOR, "#1a5eb0")
        setDefaultColorProperty(SELFIE_NGAS_ERROR_ALERT_TITLE_COLOR, "#1a5eb0")
        setDefaultColorProperty(SELFIE_TUTORIAL_CURRENT_POINT_COLOR, "#1a5eb0")
        setDefaultColorProperty(SELFIE_TUTORIAL_CONTINUE_BUTTON_FIRST_GRADIENT_COLOR, "#3b9ed7")
        setDefaultColorProperty(SELFIE_TUTORIAL_CONTINUE_BUTTON_SECOND_GRADIENT_COLOR, "#1a5db0")
        setDefaultColorProperty(SELFIE_TUTORIAL_BACKGROUND_COLOR, "#ececec")
        setDefaultColorProperty(SELFIE_TUTORIAL_CONTINUE_BUTTON_TEXT_COLOR, "#ffffff")
        setDefaultColorProperty(SELFIE_TUTORIAL_GENERAL_TITLE_COLOR, "#1a5eb0")
        setDefaultColorProperty(SELFIE_TUTORIAL_STEP_TITLE_COLOR, "#1a5eb0")
        setDefaultColorProperty(SELFIE_TUTORIAL_STEP_DESCRIPTION_COLOR, "#868686")
        setDefaultColorProperty(SELFIE_TUTORIAL_STEP_BUTTON_NEXT_COLOR, "#1a5eb0")
        setDefaultColorProperty(SELFIE_TUTORIAL_STEP_BUTTON_PREVIOUS_COLOR, "#1a5eb0")
    }

    // Live photo without a JWS token
    @Throws(PropertyNameNotFoundException::class)
    fun isSelfieAlive(): Boolean {
        // TextUtils.isEmpty is true for null or zero length. The token is read before LIVE_PHOTO,
        // so it is looked up even when live photo is off, and either lookup can throw
        // PropertyNameNotFoundException. Example: with LIVE_PHOTO "YES" and the default token "",
        // this returns true; with a non-empty token it returns false.
        val empty = TextUtils.isEmpty(getString(JWS_TOKEN))
        // When LIVE_PHOTO is off, the result is false whatever the token holds.
        return getBoolean(LIVE_PHOTO) && empty
    }

    // Live photo with a JWS token
    @Throws(PropertyNameNotFoundException::class)
    fun isSelfieAlivePro(): Boolean {
        // This mirrors isSelfieAlive with the emptiness test negated, so for any token at most one
        // of the two returns true, and both return false when LIVE_PHOTO is off. Example:
        // LIVE_PHOTO "YES" with token "abc" gives true here and false in isSelfieAlive.
        val empty = TextUtils.isEmpty(getString(JWS_TOKEN))
        return getBoolean(LIVE_PHOTO) && !empty
    }
}
