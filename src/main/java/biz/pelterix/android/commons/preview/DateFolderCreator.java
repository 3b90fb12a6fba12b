/*
 * Groups objects into date-based folders on a background thread. Callers enqueue requests from any
 * thread and call finish() after the last one. They then call getFolders(), which blocks until
 * run() has drained the queue and released a latch. The worker turns each date into a key with the
 * primary format and creates one folder per distinct key, named with the secondary format. Every
 * later object with the same key is counted into that folder. Only the worker writes the folder
 * map, and getFolders reads it only after the latch is released, which makes those writes visible.
 */
package biz.pelterix.android.commons.preview;

import android.content.Context;
import android.util.Log;

import biz.pelterix.android.commons.objects.ParcelableObjectFolder;
import biz.pelterix.storage.model.ObjectRef;
import biz.pelterix.data.folder.FolderInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * DateFolderCreator accepts Objects and sorts them into directories by their date.<br>
 * The mode is 14 (day), 15 (week), 16 (month); any other value groups by year.
 */
class DateFolderCreator implements Runnable {

    private final BlockingQueue<DateFolderRequest> folderQueue = new LinkedBlockingQueue<DateFolderRequest>();
    /**
     * Keyed by the primary-format string, so two dates in the same day, week, month or year share
     * one folder.
     */
    private final Map<String, ParcelableObjectFolder> folders = new HashMap<String, ParcelableObjectFolder>();

    private volatile boolean finished = false;

    private final CountDownLatch doneLatch = new CountDownLatch(1);

    /**
     * Declared as Object because it holds a Joda DateTimeFormatter in week mode and a java.text
     * DateFormat otherwise; run() picks the cast by mode.
     */
    private final Object primaryFormat;
    private final Object secondaryFormat;
    /**
     * weekdayFormat is read only in day and week modes and dateFormat only in week mode; both stay
     * null otherwise.
     */
    private final DateFormat weekdayFormat;
    private final DateFormat dateFormat;

    private final int mode;

    public DateFolderCreator(Context context, int mode) {

        this.mode = mode;

        switch (mode) {
            // day
            case 14: {
                primaryFormat = new SimpleDateFormat("yyyy-MM-dd");
                secondaryFormat = android.text.format.DateFormat.getMediumDateFormat(context);
                weekdayFormat = new SimpleDateFormat("EE");
                dateFormat = null;
                break;
            }

            // week
            case 15: {
                // Week mode: run() casts both formats to DateTimeFormatter whenever mode is 15, so these
                // types and that check must stay in step.
                primaryFormat = org.joda.time.format.DateTimeFormat.forPattern("xxxx-ww");
                secondaryFormat = org.joda.time.format.DateTimeFormat.forPattern("xxxx-'W'ww");
                weekdayFormat = new SimpleDateFormat("EE");
                dateFormat = android.text.format.DateFormat.getDateFormat(context);
                break;
            }

            // month
            case 16: {
                primaryFormat = new SimpleDateFormat("yyyy-MM");
                secondaryFormat = new SimpleDateFormat("MMMM yyyy");
                weekdayFormat = null;
                dateFormat = null;
                break;
            }

            default: {
                primaryFormat = new SimpleDateFormat("yyyy");
                secondaryFormat = primaryFormat;
                weekdayFormat = null;
                dateFormat = null;
                break;
            }

        }
    }

    void start() {
        new Thread(this, "DateFolderCreator").start();
    }

    /**
     * @param object the object to be added.
     * @param date   the date by which the object is grouped.
     */
    void enqueue(ObjectRef object, Date date, boolean isNew) {
        folderQueue.add(new DateFolderRequest(object, date, isNew));
    }

    /**
     * Finish processing. Should be called after the last object has been enqueued.
     * The worker thread then drains the remaining queue and stops.
     */
    void finish() {
        // A volatile write, which the worker's loop test sees within one 20 ms poll timeout.
        finished = true;
    }

    List<FolderInfo> getFolders() {
        boolean interrupted = false;
        // Returns only after the worker loop has ended, which needs finish() or an interrupt of
        // the worker thread.
        while (doneLatch.getCount() > 0) {
            try {
                doneLatch.await();
            } catch (InterruptedException e) {
                // keep waiting for the worker; the interrupt is passed on afterwards
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
        // A fresh list is returned, so callers can change it without touching the map; HashMap
        // gives no particular order.
        return new ArrayList<FolderInfo>(folders.values());
    }

    @Override
    public void run() {
        while (!finished || !folderQueue.isEmpty()) {
            DateFolderRequest request;
            try {
                // A timed poll rather than take() lets the loop notice finished even when no more
                // requests arrive.
                request = folderQueue.poll(20L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // stop processing immediately on InterruptedException
                break;
            }
            if (request != null) {

                String primKey;
                if (mode == 15) {
                    // Joda prints a millisecond instant, hence getTime(); the xxxx-ww pattern
                    // yields the week-based year and a two-digit week number.
                    primKey = ((org.joda.time.format.DateTimeFormatter) primaryFormat).print(request.date.getTime());
                } else {
                    primKey = ((DateFormat) primaryFormat).format(request.date);
                }
                ParcelableObjectFolder folder = folders.get(primKey);
                if (folder == null) {
                    String name;
                    if (mode == 15) {
                        name = ((org.joda.time.format.DateTimeFormatter) secondaryFormat).print(request.date.getTime());
                    } else {
                        name = ((DateFormat) secondaryFormat).format(request.date);
                        if (mode == 14) {
                            // In day mode the name is the locale's medium date followed by the
                            // short weekday name.
                            name += " " + weekdayFormat.format(request.date);
                        }
                    }
                    try {
                        Date date;
                        if (mode == 15) {
                            // The week's start is recovered by parsing the key back, and its end
                            // is taken as six days later. The name then shows the weekday range on
                            // one line and the short date range on the next.
                            date = new Date(((org.joda.time.format.DateTimeFormatter) primaryFormat).parseMillis(primKey));
                            Calendar calendar = GregorianCalendar.getInstance();
                            calendar.setTime(date);
                            calendar.add(Calendar.DAY_OF_YEAR, 6);
                            name += " " + weekdayFormat.format(date) + "-" + weekdayFormat.format(calendar.getTimeInMillis()) + "\n" + dateFormat.format(date) + "-" + dateFormat.format(calendar.getTimeInMillis());
                        } else {
                            // Parsing the key back gives the start of the day, month or year,
                            // which becomes the folder's date.
                            date = ((DateFormat) primaryFormat).parse(primKey);
                        }
                        // The object that first hits a key is the one whose ref is passed to the
                        // new folder.
                        folder = new ParcelableObjectFolder(mode, date, name, 0, 0, request.ref);
                        folders.put(primKey, folder);
                    } catch (ParseException e) {
                        // On a parse failure no folder is stored, so this object is not counted
                        // and the next object with the same key tries again.
                        Log.d("DateFolderCreator", "Error parsing date of object.", e);
                    }
                }
                if (folder != null) {
                    folder.addEntry(request.isNew);
                }
            }
        }
        // Counted down on both normal exit and interrupt, so getFolders does not wait forever once
        // the loop ends.
        doneLatch.countDown();
    }

}
