/*
 * Pairs a region rectangle with a sample size for one ViewRegionDecoder decode.
 */
package eu.brisario.android.commons.image;

import android.graphics.Rect;

class RegionRequest {
	final Rect region;
	final int sampleSize;
	
	RegionRequest(Rect region, final int sampleSize) {
		this.region = region;
		this.sampleSize = sampleSize;
	}
}
