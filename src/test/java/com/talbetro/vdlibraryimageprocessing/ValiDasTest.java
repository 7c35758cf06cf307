/*
 * Exercises the ValiDas document, face, frame-rate and catalogue calls under Robolectric, using
 * frames and bitmaps drawn by the test itself. Every check goes through ValiDas static calls, and
 * the Recorder set as delegate in setUp collects the callbacks, so most assertions read what the
 * delegate heard rather than return values. setUp must obtain the instance before setting the
 * delegate, and tearDown calls finish after each test to pair with it. frame() draws a bright
 * rectangle on a dark grey NV21 image, and sendCard sizes that rectangle from the document's
 * proportion and sends it repeatedly.
 */
package com.talbetro.vdlibraryimageprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ValiDasTest {

    /**
     * Size of every document frame; sendCard's 512-pixel reference width is 0.8 of W.
     */
    private static final int W = 640, H = 480;
    /**
     * sendCard reads the proportion from the first id only, so both cards are drawn with the ID
     * card's aspect ratio.
     */
    private static final List<String> AT_CARDS = Arrays.asList("AT_IDCard_2010", "AT_DrivingLicense_2013");

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test method, so each test gets a fresh Recorder; only
     * the loop in the first test must clear it between rounds.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        ValiDas.getInstance(context);
        ValiDas.setDelegate(recorder);
    }

    @After
    public void tearDown() {
        ValiDas.finish(context);
    }

    /** A dark NV21 frame with a bright w x h rectangle centred at (cx, cy). */
    private static byte[] frame(int width, int height, int cx, int cy, int w, int h) {
        // NV21 holds a full-size luma plane followed by interleaved chroma at a quarter of the
        // size, so 640 x 480 needs 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 20);
        // Chroma 128 is neutral, so the frame is pure grey and only the luma carries the shape.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        // Rows run from cy - h/2 up to but excluding cy + h/2, so an odd h loses one row to
        // integer division; nothing clips, so the rectangle must lie inside the frame.
        for (int y = cy - h / 2; y < cy + h / 2; y++) {
            // y * width is the start of row y in the luma plane; the bright value 220 covers
            // columns cx - w/2 to cx + w/2, exclusive.
            Arrays.fill(nv21, y * width + cx - w / 2, y * width + cx + w / 2, (byte) 220);
        }
        return nv21;
    }

    /** The reference rectangle is 0.8 of the 640-wide frame: 512 x 323 for an ID-1 card. */
    private void sendCard(List<String> ids, double size, int frames) {
        double proportion = VDDocumentsDB.getDocumentWithId(context, ids.get(0)).getProportion();
        // size scales the 512-pixel reference: 0.5 gives 256, and 1.18 gives 604 after truncating
        // 604.16.
        int w = (int) (512 * size);
        for (int i = 0; i < frames; i++) {
            // Height is width over the document's proportion, so the drawn card keeps its aspect
            // ratio; every frame is identical and centred.
            ValiDas.searchDocumentInImage(context, ids, frame(W, H, W / 2, H / 2, w, (int) (w / proportion)), W, H, 0);
        }
    }

    @Test
    public void centredDocumentIsDetectedByEachDetector() {
        // several AT documents (MultiModeDocumentDetector), a passport (PassportDetector), one
        // unknown document (TemplateProximityDetector)
        for (List<String> ids : Arrays.asList(AT_CARDS, Collections.singletonList("XX_Passport_YYYY"),
                Collections.singletonList("XX_XX_XXXX"))) {
            // The same Recorder serves all three rounds, so each round starts with empty counts
            // and lists.
            recorder.clear();
            sendCard(ids, 1.0, 12);
            assertTrue(ids.toString(), recorder.detected > 0);
            // At least one progress callback must reach 100 during the 12 full-size frames.
            assertTrue(ids.toString(), recorder.percentages.contains(100));
            assertFalse(recorder.distances.contains(VDConstantDefinition.TemplateProximity.EXTREMELY_FAR));
        }
    }

    @Test
    public void smallOrOversizedDocumentGetsADistanceHint() {
        sendCard(AT_CARDS, 0.5, 3);
        // Half-size card: the last distance hint must be EXTREMELY_FAR.
        assertEquals(VDConstantDefinition.TemplateProximity.EXTREMELY_FAR, recorder.lastDistance());
        // The recorder is not cleared between the two runs, so the checks on detected and
        // percentages below cover both the small and the oversized card, while lastDistance reads
        // only the final callback.
        sendCard(AT_CARDS, 1.18, 3);
        assertEquals(VDConstantDefinition.TemplateProximity.EXTREMELY_CLOSE, recorder.lastDistance());
        assertEquals(0, recorder.detected);
        assertFalse(recorder.percentages.contains(100));
    }

    @Test
    public void aCascadeWithoutItsFileLeavesTheDocumentToTheRectangles() {
        // A configuration whose cascade path names a file that does not exist.
        VDDocumentDetectorBaseConfiguration cascade = new VDDocumentDetectorBaseConfiguration();
        cascade.setCascadePath("missing.xml");
        // The detector is built directly rather than through ValiDas, with the recorder as its
        // listener.
        MultiModeDocumentDetector detector = new MultiModeDocumentDetector(new DetectorBase.DetectorConfig(W, H, recorder));
        ValiDasDocument card = VDDocumentsDB.getDocumentWithId(context, "AT_IDCard_2010");
        Rect found = null;
        // Up to three attempts, stopping at the first frame that returns a rectangle.
        for (int i = 0; i < 3 && found == null; i++) {
            found = detector.detect(Collections.singletonList(card), frame(W, H, W / 2, H / 2, 512, 323),
                    Collections.singletonMap(card.getId(), cascade), W, H, 0, true, false, false);
        }
        // If all three attempts return null, found stays null and this line fails with a
        // NullPointerException.
        assertEquals(W / 2, found.centerX());
    }

    /** A portrait 480 x 640 front-camera frame on a 1080 x 1920 display. */
    private Rect sendFace(int cx, int frames) {
        Point display = new Point(1080, 1920);
        Rect rect = null;
        for (int i = 0; i < frames; i++) {
            // A 480 x 640 portrait frame with a 200 x 240 bright block centred at (cx, 320).
            rect = ValiDas.searchFaceInImage(context, display, display, frame(480, 640, cx, 320, 200, 240),
                    480, 640, 0, true, "normal");
        }
        return rect;
    }

    @Test
    public void centredFaceIsDetected() {
        Rect rect = sendFace(240, 10);
        assertEquals(1, recorder.faces);
        // The result is in display coordinates: the frame centre 240 scaled by 1080 / 480 = 2.25
        // gives 540.
        assertEquals(540, rect.centerX());
    }

    @Test
    public void offCentreFaceIsNotCentered() {
        // cx 120 is a quarter of the 480-pixel width, so the face sits well left of centre.
        sendFace(120, 10);
        assertEquals(0, recorder.faces);
        assertEquals(VDConstantDefinition.TemplateProximity.NOT_CENTERED, recorder.lastDistance());
    }

    @Test
    public void faceIsFoundInAPicture() {
        Bitmap picture = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(20, 20, 20));
        int[] face = new int[100 * 120];
        Arrays.fill(face, Color.rgb(220, 180, 160));
        // setPixels with stride 100 paints the 100 x 120 block at x 120 to 220 and y 100 to 220.
        picture.setPixels(face, 0, 100, 120, 100, 100, 120);
        Point display = new Point(1080, 1920);
        // The expected rectangle is exactly the painted block in picture pixels, even though the
        // display passed is 1080 x 1920.
        assertEquals(new Rect(120, 100, 220, 220), ValiDas.analyzeFaceInImage(context, display, display, picture));
    }

    @Test
    public void frameRateIsMeasuredOverTenFrames() {
        // Nine calls must not produce a report yet; the tenth must produce exactly one.
        for (int i = 0; i < 9; i++) ValiDas.calculateFps(VDConstantDefinition.CameraType.FRONT_CAMERA);
        assertEquals(0, recorder.fpsReports);
        ValiDas.calculateFps(VDConstantDefinition.CameraType.FRONT_CAMERA);
        assertEquals(1, recorder.fpsReports);
        assertTrue(recorder.fps > 0);
        // Delta 0: fixedFps must equal the rounded fps exactly.
        assertEquals(Math.round(recorder.fps), recorder.fixedFps, 0);
    }

    @Test
    public void countryDocumentsAreGroupedByCountry() {
        Map<String, List<ValiDasDocument>> groups = ValiDas.getCountryDocuments(context);
        List<String> at = new ArrayList<>();
        for (ValiDasDocument document : groups.get("AT")) at.add(document.getId());
        // Order matters: the list for "AT" must match this sequence, not just contain these ids.
        assertEquals(Arrays.asList("AT_IDCard_2010", "AT_IDCard_2002", "AT_DrivingLicense_2013", "AT_DrivingLicense_2004",
                "AT_ResidencePermit_2005", "AT_ResidencePermit_2011", "AT_ResidencePermit_2020"), at);
        assertEquals(2, groups.get("XX").size());
        // An id outside the catalogue still returns a document, which must report itself as
        // unknown.
        assertTrue(VDDocumentsDB.getDocumentWithId(context, "YY_Unheard_1999").isUnknown());
    }

    @Test
    public void glareIsFoundInAJpeg() {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Mid-grey 90 everywhere, so the first image has nothing bright.
        bitmap.eraseColor(Color.rgb(90, 90, 90));
        assertFalse(new DocumentImage(jpeg(bitmap), 200, 100, 90).hasBrightInTheRegion(new Rect(0, 0, 200, 100)));
        int[] white = new int[20 * 20];
        Arrays.fill(white, Color.WHITE);
        // A white 20 x 20 square at x 20 to 40 and y 20 to 40, inside the left half only.
        bitmap.setPixels(white, 0, 20, 20, 20, 20, 20);
        DocumentImage image = new DocumentImage(jpeg(bitmap), 200, 100, 90);
        assertTrue(image.hasBrightInTheRegion(new Rect(0, 0, 200, 100)));
        // The right half, from x 100, excludes the square, so only the full-image check finds
        // brightness.
        assertFalse(image.hasBrightInTheRegion(new Rect(100, 0, 200, 100)));
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90; the JPEG is lossy, but the white square stays far above the grey background.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test(expected = IllegalArgumentException.class)
    public void configurationRejectsAScaleOfOne() {
        VDDocumentDetectorBaseConfiguration d = new VDDocumentDetectorBaseConfiguration();
        // Every argument except the fifth is the object's own current value, so only the scale of
        // 1.0 can cause the expected IllegalArgumentException.
        d.copy(null, null, null, null, 1.0, d.getDivisorHeight(), d.getDivisorWidth(), d.getNeighbours(),
                d.getMinScore(), d.getPyramidRange(), d.getPyramidFactor(), d.isGray(), d.getRoiFactor(),
                d.getMinimumFactor(), d.getThresholdArea(), d.getPreviousMargin(),
                d.getHeightTemplateTransformationFactor(), d.getXTemplateTransformationFactor(),
                d.getYTemplateTransformationFactor(), d.getWidthTemplateTransformationFactor(), d.getRectangles());
    }

    /**
     * Test delegate that counts and records the callbacks the assertions need and ignores the
     * others.
     */
    private static class Recorder implements ValiDas.IValiDas {
        int detected, faces, fpsReports;
        double fixedFps, fps;
        final List<Integer> percentages = new ArrayList<>();
        final List<VDConstantDefinition.TemplateProximity> distances = new ArrayList<>();

        /**
         * Resets only what the detection checks read; faces and the fps fields are left as they
         * are.
         */
        void clear() {
            detected = 0;
            percentages.clear();
            distances.clear();
        }

        /**
         * Throws IndexOutOfBoundsException when no distance has been reported yet.
         */
        VDConstantDefinition.TemplateProximity lastDistance() {
            return distances.get(distances.size() - 1);
        }

        @Override public void brightDetected(List<Rect> glarePos) { }
        @Override public void documentDetected(VDConstantDefinition.AnalysisType type) { detected++; }
        @Override public void documentDetectionProgressPercentage(int percentage) { percentages.add(percentage); }
        @Override public void documentTypeFound(List<String> possibleDocumentTypes) { }
        @Override public void faceDetected() { faces++; }
        @Override public void faceLost() { }
        @Override public void finishedFpsCalculation(double fixedFps, double fps) {
            fpsReports++;
            this.fixedFps = fixedFps;
            this.fps = fps;
        }
        @Override public void templateDistance(VDConstantDefinition.TemplateProximity proximity) { distances.add(proximity); }
    }
}
