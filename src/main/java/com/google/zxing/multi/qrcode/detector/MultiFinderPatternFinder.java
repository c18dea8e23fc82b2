package com.google.zxing.multi.qrcode.detector;

import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.detector.FinderPattern;
import com.google.zxing.qrcode.detector.FinderPatternFinder;
import com.google.zxing.qrcode.detector.FinderPatternInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Collects every plausible finder-pattern triple in the image, so several QR codes can be located
 * in one pass.
 */
final class MultiFinderPatternFinder extends FinderPatternFinder {
  private static final FinderPattern[] EMPTY_PATTERNS = new FinderPattern[0];
  private static final FinderPattern[][] EMPTY_PATTERN_ARRAYS = new FinderPattern[0][];
  private static final FinderPatternInfo[] EMPTY_INFOS = new FinderPatternInfo[0];

  MultiFinderPatternFinder(BitMatrix image, ResultPointCallback resultPointCallback) {
    super(image, resultPointCallback);
  }

  /**
   * Fewer than three candidates throws. Exactly three are returned as one triple without the size
   * or shape checks.
   */
  private FinderPattern[][] selectMultipleBestPatterns() throws NotFoundException {
    List<FinderPattern> possibleCenters = getPossibleCenters();
    int size = possibleCenters.size();
    if (size < 3) {
      throw NotFoundException.getNotFoundInstance();
    }
    if (size == 3) {
      return new FinderPattern[][] { possibleCenters.toArray(EMPTY_PATTERNS) };
    }
    
    // Sorts in descending module size, since the comparator subtracts center1 from center2. Later
    // candidates are never larger, so once the size gap is too big the inner loops can break.
    Collections.sort(possibleCenters, new MultiFinderPatternFinder.ModuleSizeComparator());

    List<FinderPattern[]> results = new ArrayList<>();
    for (int i1 = 0; i1 < size - 2; i1++) {
      FinderPattern p1 = possibleCenters.get(i1);
      if (p1 == null) {
        continue;
      }

      for (int i2 = i1 + 1; i2 < size - 1; i2++) {
        FinderPattern p2 = possibleCenters.get(i2);
        if (p2 == null) {
          continue;
        }
		// Both conditions must hold to stop. Sizes 10 and 9.4 give a gap of 0.6 and a relative gap
		// of about 6.4%, so the loop breaks. Sizes 4 and 3.6 give a gap of only 0.4, so the loop
		// continues.
		float vModSize12d = (p1.getEstimatedModuleSize() - p2.getEstimatedModuleSize()) / Math.min(p1.getEstimatedModuleSize(), p2.getEstimatedModuleSize());  
       
        float vModSize12 = Math.abs(p1.getEstimatedModuleSize()- p2.getEstimatedModuleSize());
 
		if (vModSize12 > .5f && vModSize12d >= 0.05f) 
		{
		   break;
		} 
        
        for (int i3 = i2 + 1; i3 < size; i3++) {
		  FinderPattern p3 = possibleCenters.get(i3);
          if (p3 == null) {
            continue;
          }
          
		  float vModSize23d = (p2.getEstimatedModuleSize() - p3.getEstimatedModuleSize()) / Math.min(p2.getEstimatedModuleSize(), p3.getEstimatedModuleSize());  
          float vModSize23 = Math.abs(p2.getEstimatedModuleSize()- p3.getEstimatedModuleSize());
		  if (vModSize23 > .5f && vModSize23d >= 0.05f) 
		  {
			break;
		  } 
			  
          FinderPattern[] test = new FinderPattern[]{ p1, p2, p3 };
          ResultPoint.orderBestPatterns(test);

          // Make sure finder patterns have similar module size, and form a right isosceles triangle
          FinderPatternInfo info = new FinderPatternInfo(test);
          float dA = ResultPoint.distance(info.getTopLeft(), info.getBottomLeft());
		  float dC = ResultPoint.distance(info.getTopRight(), info.getBottomLeft());
          float dB = ResultPoint.distance(info.getTopLeft(), info.getTopRight());

          // Check the sizes
		  float moduleCount = (dA + dB)/(p1.getEstimatedModuleSize()*2.0f);
		  if (moduleCount > 180 || moduleCount < 9)
		  {
		    continue;
		  } 

          // Calculate the difference of the edge lengths in percent
          if( (Math.abs((dA - dB)/Math.min(dA,dB)) >= 0.1f) || (Math.abs((dC -(float)Math.sqrt((double)dA*dA+(double)dB*dB))/Math.min(dC,(float)Math.sqrt((double)dA*dA+(double)dB*dB))) >= 0.1f) )
		  {
		    continue;
		  }

          results.add(test);
        }
      }
    }

    if (results.isEmpty()) {
      throw NotFoundException.getNotFoundInstance();
    }

    return results.toArray(EMPTY_PATTERN_ARRAYS);
  }

