/*
 * Runs the shared object operation service with EagleEyeService as the service it binds to.
 */
package eu.brisario.eagleeye;

import biz.pelterix.android.commons.objects.fileops.ObjectOperationService;

public class ObjectOperationIntentService extends ObjectOperationService<EagleEyeService> {
	
	public ObjectOperationIntentService() {
		super(EagleEyeService.class);
	}

}
