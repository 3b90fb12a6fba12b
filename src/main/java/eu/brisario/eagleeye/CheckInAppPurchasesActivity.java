/*
 * Shows a diagnostic log of the Play Store in-app billing state. onCreate binds to the billing
 * service, and all the querying happens in onServiceConnected once the binder arrives. That method
 * checks support for and lists purchases of the "inapp" and then the "subs" product types,
 * appending each step to one TextView. showResponseCode turns each numeric code into a readable
 * line, and onDestroy unbinds only if a connection was ever made.
 */
package eu.brisario.eagleeye;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import eu.brisario.theme.ThemeHelper;

import java.util.ArrayList;

public class CheckInAppPurchasesActivity extends Activity implements ServiceConnection {

	/**
	 * Set only in onServiceConnected, so onDestroy unbinds only after a connection was actually
	 * made; onServiceDisconnected leaves it true, so the binding is still released on destroy.
	 */
	private boolean bound = false;
	private IInAppBillingService billingService = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyStoredTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_in_app_purchases);
        TextView log = (TextView) findViewById(R.id.log);
        log.append("Connecting to in-app billing service...\n");
        // The explicit package restricts the bind to the Play Store's billing service, since the
        // action string alone would not pin down the target.
        Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bindIntent.setPackage("com.android.vending");
        bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
        final ActionBar ab = getActionBar();
    	ab.setDisplayShowTitleEnabled(true);
    	ab.setDisplayHomeAsUpEnabled(true);
    	ab.setTitle("Check In-App-Purchases");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        // If the bind never connected there is nothing to unbind, so the call is skipped.
        if (bound) {
        	unbindService(this);
        }
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		TextView log = (TextView) findViewById(R.id.log);
		log.append("In-app billing service connected.\n");
        // The raw binder becomes a typed proxy, and every call on it can throw RemoteException,
        // which is why each query has its own try block.
        billingService = IInAppBillingService.Stub.asInterface(service);
        bound = true;
        int response = 0;
        
        log.append("\npackage name: " + getPackageName() + "\n");
        
        log.append("\nChecking 'inapp' support...\n");
        
        try {
	        // Billing API version 3 is used for every call. Each failure is logged and execution
	        // moves on, so one failing query does not hide the results of the later ones.
	        response = billingService.isBillingSupported(3, getPackageName(), "inapp");
	        showResponseCode(log, response);
        } catch (RemoteException e) {
        	log.append(e.getLocalizedMessage());
        }
        
        log.append("\nGetting purchases (inapp)...\n");
        Bundle ownedItems = null;
        try {
        	// A null continuation token asks for the first page of owned items only.
        	ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
        } catch (RemoteException e) {
        	log.append("Error: " + e.getLocalizedMessage() + "\n");
        }
        
        if (ownedItems != null) {
        	showResponseCode(log, ownedItems.getInt("RESPONSE_CODE"));
        }
        
        // The item list is read only when the response code is 0, the success code in
        // showResponseCode. Any other code leaves just the code line in the log.
        if (ownedItems != null && ownedItems.getInt("RESPONSE_CODE") == 0) {
        	ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        	log.append(ownedSkus.size() + " items found.\n");
        	for(String item: ownedSkus){
        		log.append("item: " + item + "\n");
        	}
        	// Only the first page is fetched; a non-null token means more items exist, and it is
        	// logged but not followed.
        	String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        	if (continuationToken != null) {
        		log.append("continuation token: " + continuationToken + "\n");
        	}
        }
        
        log.append("\nChecking 'subs' support...\n");
        
        try {
	        response = billingService.isBillingSupported(3, getPackageName(), "subs");
	        showResponseCode(log, response);
        } catch (RemoteException e) {
        	log.append("Error: " + e.getLocalizedMessage());
        }
        
        log.append("\nGetting purchases (subs)...\n");
        // The reset keeps the "inapp" result from being reported again if the "subs" call throws.
        ownedItems = null;
        try {
        	ownedItems = billingService.getPurchases(3, getPackageName(), "subs", null);
        } catch (RemoteException e) {
        	log.append("Error: " + e.getLocalizedMessage() + "\n");
        }
        
        if (ownedItems != null) {
        	showResponseCode(log, ownedItems.getInt("RESPONSE_CODE"));
        }
        
        if (ownedItems != null && ownedItems.getInt("RESPONSE_CODE") == 0) {
        	ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        	log.append(ownedSkus.size() + " items found.\n");
        	for(String item: ownedSkus){
        		log.append("item: " + item + "\n");
        	}
        	String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        	if (continuationToken != null) {
        		log.append("continuation token: " + continuationToken + "\n");
        	}
        }
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Only drops the proxy; bound stays true so onDestroy still unbinds.
		billingService = null;
	}

	/**
	 * Maps codes 0 to 8 to fixed descriptions; any other value, for example -1, prints as "-1 -
	 * Unknown response code".
	 */
	private void showResponseCode(TextView log, int response) {
		switch(response){
    	case 0:
    		log.append("0 - Success\n");
    		break;
    	case 1:
    		log.append("1 - User pressed back or canceled a dialog\n");
    		break;
    	case 2:
    		log.append("2 - Network connection is down\n");
    		break;
    	case 3:
    		log.append("3 - Billing API version is not supported for the type requested\n");
    		break;
    	case 4:
    		log.append("4 - Requested product is not available for purchase\n");
    		break;
    	case 5:
    		log.append("5 - Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest\n");
    		break;
    	case 6:
    		log.append("6 - Fatal error during the API action\n");
    		break;
    	case 7:
    		log.append("7 - Failure to purchase since item is already owned\n");
    		break;
    	case 8:
    		log.append("8 - Failure to consume since item is not owned\n");
    		break;
    	default:
    		log.append(Integer.toString(response) + " - Unknown response code\n");
    		break;
    	}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {	    
	    // The action bar's up button, enabled in onCreate, just closes this screen.
	    case android.R.id.home:
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
}
