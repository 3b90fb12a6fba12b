/*
 * A dialog offering an ad-free purchase as a one-time item or a subscription. It shows an HTML
 * description built from string resources. When AdPolicy reports the app is already ad free, both
 * purchase views are disabled and no listeners are set. Otherwise each view starts the billing
 * flow through the activity's BillingHelper, so the activity must implement BillingHolder. A
 * successful result under request code 38473 is passed to handlePurchaseResult and the activity is
 * recreated.
 */
package eu.brisario.eagleeye;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import eu.brisario.android.commons.billing.BillingHolder;

public class InAppProductsDialog extends DialogFragment {
	
	public static InAppProductsDialog newInstance() {
		return new InAppProductsDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		View content = inflater.inflate(R.layout.dialog_in_app_products, null);
		
		TextView tv = (TextView) content.findViewById(R.id.allInclusiveDescription);
		StringBuilder sb = new StringBuilder();
		sb.append("<b>").append(getResources().getString(R.string.title_all_inclusive)).append("</b>: ");
		sb.append(getResources().getString(R.string.title_pro_features));
		// The title, pro-features and remove-ads strings are joined with an HTML character entity,
		// and fromHtml renders the bold part.
		sb.append(" &#65120; ").append(getResources().getString(R.string.title_remove_ads));
		tv.setText(Html.fromHtml(sb.toString()));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setView(content)
				.setPositiveButton(android.R.string.ok, null);
		final AlertDialog dialog = builder.create();

		if (AdPolicy.isAdFree(getActivity())) {
			content.findViewById(R.id.allInclusive).setEnabled(false);
			content.findViewById(R.id.allInclusiveSubscription).setEnabled(false);
		}
		else {
			content.findViewById(R.id.allInclusive).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					purchase("ad.free", "inapp");
				}
			});
			content.findViewById(R.id.allInclusiveSubscription).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					purchase("ad.free.subscription.2", "subs");
				}
			});
		}
		return dialog;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 38473, the code purchase passes, is handled, and only on RESULT_OK; a
		// cancelled or failed flow changes nothing.
		if (requestCode == 38473 && resultCode == Activity.RESULT_OK) {
			((BillingHolder) getActivity()).getBillingHelper().handlePurchaseResult(data);
			getActivity().recreate();
		}
	}

	/**
	 * The sku and the type string (inapp or subs) are passed straight to launchPurchaseFlow.
	 * Either failure to start is shown as a long toast and no purchase begins.
	 */
	private void purchase(String sku, String type) {
		try {
			((BillingHolder) getActivity()).getBillingHelper().launchPurchaseFlow(getActivity(), sku, type, 38473);
		} catch (IntentSender.SendIntentException e) {
			Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		} catch (RemoteException e) {
			Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}
}
