/*
 * Turns NavigationItem entries into drawer rows. A row with a title shows its icon, an optional
 * second icon and the text. A row with a null title shows only a 2 dp padded strip in the item's
 * background color.
 */
package eu.brisario.eagleeye;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class NavigationDrawerAdapter extends ArrayAdapter<NavigationItem> {
    public NavigationDrawerAdapter(Context context, List<NavigationItem> items) {
        super(context, R.layout.navigation_drawer_item, items);
    }

    /**
     * Inflates a new row on every call rather than reusing convertView. Visibility and padding are
     * therefore set from scratch each time.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.navigation_drawer_item, parent, false);
        ImageView imageViewLeft = (ImageView) view.findViewById(R.id.icon);
        ImageView imageViewRight = (ImageView) view.findViewById(R.id.icon2);
        TextView textView = (TextView) view.findViewById(R.id.title);
        NavigationItem item = getItem(position);
        // A null title hides all three child views. Only the padding and background are left.
        if (item.title == null) {
            imageViewLeft.setVisibility(View.GONE);
          imageViewRight.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            // Converts 2 dp to pixels at the device density, and the int cast truncates. For
            // example, at density 3.0 the padding is 6 px, and at density 1.5 it is 3 px.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    getContext().getResources().getDisplayMetrics());
            view.setPadding(padding, padding, padding, padding);
        } else {
            imageViewLeft.setImageResource(item.icon);
            imageViewLeft.setVisibility(View.VISIBLE);
          imageViewRight.setImageResource(item.icon2);
          // A resource id of 0 means there is no second icon, so it is removed from layout.
          if (item.icon2 == 0) {
            imageViewRight.setVisibility(View.GONE);
          } else {
            imageViewRight.setVisibility(View.VISIBLE);
          }
            textView.setText(item.title);
            textView.setVisibility(View.VISIBLE);
            view.setPadding(0, 0, 0, 0);
        }
        // Applied on both paths, so spacer rows also take the item's color.
        view.setBackgroundColor(item.backgroundColor);
        return view;
    }
}
