/*
 * Keeps item records in an SQLite table keyed by a node id and an object id. Optional group,
 * friends-of-friends and folder-hierarchy tables are chosen at construction. Queries return
 * RecordCursor objects whose SQL is built per folder kind, and some results are then narrowed in
 * memory by FilteredCursor filters or sorted by SortedCursor. Writes run in transactions, raise
 * the shared changeCount and notify the registered listeners after the transaction has ended.
 * Preview images are derived from each row's data URI, written as JPEG files in the app's files
 * directory, kept in a synchronized LRU cache of 20 bitmaps and guarded by per-key read/write
 * locks, while new object ids come from a counter kept in SharedPreferences rather than in the
 * database.
 */
package biz.pelterix.android.commons.preview;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import biz.pelterix.android.commons.R;
import biz.pelterix.android.commons.objects.ParcelableObjectFolder;
import biz.pelterix.android.commons.cache.FolderCursor;
import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.android.commons.cache.filter.ClosedTimeRangeFilter;
import biz.pelterix.android.commons.cache.filter.CursorFilter;
import biz.pelterix.android.commons.cache.filter.FilteredCursor;
import biz.pelterix.android.commons.cache.filter.FolderFilter;
import biz.pelterix.android.commons.cache.filter.HalfOpenTimeRangeFilter;
import biz.pelterix.android.commons.cache.filter.PathFilter;
import biz.pelterix.android.commons.cache.filter.RadiusFilter;
import biz.pelterix.android.commons.sorting.LongitudeSortKey;
import biz.pelterix.android.commons.sorting.SortedCursor;
import biz.pelterix.android.commons.video.CachingDataSource;
import biz.pelterix.data.folder.FolderInfo;
import biz.pelterix.data.folder.ItemComparator;
import biz.pelterix.data.store.CacheKey;
import biz.pelterix.data.store.ChangeListener;
import biz.pelterix.data.store.FolderCache;
import biz.pelterix.data.store.FolderStore;
import biz.pelterix.scan.Listener;
import biz.pelterix.scan.ObjectId;
import biz.pelterix.storage.model.ItemState;
import biz.pelterix.storage.model.ObjectRef;
import biz.pelterix.storage.model.ShortId;
import biz.pelterix.storage.model.Description;
import biz.pelterix.storage.value.PlainDate;
import biz.pelterix.storage.value.ZonedDate;

import com.dropbox.core.v2.files.ThumbnailSize;

import eu.brisario.android.commons.files.FileOps;
import eu.brisario.android.commons.files.FileUtils;
import eu.brisario.android.commons.files.DocumentFile;
import eu.brisario.android.commons.image.BitmapUtils;
import eu.brisario.android.commons.util.ObjectSerializer;
import eu.brisario.android.commons.util.UriUtils;
import eu.brisario.commons.concurrent.ReadWriteLocks;
import eu.brisario.crypto.SecureUtils;
import eu.brisario.exif.ExifReader;
import eu.brisario.files.ExtensionFilter;
import eu.brisario.files.FileException;
import eu.brisario.commons.geo.GeoCircle;
import eu.brisario.commons.geo.GeoPoint;
import eu.brisario.commons.geo.GeoPosition;
import eu.brisario.util.HexUtils;
import eu.brisario.commons.util.LruMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The database is opened lazily: onCreate or onUpgrade runs on the first getReadableDatabase or
 * getWritableDatabase call, not in the constructor.
 */
public class ObjectStore extends SQLiteOpenHelper implements FolderStore, ParentFolderStore {

    private final static String TABLE_NAME = "objects";
    private final static String FOLDER_TABLE_NAME = "folders";
    private final static String GROUP_TABLE_NAME = "groups";
    private final static String GROUP_MEMBERS_TABLE_NAME = "group_members";
    private final static String FOF_TABLE_NAME = "friends_of_friends";
    /**
     * JPEG quality on the 0 to 100 scale of Bitmap.compress, used for every preview file written
     * by storePreview.
     */
    private final static int IMAGE_QUALITY = 80;
    /**
     * Fixed group ids seeded by createGroupTables; GROUP_FRIENDS is the group joined by folder
     * kinds 8 and 10.
     */
    private final static int GROUP_FRIENDS = 1;
    private final static int GROUP_SELF = 0;
    /**
     * TAG also names the SharedPreferences file through PREFS_NAME, so renaming it would leave the
     * stored object id counter behind and nextObjectId would restart from its "0" default.
     */
    private final static String TAG = "ReacherStoreSQLite";
    private final static String PREFS_NAME = TAG;
    private final static String OBJECT_ID_COUNTER = "objectIDCounter";
    private final Context context;
    private final List<Listener> listeners;
    /**
     * Only successfully decoded or generated previews enter this cache; storePreview without a
     * bitmap and removeObject evict the key. Wrapped with synchronizedMap so separate threads can
     * share it.
     */
    private final Map<ObjectRef, Bitmap> previewCache;
    /**
     * Per-ObjectRef locks: preview files are read under a read lock in readPreviewFile and in the
     * timestamp check of generatePreview, and written or deleted under a write lock taken in
     * storePreview.
     */
    private final ReadWriteLocks<ObjectRef> writeLocks;
    private final FolderCache pendingRequests;
    /**
     * Throttles remote sources per root URI: a failed access records the root, allowRequest then
     * gates later attempts to it, and a successful access forgets it.
     */
    private final RequestThrottle errorCache;
    /**
     * Receives this store itself; addListener queues keys here when no cached bitmap exists.
     */
    private final ObjectPreviewLoader previewLoader;
    private final File previewDirectory;
    /**
     * Bounds a preview is scaled to fit; the decode calls pass them swapped for images whose EXIF
     * orientation is 5 to 8.
     */
    private final int previewWidth = 512;
    private final int previewHeight = 384;
    /**
     * Fixed at construction; onCreate and the version-10 upgrade step create the optional tables
     * only when these are set.
     */
    private final boolean withGroups;
    private final boolean withFolders;
    /**
     * Counts row writes since the last resetChangeCount; volatile so readers on other threads see
     * the latest value.
     */
    private volatile int changeCount = 0;
    /**
     * Compiled on the first insert and reused; every call binds all 15 parameters, so no value
     * from a previous insert can stay bound.
     */
    private SQLiteStatement insertStatement = null;

