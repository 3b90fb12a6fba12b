/*
 * Recommendation prompt as a DialogFragment whose content view is inflated from the layout
 * resource id passed in; adID, layout id and market URL are kept in the fragment arguments. adID
 * also names the preferences file that RecommendationManager counts launches in, which lets the
 * negative button silence later prompts by writing that counter.
 */
package eu.brisario.android.commons.feedback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;

import eu.brisario.android.commons.R;

/**
 * Prompt that sends the user to marketURL. Every button notifies the hosting activity, if it
 * implements DismissListener, passing this fragment's tag.
 */
public class RecommendationDialog extends DialogFragment {

    /**
     * Building the dialog through this factory ensures onCreateDialog finds all three argument
     * keys.
     */
    public static RecommendationDialog newInstance(final String adID, final int layoutId, final String marketURL) {
        RecommendationDialog frag = new RecommendationDialog();
        Bundle args = new Bundle();
        args.putString("adID", adID);
        args.putInt("layoutID", layoutId);
        args.putString("marketURL", marketURL);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String adID = getArguments().getString("adID");
        final int layoutId = getArguments().getInt("layoutID");
        final String marketURL = getArguments().getString("marketURL");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.title_recommendation);
        // The layout id must name a layout resource; it is inflated with no parent view and set as
        // the dialog's content.
        builder.setView(LayoutInflater.from(getActivity()).inflate(layoutId, null));

        builder.setPositiveButton(R.string.title_look_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Opens the market URL; a missing handler is caught below, so the listener is
                // still notified.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(marketURL));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app opens the market link; the dialog just closes.
                }
                if (getActivity() instanceof DismissListener) {
                    ((DismissListener) getActivity()).onDismissed(getTag());
                }
            }
        });
        builder.setNeutralButton(R.string.title_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (getActivity() instanceof DismissListener) {
                    ((DismissListener) getActivity()).onDismissed(getTag());
                }
            }
        });
        builder.setNegativeButton(R.string.title_no_thanks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Same preferences file, named by adID, that RecommendationManager counts
                // launches in.
                SharedPreferences prefs = getActivity().getSharedPreferences(adID, Context.MODE_PRIVATE);
                // Integer.MIN_VALUE makes the next checkAndShow compute MIN_VALUE + 1 and then add
                // one per launch, so the count stays negative and under any non-negative threshold
                // for about two billion launches. commit() writes synchronously, before the
                // listener runs.
                prefs.edit().putInt("launches", Integer.MIN_VALUE).commit();
                if (getActivity() instanceof DismissListener) {
                    ((DismissListener) getActivity()).onDismissed(getTag());
                }
            }
        });
        return builder.create();
    }

}
