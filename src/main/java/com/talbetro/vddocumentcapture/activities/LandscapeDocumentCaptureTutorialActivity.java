package com.talbetro.vddocumentcapture.activities;

/**
 * The tutorial in landscape: the same screen, with the orientation the manifest gives it.
 */
public class LandscapeDocumentCaptureTutorialActivity extends PortraitDocumentCaptureTutorialActivity {
}
