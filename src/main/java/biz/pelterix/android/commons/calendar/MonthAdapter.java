/*
 * Shows a scrolling calendar with one month per item: position 0 is the current month and position
 * n is n months earlier. Each bind rebuilds the month's GridLayout from scratch: seven weekday
 * labels, blank cells that shift day 1 under its weekday, then one cell per day with a thumbnail.
 * Day cells are matched to folders through folderByDate, which is keyed by each folder's Date
 * payload. A day with no folder gets a new day folder. Clicks and long clicks on the title and the
 * days go to the FolderActionListener together with the activity and the store.
 */
package biz.pelterix.android.commons.calendar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import biz.pelterix.android.commons.R;
import biz.pelterix.android.commons.folder.FolderActionListener;
import biz.pelterix.android.commons.objects.ParcelableObjectFolder;
import biz.pelterix.android.commons.objects.ThumbnailUpdater;
import biz.pelterix.data.folder.FolderInfo;
import biz.pelterix.data.store.FolderStore;
import biz.pelterix.storage.model.ObjectRef;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MonthAdapter extends RecyclerView.Adapter {

  /**
   * Short weekday name, added after the medium date in the title of a new day folder.
   */
  private final DateFormat weekdayFormat = new SimpleDateFormat("EE");
  private final DateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");
  /**
   * Formatting with this pattern and then parsing the result drops everything below the month,
   * which gives midnight on the 1st.
   */
  private final DateFormat keyFormat = new SimpleDateFormat("yyyy-MM");
  /**
   * A lookup succeeds only when a folder's payload equals local midnight of that day to the
   * millisecond, because Date equality compares milliseconds.
   */
  private final Map<Date, FolderInfo> folderByDate = new HashMap<>();
  private final ThumbnailUpdater thumbnailUpdater;
  private final Activity activity;
  private final FolderStore folderStore;
  private final FolderActionListener listener;
  private final DateFormat mediumDateFormat;

  public MonthAdapter(Activity context, Handler handler, FolderStore folderStore, List<FolderInfo> folders, FolderActionListener listener) {
    this.activity = context;
    this.folderStore = folderStore;
    this.listener = listener;
    this.mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
    this.thumbnailUpdater = new ThumbnailUpdater(handler);
    indexFolders(folders);
  }

  /**
   * The map is cleared before indexing so folders missing from the new list stop matching.
   * notifyDataSetChanged then rebinds the visible months.
   */
  public void setFolders(final List<FolderInfo> folders) {
    folderByDate.clear();
    indexFolders(folders);
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return 12 * 100; // 100 years of months, counting back from the current one
  }

  /**
   * Holders are recycled and every step below appends children, so the grid is emptied first. For
   * example, relativeMonth 13 is the month one year and one month before today.
   */
  public void bindMonth(MonthHolder holder, int relativeMonth) {
    holder.daysGrid.removeAllViews();

    Calendar calendar = new GregorianCalendar();
    // The calendar is set to the 1st before months are subtracted, because the title, the month
    // key and the weekday offset below all need the first of the month.
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.add(Calendar.MONTH, -relativeMonth);

    String title = monthFormat.format(calendar.getTime());
    // parse declares a checked exception, but it reads back a string made by the same pattern.
    try {
      // 16: folder kind of a month
      final FolderInfo folder = new ParcelableObjectFolder(16,
              keyFormat.parse(keyFormat.format(calendar.getTime())), title, 0, 0, null);
      holder.title.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onFolderClick(activity, folder);
        }
      });
      holder.title.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          listener.onFolderLongClick(activity, folderStore, folder, view);
          return true;
        }
      });
    } catch (ParseException e) {
      // Should not happen
    }
    holder.title.setText(title);

    Display display = activity.getWindowManager().getDefaultDisplay();
    Point point = new Point();
    display.getSize(point);
    // Columns are a seventh of the full display width, so 1080 px gives 154 px per column.
    int columnWidth = point.x / 7;

    int firstDayOfWeek = calendar.getFirstDayOfWeek();
    int weekdayOfFirst = calendar.get(Calendar.DAY_OF_WEEK);
    // Moves to the locale's first weekday of that week so the labels start there. With Monday (2)
    // first and day 1 on a Wednesday (4), the calendar moves back 2 days. With day 1 on a Sunday
    // (1), it moves forward 1 day. Only the names are used, so either direction works.
    calendar.add(Calendar.DAY_OF_MONTH, firstDayOfWeek - weekdayOfFirst);
    for (int i = 0; i < 7; i++) {
      TextView day = new TextView(activity);
      holder.daysGrid.addView(day);
      day.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
      day.setTextSize(16);
      day.setTextColor(Color.BLACK);
      day.setGravity(Gravity.CENTER);
      day.getLayoutParams().width = columnWidth;
      calendar.add(Calendar.DAY_OF_MONTH, 1);
    }

    // A new calendar is needed because the label loop moved the previous one away from the 1st.
    calendar = new GregorianCalendar();
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.add(Calendar.MONTH, -relativeMonth);

    int firstDay = calendar.get(Calendar.DAY_OF_WEEK); // Sunday, Monday, ...
    int emptyDays;
    // For example, with Monday (2) first and day 1 on a Sunday (1), the else branch adds 7 - 2 + 1
    // = 6 blanks. With day 1 on a Wednesday (4), it adds 4 - 2 = 2.
    if (firstDay >= firstDayOfWeek) {
      emptyDays = firstDay - firstDayOfWeek;
    } else {
      emptyDays = 7 - firstDayOfWeek + firstDay; // wrap around the end of the week
    }
    for (; emptyDays > 0; emptyDays--) {
      holder.daysGrid.addView(new TextView(activity));
    }

    calendar = new GregorianCalendar();
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.add(Calendar.MONTH, -relativeMonth);
    // Time fields are zeroed so getTime matches the midnight keys in folderByDate. Keeping the
    // current time would make every lookup miss.
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    Calendar now = new GregorianCalendar();
    int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    for (int i = 1; i <= days; i++) {
      final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
      // Inflating with the grid as parent but not attaching it creates grid layout params, which
      // are sized before addView.
      View dayView = LayoutInflater.from(activity).inflate(R.layout.view_day_of_month, holder.daysGrid, false);
      dayView.getLayoutParams().width = columnWidth;
      dayView.getLayoutParams().height = columnWidth;
      TextView text = (TextView) dayView.findViewById(R.id.day_of_month);
      text.setText(Integer.toString(dayOfMonth));
      holder.daysGrid.addView(dayView);

      // Only today's cell is drawn red.
      if (dayOfMonth == now.get(Calendar.DAY_OF_MONTH) &&
              calendar.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
              calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
        text.setTextColor(Color.RED);
      }

      final Date date = calendar.getTime();
      // 14: folder kind of a single day
      final FolderInfo folder = folderByDate.containsKey(date) ?
              folderByDate.get(date) :
              new ParcelableObjectFolder(14,
                      date, mediumDateFormat.format(date) + " " + weekdayFormat.format(date),
                      0, 0, null);
      dayView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.onFolderClick(activity, folder);
        }
      });
      dayView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          listener.onFolderLongClick(activity, folderStore, folder, view);
          return true;
        }
      });

      // The image is cleared in both branches so a rebuilt cell does not show an earlier bitmap.
      // When there is a first item, thumbnailUpdater is registered with the store as the
      // ChangeListener for that item.
      ObjectRef firstItem = folder.getFirstItem();
      ImageView imageView = (ImageView) dayView.findViewById(R.id.day_picture);
      if (firstItem == null) {
        thumbnailUpdater.unbindView(imageView);
        imageView.setImageBitmap(null);
      } else {
        thumbnailUpdater.bindView(imageView, firstItem);
        imageView.setImageBitmap(null);
        folderStore.addListener(firstItem, thumbnailUpdater);
      }

      // After days iterations the calendar has run past the last day of the month.
      calendar.add(Calendar.DAY_OF_MONTH, 1);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createMonthHolder(parent, viewType);
  }

  public MonthHolder createMonthHolder(ViewGroup parent, int viewType) {
    Context context = parent.getContext();
    LayoutInflater inflater = LayoutInflater.from(context);
    View root = inflater.inflate(R.layout.view_month, parent, false);
    return new MonthHolder(root);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The cast holds because onCreateViewHolder only creates MonthHolder instances.
    bindMonth((MonthHolder) holder, position);
  }

  /**
   * Each payload must be a Date. When two folders share a date, the later one replaces the earlier
   * one.
   */
  private void indexFolders(List<FolderInfo> folders) {
    for (FolderInfo folder : folders) {
      folderByDate.put((Date) folder.getPayload(), folder);
    }
  }

  static class MonthHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final GridLayout daysGrid;

    MonthHolder(View view) {
      super(view);
      title = (TextView) view.findViewById(R.id.month);
      daysGrid = (GridLayout) view.findViewById(R.id.days);
    }
  }

}