    /**
     * The preview loader starts as soon as the store is built. stopPreviewLoader() stops it.
     */
    public ObjectStore(Context context, int storeVersion, boolean withGroups, boolean withFolders) {
        // The database file name is fixed; raising storeVersion makes SQLiteOpenHelper call
        // onUpgrade with the stored and the new version on the next open.
        super(context, "ObjectStore", null, storeVersion);
        // LRU capacity of 20 bitmaps, shared by getPreview, addListener and generatePreview.
        this.previewCache = Collections.synchronizedMap(new LruMap<ObjectRef, Bitmap>(20));
        this.writeLocks = new ReadWriteLocks<>();
        this.listeners = new ArrayList<>();
        this.pendingRequests = new FolderCache();
        this.errorCache = new RequestThrottle(60_000_000_000L);
        this.context = context;
        this.withGroups = withGroups;
        this.withFolders = withFolders;
        this.previewDirectory = context.getFilesDir();
        // The loader is created last and started right away, after every field it could reach
        // through this store has been set.
        this.previewLoader = new ObjectPreviewLoader(this);
        previewLoader.start();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Current layout: lapv and lopv default to 0 and parent_folders holds a serialized set;
        // the UNIQUE pair (node_id, object_id) allows one row per item.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, node_id BLOB NOT NULL, object_id BLOB NOT NULL, latitude REAL, longitude REAL, place TEXT, country TEXT, description_type TEXT, description BLOB, refresh_time INTEGER, data BLOB, modified_time INTEGER, publication_time INTEGER, position_time INTEGER, accuracy REAL, lapv INTEGER NOT NULL DEFAULT 0, lopv INTEGER NOT NULL DEFAULT 0, parent_folders BLOB, UNIQUE (node_id,object_id) );");
        // The index on data serves the lookups by exact data bytes in storePhotoRecord,
        // storeVideoRecord and setParentFolders.
        db.execSQL("CREATE INDEX " + TABLE_NAME + "_idx ON objects(data)");
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A fresh database starts the counter at a new ShortId; nextObjectId increments from
        // there.
        editor.putString(OBJECT_ID_COUNTER, new ShortId().asText()).apply();
        if (withFolders)
            createFoldersTable(db);
        if (withGroups) {
            createGroupTables(db);
            createFriendsTable(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step tests oldVersion <= n && newVersion >= n + 1, so an upgrade from 1 to 10 runs
        // every step in order and each step sees the schema the previous one left.
        if (oldVersion <= 1 && newVersion >= 2) {
            // The table is rebuilt: rows are copied into objects_new with modified_time set to
            // NULL, the old table is dropped and the new one renamed, keeping each _id.
            db.execSQL("CREATE TABLE objects_new (_id INTEGER PRIMARY KEY AUTOINCREMENT, node_id BLOB NOT NULL, object_id BLOB NOT NULL, latitude REAL, longitude REAL, place TEXT, country TEXT, description_type TEXT, description BLOB, rating REAL, refresh_time INTEGER, data BLOB, modified_time INTEGER, UNIQUE (node_id,object_id) );");
            db.execSQL("INSERT INTO objects_new SELECT _id, node_id, object_id, latitude, longitude, place, country, description_type, description, rating, refresh_time, data,  NULL  FROM objects;");
            db.execSQL("DROP TABLE IF EXISTS objects");
            db.execSQL("ALTER TABLE objects_new RENAME TO objects");
        }
        if (oldVersion <= 2 && newVersion >= 3) {
            // This rebuild drops the rating column and adds publication_time, position_time and
            // accuracy as NULL for every copied row.
            db.execSQL("CREATE TABLE objects_new (_id INTEGER PRIMARY KEY AUTOINCREMENT, node_id BLOB NOT NULL, object_id BLOB NOT NULL, latitude REAL, longitude REAL, place TEXT, country TEXT, description_type TEXT, description BLOB, refresh_time INTEGER, data BLOB, modified_time INTEGER, publication_time INTEGER, position_time INTEGER, accuracy REAL, UNIQUE (node_id,object_id) );");
            db.execSQL("INSERT INTO objects_new SELECT _id, node_id, object_id, latitude, longitude, place, country, description_type, description, refresh_time, data, modified_time,  NULL,  NULL,  NULL  FROM objects;");
            db.execSQL("DROP TABLE IF EXISTS objects");
            db.execSQL("ALTER TABLE objects_new RENAME TO objects");
        }
        if (oldVersion <= 3 && newVersion >= 4) {
            // Deleting every .jpg in the files directory clears stored previews; generatePreview
            // then treats them as outdated, because a missing file has lastModified 0, and
            // recreates them. listFiles returns null when the directory cannot be read.
            File previewDir = context.getFilesDir();
            File[] files = previewDir.listFiles(new ExtensionFilter(".jpg"));
            if (files != null) {
                for (File f : files)
                    f.delete();
            }
        }
        if (oldVersion <= 4 && newVersion >= 5) {
            // Existing rows get revision 0 in both columns, so storePreview accepts any
            // previewRevision of 1 or more for them.
            db.execSQL("ALTER TABLE objects ADD COLUMN lapv INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE objects ADD COLUMN lopv INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion <= 5 && newVersion >= 6) {
            File previewDir = context.getFilesDir();
            File[] files = previewDir.listFiles(new ExtensionFilter(".jpg"));
            if (files != null) {
                for (File f : files)
                    f.delete();
            }
        }
        if (oldVersion <= 6 && newVersion >= 7) {
            // Re-encodes every 'ph' description by parsing it with ZonedDate.read and writing
            // toBytes back; rows whose bytes fail to parse are skipped and keep their old bytes.
            Cursor cursor = db.query("objects", new String[]{"_id", "description"}, "description_type='ph'", null, null, null, null);
            RecordCursor recordCursor = new RecordCursor(cursor);
            int descriptionColumn = recordCursor.getColumnIndex("description");
            int idColumn = recordCursor.getColumnIndex("_id");
            while (recordCursor.moveToNext()) {
                ByteArrayInputStream bin = new ByteArrayInputStream(recordCursor.getBlob(descriptionColumn));
                DataInputStream din = new DataInputStream(bin);
                ZonedDate date;
                try {
                    date = ZonedDate.read(din);
                } catch (IOException e) {
                    try {
                        din.close();
                    } catch (IOException e1) {
                        // ignore
                    }
                    continue;
                } finally {
                    try {
                        din.close();
                    } catch (IOException e1) {
                        // ignore
                    }
                }
                ContentValues values = new ContentValues();
                values.put("description", date.toBytes());
                db.update("objects", values, "_id=" + recordCursor.getLong(idColumn), null);
            }
            recordCursor.close();
            // Same pass for 'vi' rows, using PlainDate for parsing and writing.
            Cursor cursor1 = db.query("objects", new String[]{"_id", "description"}, "description_type='vi'", null, null, null, null);
            recordCursor = new RecordCursor(cursor1);
            descriptionColumn = recordCursor.getColumnIndex("description");
            idColumn = recordCursor.getColumnIndex("_id");
            while (recordCursor.moveToNext()) {
                ByteArrayInputStream bin = new ByteArrayInputStream(recordCursor.getBlob(descriptionColumn));
                DataInputStream din = new DataInputStream(bin);
                PlainDate date;
                try {
                    date = PlainDate.read(din);
                } catch (IOException e) {
                    try {
                        din.close();
                    } catch (IOException e1) {
                        // ignore
                    }
                    continue;
                } finally {
                    try {
                        din.close();
                    } catch (IOException e1) {
                        // ignore
                    }
                }
                ContentValues values = new ContentValues();
                values.put("description", date.toBytes());
                db.update("objects", values, "_id=" + recordCursor.getLong(idColumn), null);
            }
            recordCursor.close();
        }
        if (oldVersion <= 7 && newVersion >= 8) {
            // Moves the counter from the object_id_counter table into SharedPreferences and then
            // drops the table; only its first row is read.
            Cursor cursor = db.rawQuery("SELECT object_id_counter FROM object_id_counter", null);
            cursor.moveToFirst();
            ShortId counter = new ShortId(cursor.getBlob(0));
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(OBJECT_ID_COUNTER, counter.asText()).apply();
            db.execSQL("DROP TABLE IF EXISTS object_id_counter");
        }
        if (oldVersion <= 8 && newVersion >= 9) {
            RecordCursor objects = new RecordCursor(db.query("objects", new String[]{"_id", "data"}, "data IS NOT NULL", null, null, null, null));
            int idColumn = objects.getColumnIndex("_id");
            while (objects.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("data", Uri.fromFile(new File(new String(objects.getData()))).toString().getBytes());
                db.update("objects", values, "_id=" + objects.getLong(idColumn), null);
            }
            objects.close();
        }
        if (oldVersion <= 9 && newVersion >= 10) {
            // The new column starts NULL for all rows, meaning no folder membership yet.
            db.execSQL("ALTER TABLE objects ADD COLUMN parent_folders BLOB");
            if (withFolders)
                createFoldersTable(db);
        }
    }

    @Override
    public void stopPreviewLoader() {
        previewLoader.stop();
    }

    @Override
    public int getChangeCount() {
        return changeCount;
    }

    /**
     * The count is the number of row changes since the last reset, as reported by getChangeCount.
     */
    @Override
    public void resetChangeCount() {
        changeCount = 0;
    }

    private void createFoldersTable(SQLiteDatabase db) {
        // parent_folders, sub_folders and files hold sets of URI strings serialized with
        // ObjectSerializer; folder_uri holds the bytes of the URI string and must be unique.
        db.execSQL("CREATE TABLE " + FOLDER_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, folder_uri BLOB NOT NULL, folder_name TEXT, parent_folders BLOB, sub_folders BLOB, files BLOB, UNIQUE (folder_uri) );");
    }

    public RecordCursor queryByGroup(int groupId) {
        // Returns full rows of objects that have a membership row in groupId; the UNIQUE
        // constraint on group_members keeps each object at most once for one group.
        String query = "SELECT objects.* FROM objects INNER JOIN group_members ON objects.node_id=group_members.node_id AND objects.object_id=group_members.object_id AND group_members.group_id=" + groupId;
        return new RecordCursor(getReadableDatabase().rawQuery(query, null));
    }

    public RecordCursor queryFriendsOfFriends() {
        // Full rows of objects listed in friends_of_friends; an object listed with several
        // node_id_friend values appears once per listing.
        String query = "SELECT objects.* FROM objects INNER JOIN friends_of_friends ON objects.node_id=friends_of_friends.node_id AND objects.object_id=friends_of_friends.object_id";
        return new RecordCursor(getReadableDatabase().rawQuery(query, null));
    }

    public RecordCursor queryGroupByType(int groupId, short type) {
        // The join matches group_members on node_id only, so the result holds every object of the
        // given type from any node with a member row in the group, returning just the key columns.
        String query = "SELECT objects._id,objects.node_id,objects.object_id FROM objects INNER JOIN group_members ON objects.node_id=group_members.node_id AND group_members.group_id=" + groupId + " WHERE objects.description_type='" + typeCode(type) + "'";
        return new RecordCursor(getReadableDatabase().rawQuery(query, null));
    }

    public RecordCursor queryPublicWithoutGroup() {
        // EXCEPT removes 'co' rows that have a membership row in any group and also collapses
        // identical rows into one.
        String query = "SELECT objects.* FROM objects WHERE description_type='co' EXCEPT SELECT objects.* FROM objects INNER JOIN group_members ON objects.node_id=group_members.node_id AND objects.object_id=group_members.object_id";
        return new RecordCursor(getReadableDatabase().rawQuery(query, null));
    }

    public RecordCursor queryByNodeAndObject(ObjectId nodeId, ShortId objectId) {
        // asText() output is placed inside X'...' blob literals, so it has to be the hex text of
        // the id bytes for the comparison to match.
        return new RecordCursor(getReadableDatabase().
                query(TABLE_NAME, null, "node_id=X'" + nodeId.asText() + "' AND object_id=X'" + objectId.asText() + "'", null, null, null, null));
    }

    public RecordCursor queryByKey(ObjectRef key) {
        return queryByNodeAndObject(key.getObjectId(), key.getItemId());
    }

    /**
     * The summary columns leave out data, place and country.
     */
    public RecordCursor queryAllSummaries() {
        return new RecordCursor(getReadableDatabase().
                query(TABLE_NAME, new String[]{"_id", "node_id", "object_id", "latitude", "longitude", "description_type", "description", "refresh_time", "modified_time"},
                        null, null, null, null, null));
    }

    public RecordCursor queryByNode(ObjectId nodeId) {
        // Only five columns are returned, among them data and refresh_time.
        return new RecordCursor(getReadableDatabase().
                query(TABLE_NAME, new String[]{"node_id", "object_id", "description_type", "data", "refresh_time"}, "node_id=X'" + nodeId.asText() + "'", null, null, null, null));
    }

    public RecordCursor queryByNodeAndType(ObjectId node, short type) {
        return new RecordCursor(getReadableDatabase().
                query(TABLE_NAME, null, "node_id=X'" + node.asText() + "' AND description_type='" + typeCode(type) + "'", null, null, null, null));
    }

    public RecordCursor queryByType(short type) {
        return new RecordCursor(getReadableDatabase().
                query(TABLE_NAME, null, "description_type='" + typeCode(type) + "'", null, null, null, null));
    }

    public RecordCursor queryMissingLocation(int maxRows) {
        // Rows with coordinates but no place or country, at most maxRows; once updateLocationNames
        // fills both columns a row drops out of this result.
        return new RecordCursor(getReadableDatabase().
                query(TABLE_NAME, new String[]{"node_id", "object_id", "latitude", "longitude"}, "(place IS NULL OR country IS NULL) AND latitude IS NOT NULL AND longitude IS NOT NULL",
                        null, null, null, null, Integer.toString(maxRows)));
    }

    // only objects with a position; ownMarkersOnly orders the result by longitude
    public RecordCursor queryMatchingWithOptions(FolderInfo folder, boolean ownMarkersOnly) {
        // Summary columns without data; only case 1 selects data as well, alongside its data-based
        // SQL prefilter.
        String[] fields = new String[]{"_id", "node_id", "object_id", "latitude", "longitude", "description_type", "description", "refresh_time", "modified_time"};
        String all = "latitude IS NOT NULL AND longitude IS NOT NULL";
        Calendar cal;
        switch (folder.getKind()) {
            case 1: {
                String path = (String) folder.getPayload();
                String where;
                CursorFilter postFilter;
                // Paths starting with gdrive are matched in SQL only by the gdrive scheme prefix
                // and narrowed by FolderFilter, given this store; other paths are matched by their
                // own prefix and narrowed by PathFilter. LIKE compares HEX(data) with the hex of
                // the prefix because data is a BLOB, e.g. "gdrive" becomes 676472697665%.
                if (path.startsWith("gdrive")) {
                    where = "latitude IS NOT NULL AND longitude IS NOT NULL AND HEX(data) LIKE '" + HexUtils.toHex("gdrive".getBytes()) + "%'";
                    postFilter = new FolderFilter(this, path);
                } else {
                    where = "latitude IS NOT NULL AND longitude IS NOT NULL AND HEX(data) LIKE '" + HexUtils.toHex(path.getBytes()) + "%'";
                    postFilter = new PathFilter(path);
                }
                RecordCursor cursor = queryObjectsBy(new String[]{"_id", "node_id", "object_id", "latitude", "longitude", "description_type", "description", "refresh_time", "data", "modified_time"}, where, ownMarkersOnly);
                return new FilteredCursor(cursor, postFilter);
            }

            // The payload is the SQL fragment built by listPlaceFolders for kind 2 or by
            // listCountryFolders for kind 3, appended to the coordinate condition.
            case 2:
                return queryObjectsBy(fields, "latitude IS NOT NULL AND longitude IS NOT NULL AND " + folder.getPayload(), ownMarkersOnly);

            case 3:
                return queryObjectsBy(fields, "latitude IS NOT NULL AND longitude IS NOT NULL AND " + folder.getPayload(), ownMarkersOnly);

            // Consecutive items of the same node share one IN list: (A,x),(A,y),(B,z) append " AND
            // (node_id=X'A' AND object_id IN (X'x',X'y') OR node_id=X'B' AND object_id IN
            // (X'z'))". AND binds tighter than OR, so each node pairs only with its own ids. With
            // no items nothing is appended and every positioned row matches.
            case 5: {
                ObjectId node = null;
                for (ObjectRef key : folder.getItems()) {
                    if (node == null) {
                        all += " AND (node_id=X'" + key.getObjectId().asText() + "' AND object_id IN (";
                        node = key.getObjectId();
                    } else if (!node.equals(key.getObjectId())) {
                        all += ") OR node_id=X'" + key.getObjectId().asText() + "' AND object_id IN (";
                        node = key.getObjectId();
                    } else {
                        all += ",";
                    }
                    all += "X'" + key.getItemId().asText() + "'";
                }
                if (node != null)
                    all += "))";
                return queryObjectsBy(fields, all, ownMarkersOnly);
            }

            // All listed ids belong to the single node taken from getThumbnail(); getPreviews()
            // supplies the object ids.
            case 6: {
                String where = "latitude IS NOT NULL AND longitude IS NOT NULL AND node_id=X'" + folder.getThumbnail().asText() + "' AND object_id IN (";
                boolean first = true;
                for (ShortId itemId : folder.getPreviews()) {
                    if (!first)
                        where += ",";
                    where += "X'" + itemId.asText() + "'";
                    first = false;
                }
                where += ")";
                return queryObjectsBy(fields, where, ownMarkersOnly);
            }

            // The payload is the decimal string recentFolders stores for kind 7; it is parsed and
            // passed with the current time to ClosedTimeRangeFilter, which is applied to the rows
            // after the SQL query.
            case 7:
                return new FilteredCursor(queryObjectsBy(fields, "latitude IS NOT NULL AND longitude IS NOT NULL", ownMarkersOnly),
                        new ClosedTimeRangeFilter(Long.valueOf((String) folder.getPayload()), System.currentTimeMillis(), TimeZone.getDefault()));

            // Kinds 8 and 9 ignore ownMarkersOnly, do not require coordinates, always sort by
            // longitude and return only five key and position columns.
            case 8:
                return queryFriendsByLongitude();

            case 9:
                return queryPublicWithoutGroupByLongitude();

            // Half-open range from the payload date to the same time one day later, in the default
            // time zone; Calendar rolls months and years over, so a payload on the last day of a
            // month ends on the first of the next.
            case 14:
                cal = new GregorianCalendar();
                cal.setTime((Date) folder.getPayload());
                cal.add(Calendar.DAY_OF_MONTH, 1);
                return new FilteredCursor(queryObjectsBy(fields, "latitude IS NOT NULL AND longitude IS NOT NULL", ownMarkersOnly),
                        new HalfOpenTimeRangeFilter(((Date) folder.getPayload()).getTime(), cal.getTimeInMillis(), TimeZone.getDefault()));

            case 15:
                cal = new GregorianCalendar();
                cal.setTime((Date) folder.getPayload());
                // Adding 1 to WEEK_OF_MONTH moves the calendar forward 7 days, giving a one-week
                // range.
                cal.add(Calendar.WEEK_OF_MONTH, 1);
                return new FilteredCursor(queryObjectsBy(fields, "latitude IS NOT NULL AND longitude IS NOT NULL", ownMarkersOnly),
                        new HalfOpenTimeRangeFilter(((Date) folder.getPayload()).getTime(), cal.getTimeInMillis(), TimeZone.getDefault()));

            case 16:
                cal = new GregorianCalendar();
                cal.setTime((Date) folder.getPayload());
                // One-month range; Calendar clamps the day, so a payload on day 31 ends on the
                // last day of a shorter following month.
                cal.add(Calendar.MONTH, 1);
                return new FilteredCursor(queryObjectsBy(fields, "latitude IS NOT NULL AND longitude IS NOT NULL", ownMarkersOnly),
                        new HalfOpenTimeRangeFilter(((Date) folder.getPayload()).getTime(), cal.getTimeInMillis(), TimeZone.getDefault()));

            case 17:
                cal = new GregorianCalendar();
                cal.setTime((Date) folder.getPayload());
                // One-year range from the payload date.
                cal.add(Calendar.YEAR, 1);
                return new FilteredCursor(queryObjectsBy(fields, "latitude IS NOT NULL AND longitude IS NOT NULL", ownMarkersOnly),
                        new HalfOpenTimeRangeFilter(((Date) folder.getPayload()).getTime(), cal.getTimeInMillis(), TimeZone.getDefault()));

            // The payload is the GeoCircle built by nearbyFolders; the distance is checked per row
            // after the query.
            case 18:
                return new FilteredCursor(queryObjectsBy(fields, "latitude IS NOT NULL AND longitude IS NOT NULL", ownMarkersOnly),
                        new RadiusFilter((GeoCircle) folder.getPayload()));

            // The range runs from getHigh() to getLow() inclusive: the +1 turns the half-open
            // filter's exclusive end into an inclusive one, e.g. 100 and 200 keep times 100
            // through 200.
            case 20: {
                CacheKey key = (CacheKey) folder.getPayload();
                long high = key.getHigh();
                long low = key.getLow();
                return new FilteredCursor(queryObjectsBy(fields, "latitude IS NOT NULL AND longitude IS NOT NULL", ownMarkersOnly),
                        new HalfOpenTimeRangeFilter(high, low + 1, TimeZone.getDefault()));
            }

            // The payload is a row limit N. The N most recently modified positioned rows are
            // picked in SQL first; sorting by longitude in SQL would change which rows the LIMIT
            // keeps, so ownMarkersOnly reorders those N rows in memory with SortedCursor instead.
            case 21: {
                RecordCursor cursor = new RecordCursor(getReadableDatabase().
                        query(TABLE_NAME, fields, "latitude IS NOT NULL AND longitude IS NOT NULL", null, null, null,
                                "modified_time DESC", Integer.toString((Integer) folder.getPayload())));
                if (ownMarkersOnly) {
                    SortedCursor sorted = new SortedCursor(cursor);
                    cursor = sorted;
                    sorted.sortBy(new LongitudeSortKey());
                }
                return cursor;
            }

            // Any other kind, including kind 0 from allObjectsFolder, returns every positioned
            // row.
            default:
                return queryObjectsBy(fields, "latitude IS NOT NULL AND longitude IS NOT NULL", ownMarkersOnly);
        }
    }

    /**
     * filterMode selects the positioned-rows variant without longitude sorting; otherwise rows are
     * chosen without any coordinate condition.
     */
    public RecordCursor queryObjects(FolderInfo folder, boolean filterMode) {
        if (filterMode)
            return queryMatchingWithOptions(folder, false);
        else
            return queryByCriteria(folder);
    }

    /**
     * Counterpart of queryMatchingWithOptions without the coordinate condition, except kind 18,
     * which needs positions to measure the radius.
     */
    public RecordCursor queryByCriteria(FolderInfo folder) {
        String[] fields = new String[]{"_id", "node_id", "object_id", "latitude", "longitude", "description_type", "description", "refresh_time", "modified_time"};
        switch (folder.getKind()) {
            case 1: {
                String path = (String) folder.getPayload();
                String all;
                CursorFilter postFilter;
                // Same prefix matching on HEX(data) and the same post-filters as kind 1 in
                // queryMatchingWithOptions, over all rows.
                if (path.startsWith("gdrive")) {
                    all = "HEX(data) LIKE '" + HexUtils.toHex("gdrive".getBytes()) + "%'";
                    postFilter = new FolderFilter(this, path);
                } else {
                    all = "HEX(data) LIKE '" + HexUtils.toHex(path.getBytes()) + "%'";
                    postFilter = new PathFilter(path);
                }
                RecordCursor cursor = new RecordCursor(getReadableDatabase().
                        query(TABLE_NAME, new String[]{"_id", "node_id", "object_id", "latitude", "longitude", "description_type", "description", "refresh_time", "data", "modified_time"},
                                all, null, null, null, null));
                return new FilteredCursor(cursor, postFilter);
            }

            // The payload serves as the entire WHERE clause.
            case 2:
            case 3:
                return new RecordCursor(getReadableDatabase().
                        query(TABLE_NAME, fields, (String) folder.getPayload(), null, null, null, null));

            // Builds the same grouped node and IN-list condition as queryMatchingWithOptions,
            // without the leading AND and outer parentheses; e.g. (A,x),(B,z) gives node_id=X'A'
            // AND object_id IN (X'x') OR node_id=X'B' AND object_id IN (X'z').
            case 5: {
                ObjectId node = null;
                String items = "";
                for (ObjectRef key : folder.getItems()) {
                    if (node == null) {
                        items = "node_id=X'" + key.getObjectId().asText() + "' AND object_id IN (";
                        node = key.getObjectId();
                    } else if (!node.equals(key.getObjectId())) {
                        items += ") OR node_id=X'" + key.getObjectId().asText() + "' AND object_id IN (";
                        node = key.getObjectId();
                    } else {
                        items += ",";
                    }
                    items += "X'" + key.getItemId().asText() + "'";
                }
                // The closing parenthesis is added only when at least one item opened an IN list.
                if (!items.isEmpty())
                    items += ")";
                return new RecordCursor(getReadableDatabase().
                        query(TABLE_NAME, fields, items, null, null, null, null));
            }

            case 6: {
                String where = "node_id=X'" + folder.getThumbnail().asText() + "' AND object_id IN (";
                boolean first = true;
                for (ShortId itemId : folder.getPreviews()) {
                    if (!first)
                        where += ",";
                    where += "X'" + itemId.asText() + "'";
                    first = false;
                }
                where += ")";
                return new RecordCursor(getReadableDatabase().
                        query(TABLE_NAME, fields, where, null, null, null, null));
            }

            case 7:
                return new FilteredCursor(new RecordCursor(getReadableDatabase().
                        query(TABLE_NAME, fields, null, null, null, null, null)),
                        new ClosedTimeRangeFilter(Long.valueOf((String) folder.getPayload()), System.currentTimeMillis(), TimeZone.getDefault()));

            case 8:
                return queryByGroup(GROUP_FRIENDS);

            case 9:
                return queryPublicWithoutGroup();

            // Objects with type code 3 from nodes in the friends group, key columns only.
            case 10:
                return queryGroupByType(GROUP_FRIENDS, (short) 3);

            // The payload is a decimal type number such as "3", mapped to its column code by
            // typeCode.
            case 11:
                return queryByType(Short.parseShort((String) folder.getPayload()));

            case 12:
                return queryFriendsOfFriends();

            // The payload is node id text, turned into an ObjectId; only type 3 rows of that node
            // are returned.
            case 13:
                return queryByNodeAndType(new ObjectId((String) folder.getPayload()), (short) 3);

            case 14:
            case 15:
            case 16:
            // The four date kinds share one unfiltered cursor; the inner switch only picks the
            // calendar field that sets the range length, with WEEK_OF_YEAR adding 7 days.
            case 17: {
                RecordCursor cursor = new RecordCursor(getReadableDatabase().
                        query(TABLE_NAME, fields, null, null, null, null, null));
                Calendar cal = new GregorianCalendar();
                cal.setTime((Date) folder.getPayload());
                switch (folder.getKind()) {
                    case 14:
                        cal.add(Calendar.DAY_OF_MONTH, 1);
                        break;
                    case 15:
                        cal.add(Calendar.WEEK_OF_YEAR, 1);
                        break;
                    case 16:
                        cal.add(Calendar.MONTH, 1);
                        break;
                    case 17:
                        cal.add(Calendar.YEAR, 1);
                        break;
                }
                return new FilteredCursor(cursor, new HalfOpenTimeRangeFilter(((Date) folder.getPayload()).getTime(), cal.getTimeInMillis(), TimeZone.getDefault()));
            }

            // Uses queryObjectsBy without sorting, so only positioned rows reach RadiusFilter.
            case 18:
                return new FilteredCursor(queryObjectsBy(fields, "latitude IS NOT NULL AND longitude IS NOT NULL", false),
                        new RadiusFilter((GeoCircle) folder.getPayload()));

            // Same inclusive getHigh() to getLow() range as in queryMatchingWithOptions, applied
            // to all rows.
            case 20: {
                RecordCursor cursor = new RecordCursor(getReadableDatabase().
                        query(TABLE_NAME, fields, null, null, null, null, null));
                CacheKey key = (CacheKey) folder.getPayload();
                long high = key.getHigh();
                long low = key.getLow();
                return new FilteredCursor(cursor, new HalfOpenTimeRangeFilter(high, low + 1, TimeZone.getDefault()));
            }

            // The newest N rows by modified_time, N taken from the Integer payload.
            case 21:
                return new RecordCursor(getReadableDatabase().
                        query(TABLE_NAME, fields, null, null, null, null, "modified_time DESC", Integer.toString((Integer) folder.getPayload())));

            // Summary columns of every row.
            default:
                return queryAllSummaries();
        }
    }

    // inserts the item or updates its row and notifies the listeners

    public void storeObject(ObjectId nodeId, ItemState item, long refreshTime) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        RecordCursor cursor = null;
        boolean updated = false;
        boolean added = false;
        try {
            // At most one row matches, because (node_id, object_id) is unique.
            cursor = new RecordCursor(db.query(TABLE_NAME, null, "node_id=X'" + nodeId.asText() + "' AND object_id=X'" + item.getId().asText() + "'", null, null, null, null));
            if (cursor.moveToFirst()) {
                // updated stays false when the stored row is newer or nothing changed, so no
                // listener is told.
                updated = updateObjectRow(cursor, item, refreshTime);
            } else {
                // Rows created here have no data URI and lopv 0.
                insertObjectRow(nodeId, item, refreshTime, null, 0);
                added = true;
            }
            // An SQLException is logged and swallowed; updated and added are set only after their
            // calls return, so a failed write notifies nobody and the transaction rolls back.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d(TAG, "Problem adding/updating object.", e);
        } finally {
            if (cursor != null)
                cursor.close();
            db.endTransaction();
        }
        // Listeners run after endTransaction, so they see the committed row.
        if (updated) {
            for (Listener listener : listeners) {
                listener.onUpdated(nodeId, item.getId());
            }
        } else if (added) {
            for (Listener listener : listeners) {
                listener.onAdded(nodeId, item.getId());
            }
        }
    }

    /**
     * A preview is written only when the row exists and its stored `lopv` is below
     * `previewRevision`. A preview for an older or equal revision is dropped without error.
     */
    public void storePreview(ObjectId nodeId, ShortId objectId, Object result, int previewRevision) throws IOException {
        Bitmap bitmap = null;
        ObjectRef key = new ObjectRef(nodeId, objectId);
        // A return inside the try still runs finally, which ends the transaction without marking
        // it successful; nothing was written at that point, so the row is unaffected.
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        RecordCursor cursor = null;
        long primary;
        try {
            cursor = queryByKey(key);
            if (cursor.moveToFirst()) {
                if (cursor.getPreviewRevision() < previewRevision) {
                    // On success the write lock stays held past this block and is released only
                    // after the file is written or deleted below; a refused lock aborts with
                    // IOException.
                    if (!writeLocks.requestWriteLock(key))
                        throw new IOException("Write lock request failed.");
                    else
                        primary = cursor.getLong(cursor.getColumnIndex("_id"));
                } else {
                    return;
                }
            } else {
                return;
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw new IOException("Preview not stored.", e);
        } finally {
            db.endTransaction();
            if (cursor != null)
                cursor.close();
        }

        // Only a Bitmap result is used, scaled to fit 512x384; any other result, including null,
        // takes the else branch below.
        if (result instanceof Bitmap)
            bitmap = BitmapUtils.scaleToFit((Bitmap) result, previewWidth, previewHeight);

        if (bitmap != null) {
            OutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(previewFile(nodeId, objectId)));
                bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, out);
            } finally {
                // Released in finally, so a failing compress or stream still frees the key; close
                // errors then propagate as IOException.
                writeLocks.releaseWriteLock(key);
                if (out != null)
                    out.close();
            }
            // lopv is raised only after the file was written, so a later call with the same
            // revision is dropped by the check above; if the write threw, lopv stays unchanged and
            // a retry with this revision is accepted.
            ContentValues values = new ContentValues();
            values.put("lopv", previewRevision);
            // The cache is not updated here; generatePreview puts the new bitmap after this call
            // returns.
            getWritableDatabase().update(TABLE_NAME, values, "_id=" + primary, null);
        } else {
            // Deletes the stored preview and evicts the cached bitmap, leaving lopv unchanged.
            previewFile(nodeId, objectId).delete();
            previewCache.remove(key);
            writeLocks.releaseWriteLock(key);
        }
    }

