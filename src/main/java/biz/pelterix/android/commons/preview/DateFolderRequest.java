/*
 * Holds one object, the date it is grouped by and its new flag, handed from enqueue to
 * DateFolderCreator's worker thread.
 */
package biz.pelterix.android.commons.preview;

import biz.pelterix.storage.model.ObjectRef;

import java.util.Date;

class DateFolderRequest {

    final ObjectRef ref;
    final Date date;
    final boolean isNew;

    DateFolderRequest(ObjectRef ref, Date date, boolean isNew) {
        this.ref = ref;
        this.date = date;
        this.isNew = isNew;
    }

}
