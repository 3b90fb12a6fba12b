/*
 * A callback interface that delivers a URI together with a name for it.
 */
package biz.pelterix.android.commons.objects.fileops;

import android.net.Uri;

public interface UriNameCallback
{
	void onUriNamed( Uri uri, String name );
}