    /**
     * Order: cache, then with force false the stored file; with force true a fresh generation
     * first, falling back to the stored file when generation yields nothing because the source is
     * not newer, cannot be reached or cannot be decoded. File reads and generation run on the
     * calling thread.
     */
    public Bitmap getPreview(ObjectRef key, boolean force) {
        Bitmap bitmap = previewCache.get(key);
        if (bitmap == null) {
            if (!force) {
                bitmap = readPreviewFile(key);
            } else {
                bitmap = generatePreview(key);
                if (bitmap == null)
                    bitmap = readPreviewFile(key);
            }
        }
        return bitmap;
    }

    @Override
    public void addListener(ObjectRef key, ChangeListener listener) {
        // On a cache hit the listener is called at once on the caller's thread; otherwise the key
        // and listener wait in the loader's queue.
        Bitmap bitmap = previewCache.get(key);
        if (bitmap != null) {
            listener.onChanged(key, bitmap);
        } else {
            previewLoader.enqueue(key, listener);
        }
    }

    Bitmap readPreviewFile(ObjectRef key) {
        Bitmap bitmap = null;
        // A refused read lock returns null without touching the file.
        if (writeLocks.requestReadLock(key)) {
            File destFile = previewFile(key.getObjectId(), key.getItemId());

            try {
                // Any exception, such as a missing file, yields null; only decoded bitmaps are
                // cached.
                bitmap = BitmapUtils.decodeFile(destFile);
            } catch (Exception e) {
                bitmap = null;
            }
            if (bitmap != null)
                previewCache.put(key, bitmap);
            writeLocks.releaseReadLock(key);
        }
        return bitmap;
    }

