/*
 * Implemented by the activity hosting the delete dialogs, which pass it confirmed objects.
 */
package biz.pelterix.android.commons.objects.fileops;

import biz.pelterix.storage.model.ObjectRef;

import java.util.Collection;

public interface ObjectsDeleteListener
{
	void deleteObjects( Collection<ObjectRef> objects );
}
