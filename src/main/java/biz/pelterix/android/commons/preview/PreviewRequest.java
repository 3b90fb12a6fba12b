/*
 * Pairs an object reference with the listener that receives its preview bitmaps; passed between
 * the loader's queues unchanged.
 */
package biz.pelterix.android.commons.preview;

import biz.pelterix.storage.model.ObjectRef;
import biz.pelterix.data.store.ChangeListener;

class PreviewRequest {

    final ObjectRef ref;
    final ChangeListener listener;

    PreviewRequest(ObjectRef ref, ChangeListener listener) {
        this.ref = ref;
        this.listener = listener;
    }
}