    // creates a new preview if the source is newer than the stored preview file

    Bitmap generatePreview(ObjectRef primaryKey) {
        Bitmap bitmap = null;
        // The cursor is closed on both branches below.
        RecordCursor cursor = queryByKey(primaryKey);
        // The lock is requested only when the row exists; a row whose read lock is refused returns
        // null.
        if (cursor.moveToFirst() && writeLocks.requestReadLock(primaryKey)) {
            File destFile = previewFile(primaryKey.getObjectId(), primaryKey.getItemId());
            android.support.v4.provider.DocumentFile dFile = null;
            DocumentFile drvFile = null;
            Uri sourceUri = null;
            // data holds the URI string bytes; a null data column or an unknown scheme leaves both
            // handles null, so outdated stays false and nothing is generated.
            byte[] data = cursor.getData();
            if (data != null) {
                sourceUri = Uri.parse(new String(data));
                String scheme = sourceUri.getScheme();
                // file and content URIs go through the support DocumentFile, the listed remote
                // schemes through FileOps, where an IOException leaves drvFile null.
                if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                    dFile = android.support.v4.provider.DocumentFile.fromFile(new File(sourceUri.getPath()));
                } else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                    dFile = android.support.v4.provider.DocumentFile.fromSingleUri(context, sourceUri);
                } else if (scheme.equals("dbx") || scheme.equals("smb") || scheme.equals("gdrive") || scheme.equals("onedrv") || scheme.equals("ftp")) {
                    try {
                        drvFile = FileOps.forUri(context, sourceUri);
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
            boolean outdated = false;
            if (dFile != null) {
                // Outdated when the preview file is not newer than the source. File.lastModified
                // returns 0 for a missing file, so a first preview is generated whenever the
                // source reports a positive time; e.g. preview 0 and source 1000 give true.
                outdated = destFile.lastModified() <= dFile.lastModified();
            } else if (drvFile != null) {
                String folderPath = drvFile.getRootUri();
                // A root that failed recently is not contacted, and the existing preview is
                // treated as current.
                if (!errorCache.allowRequest(folderPath)) {
                    outdated = false;
                } else {
                    try {
                        outdated = destFile.lastModified() <= drvFile.getLastModified();
                        // A successful timestamp read clears the root's failure record; a failed
                        // one records it.
                        if (folderPath != null)
                            errorCache.forget(folderPath);
                    } catch (IOException e) {
                        if (folderPath != null)
                            errorCache.recordRequest(folderPath);
                        outdated = false;
                    }
                }
            }
            // Released before the slow decode and before storePreview, called below, requests the
            // write lock on the same key.
            writeLocks.releaseReadLock(primaryKey);
            if (outdated) {
                int type = cursor.getDescriptionType();
                switch (type) {
                    // rotation starts at 1, the EXIF value for no rotation; dbx, gdrive and onedrv
                    // sources skip the EXIF read and keep that value.
                    case 3: {
                        Integer rotation = 1;
                        String scheme = sourceUri.getScheme();
                        if (!scheme.equals("dbx") && !scheme.equals("gdrive") && !scheme.equals("onedrv")) {
                            InputStream in;
                            // smb and ftp sources are opened through drvFile with the same
                            // throttling as the timestamp check; break leaves bitmap null, so no
                            // preview is stored.
                            if (scheme.equals("smb") || scheme.equals("ftp")) {
                                String folderPath = drvFile.getRootUri();
                                if (!errorCache.allowRequest(folderPath))
                                    break; // no image data can be decoded
                                try {
                                    in = new BufferedInputStream(drvFile.openInputStream());
                                } catch (IOException e) {
                                    if (folderPath != null)
                                        errorCache.recordRequest(folderPath);
                                    break; // no image data can be decoded
                                }
                                if (folderPath != null)
                                    errorCache.forget(folderPath);
                            } else {
                                // ContentResolver.openInputStream handles both content and file
                                // URIs here.
                                try {
                                    in = new BufferedInputStream(context.getContentResolver().openInputStream(sourceUri));
                                } catch (FileNotFoundException | IllegalArgumentException | SecurityException e) {
                                    break; // no image data can be decoded
                                }
                            }
                            try {
                                rotation = ExifReader.readOrientation(in);
                                // Null or out-of-range values fall back to 1, since EXIF
                                // orientation is defined only for 1 to 8.
                                if (rotation == null || rotation < 1 || rotation > 8)
                                    rotation = 1;
                            } catch (IOException e) {
                                rotation = 1;
                            }
                            try {
                                // This stream was read only for the orientation; the image is
                                // decoded below from a second open.
                                in.close();
                            } catch (IOException e) {
                                // do nothing
                            }
                        }
                        // rotation of extracted bitmap is performed before stored
                        if (scheme.equals("dbx")) {
                            bitmap = ObjectPreviewHelper.loadDropboxThumbnail(sourceUri, ThumbnailSize.W640H480);
                        } else if (scheme.equals("smb") || scheme.equals("ftp")) {
                            // EXIF orientations 5 to 8 exchange width and height, so the decode
                            // bounds are passed swapped to match the turn rotateBitmap applies
                            // afterwards.
                            if (rotation >= 5) {
                                bitmap = BitmapUtils.decodeScaled(drvFile, previewHeight, previewWidth);
                            } else {
                                bitmap = BitmapUtils.decodeScaled(drvFile, previewWidth, previewHeight);
                            }
                        } else if (scheme.equals("gdrive")) {
                            bitmap = ObjectPreviewHelper.loadDrivePreview(context, sourceUri);
                        } else if (scheme.equals("onedrv")) {
                            bitmap = ObjectPreviewHelper.loadOneDrivePreview(sourceUri, "large");
                        } else {
                            // The file descriptor is opened read-only; a FileNotFoundException
                            // leaves bitmap null.
                            ParcelFileDescriptor fileDescriptor;
                            try {
                                fileDescriptor = context.getContentResolver().openFileDescriptor(sourceUri, "r");
                            } catch (FileNotFoundException e) {
                                break;
                            }

                            if (rotation >= 5) {
                                bitmap = BitmapUtils.decodeScaled(fileDescriptor.getFileDescriptor(), previewHeight, previewWidth);
                            } else {
                                bitmap = BitmapUtils.decodeScaled(fileDescriptor.getFileDescriptor(), previewWidth, previewHeight);
                            }
                            try {
                                fileDescriptor.close();
                            } catch (IOException e) {
                                // nothing to do
                            }
                        }
                        if (bitmap != null) {
                            // Applies the EXIF rotation to whatever source produced the bitmap;
                            // for sources that skipped the EXIF read the value is still 1.
                            bitmap = BitmapUtils.rotateBitmap(bitmap, rotation);
                        }
                        break;
                    }
                    // Frame extraction depends on the scheme; the frame from getFrameAtTime() is
                    // not scaled here, because storePreview scales any bitmap to fit the preview
                    // bounds.
                    case 5: {
                        String scheme = sourceUri.getScheme();
                        if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(context, sourceUri);
                                bitmap = retriever.getFrameAtTime();
                            } catch (IllegalArgumentException | SecurityException e) {
                                bitmap = null;
                                Log.d(TAG, e.getLocalizedMessage());
                                break; // no image data can be decoded
                            } finally {
                                try {
                                    retriever.release();
                                } catch (IOException e) {
                                    // nothing to do
                                }
                            }
                        } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                            File file = new File(sourceUri.getPath());
                            bitmap = FileUtils.getVideoThumbnail(context, file, previewWidth, previewHeight);
                        } else if (scheme.equals("dbx")) {
                            bitmap = ObjectPreviewHelper.loadDropboxThumbnail(sourceUri, ThumbnailSize.W640H480);
                        } else if (scheme.equals("onedrv")) {
                            bitmap = ObjectPreviewHelper.loadOneDrivePreview(sourceUri, "large");
                        } else if (scheme.equals("gdrive")) {
                            bitmap = ObjectPreviewHelper.loadDrivePreview(context, sourceUri);
                        } else if ((scheme.equals("ftp") || scheme.equals("smb")) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(new CachingDataSource(context, sourceUri, 1048576, null));
                                bitmap = retriever.getFrameAtTime();
                            } catch (IOException | RuntimeException e) {
                                bitmap = null;
                                Log.d(TAG, e.getLocalizedMessage());
                                break; // no image data can be decoded
                            } finally {
                                try {
                                    retriever.release();
                                } catch (IOException e) {
                                    // nothing to do
                                }
                            }
                        }
                        break;
                    }
                }
            }
            // storePreview runs with revision + 1 before the row's revision is raised. Its `lopv <
            // previewRevision` check therefore passes for this new preview.
            if (bitmap != null) {
                // The record comes from the still-open cursor and holds the revision from before
                // this call, e.g. 2, so storePreview receives 3.
                ItemState item = cursor.getRecord();
                try {
                    storePreview(primaryKey.getObjectId(), primaryKey.getItemId(), bitmap, item.getRevision() + 1);
                } catch (IOException e) {
                    Log.d(TAG, "Error storing object preview.", e);
                }
                // The new revision 3 and the current timestamp make updateObjectRow see a newer
                // record, so it writes lapv 3 to match lopv 3 and listeners get onUpdated; this
                // happens even when storePreview failed and was only logged.
                item.setRevision(item.getRevision() + 1);
                item.setTimestamp(System.currentTimeMillis());
                storeObject(primaryKey.getObjectId(), item, System.currentTimeMillis());
                // Cached after the row update, so getPreview and addListener return the new
                // bitmap.
                previewCache.put(primaryKey, bitmap);
            }
            cursor.close();
        } else {
            cursor.close();
        }
        return bitmap;
    }

    @Override
    public void removeObject(ObjectRef primaryKey) {
        // The preview file and cache entry go first, then folder membership, then the row.
        // removeFromFolders opens a nested transaction on the same database, and a nested
        // transaction that is not marked successful makes the outer one roll back too.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            previewFile(primaryKey.getObjectId(), primaryKey.getItemId()).delete();
            previewCache.remove(primaryKey);
            RecordCursor cursor = queryByKey(primaryKey);
            if (cursor.moveToFirst()) {
                Set<String> folders = cursor.getParentFolders();
                // Folder cleanup needs both the parent_folders set and the data URI listed in
                // those folders' files.
                if (folders != null) {
                    byte[] data = cursor.getData();
                    if (data != null) {
                        String dataURI = new String(data);
                        removeFromFolders(dataURI, folders);
                    }
                }
            }
            cursor.close();
            db.delete(TABLE_NAME, "node_id=X'" + primaryKey.getObjectId().asText() + "' AND object_id=X'" + primaryKey.getItemId().asText() + "'", null);
            // Counted even when no row matched the key.
            changeCount++;
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d(TAG, "Remove object problem.", e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void updateLocationNames(ObjectId nodeId, ShortId objectId, String place, String country) {
        // Runs without a transaction or listener notification; changeCount rises even when no row
        // matched.
        ContentValues values = new ContentValues();
        values.put("place", place);
        values.put("country", country);
        getWritableDatabase().update(TABLE_NAME, values, "node_id=X'" + nodeId.asText() + "' AND object_id=X'" + objectId.asText() + "'", null);
        changeCount++;
    }

    /**
     * Groups rows by a display name "country, place" into kind-2 folders whose payload is the SQL
     * condition both query methods use for kind 2.
     */
    public List<FolderInfo> listPlaceFolders(boolean markersOnly) {
        Map<String, ParcelableObjectFolder> places = new HashMap<>();
        String[] fields;
        String where;

        // With markersOnly every folder condition starts with the coordinate test, so a folder's
        // contents match the counts made here.
        String all = "";
        if (markersOnly) {
            fields = new String[]{"node_id", "object_id", "place", "country"};
            where = "latitude IS NOT NULL AND longitude IS NOT NULL";
            all = where + " AND ";
        } else {
            // latitude is fetched only without markersOnly; with markersOnly the short-circuit in
            // the addEntry argument never reads it.
            fields = new String[]{"node_id", "object_id", "place", "country", "latitude"};
            where = null;
        }
        ParcelableObjectFolder noData = null; // no place and no country


        RecordCursor cursor = new RecordCursor(getReadableDatabase().
                query(TABLE_NAME, fields, where, null, null, null, null));
        while (cursor.moveToNext()) {
            String country = cursor.getCountry();
            String place = cursor.getPlace();
            String name;
            ParcelableObjectFolder folder;
            String filter;
            // Rows with neither value share a single folder, which is placed first in the result
            // after sorting.
            if (place == null && country == null) {
                // no place data available, has to be updated first
                if (noData == null) {
                    noData = new ParcelableObjectFolder(2, all + "place IS NULL AND country IS NULL", context.getResources().getString(R.string.message_not_yet_requested), 0, 0, cursor.getItemKey());
                }
                // The argument tells whether the row has a position; under markersOnly every row
                // does.
                noData.addEntry(markersOnly || cursor.getLatitude() != null);
            } else {
                // Missing or empty parts show as "-": country "X" without a place becomes "X, -",
                // and an empty country with place "P" becomes "-, P". The name is the map key, so
                // rows whose names coincide share one folder whose condition comes from the first
                // such row.
                if (country == null || country.isEmpty())
                    name = "-";
                else
                    name = country;
                if (place == null || place.isEmpty())
                    name += ", -";
                else
                    name += ", " + place;
                folder = places.get(name);
                if (folder == null) {
                    filter = all;
                    if (place == null) {
                        filter += "place IS NULL";
                    } else {
                        // Single quotes are doubled for the SQL literal, e.g. a'b becomes 'a''b';
                        // null values use IS NULL instead of a literal.
                        filter += "place='" + place.replaceAll("'", "''") + "'";
                    }
                    if (country == null) {
                        filter += " AND country IS NULL";
                    } else {
                        filter += " AND country='" + country.replaceAll("'", "''") + "'";
                    }
                    folder = new ParcelableObjectFolder(2, filter, name, 0, 0, cursor.getItemKey());
                    places.put(name, folder);
                }
                folder.addEntry(markersOnly || cursor.getLatitude() != null);
            }
        }
        cursor.close();
        List<FolderInfo> folders = new ArrayList<FolderInfo>(places.values());
        // Sorted before the no-data folder is inserted at index 0, so that folder always leads.
        Collections.sort(folders, new ItemComparator());
        if (noData != null)
            folders.add(0, noData);
        return folders;
    }

    /**
     * One kind-3 folder per distinct country value, with the row count from GROUP BY.
     */
    public List<FolderInfo> listCountryFolders(boolean markersOnly) {
        List<FolderInfo> folders = new ArrayList<FolderInfo>();
        SQLiteDatabase db = getReadableDatabase();
        // With markersOnly the query reads SELECT country, COUNT(1) FROM objects WHERE latitude IS
        // NOT NULL AND longitude IS NOT NULL GROUP BY country; the trailing spaces keep GROUP BY
        // separated.
        String query = "SELECT country, COUNT(1) FROM objects";
        if (markersOnly)
            query += " WHERE latitude IS NOT NULL AND longitude IS NOT NULL ";
        else
            query += " ";
        query += "GROUP BY country";

        Cursor groups = db.rawQuery(query, null);
        while (groups.moveToNext()) {
            String country = groups.getString(0);
            int no = groups.getInt(1);
            String filter = "";
            if (markersOnly)
                filter += "latitude IS NOT NULL AND longitude IS NOT NULL AND ";
            int objectsShown = 0;
            if (country == null) {
                filter += "country IS NULL";
            } else {
                filter += "country='" + country.replaceAll("'", "''") + "'";
            }
            ParcelableObjectFolder folder = null;
            // The null-country group is scanned in full to count rows with latitude and take the
            // first key; other groups fetch one row with LIMIT 1 for the key and pass the group
            // count as both total and shown count.
            if (country == null) {
                RecordCursor cursor = new RecordCursor(db.query(TABLE_NAME, new String[]{"node_id", "object_id", "latitude"}, filter, null, null, null, null));
                ObjectRef first = null;
                while (cursor.moveToNext()) {
                    if (first == null)
                        first = cursor.getItemKey();
                    if (cursor.getLatitude() != null)
                        objectsShown++;
                }
                cursor.close();
                folder = new ParcelableObjectFolder(3, filter, context.getResources().getString(R.string.message_not_yet_requested), no, objectsShown, first);
            } else {
                RecordCursor cursor = new RecordCursor(db.query(TABLE_NAME, new String[]{"node_id", "object_id"}, filter, null, null, null, null, "1"));
                ObjectRef first = null;
                if (cursor.moveToFirst())
                    first = cursor.getItemKey();
                cursor.close();
                // An empty country string is shown as "-".
                folder = new ParcelableObjectFolder(3, filter, country.isEmpty() ? "-" : country, no, no, first);
            }
            folders.add(folder);
        }
        groups.close();
        return folders;
    }

    /**
     * DocumentsContract.getTreeDocumentId needs API 21, hence the Lollipop target.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public List<FolderInfo> listFolderPaths(boolean markersOnly) {
        // Folders are keyed by their URI string; the result order follows the HashMap and is
        // unspecified.
        Map<String, ParcelableObjectFolder> files = new HashMap<>();

        String[] fields = null;
        String where = "data IS NOT NULL";
        if (markersOnly) {
            where += " AND latitude IS NOT NULL AND longitude IS NOT NULL";
            fields = new String[]{"node_id", "object_id", "data", "parent_folders"};
        } else {
            fields = new String[]{"node_id", "object_id", "data", "parent_folders", "latitude"};
        }
        RecordCursor cursor = new RecordCursor(getReadableDatabase().
                query(TABLE_NAME, fields, where, null, null, null, null));
        while (cursor.moveToNext()) {
            byte[] data = cursor.getData();
            if (data != null) {
                String dataURI = new String(data);
                if (dataURI.startsWith("file") || dataURI.startsWith("smb") || dataURI.startsWith("dbx") || dataURI.startsWith("onedrv") || dataURI.startsWith("ftp")) {
                    String folder = dataURI.substring(0, dataURI.lastIndexOf('/') + 1);
                    ParcelableObjectFolder folderObject = files.get(folder);
                    if (folderObject == null) {
                        int pos = folder.indexOf("//", 4);
                        String name = "";
                        if (pos != -1) {
                            pos += 2;
                            pos = folder.indexOf('/', pos);
                            if (pos != -1) {
                                name = folder.substring(pos, folder.length() - 1);
                                name = name.substring(name.lastIndexOf('/') + 1);
                                name = Uri.decode(name);
                            }
                        }
                        folderObject = new ParcelableObjectFolder(1, folder, name, 0, 0, cursor.getItemKey());
                        files.put(folder, folderObject);
                    }
                    folderObject.addEntry(markersOnly || cursor.getLatitude() != null);
                } else if (dataURI.startsWith("gdrive")) {
                    // get folders from provider
                    Set<String> folders = cursor.getParentFolders();
                    // Such rows join every folder in their parent_folders set, so one row may be
                    // counted in several folders; names come from the folders table, "-" when
                    // missing.
                    if (folders != null) {
                        for (String folder : folders) {
                            ParcelableObjectFolder folderObject = files.get(folder);
                            if (folderObject == null) {
                                String name = "-";
                                FolderCursor provider = queryFolder(folder);
                                if (provider.moveToFirst()) {
                                    name = provider.getFolderName();
                                    if (name == null)
                                        name = "-";
                                }
                                provider.close();
                                folderObject = new ParcelableObjectFolder(1, folder, name, 0, 0, cursor.getItemKey());
                                files.put(folder, folderObject);
                            }
                            folderObject.addEntry(markersOnly || cursor.getLatitude() != null);
                        }
                    }
                } else if (dataURI.startsWith(ContentResolver.SCHEME_CONTENT)) {
                    // Content URIs must be tree document URIs, since getTreeDocumentId rejects
                    // others. The folder key is rebuilt as a tree document URI for the directory
                    // part of the document id, e.g. primary:DCIM/Camera/img.jpg yields the
                    // document path primary:DCIM/Camera/.
                    Uri dataUri = Uri.parse(dataURI);
                    String documentID = DocumentsContract.getDocumentId(dataUri);
                    String treeID = DocumentsContract.getTreeDocumentId(dataUri);
                    String folder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).encodedAuthority(dataUri.getEncodedAuthority()).appendEncodedPath("tree").appendPath(treeID).appendEncodedPath("document")
                            .appendPath(documentID.substring(0, documentID.lastIndexOf('/') + 1)).build().toString();
                    ParcelableObjectFolder folderObject = files.get(folder);
                    if (folderObject == null) {
                        // The name is the last directory segment after any prefix ending in ':':
                        // primary:DCIM/Camera/img.jpg gives Camera, and an id without '/' gives an
                        // empty name.
                        String name = documentID.substring(0, Math.max(documentID.lastIndexOf('/'), 0));
                        int pos = name.indexOf(':');
                        if (pos != -1)
                            name = name.substring(pos + 1);
                        pos = name.lastIndexOf('/');
                        if (pos != -1)
                            name = name.substring(pos + 1);
                        folderObject = new ParcelableObjectFolder(1, folder, name, 0, 0, cursor.getItemKey());
                        files.put(folder, folderObject);
                    }
                    folderObject.addEntry(markersOnly || cursor.getLatitude() != null);
                }
            }
        }
        cursor.close();
        return new ArrayList<FolderInfo>(files.values());
    }

    /**
     * Kind 0 with a null payload, which both query methods route to their default branch.
     */
    public ParcelableObjectFolder allObjectsFolder(boolean markersOnly) {
        String where = null;
        int no = 0;
        int objectsShown = 0;
        SQLiteDatabase db = getReadableDatabase();
        // With markersOnly both counts are the positioned rows; otherwise the total counts every
        // row and the shown count only positioned ones.
        if (markersOnly) {
            where = "latitude IS NOT NULL AND longitude IS NOT NULL";
            objectsShown = (int) DatabaseUtils.queryNumEntries(db, TABLE_NAME, where);
            no = objectsShown;
        } else {
            no = (int) DatabaseUtils.queryNumEntries(db, TABLE_NAME);
            objectsShown = (int) DatabaseUtils.queryNumEntries(db, TABLE_NAME, "latitude IS NOT NULL AND longitude IS NOT NULL");
        }
        // LIMIT 1 fetches just the first key, used as the folder's representative item.
        RecordCursor cursor = new RecordCursor(db.query(TABLE_NAME, new String[]{"node_id", "object_id"}, where, null, null, null, null, "1"));
        ObjectRef first = null;
        if (cursor.moveToFirst())
            first = cursor.getItemKey();
        cursor.close();
        return new ParcelableObjectFolder(0, null, context.getResources().getString(R.string.title_all), no, objectsShown, first);
    }

    @Override
    public FolderInfo videosFolder() {
        // Lists the keys of all rows with type code 5 explicitly, counting those with a latitude
        // as shown.
        RecordCursor cursor = new RecordCursor(getReadableDatabase().
                query(TABLE_NAME, new String[]{"node_id", "object_id", "latitude"}, "description_type='" + typeCode((short) 5) + "'", null, null, null, null));
        int n = cursor.getCount();
        int objectsShown = 0;
        List<ObjectRef> keys = new ArrayList<>(n);
        while (cursor.moveToNext()) {
            keys.add(cursor.getItemKey());
            if (cursor.getLatitude() != null)
                objectsShown++;
        }
        cursor.close();
        return new ParcelableObjectFolder(context.getResources().getString(R.string.title_videos), keys, objectsShown);
    }

    /**
     * One kind-18 folder per radius with at least one positioned row inside it, all centred on
     * position; a null position yields an empty list.
     */
    public List<FolderInfo> nearbyFolders(GeoPoint position, double[] distances) {
        List<FolderInfo> keyList = null;
        if (position == null) {
            keyList = new ArrayList<>();
        } else {
            ParcelableObjectFolder[] folders = new ParcelableObjectFolder[distances.length];
            Arrays.fill(folders, null);
            RecordCursor cursor = new RecordCursor(getReadableDatabase().
                    query(TABLE_NAME, new String[]{"node_id", "object_id", "latitude", "longitude"}, "latitude IS NOT NULL AND longitude IS NOT NULL", null, null, null, null));
            double[] dist = new double[distances.length];
            Arrays.fill(dist, 0.0);
            while (cursor.moveToNext()) {
                GeoPoint point = cursor.getGeoPoint();
                // Each row is tested against every radius, so a row inside several radii counts in
                // each; each folder keeps as its item the farthest row inside its radius.
                for (int i = distances.length - 1; i >= 0; i--) {
                    double d = GeoPoint.distance(position, point);
                    if (d <= distances[i]) {
                        if (folders[i] == null) {
                            // The label is the radius in metres as Double.toString prints it, e.g.
                            // 500.0 gives "500.0 m"; the GeoCircle payload is what RadiusFilter
                            // receives for kind 18.
                            folders[i] = new ParcelableObjectFolder(18, new GeoCircle(position, (float) distances[i]), Double.toString(distances[i]) + " m", 0, 0, cursor.getItemKey());
                            dist[i] = d;
                        } else if (d > dist[i]) {
                            dist[i] = d;
                            folders[i].replaceItem(cursor.getItemKey());
                        }
                        folders[i].addEntry(true);
                    }
                }
            }

            cursor.close();
            keyList = new ArrayList<>();
            for (int i = 0; i < folders.length; i++) {
                if (folders[i] != null)
                    keyList.add(folders[i]);
            }
            // Drops a folder whose row count equals the last kept one, e.g. counts 3, 3, 7 keep
            // the first and the third; with radii in ascending order this removes larger radii
            // that add no rows.
            FolderInfo previousFolder = null;
            Iterator<FolderInfo> iter = keyList.iterator();
            while (iter.hasNext()) {
                FolderInfo next = iter.next();
                if (previousFolder == null || next.getItemCount() != previousFolder.getItemCount())
                    previousFolder = next;
                else
                    iter.remove();
            }
        }
        return keyList;
    }

    /**
     * One kind-7 folder per age window from now minus the age up to now; rows dated in the future
     * are skipped, and rows whose date cannot be parsed are logged and skipped.
     */
    public List<FolderInfo> recentFolders(long[] ages, boolean markersOnly) {
        ParcelableObjectFolder[] folders = new ParcelableObjectFolder[ages.length];
        Arrays.fill(folders, null);
        RecordCursor cursor;
        String where = null;
        String[] fields;
        if (markersOnly) {
            where = "latitude IS NOT NULL AND longitude IS NOT NULL";
            fields = new String[]{"node_id", "object_id", "description_type", "description"};
        } else {
            fields = new String[]{"node_id", "object_id", "description_type", "description", "latitude"};
        }
        cursor = new RecordCursor(getReadableDatabase().query(TABLE_NAME, fields, where, null, null, null, null));
        long[] dt = new long[ages.length];
        Arrays.fill(dt, Long.MAX_VALUE);
        long time = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();
        while (cursor.moveToNext()) {
            try {
                Date d = cursor.getDate(tz);
                if (d != null && d.getTime() <= time)
                    for (int i = ages.length - 1; i >= 0; i--) {
                        // The window test is inclusive: with age 1000 and the current time t, a
                        // date at t minus 1000 still counts.
                        if (d.getTime() >= time - ages[i]) {
                            if (folders[i] == null) {
                                // The payload is the age as a decimal string, parsed back for kind
                                // 7; the label is the same number followed by " ms".
                                folders[i] = new ParcelableObjectFolder(7, Long.toString(ages[i]), Long.toString(ages[i]) + " ms", 0, 0, cursor.getItemKey());
                                dt[i] = d.getTime();
                            } else if (d.getTime() < dt[i]) {
                                dt[i] = d.getTime();
                                // get the object with the earliest time
                                folders[i].replaceItem(cursor.getItemKey());
                            }
                            folders[i].addEntry(markersOnly || cursor.getLatitude() != null);
                        }
                    }
            } catch (FileException e) {
                Log.d(TAG, "Error parsing date.", e);
            }
        }
        cursor.close();
        List<FolderInfo> keyList = new ArrayList<FolderInfo>();
        for (int i = 0; i < folders.length; i++) {
            if (folders[i] != null)
                keyList.add(folders[i]);
        }
        // Same removal of folders whose count equals the last kept one as in nearbyFolders.
        FolderInfo previousFolder = null;
        Iterator<FolderInfo> iter = keyList.iterator();
        while (iter.hasNext()) {
            FolderInfo next = iter.next();
            if (previousFolder == null || next.getItemCount() != previousFolder.getItemCount())
                previousFolder = next;
            else
                iter.remove();
        }
        return keyList;
    }

    /**
     * Hands each dated row to DateFolderCreator in the order start, one enqueue per row, finish,
     * then getFolders; mode is passed to the creator unchanged.
     */
    @Override
    public List<FolderInfo> loadFolders(int mode, boolean markersOnly) {
        String[] fields;
        String where;
        if (markersOnly) {
            where = "latitude IS NOT NULL AND longitude IS NOT NULL";
            fields = new String[]{"node_id", "object_id", "description_type", "description"};
        } else {
            fields = new String[]{"node_id", "object_id", "description_type", "description", "latitude"};
            where = null;
        }
        RecordCursor cursor = new RecordCursor(getReadableDatabase().query(TABLE_NAME, fields, where, null, null, null, null));
        DateFolderCreator builder = new DateFolderCreator(context, mode);
        builder.start();
        TimeZone tz = TimeZone.getDefault();
        while (cursor.moveToNext()) {
            Date date;
            try {
                date = cursor.getDate(tz);
                // Rows without a date, or with one that fails to parse, are skipped.
                if (date == null)
                    continue;
            } catch (FileException e) {
                Log.d(TAG, "Error parsing date.", e);
                continue;
            }
            builder.enqueue(cursor.getItemKey(), date, markersOnly || cursor.getLatitude() != null);
        }
        cursor.close();
        builder.finish();
        return builder.getFolders();
    }

    /**
     * Matches existing rows by the exact bytes of dataURI plus the node, using the hex of the
     * string bytes in a blob literal; data is not unique, so several rows can match and each type
     * 3 row among them is checked.
     */
    @Override
    public boolean storePhotoRecord(ObjectId node, String dataURI, String title, Date date, boolean hasTime, GeoPoint point) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ItemState added = null;
        List<ShortId> updatedIds = null;
        RecordCursor cursor = null;
        try {
            cursor = new RecordCursor(db.query(TABLE_NAME, null, "data=X'" + HexUtils.toHex(dataURI.getBytes()) + "' AND node_id=X'" + node.asText() + "'", null, null, null, null));
            if (cursor.moveToFirst()) {
                // item already exists
                updatedIds = new ArrayList<>();
                while (!cursor.isAfterLast()) {
                    ItemState item = cursor.getRecord();
                    Description oldData = item.getData();
                    if (oldData.getTypeCode() == 3) {
                        boolean updated = false;
                        ContentValues values = new ContentValues();
                        ZonedDate newData = (ZonedDate) oldData;
                        // Title and date changes replace the description; a change of hasTime
                        // alone counts as a date change.
                        if (!newData.getText().equals(title)) {
                            newData.setText(title);
                            updated = true;
                        }
                        if (!newData.getDate().equals(date) || newData.isZoned() != hasTime) {
                            newData.setDate(date, hasTime);
                            updated = true;
                        }
                        if (updated)
                            values.put("description", newData.toBytes());
                        GeoPosition oldGeoPos = item.getLocation();
                        // A location change covers an old null with a new point, and an old point
                        // that differs from the new one, including a new null; both null means no
                        // change. Clearing place, country, position_time and accuracy lets
                        // queryMissingLocation pick the row up again for a name lookup.
                        if (oldGeoPos == null && point != null || oldGeoPos != null && !oldGeoPos.getPoint().equals(point)) {
                            if (point == null) {
                                values.putNull("latitude");
                                values.putNull("longitude");
                            } else {
                                values.put("latitude", point.getLatitude());
                                values.put("longitude", point.getLongitude());
                            }
                            values.putNull("position_time");
                            values.putNull("accuracy");
                            values.putNull("country");
                            values.putNull("place");
                        }

                        // refresh_time and modified_time are set only when something else changed,
                        // so an identical call leaves the row and changeCount alone and reports
                        // nothing.
                        if (values.size() > 0) {
                            long refreshTime = System.currentTimeMillis();
                            values.put("refresh_time", refreshTime);
                            values.put("modified_time", refreshTime);
                            db.update(TABLE_NAME, values, "_id=" + cursor.getLong(cursor.getColumnIndex("_id")), null);
                            changeCount++;
                            updatedIds.add(item.getId());
                        }
                    }
                    cursor.moveToNext();
                }
            } else {
                // item is new
                GeoPosition location = point == null ? null : new GeoPosition(point);
                long refreshTime = System.currentTimeMillis();
                // New rows take the next id from nextObjectId and store dataURI as their data
                // bytes, with lopv 0.
                added = new ItemState(nextObjectId(), location, new ZonedDate(title, date, hasTime), 0, refreshTime);
                insertObjectRow(node, added, refreshTime, dataURI.getBytes(), 0);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d(TAG, "Error adding/updating photo.", e);
            // the transaction is rolled back, so nothing was stored
            added = null;
            updatedIds = null;
        } finally {
            db.endTransaction();
            if (cursor != null)
                cursor.close();
        }
        if (added != null) {
            for (Listener listener : listeners) {
                listener.onAdded(node, added.getId());
            }
        } else if (updatedIds != null) {
            for (ShortId id : updatedIds) {
                for (Listener listener : listeners) {
                    listener.onUpdated(node, id);
                }
            }
        }
        // True when a row was added or at least one was updated; false when nothing changed or the
        // transaction failed.
        return !(added == null && (updatedIds == null || updatedIds.isEmpty()));
    }

    /**
     * Same flow as storePhotoRecord, for rows with type code 5 whose description is a PlainDate.
     */
    @Override
    public boolean storeVideoRecord(ObjectId node, String dataURI, String title, Date date, boolean hasTime, GeoPoint point) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ItemState added = null;
        List<ShortId> updatedIds = null;
        RecordCursor cursor = null;
        try {
            cursor = new RecordCursor(db.query(TABLE_NAME, null, "data=X'" + HexUtils.toHex(dataURI.getBytes()) + "' AND node_id=X'" + node.asText() + "'", null, null, null, null));
            if (cursor.moveToFirst()) {
                // item already exist
                updatedIds = new ArrayList<>();
                while (!cursor.isAfterLast()) {
                    ItemState item = cursor.getRecord();
                    Description oldData = item.getData();
                    if (oldData.getTypeCode() == 5) {
                        boolean updated = false;
                        ContentValues values = new ContentValues();
                        PlainDate newData = (PlainDate) oldData;
                        if (!newData.getText().equals(title)) {
                            newData.setText(title);
                            updated = true;
                        }
                        if (!newData.getDate().equals(date) || newData.isZoned() != hasTime) {
                            newData.setDate(date, hasTime);
                            updated = true;
                        }
                        if (updated)
                            values.put("description", newData.toBytes());
                        GeoPosition oldGeoPos = item.getLocation();
                        if (oldGeoPos == null && point != null || oldGeoPos != null && !oldGeoPos.getPoint().equals(point)) {
                            if (point == null) {
                                values.putNull("latitude");
                                values.putNull("longitude");
                            } else {
                                values.put("latitude", point.getLatitude());
                                values.put("longitude", point.getLongitude());
                            }
                            values.putNull("position_time");
                            values.putNull("accuracy");
                            values.putNull("country");
                            values.putNull("place");
                        }

                        if (values.size() > 0) {
                            long refreshTime = System.currentTimeMillis();
                            values.put("refresh_time", refreshTime);
                            values.put("modified_time", refreshTime);
                            db.update(TABLE_NAME, values, "_id=" + cursor.getLong(cursor.getColumnIndex("_id")), null);
                            changeCount++;
                            updatedIds.add(item.getId());
                        }
                    }
                    cursor.moveToNext();
                }
            } else {
                // item is new
                GeoPosition location = point == null ? null : new GeoPosition(point);
                long refreshTime = System.currentTimeMillis();
                added = new ItemState(nextObjectId(), location, new PlainDate(title, date, hasTime), 0, refreshTime);
                insertObjectRow(node, added, refreshTime, dataURI.getBytes(), 0);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d(TAG, "Error adding/updating photo.", e);
            // the transaction is rolled back, so nothing was stored
            added = null;
            updatedIds = null;
        } finally {
            db.endTransaction();
            if (cursor != null)
                cursor.close();
        }
        if (added != null) {
            for (Listener listener : listeners) {
                listener.onAdded(node, added.getId());
            }
        } else if (updatedIds != null) {
            for (ShortId id : updatedIds) {
                for (Listener listener : listeners) {
                    listener.onUpdated(node, id);
                }
            }
        }
        return !(added == null && (updatedIds == null || updatedIds.isEmpty()));
    }

    @Override
    public int getObjectCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_NAME);
    }


    // helpers

    private void insertObjectRow(ObjectId nodeId, ItemState item, long refreshTime, byte[] data, int lopv) {
        if (insertStatement == null)
            insertStatement = getWritableDatabase().
                    compileStatement("INSERT INTO " + TABLE_NAME + " (node_id,object_id,latitude,longitude,place,country,description_type,description,refresh_time,data, modified_time, position_time, accuracy, lopv, lapv) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        // Parameter order follows the column list: 11 is modified_time from the item timestamp, 12
        // position_time, 13 accuracy, 14 lopv from the argument and 15 lapv from the item
        // revision.
        insertStatement.bindBlob(1, nodeId.getBytes());
        insertStatement.bindBlob(2, item.getId().getBytes());
        GeoPosition geoPosition = item.getLocation();
        if (geoPosition != null) {
            insertStatement.bindDouble(3, geoPosition.getPoint().getLatitude());
            insertStatement.bindDouble(4, geoPosition.getPoint().getLongitude());
            if (geoPosition.getAccuracy() == null)
                insertStatement.bindNull(13);
            else
                insertStatement.bindDouble(13, geoPosition.getAccuracy());
            if (geoPosition.getTime() == null)
                insertStatement.bindNull(12);
            else
                insertStatement.bindDouble(12, geoPosition.getTime());
        } else {
            insertStatement.bindNull(3);
            insertStatement.bindNull(4);
            insertStatement.bindNull(12);
            insertStatement.bindNull(13);
        }
        // place and country start NULL, which is what queryMissingLocation looks for.
        insertStatement.bindNull(5); // place updated after location was resolved
        insertStatement.bindNull(6); // country updated after location was resolved
        // typeCode returns null for type codes outside 1 to 5, so such rows get a NULL
        // description_type and match no type query.
        String type = typeCode(item.getData().getTypeCode());
        if (type != null)
            insertStatement.bindString(7, type);
        else
            insertStatement.bindNull(7);
        insertStatement.bindBlob(8, item.getData().toBytes());
        insertStatement.bindLong(9, refreshTime);
        if (data == null)
            insertStatement.bindNull(10);
        else
            insertStatement.bindBlob(10, data);
        insertStatement.bindLong(11, item.getTimestamp());
        insertStatement.bindLong(14, lopv);
        insertStatement.bindLong(15, item.getRevision());
        // executeInsert returns -1 when no row was inserted; only a returned row id counts as a
        // change.
        if (insertStatement.executeInsert() != -1)
            changeCount++;
    }

    /**
     * Compares the item timestamp with the stored modified_time: an older item changes nothing, an
     * equal one can only raise refresh_time, and a newer one also replaces modified_time, lapv,
     * description and, if it differs, the location. E.g. stored modified 100 and refresh 50, with
     * item timestamp 100 and refreshTime 60, writes only refresh_time 60 and returns true.
     */
    private boolean updateObjectRow(RecordCursor cursor, ItemState item, long refreshTime) {
        boolean updated = false;
        if (item.getTimestamp() >= cursor.getModifiedTime()) {
            // update is later
            ContentValues values = new ContentValues();
            if (refreshTime > cursor.getRefreshTime())
                values.put("refresh_time", refreshTime);
            if (item.getTimestamp() > cursor.getModifiedTime()) {
                values.put("modified_time", item.getTimestamp());
                values.put("lapv", item.getRevision());
                values.put("description", item.getData().toBytes());
                GeoPosition newGeoPos = item.getLocation();
                GeoPosition oldGeoPos = cursor.getGeoPosition();
                // Compares whole GeoPosition objects; on a change, accuracy and position_time
                // follow the new position and place and country are cleared for a new lookup.
                if (newGeoPos == null && oldGeoPos != null || newGeoPos != null && !newGeoPos.equals(oldGeoPos)) {
                    if (newGeoPos == null) {
                        values.putNull("latitude");
                        values.putNull("longitude");
                    } else {
                        values.put("latitude", newGeoPos.getPoint().getLatitude());
                        values.put("longitude", newGeoPos.getPoint().getLongitude());
                    }
                    if (newGeoPos != null && newGeoPos.getAccuracy() != null)
                        values.put("accuracy", newGeoPos.getAccuracy());
                    else
                        values.putNull("accuracy");
                    if (newGeoPos != null && newGeoPos.getTime() != null)
                        values.put("position_time", newGeoPos.getTime());
                    else
                        values.putNull("position_time");
                    // clean stored geo information
                    values.putNull("country");
                    values.putNull("place");
                }
            }
            if (values.size() > 0) {
                // Runs on the same database object as the caller's transaction, so it commits or
                // rolls back with it.
                getWritableDatabase().update(TABLE_NAME, values, "_id=" + cursor.getLong(cursor.getColumnIndex("_id")), null);
                changeCount++;
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Increments the stored object id counter.
     *
     * @return the new object id
     */
    public synchronized ShortId nextObjectId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        ShortId counter = new ShortId(prefs.getString(OBJECT_ID_COUNTER, "0"));
        // Incremented on the id's byte array and then written back; apply() persists
        // asynchronously.
        HexUtils.increment(counter.getBytes());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(OBJECT_ID_COUNTER, counter.asText()).apply();

        return counter;
    }

    /**
     * Returns the file for the preview image; long ids are replaced by a hash.
     *
     * @return image file, or null if the hash cannot be computed
     */

    private File previewFile(ObjectId nodeId, ShortId objectId) {
        // Short node ids give a name made of both hex texts; longer ones are hashed over both ids
        // joined, so each pair maps to one fixed file that storePreview, readPreviewFile,
        // generatePreview and removeObject all find.
        File destFile = null;
        if (nodeId.getBytes().length <= 64) {
            destFile = new File(previewDirectory, nodeId.asText() + objectId.asText() + ".jpg");
        } else {
            byte[] name = new byte[nodeId.getBytes().length + objectId.getBytes().length];
            System.arraycopy(nodeId.getBytes(), 0, name, 0, nodeId.getBytes().length);
            System.arraycopy(objectId.getBytes(), 0, name, nodeId.getBytes().length, objectId.getBytes().length);
            try {
                destFile = new File(previewDirectory, HexUtils.toHex(SecureUtils.digest(name)) + ".jpg");
            } catch (NoSuchAlgorithmException e) {
                // no file name available
            }
        }
        return destFile;
    }

    // group and friend tables

    private void createGroupTables(SQLiteDatabase db) {
        // Membership is unique per node, object and group, so one object can belong to several
        // groups.
        db.execSQL("CREATE TABLE " + GROUP_MEMBERS_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, node_id BLOB NOT NULL, object_id BLOB NOT NULL, group_id INTEGER, UNIQUE (node_id,object_id,group_id) );");
        db.execSQL("CREATE TABLE " + GROUP_TABLE_NAME + " (group_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT );");
        ContentValues values = new ContentValues();
        values.put("group_id", GROUP_FRIENDS);
        values.put("name", "Friends");
        // The two fixed groups are inserted with explicit ids; CONFLICT_IGNORE leaves an existing
        // row untouched.
        db.insertWithOnConflict(GROUP_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        values = new ContentValues();
        values.put("group_id", GROUP_SELF);
        values.put("name", "Self");
        db.insertWithOnConflict(GROUP_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private void createFriendsTable(SQLiteDatabase db) {
        // One row per object and friend node, so an object can be listed for several friends.
        db.execSQL("CREATE TABLE " + FOF_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, node_id BLOB NOT NULL, object_id BLOB NOT NULL, node_id_friend BLOB NOT NULL, UNIQUE (node_id,object_id,node_id_friend) );");
    }

    private RecordCursor queryObjectsBy(String[] fields, String all, boolean markersOnly) {
        // The flag only adds ORDER BY longitude; it does not narrow the rows.
        return new RecordCursor(getReadableDatabase().query(TABLE_NAME, fields, all, null, null, null, (markersOnly ? "longitude" : null)));
    }

    private RecordCursor queryFriendsByLongitude() {
        // Five columns only; ORDER BY sorts the whole joined result.
        String query = "SELECT objects._id,objects.node_id,objects.object_id,objects.latitude,objects.longitude FROM objects INNER JOIN group_members ON objects.node_id=group_members.node_id AND objects.object_id=group_members.object_id AND group_members.group_id=" + GROUP_FRIENDS + " ORDER BY longitude";
        return new RecordCursor(getReadableDatabase().rawQuery(query, null));
    }

    private RecordCursor queryPublicWithoutGroupByLongitude() {
        // In SQLite the trailing ORDER BY sorts the whole EXCEPT result, not just the second
        // SELECT.
        String query = "SELECT _id,node_id,object_id,latitude,longitude FROM objects WHERE description_type='co' EXCEPT SELECT objects._id,objects.node_id,objects.object_id,objects.latitude,objects.longitude FROM objects INNER JOIN group_members ON objects.node_id=group_members.node_id AND objects.object_id=group_members.object_id ORDER BY longitude";
        return new RecordCursor(getReadableDatabase().rawQuery(query, null));
    }

    /**
     * Callers splice the result between quotes, so an unknown type, which yields null, becomes
     * description_type='null' and matches no row.
     */
    private String typeCode(short type) {
        String displayType = null;
        switch (type) {
            case 1:
                displayType = "co";
                break;
            case 2:
                displayType = "ev";
                break;
            case 3:
                displayType = "ph";
                break;
            case 4:
                displayType = "pl";
                break;
            case 5:
                displayType = "vi";
                break;
        }
        return displayType;
    }

    /**
     * `dataUri` is matched against the data column, so it is an object's data URI. Folders
     * dropped from the set lose this entry, and folders added to it gain it.
     */
    @Override
    public void setParentFolders(String dataUri, Set<String> parentFolders) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Only the first row with this data supplies the old folder set, while the final
            // update writes parent_folders on every row with the same data.
            RecordCursor cursor = new RecordCursor(db.query(TABLE_NAME, new String[]{"parent_folders"}, "data=X'" + HexUtils.toHex(dataUri.getBytes()) + "'", null, null, null, null));
            if (cursor.moveToFirst()) {
                Set<String> oldFolder = cursor.getParentFolders();
                if (oldFolder != null && !oldFolder.isEmpty()) {
                    // E.g. old {A, B} and new {B, C}: A loses this entry, C gains it, and B is
                    // left alone.
                    Set<String> removed = new HashSet<>(oldFolder);
                    removed.removeAll(parentFolders);
                    // remove files in old folders
                    for (String old : removed) {
                        FolderCursor folders = queryFolder(old);
                        if (folders.moveToFirst()) {
                            // the folder may include file and subfolders
                            Set<String> files = folders.getFiles();
                            if (files != null)
                                files.remove(dataUri);
                            Set<String> subFolders = folders.getSubFolders();
                            // A folder still holding files or subfolders keeps its row with the
                            // shortened files set, stored as NULL once empty; otherwise its row is
                            // deleted and removeSubFolder detaches it from each of its parents,
                            // which may cascade upward.
                            if ((files != null && !files.isEmpty()) || (subFolders != null && !subFolders.isEmpty())) {
                                // the folder has files or subfolders and shall not be removed
                                if (files != null) {
                                    ContentValues values = new ContentValues();
                                    if (files.isEmpty())
                                        values.putNull("files");
                                    else
                                        values.put("files", ObjectSerializer.serialize((Serializable) files));
                                    updateFolderRow(old, values);
                                }

                            } else {
                                // the folder can be removed
                                db.delete(FOLDER_TABLE_NAME, "folder_uri=X'" + HexUtils.toHex(old.getBytes()) + "'", null);
                                // remove the subfolder reference from the parent folder
                                Set<String> parents = folders.getParentFolders();
                                if (parents != null)
                                    for (String parent : parents) {
                                        removeSubFolder(parent, old);
                                    }
                            }
                        }
                        folders.close();
                    }
                }
                // add files in new folders
                Set<String> added = new HashSet<>(parentFolders);
                // With no old set, every new folder gains the entry.
                if (oldFolder != null)
                    added.removeAll(oldFolder);
                for (String folder : added) {
                    FolderCursor folders = queryFolder(folder);
                    if (!folders.moveToFirst()) {
                        // new folder (and no parents)
                        ContentValues values = new ContentValues();
                        // A folder created here has only files; its name and parents are set later
                        // through save, which needs this row to exist.
                        values.put("folder_uri", folder.getBytes());
                        Set<String> files = new HashSet<>();
                        files.add(dataUri);
                        values.put("files", ObjectSerializer.serialize((Serializable) files));
                        db.insert(FOLDER_TABLE_NAME, null, values);
                    } else {
                        // existing folder
                        ContentValues values = new ContentValues();
                        Set<String> files = folders.getFiles();
                        if (files == null)
                            files = new HashSet<>();
                        files.add(dataUri);
                        values.put("files", ObjectSerializer.serialize((Serializable) files));
                        updateFolderRow(folder, values);
                    }
                    folders.close();
                }
                // save final list with parent folders
                ContentValues values = new ContentValues();
                values.put("parent_folders", ObjectSerializer.serialize((Serializable) parentFolders));
                db.update(TABLE_NAME, values, "data=X'" + HexUtils.toHex(dataUri.getBytes()) + "'", null);
            }
            // When no row carries dataUri nothing changes, and the transaction still commits.
            cursor.close();
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d(TAG, "Problem settings parents of object.", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Applies the same per-folder removal as setParentFolders but leaves the object's own
     * parent_folders column untouched; removeObject calls it before deleting the row.
     */
    @Override
    public void removeFromFolders(String sourceUri, Set<String> parents) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // remove files in old folders
            for (String old : parents) {
                FolderCursor folders = queryFolder(old);
                if (folders.moveToFirst()) {
                    Set<String> files = folders.getFiles();
                    if (files != null)
                        files.remove(sourceUri);
                    Set<String> subFolders = folders.getSubFolders();
                    if ((files != null && !files.isEmpty()) || (subFolders != null && !subFolders.isEmpty())) {
                        // the folder has files or subfolders and shall not be removed
                        if (files != null) {
                            ContentValues values = new ContentValues();
                            if (files.isEmpty())
                                values.putNull("files");
                            else
                                values.put("files", ObjectSerializer.serialize((Serializable) files));
                            updateFolderRow(old, values);
                        }

                    } else {
                        // the folder can be removed
                        db.delete(FOLDER_TABLE_NAME, "folder_uri=X'" + HexUtils.toHex(old.getBytes()) + "'", null);
                        // remove the subfolder reference from the parent folder
                        Set<String> oldParents = folders.getParentFolders();
                        if (oldParents != null)
                            for (String parent : oldParents) {
                                removeSubFolder(parent, old);
                            }
                    }
                }
                folders.close();
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d(TAG, "Problem removing object from folders.", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Moves `folderUri` to the new parents. It is dropped from old parents that are no longer
     * listed, and missing parent rows are created with it as their only subfolder. Nothing happens
     * when the folder has no row yet.
     */
    @Override
    public void save(String folderUri, String name, Set<String> parentFolders) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The cursor named parent holds the folder's own row.
            FolderCursor parent = queryFolder(folderUri);
            if (parent.moveToFirst()) {
                // the folder exists
                Set<String> oldParents = parent.getParentFolders();
                // remove parents
                if (oldParents != null) {
                    Set<String> removed = new HashSet<>(oldParents);
                    removed.removeAll(parentFolders);
                    // remove parent references
                    for (String old : removed) {
                        // A removed parent left with no files and no subfolders is deleted by
                        // removeSubFolder, and the deletion can continue up its ancestors.
                        removeSubFolder(old, folderUri);
                    }
                }
                // add the folder as sub folder to its new parents
                Set<String> added = new HashSet<>(parentFolders);
                if (oldParents != null)
                    added.removeAll(oldParents);
                for (String follower : added) {
                    FolderCursor followerFolderCursor = queryFolder(follower);
                    // A missing parent row is created with only this folder as its subfolder; its
                    // own name and parents stay unset until save is called for it.
                    if (!followerFolderCursor.moveToFirst()) {
                        // the parent folder does no exist, therefore add folder
                        ContentValues values = new ContentValues();
                        values.put("folder_uri", follower.getBytes());
                        Set<String> subFolders = new HashSet<>();
                        subFolders.add(folderUri);
                        values.put("sub_folders", ObjectSerializer.serialize((Serializable) subFolders));
                        db.insert(FOLDER_TABLE_NAME, null, values);
                    } else {
                        // folder exist, update
                        ContentValues values = new ContentValues();
                        Set<String> subFolders = followerFolderCursor.getSubFolders();
                        if (subFolders == null)
                            subFolders = new HashSet<>();
                        subFolders.add(folderUri);
                        values.put("sub_folders", ObjectSerializer.serialize((Serializable) subFolders));
                        updateFolderRow(follower, values);
                    }
                    followerFolderCursor.close();
                }
                // update folder name and parent folders
                ContentValues values = new ContentValues();
                // The folder's own row is updated last, after all parent rows reflect the new
                // links.
                values.put("folder_name", name);
                values.put("parent_folders", ObjectSerializer.serialize((Serializable) parentFolders));
                updateFolderRow(folderUri, values);
            }
            parent.close();
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d(TAG, "Problem updating folder info.", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Every URI is first expanded into all its forms through folder parent links; the key is the
     * common prefix of the whole expanded set.
     */
    @Override
    public String buildCacheKey(Set<Uri> relevantObjects) {
        Set<Uri> itemUris = new HashSet<>();
        for (Uri item : relevantObjects) {
            itemUris.addAll(expandUris(item));
        }

        return UriUtils.commonPrefix(itemUris);
    }

    /**
     * Rewrites a URI through the parent links of the folder named by its first path segment, one
     * level per recursive call.
     */
    @Override
    public Set<Uri> expandUris(Uri uri) {
        // The URI needs at least one path segment, since get(0) throws on an empty list.
        String path = uri.getPathSegments().get(0);
        // folder uris are derived from scheme and authority and the first path component
        String firstFolderUri = uri.getScheme() + "://" + uri.getEncodedAuthority() + "/" + path;
        FolderCursor provider = queryFolder(firstFolderUri);
        Set<String> parentFolders = null;
        if (provider.moveToFirst()) {
            parentFolders = provider.getParentFolders();
        }
        provider.close();
        Set<Uri> result = new HashSet<>();
        if (parentFolders == null || parentFolders.isEmpty()) {
            result.add(uri);
        } else {
            for (String parent : parentFolders) {
                String newUri = parent;
                for (String segment : uri.getPathSegments()) {
                    newUri += "/" + segment;
                }
                result.addAll(expandUris(Uri.parse(newUri)));
            }
        }
        return result;
    }

    @Override
    public FolderCursor queryFolder(String folderUri) {
        // Keys are the bytes of String.getBytes(), UTF-8 on Android, matched as a blob literal;
        // inserts use the same getBytes(), so both sides agree byte for byte.
        return new FolderCursor(getReadableDatabase().query(FOLDER_TABLE_NAME, null, "folder_uri=X'" + HexUtils.toHex(folderUri.getBytes()) + "'", null, null, null, null));
    }

    private void updateFolderRow(String folderUri, ContentValues values) {
        // Updates nothing when no row has this folder_uri.
        getWritableDatabase().update(FOLDER_TABLE_NAME, values, "folder_uri=X'" + HexUtils.toHex(folderUri.getBytes()) + "'", null);
    }

    /**
     * Removes `subFolderUri` from the subfolders of `parentUri`. A parent left with no files and no
     * subfolders is deleted, and the same removal recurses to its own parents.
     */
    private void removeSubFolder(String parentUri, String subFolderUri) {
        FolderCursor parent = queryFolder(parentUri);
        if (parent.moveToFirst()) {
            Set<String> files = parent.getFiles();
            Set<String> subFolders = parent.getSubFolders();
            // With a null subfolder set nothing is removed, but the emptiness test below still
            // runs, so a parent with no files is deleted.
            if (subFolders != null) {
                subFolders.remove(subFolderUri);
            }
            if ((files != null && !files.isEmpty()) || (subFolders != null && !subFolders.isEmpty())) {
                // keep the parent folder storing remaining follower information
                if (subFolders != null) {
                    ContentValues values = new ContentValues();
                    // An emptied subfolder set is stored as NULL; this branch is reached only
                    // while files remain.
                    if (subFolders.isEmpty())
                        values.putNull("sub_folders");
                    else
                        values.put("sub_folders", ObjectSerializer.serialize((Serializable) subFolders));
                    updateFolderRow(parentUri, values);
                }
            } else {
                // parent is empty and can be removed
                getReadableDatabase().delete(FOLDER_TABLE_NAME, "folder_uri=X'" + HexUtils.toHex(parentUri.getBytes()) + "'", null);
                // remove the followers reference from its parents
                Set<String> parents = parent.getParentFolders();
                if (parents != null)
                    for (String grandParent : parents) {
                        removeSubFolder(grandParent, parentUri);
                    }
            }
        }
        parent.close();
    }

}
