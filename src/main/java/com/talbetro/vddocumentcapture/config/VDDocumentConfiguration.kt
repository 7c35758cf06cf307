/*
 * Registers a default for every document capture property, so any key the capture reads has a
 * value even when the caller sets none. Every default is passed as a string, whatever its declared
 * kind. Booleans are written "YES" or "NO", integers as decimal text and colours as hex strings.
 * The keys fall into groups: flow switches, camera, time limits in seconds, styles, texts,
 * colours, controller and preview settings, and logging. Adding a key means adding one more call
 * here in the same string form.
 */
package com.talbetro.vddocumentcapture.config

import android.content.res.Resources

import com.talbetro.config.Configuration

/**
 * Holds the property keys and defaults for document capture. Where the Cordova plug-in's default
 * map sets a key, the default here is the same value.
 */
class VDDocumentConfiguration(resources: Resources) : Configuration(resources) {

    /**
     * Only defaults are set here. Values a caller supplies are handled by the Configuration base
     * class.
     */
    override fun initialize(resources: Resources) {
        // Flow
        setDefaultBooleanProperty("showtutorial", "NO")
        // All flow switches default to off except obverseflash. By default, then, a flash is asked
        // for on the obverse and not on the reverse.
        setDefaultBooleanProperty("showdocument", "NO")
        setDefaultBooleanProperty("onlyobverse", "NO")
        setDefaultBooleanProperty("obverseflash", "YES")
        setDefaultBooleanProperty("reverseflash", "NO")
        setDefaultBooleanProperty("cutimage", "NO")
        setDefaultBooleanProperty("cut_screen", "NO")
        setDefaultBooleanProperty("capturebrightsdetectionenabled", "NO")
        setDefaultBooleanProperty("infoalertshow", "NO")
        setDefaultBooleanProperty("shutterbuttonshow", "NO")
        // The capture and tutorial orientations are separate keys with the same default, so either
        // can be changed without the other.
        setDefaultStringProperty("screenorientation", "portrait")
        setDefaultStringProperty("tutorialscreenorientation", "portrait")

        // Camera: any facing other than "front" is the back camera
        setDefaultStringProperty("facing", "back")
        // The value is whole megapixels written as text, like every integer key here.
        setDefaultIntegerProperty("megapixels", "2")
        // Seconds
        setDefaultIntegerProperty("obversedetectiondelay", "0")
        setDefaultIntegerProperty("reversedetectiondelay", "0")
        // The shutter button limits default to 1000 seconds, far beyond the 30 of
        // secondswithoutpicture. The general, obverse and reverse variants all share that default.
        setDefaultIntegerProperty("secondswithoutpicture", "30")
        setDefaultIntegerProperty("secondswithoutshutterbutton", "1000")
        setDefaultIntegerProperty("secondswithoutshutterbuttonobverse", "1000")
        setDefaultIntegerProperty("secondswithoutshutterbuttonreverse", "1000")
        // The shutter button message's duration is counted in seconds, like the limits above.
        setDefaultIntegerProperty("secondswithshutterbuttonmessage", "6")

        // Styles and images: "white" selects the light dialogs; "undefined" means no image or style
        setDefaultStringProperty("alertstyle", "black")
        setDefaultStringProperty("flashwaitingalertstyle", "undefined")
        setDefaultStringProperty("flashwaitingalertanimationimage", "undefined")

        // Texts
        setDefaultStringProperty("cameraerroralerttitle", "Camera error")
        setDefaultStringProperty("cameraerroralert", "The camera could not be started.")
        setDefaultStringProperty("flashwaitingalert", "Gerät nicht bewegen!")
        setDefaultStringProperty("infoalerttitle", "")
        setDefaultStringProperty(
            "infoalert",
            "Stellen Sie sicher, dass das Foto bei guten Lichtverhältnissen scharf und ohne Spiegelungen oder Schatten aufgenommen wird."
        )
        setDefaultStringProperty("infoalerttitlepass", "")
        setDefaultStringProperty(
            "infoalertpass",
            "Stellen Sie sicher, dass das Foto bei guten Lichtverhältnissen scharf und ohne Spiegelungen oder Schatten aufgenommen wird."
        )
        setDefaultStringProperty(
            "permissionrefused",
            "Sie haben den Kamerazugriff abgelehnt. Erlauben Sie diesen manuell unter Einstellungen > Mein HoT > Kamera."
        )
        setDefaultStringProperty("permissionrefusedtitle", "Berechtigung abgelehnt")
        setDefaultStringProperty("positivebuttontext", "Weiter")
        setDefaultStringProperty("requirementsalerttitle", "Requirements not met")
        setDefaultStringProperty(
            "requirementsalertmessage",
            "This device does not meet the requirements for the document capture."
        )
        setDefaultStringProperty(
            "reversenotfoundtext",
            "Jetzt Rückseite fotografieren. Bitte am vorgegebenen Rahmen ausrichten."
        )
        setDefaultStringProperty("shutterbuttonmessage", "Tap the button to take the photo")

        // Colours
        setDefaultColorProperty("brightshelpcirclecolor", "#FC321E")
        setDefaultColorProperty("documentdetectedveryclosecolor", "#FC321E")
        setDefaultColorProperty("documentdetectedveryfarcolor", "#094FA4")
        setDefaultColorProperty("shutterbuttonmessagebackgroundcolor", "#AA000000")
        setDefaultColorProperty("shutterbuttonbackgroundcolor", "#FFFFFF")
        setDefaultColorProperty("shutterbuttonbordercolor", "#116466")
        setDefaultColorProperty("capturebackgroundcolor", "#AA000000")

        // Keys the plug-in sets for the capture's controllers, preview and tutorial
        setDefaultBooleanProperty("arrows", "YES")
        setDefaultBooleanProperty("nfc", "NO")
        setDefaultBooleanProperty("fixedrectangle", "YES")
        setDefaultBooleanProperty("fixedtemplate", "YES")
        setDefaultBooleanProperty("showUserHelp", "NO")
        setDefaultBooleanProperty("onpicturevibration", "NO")
        setDefaultStringProperty("imagequality", "max")
        setDefaultBooleanProperty("closebutton", "YES")
        setDefaultBooleanProperty("brightshelp", "NO")
        // The \n escapes put explicit line breaks into the text. The passport text holds two of
        // them, so it runs to three lines.
        setDefaultStringProperty("documentveryclose", "Zu nah!\nBewegen Sie das Gerät weiter vom Ausweis weg.")
        setDefaultStringProperty("documentveryfar", "Zu weit weg!\nBewegen Sie das Gerät näher an den Ausweis.")
        setDefaultStringProperty("obversenotfoundtext", "Vorderseite am vorgegebenen Rahmen ausrichten.")
        setDefaultStringProperty("passportnotfoundtext", "Reisepass am\nvorgegeben\nRahmen ausrichten.")
        setDefaultStringProperty("permissionrefusedbutton", "Einstellungen öffnen")
        setDefaultStringProperty("userinfo", "")
        setDefaultStringProperty("repeatbuttontext", "Erneut versuchen")
        setDefaultStringProperty("continuebuttontext", "Weiter")
        setDefaultStringProperty(
            "checkdocumenttext",
            "Bitte überprüfen Sie ob das Ausweisdokument lesbar ist und keine Spiegelungen enthält."
        )
        setDefaultStringProperty(
            "badqualitypictureinfo",
            "Die Qualität des Fotos ist nicht ausreichend. Stellen Sie sicher, dass das Foto bei guten Lichtverhältnissen scharf und ohne Spiegelungen oder Schatten aufgenommen wird."
        )
        setDefaultStringProperty("brightshelptext", "Vermeiden Sie Spiegelungen auf dem Ausweisdokument.")
        setDefaultStringProperty(
            "repeatnoflashalert",
            "Die Qualität des Fotos ist nicht ausreichend. Stellen Sie sicher, dass das Foto bei guten Lichtverhältnissen scharf und ohne Spiegelungen oder Schatten aufgenommen wird."
        )
        // The three ok-level colours go from green towards aquamarine, from level 1 to level 3.
        setDefaultColorProperty("documentdetectedoklevel1color", "#00FF00")
        setDefaultColorProperty("documentdetectedoklevel2color", "#3FFF7F")
        setDefaultColorProperty("documentdetectedoklevel3color", "#7FFFD4")
        setDefaultColorProperty("textbackgroundcolor", "#AA000000")
        setDefaultColorProperty("repeatandcontinuebuttonscolor", "#116466")
        setDefaultColorProperty("tickcirclecolor", "#FF424242")
        setDefaultColorProperty("tickcolor", "#FFFFFFFF")
        setDefaultColorProperty("validationbackgroundcolor", "#424242")
        // The five arrow colours all have full alpha and get lighter from 1 to 5.
        setDefaultColorProperty("arrowcolor1", "#FF006EC1")
        setDefaultColorProperty("arrowcolor2", "#FF009EE5")
        setDefaultColorProperty("arrowcolor3", "#FF52BCEC")
        setDefaultColorProperty("arrowcolor4", "#FF89D1F3")
        setDefaultColorProperty("arrowcolor5", "#FFB5E5F9")

        // Firebase logging (off by default); "userid" may be "<user>_<verification id>"
        setDefaultBooleanProperty("firebase", "NO")
        setDefaultStringProperty("applicationid", "YOUR_FIREBASE_APPLICATION_ID")
        setDefaultStringProperty("projectid", "YOUR_FIREBASE_PROJECT_ID")
        setDefaultStringProperty("storagebucket", "YOUR_FIREBASE_STORAGE_BUCKET")
        setDefaultStringProperty("userid", "YOUR_USER_ID")
    }
}
