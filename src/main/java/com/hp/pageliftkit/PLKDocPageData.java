/*
 * Holds the record for one page as it moves through processing. It stores paths to the raw photo,
 * its thumbnail, the processed page and its thumbnail, pixel sizes before and after processing,
 * progress flags, three quadrilateral arrays and an animation step. It implements Parcelable so a
 * page can be passed in a Bundle or Intent. The accessors store and return references directly,
 * with no copying or validation.
 */
package com.hp.pageliftkit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Keeps track of data associated with each page being processed
 */

public class PLKDocPageData implements Parcelable {

    public static final String LOGTAG = "PageLiftKit: ";

    /**
     * The path constructor sets only the two unprocessed paths; the rest stay null until their
     * setters run.
     */
    private String unprocessedPhotoPath;
    private String unprocessedThumbPath;
    private String processedPagePath;
    private String processedThumbPath;

    /**
     * Plain ints with no range check; they are 0 until set.
     */
    private int unprocessedPhotoWidth;
    private int unprocessedPhotoHeight;

    private int processedPhotoWidth;
    private int processedPhotoHeight;

    /**
     * Independent flags that default to false; nothing here keeps them consistent with one
     * another.
     */
    private boolean isPageDetectDone;
    private boolean wasPageDetected;

    private boolean isPageProcessingDone;

    /**
     * These may be null, and a parcel round trip keeps null as null, since writeFloatArray and
     * createFloatArray both handle it.
     */
    private float [] detectedQuad;
    private float [] adjustedQuad;
    private float [] fullPageQuad;

    private int quadAnimationStep;

    // *** ACCESSOR METHODS ***
    // Public Getters
    public String getUnprocessedPhotoPath() { return unprocessedPhotoPath; }
    public String getUnprocessedThumbPath() { return unprocessedThumbPath; }
    public String getProcessedPagePath() { return processedPagePath; }
    public String getProcessedThumbPath() { return processedThumbPath; }

    public int getUnprocessedPhotoWidth() { return unprocessedPhotoWidth; }
    public int getUnprocessedPhotoHeight() { return unprocessedPhotoHeight; }
    public int getProcessedPhotoWidth() { return processedPhotoWidth; }
    public int getProcessedPhotoHeight() { return processedPhotoHeight; }

    public boolean getIsPageDetectDone() { return isPageDetectDone; }
    public boolean getWasPageDetected() { return wasPageDetected; }
    public boolean getIsPageProcessingDone() { return isPageProcessingDone; }

    /**
     * Returns the stored array itself, so changing its elements changes this page's data.
     */
    public float [] getDetectedQuad() { return detectedQuad; }
    public float [] getAdjustedQuad() { return adjustedQuad; }
    public float [] getFullPageQuad() { return fullPageQuad; }

    public int getQuadAnimationStep() { return quadAnimationStep; }

    // Public Setters
    public void setUnprocessedPhotoPath(String inPath) { unprocessedPhotoPath = inPath; }
    public void setUnprocessedThumbPath(String inPath) { unprocessedThumbPath = inPath; }
    public void setProcessedPagePath(String inPath) { processedPagePath = inPath; }
    public void setProcessedThumbPath(String inPath) { processedThumbPath = inPath; }

    public void setUnprocessedPhotoWidth(int inWidth) { unprocessedPhotoWidth = inWidth; }
    public void setUnprocessedPhotoHeight(int inHeight) { unprocessedPhotoHeight = inHeight; }
    public void setProcessedPhotoWidth(int inWidth) { processedPhotoWidth = inWidth; }
    public void setProcessedPhotoHeight(int inHeight) { processedPhotoHeight = inHeight; }

    public void setIsPageDetectDone(boolean flag) { isPageDetectDone = flag; }
    public void setWasPageDetected(boolean flag) { wasPageDetected = flag;}
    public void setIsPageProcessingDone(boolean flag) { isPageProcessingDone = flag; }

    /**
     * Stores the caller's array without copying it, so later edits by the caller show up here.
     */
    public void setDetectedQuad(float [] inQuad) { detectedQuad = inQuad; }
    public void setAdjustedQuad(float [] inQuad) { adjustedQuad = inQuad; }
    public void setFullPageQuad(float [] inQuad) { fullPageQuad = inQuad; }

    public void setQuadAnimationStep(int quadAnimationStep) { this.quadAnimationStep = quadAnimationStep; }

    /**
     * Every field other than these two paths keeps its Java default.
     */
    public PLKDocPageData(String inOriginalPath, String inIconPath) {

        unprocessedPhotoPath = inOriginalPath;
        unprocessedThumbPath = inIconPath;
    }

	/* PARCELLING PART */

    public int describeContents() {
        // 0 because no file descriptors are written to the parcel.
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so both methods must change
     * together.
     */
    @SuppressWarnings({ "unchecked" })
    public PLKDocPageData(Parcel in){

        this.unprocessedPhotoPath = in.readString();
        this.unprocessedThumbPath = in.readString();
        this.processedPagePath = in.readString();
        this.processedThumbPath = in.readString();

        this.unprocessedPhotoWidth = in.readInt();
        this.unprocessedPhotoHeight = in.readInt();
        this.processedPhotoWidth = in.readInt();
        this.processedPhotoHeight = in.readInt();

        // Booleans travel as ints: writeToParcel writes 1 or 0, and any nonzero value reads back
        // as true.
        this.isPageDetectDone = (in.readInt() == 0) ? false : true;
        this.wasPageDetected = (in.readInt() == 0) ? false : true;
        this.isPageProcessingDone = (in.readInt() == 0) ? false : true;

        this.detectedQuad = in.createFloatArray();
        this.adjustedQuad = in.createFloatArray();
        this.fullPageQuad = in.createFloatArray();

        this.quadAnimationStep = in.readInt();
    }

    /**
     * Parcelable needs a static field named CREATOR; createFromParcel delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<PLKDocPageData> CREATOR = new Parcelable.Creator<PLKDocPageData>() {
        public PLKDocPageData createFromParcel(Parcel in) {
            return new PLKDocPageData(in);
        }

        // Builds an array of the given length whose entries start as null.
        public PLKDocPageData[] newArray(int size) {
            return new PLKDocPageData[size];
        }
    };

    /**
     * flags is not consulted; all fifteen fields are written unconditionally on every call.
     */
    public void writeToParcel(Parcel dest, int flags) {

        //  Write unprocessed path strings to parcel
        dest.writeString(unprocessedPhotoPath);
        dest.writeString(unprocessedThumbPath);

        //  Write processed path strings to parcel
        dest.writeString(processedPagePath);
        dest.writeString(processedThumbPath);

        //  Write size ints to parcel
        dest.writeInt(unprocessedPhotoWidth);
        dest.writeInt(unprocessedPhotoHeight);
        dest.writeInt(processedPhotoWidth);
        dest.writeInt(processedPhotoHeight);

        //  Processing flags to parcel
        dest.writeInt((isPageDetectDone) ? 1 : 0);
        dest.writeInt((wasPageDetected) ? 1 : 0);
        dest.writeInt((isPageProcessingDone) ? 1 : 0);

        //  Detected Quad list
        dest.writeFloatArray(detectedQuad);	//  See createFloatArray() in constructor
        dest.writeFloatArray(adjustedQuad);	//  See createFloatArray() in constructor
        dest.writeFloatArray(fullPageQuad);	//  See createFloatArray() in constructor

        // Written last, so the Parcel constructor must read it last.
        dest.writeInt(quadAnimationStep);
    }

}
