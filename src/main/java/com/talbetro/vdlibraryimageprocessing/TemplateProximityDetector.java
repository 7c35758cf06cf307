/*
 * Decides, frame by frame, whether a detected rectangle matches the size and position of the first
 * sorted document's template, and turns that into progress and distance hints. detect sorts the
 * documents, then finds and filters rectangles. It picks one and passes it to adjustForProximity,
 * which classifies it with classifyProximity and updates the too-far and too-close counters.
 * updateProgress then reports a percentage, a distance hint and, once progress reaches
 * totalProgress, the detection itself. The rectangle detector is shared by findRectangles and
 * cropRectangles.
 */
package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class TemplateProximityDetector extends DetectorBase {

  /**
   * Created on first use by either findRectangles or cropRectangles, then reused for every later
   * frame.
   */
  private DNRectangleDetector rectangleDetector = null;

  public TemplateProximityDetector(DetectorBase.DetectorConfig config) {
    super(config);
  }

  /**
   * The template comes from the first entry of documents as sorted by detect, so documents must
   * hold at least one entry or get(0) throws.
   */
  protected void adjustForProximity(Rect object, int cameraWidth, int cameraHeight) {
    Rect baseTplt = this.loadTemplate(documents.get(0));

    VDConstantDefinition.TemplateProximity proximity =
        this.classifyProximity(object, config.x, baseTplt);

    switch (proximity) {
      // CENTERED resets progress and distances and returns before updateState, so no hint
      // is refreshed on a centered frame.
      case CENTERED:
        this.resetLostCount();
        this.resetDistances();
        this.boostConfidence();
        return;

      case EXTREMELY_CLOSE:
        this.countTooClose();
        break;

      case EXTREMELY_FAR:
        this.countTooFar();
        this.updateState();
        this.resetDistances();
        return;

      // VDConstantDefinition.TemplateProximity.ERROR or NOT_FOUND
      default:
        // Neither NOT_FOUND nor ERROR counts toward a direction: both counters decay by one and
        // are clamped at zero, so 3 becomes 2, while 0 becomes -1 and then 0.
        int far = --tooFarCount;
        int close = --tooCloseCount;

        if (far < 0) {
          tooFarCount = 0;
        }

        if (close < 0) {
          tooCloseCount = 0;
        }
        break;
    }

    this.updateState();
  }

  @Override
  public Rect detect(
      List<ValiDasDocument> documentList,
      byte[] frame,
      Map<String, VDDocumentDetectorBaseConfiguration> documentSpecificConfigs,
      int width,
      int height,
      int orientation,
      boolean directClassification,
      boolean isTutorial,
      boolean isFinalClassification) {
    // The list is copied before sorting, so the caller's list keeps its order; the sorted copy's
    // first entry is the template adjustForProximity measures against.
    this.locked = isFinalClassification;
    this.documents = new ArrayList<>(documentList);
    Collections.sort(this.documents, new ValiDasDocument.ValiDasDocumentComparator());

    // Detection complete: process the frame and report progress
    if (isReady()) {
      scanFrame(frame, width, height, orientation);
      this.prepareFrame(directClassification);
      if (done) {
        this.onFound();
      }
      this.updateProgress();
      return null;
    } else {
      // attempts counts only frames that go on to the rectangle search below.
      attempts++;
    }

    List<Rect> rectArray = this.findRectangles(frame, width, height, orientation);

    if (directClassification) {
      prepareFrame(true);

      // Guarantee a minimum progress goal
      if (totalProgress < 10) {
        // With the floor at 10, a distance hint needs a counter above 2, and completion needs
        // progress of at least 10.
        totalProgress = 10;
      }

      // If selectRect yields null, classifyProximity reports NOT_FOUND and the counters decay.
      Rect selectedDetection = this.selectRect(rectArray, width, height);
      this.adjustForProximity(selectedDetection, width, height);

      updateProgress();

      return selectedDetection;
    }

    return null;
  }

  List<byte[]> cropRectangles(byte[] frame, int width, int height, int orientation, Rect rect) {
    if (rectangleDetector == null) {
      rectangleDetector = new DNRectangleDetector();
    }

    return rectangleDetector.cropRectangles(frame, width, height, orientation, rect);
  }

  /**
   * True only under the same size band and centre-offset limits that adjustForProximity applies.
   */
  boolean isCentered(Rect object, int cameraWidth, int cameraHeight, Rect baseTplt) {
    VDConstantDefinition.TemplateProximity proximity =
        this.classifyProximity(object, config.x, baseTplt);

    return proximity.equals(VDConstantDefinition.TemplateProximity.CENTERED);
  }

  /**
   * Returns how far is the best type of document found from a document.
   *
   * @return TemplateProximity
   */
  private VDConstantDefinition.TemplateProximity classifyProximity(
      Rect object, int cameraWidth, Rect baseTplt) {
    // With no rectangle there is nothing to measure, so the frame counts as NOT_FOUND.
    if (object == null) {
      return VDConstantDefinition.TemplateProximity.NOT_FOUND;
    }

    int width = object.width();
    int height = object.height();
    int tpltWidth = baseTplt.width();
    int tpltHeight = baseTplt.height();

    // The band runs from 0.8 to 1.15 of the template in each dimension; a 440x260 object against a
    // 400x250 template gives ratios 1.10 and 1.04, inside the band.
    double maxSizeRatio = 1.15;
    double minSizeRatio = 0.8;

    if ((float) width / tpltWidth <= maxSizeRatio
        && (float) height / tpltHeight <= maxSizeRatio
        && (float) width / tpltWidth >= minSizeRatio
        && (float) height / tpltHeight >= minSizeRatio) {

      // Both offsets are percentages of cameraWidth: with 640, a 20 px horizontal shift gives 3.1
      // (below 8.5) and a 30 px vertical shift gives 4.7 (below 5.5), so that object is CENTERED.
      float widthDistanceNormalized =
          Math.abs(baseTplt.centerX() - object.centerX()) / (float) cameraWidth * 100.f;
      float heightDistanceNormalized =
          Math.abs(baseTplt.centerY() - object.centerY()) / (float) cameraWidth * 100.f;

      if (widthDistanceNormalized < 8.5 && heightDistanceNormalized < 5.5) {
        return VDConstantDefinition.TemplateProximity.CENTERED;
      }
    }

    // Both ratios must fall on the same side of the band. A width ratio of 1.2 with a height ratio
    // of 1.0, or an in-band object that is off centre, ends as ERROR. Ratios of exactly 1.15 pass
    // the band check and, if off centre, still count as close.
    if ((float) width / tpltWidth >= maxSizeRatio
        && (float) height / tpltHeight >= maxSizeRatio) {
      return VDConstantDefinition.TemplateProximity.EXTREMELY_CLOSE;
    }

    if ((float) width / tpltWidth <= minSizeRatio
        && (float) height / tpltHeight <= minSizeRatio) {
      return VDConstantDefinition.TemplateProximity.EXTREMELY_FAR;
    }

    return VDConstantDefinition.TemplateProximity.ERROR;
  }

  public List<Rect> findRectangles(byte[] frame, int width, int height, int orientation) {
    if (rectangleDetector == null) {
      rectangleDetector = new DNRectangleDetector();
    }

    List<Rect> rawRectList = rectangleDetector.findRectangles(frame, width, height, orientation, 0D);

    // Filter rectangles
    if (!rawRectList.isEmpty()) {
      // Filtering is skipped for an empty list, but sortByArea is applied to the result either
      // way.
      rawRectList = this.filterRects(rawRectList);
    }

    return this.sortByArea(rawRectList);
  }

  @Override
  protected int getProgressPercent() {
    // Double arithmetic avoids integer division: progress 3 of 10 gives 30.0, truncated to 30.
    return (int) (progress * 100.0 / totalProgress);
  }

  @Override
  protected void updateProgress() {

    int percent = this.getProgressPercent();
    listener.documentDetectionProgressPercentage(percent);

    // Hints are sent only below 25% and before detection finishes. A counter must exceed 20% of
    // totalProgress, and far is checked first. With totalProgress 10, a tooFarCount of 3 is above 2,
    // so the hint is far.
    if (percent < 25 && !done) {
      // When neither counter crosses the threshold, the listener gets NOT_FOUND, meaning no hint.
      VDConstantDefinition.TemplateProximity templateDistance =
          VDConstantDefinition.TemplateProximity.NOT_FOUND;
      // Verify distance to Template
      if (tooFarCount > totalProgress * .2) {
        // Template is far
        templateDistance = VDConstantDefinition.TemplateProximity.EXTREMELY_FAR;

      } else if (tooCloseCount > totalProgress * .2) {
        // Template is close
        templateDistance = VDConstantDefinition.TemplateProximity.EXTREMELY_CLOSE;
      }

      listener.templateDistance(templateDistance);
    }

    // The percentage is sent before this check, so progress 11 of 10 first reports 110 and then
    // 100. Progress is reset to 0 before the obverse rectangle detection is announced.
    if (progress >= totalProgress) {
      progress = 0;
      listener.documentDetectionProgressPercentage(100);
      listener.documentDetected(VDConstantDefinition.AnalysisType.RECTANGLE_BOX_OBVERSE);
    }
  }
}
