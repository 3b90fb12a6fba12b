package biz.pelterix.android.commons.storage;

/**
 * Callbacks without return values; onProblem receives a message and onScanned a flag.
 */
public interface SourceCallbacks {
    void onFound();
    void onFinished();
    void onStarted();
    void onRemoved();
    void onProblem(String message);
    void onScanned(boolean isNew);
    void onNotModified();
}
