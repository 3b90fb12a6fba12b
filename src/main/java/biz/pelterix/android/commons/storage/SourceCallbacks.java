package biz.pelterix.android.commons.storage;

/**
 * Callbacks without return values; onSelect receives a path and onToggle a flag.
 */
public interface SourceCallbacks {
    void onReset();
    void onCancel();
    void onAccept();
    void onOpen();
    void onSelect(String path);
    void onToggle(boolean complexPath);
    void onClose();
}
