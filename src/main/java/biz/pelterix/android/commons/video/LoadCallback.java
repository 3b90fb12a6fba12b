/*
 * Reports a load's outcome: success, or the IOException that stopped it.
 */
package biz.pelterix.android.commons.video;

import java.io.IOException;

public interface LoadCallback {
    void onSuccess();
    void onError(IOException ex);
}
