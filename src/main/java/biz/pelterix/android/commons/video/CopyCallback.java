package biz.pelterix.android.commons.video;

/**
 * Progress events from FileCopier.copy, called on the thread running it.
 */
public interface CopyCallback {
    void onCopyStart(long srcSize);
    void onCopyFinish(boolean canceled);
    
    /**
     * onCopyProgress 
     * @param bytesCopied number of bytes copied so far
     * @return false to mark the copy as cancelled
     */
    boolean onCopyProgress(long bytesCopied);
}