  /**
   * @param hints a {@link Map} of constraints to use when decoding
   * @return {@link FinderPatternInfo} array which may be empty or contain multiple {@link FinderPatternInfo}s,
   *         describing each what is believed to be the location of a QR code in the image
   * @throws NotFoundException if QR Code cannot be found
   */
  public FinderPatternInfo[] findMulti(Map<DecodeHintType,?> hints) throws NotFoundException {
    boolean tryHarder = hints != null && hints.containsKey(DecodeHintType.TRY_HARDER);
    BitMatrix image = getImage();
    int maxI = image.getHeight();
    int maxJ = image.getWidth();
    // Skip some rows, but never fewer than 3 at a time.
    int iSkip = 3 * maxI / (4 * MAX_MODULES);
    if (iSkip < MIN_SKIP || tryHarder) {
      iSkip = MIN_SKIP;
    }

    // We are looking for black/white/black modules in 1:1:1:1:1 ratio;
    // this tracks the number of black/white/black/white/black modules seen so far
    int[] stateCount = new int[5];
	int i, j;
	for (i = iSkip - 1; i < maxI; i += iSkip) {
      // Get a row of black/white values
      clearCounts(stateCount);
      int currentState = 0;
      for (j = 0; j < maxJ; j++) {
        // Even states count black runs and odd states count white runs. The five counts are the
        // 1:1:1:1:1 cross-section.
        if (image.get(j, i)) {
          // Black pixel
          if ((currentState & 1) == 1) { // Counting white pixels
            currentState++;
          }
          stateCount[currentState]++;
        } else { // White pixel
          if ((currentState & 1) == 0) { // Counting black pixels
            if (currentState == 4) { // A winner?
              if (foundPatternCross(stateCount)) { // Yes
                if (handlePossibleCenter(stateCount, i, j)) {
                  currentState = 0;
                  clearCounts(stateCount);
                  // Clear state to start looking again
                } else {
                  // Keeps the last black-white-black runs as states 0 to 2, so a pattern
                  // overlapping the rejected one can still match.
                  shiftCounts2(stateCount);
                  currentState = 3;
                }
              } else { // No, shift counts back by two
                shiftCounts2(stateCount);
                currentState = 3;
              }
            } else {
              stateCount[++currentState]++;
            }
          } else { // Counting white pixels
            stateCount[currentState]++;
          }
        }

      }
      // Checks a pattern whose last black run touches the right edge, using maxJ as its end
      // column.
      if (foundPatternCross(stateCount)) {
        handlePossibleCenter(stateCount, i, maxJ);
      }
    }

    FinderPattern[][] patternInfo = selectMultipleBestPatterns();
    List<FinderPatternInfo> result = new ArrayList<>();
    for (FinderPattern[] pattern : patternInfo) {
      // Puts each triple into bottom-left, top-left, top-right order before wrapping it.
      ResultPoint.orderBestPatterns(pattern);
      result.add(new FinderPatternInfo(pattern));
    }

    return result.isEmpty() ? EMPTY_INFOS : result.toArray(EMPTY_INFOS);
  }

  private static final class ModuleSizeComparator
      implements Serializable, Comparator<FinderPattern> {

    @Override
    public int compare(FinderPattern center1, FinderPattern center2) {
      double value = center2.getEstimatedModuleSize() - center1.getEstimatedModuleSize();
      return value < 0.0 ? -1 : value > 0.0 ? 1 : 0;
    }
  }

}
