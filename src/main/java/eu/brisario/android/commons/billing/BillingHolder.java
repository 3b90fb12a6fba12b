/*
 * Lets dialogs reach the host activity's billing connection through a cast.
 */
package eu.brisario.android.commons.billing;

/**
 * Implemented by an activity that holds a connection to the billing service, for dialogs that
 * start purchases.
 */
public interface BillingHolder {
	BillingServiceConnection getBillingHelper();
}
