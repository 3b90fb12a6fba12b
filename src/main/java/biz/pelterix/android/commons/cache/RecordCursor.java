/*
 * Reads one row of the record table through typed getters on Android's CursorWrapper. Blobs become
 * ObjectId and ShortId keys, coordinate columns become GeoPoint and GeoPosition, and a type code
 * plus a blob becomes one of five Description classes. The node and object id column indexes are
 * resolved in the constructor, several others on first use and cached in the Integer fields, and
 * the rest on every call. getRecord combines position, description, revision and modified time
 * into an ItemState, and getDate narrows the description to a Date.
 */
package biz.pelterix.android.commons.cache;

import android.database.Cursor;
import android.database.CursorWrapper;

import biz.pelterix.scan.ObjectId;
import biz.pelterix.storage.cursor.ObjectCursor;
import biz.pelterix.storage.model.ItemState;
import biz.pelterix.storage.model.ObjectRef;
import biz.pelterix.storage.model.ShortId;
import biz.pelterix.storage.model.Description;
import biz.pelterix.storage.value.CompositeRecord;
import biz.pelterix.storage.value.NamedStamp;
import biz.pelterix.storage.value.PlainDate;
import biz.pelterix.storage.value.StringPair;
import biz.pelterix.storage.value.ZonedDate;
import eu.brisario.commons.geo.GeoPoint;
import eu.brisario.commons.geo.GeoPosition;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

public class RecordCursor extends CursorWrapper implements ObjectCursor {
	
	private final int nodeIdColumn;
	
	private final int objectIdColumn;

	/**
	 * null means not looked up yet; the first getter that needs the index stores it, and later
	 * calls reuse it.
	 */
	private Integer dataColumn = null;
	
	private Integer latitudeColumn = null;
	
	private Integer longitudeColumn = null;
	
	private Integer descriptionColumn = null;
	
	private Integer descriptionTypeColumn = null;

	protected final Cursor cursor;
	
	public RecordCursor(final Cursor cursor) {
		super(cursor);
		this.cursor = cursor;
		// Resolved once here; getItemKey and both id getters use these indexes with no NULL check.
		nodeIdColumn = cursor.getColumnIndex("node_id");
		objectIdColumn = cursor.getColumnIndex("object_id");
	}
	
	public ObjectRef getItemKey() {
		return new ObjectRef(new ObjectId(cursor.getBlob(nodeIdColumn)), new ShortId(cursor.getBlob(objectIdColumn)));
	}
	
	public ObjectId getNodeId() {
		return new ObjectId(cursor.getBlob(nodeIdColumn));
	}
	
	public ShortId getObjectId() {
		return new ShortId(cursor.getBlob(objectIdColumn));
	}
	
	public byte[] getData() {
		if (dataColumn == null) {
			dataColumn = cursor.getColumnIndex("data");
		}
		return cursor.isNull(dataColumn) ? null : cursor.getBlob(dataColumn);
	}
	
	public String getCountry() {
		final int columnIndex = cursor.getColumnIndex("country");
		return cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
	}
	
	public String getPlace() {
		final int columnIndex = cursor.getColumnIndex("place");
		return cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
	}
	
	/**
	 * Read as a long with no NULL check, unlike the nullable getters around it.
	 */
	public long getRefreshTime() {
		return cursor.getLong(cursor.getColumnIndex("refresh_time"));
	}
	
	public long getModifiedTime() {
		return cursor.getLong(cursor.getColumnIndex("modified_time"));
	}
	
	/**
	 * Maps the stored description type code to its numeric type.
	 */
	public Short getDescriptionType() {
		if (descriptionTypeColumn == null) {
			descriptionTypeColumn = cursor.getColumnIndex("description_type");
		}
		Short result = null;
		// A NULL type or any code other than the five listed leaves result null.
		if (!cursor.isNull(descriptionTypeColumn)) {
			final String type = cursor.getString(descriptionTypeColumn);
			if (type.equals("ph")) {
				result = (short) 3;
			}
			else if (type.equals("vi")) {
				result = (short) 5;
			}
			else if (type.equals("co")) {
				result = (short) 1;
			}
			else if (type.equals("ev")) {
				result = (short) 2;
			}
			else if (type.equals("pl")) {
				result = (short) 4;
			}
		}
		return result;
	}
	
	public Description getDescription() {
		if (descriptionTypeColumn == null) {
			descriptionTypeColumn = cursor.getColumnIndex("description_type");
		}
		Description result = null;
		// The type column decides both whether a description exists and which class parses the
		// blob; the description blob itself has no NULL check.
		if (!cursor.isNull(descriptionTypeColumn)) {
			if (descriptionColumn == null) {
				descriptionColumn = cursor.getColumnIndex("description");
			}
			final String type = cursor.getString(descriptionTypeColumn);
			final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(cursor.getBlob(descriptionColumn)));
			// result is only assigned after a constructor returns, so an IOException while parsing
			// gives null, as does an unknown code.
			try {
				if (type.equals("ph")) {
					result = new ZonedDate(dis);
				}
				else if (type.equals("vi")) {
					result = new PlainDate(dis);
				}
				else if (type.equals("co")) {
					result = new CompositeRecord(dis);
				}
				else if (type.equals("ev")) {
					result = new NamedStamp(dis);
				}
				else if (type.equals("pl")) {
					result = new StringPair(dis);
				}
			} catch (final IOException e) {
			}
			finally {
				try {
					dis.close();
				} catch (final IOException e) {
				}
			}
		}
		return result;
	}
	
	@Override
	public GeoPoint getGeoPoint() {
		if (latitudeColumn == null) {
			latitudeColumn = cursor.getColumnIndex("latitude");
		}
		if (longitudeColumn == null) {
			longitudeColumn = cursor.getColumnIndex("longitude");
		}
		// Both coordinates must be non-NULL; one missing coordinate gives null rather than a
		// half-filled point.
		return cursor.isNull(latitudeColumn) || cursor.isNull(longitudeColumn) ?
				null : new GeoPoint(cursor.getDouble(latitudeColumn), cursor.getDouble(longitudeColumn));
	}
	
	/**
	 * Falls back step by step: no point gives null, and a point missing accuracy or position time
	 * gives a point-only GeoPosition. For example latitude 48.1, longitude 11.5, accuracy 20 and a
	 * NULL position time yield new GeoPosition(point).
	 */
	public GeoPosition getGeoPosition() {
		final GeoPoint point = getGeoPoint();
		if (point == null) {
			return null;
		}
		final Float accuracy = getAccuracy();
		if (accuracy == null) {
			return new GeoPosition(point);
		}
		final Long positionTime = getPositionTime();
		return positionTime == null ? new GeoPosition(point) : new GeoPosition(point, accuracy, positionTime);
	}
	
	public Float getAccuracy() {
		final int columnIndex = cursor.getColumnIndex("accuracy");
		return cursor.isNull(columnIndex) ? null : cursor.getFloat(columnIndex);
	}
	
	public Long getPositionTime() {
		final int columnIndex = cursor.getColumnIndex("position_time");
		return cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
	}
	
	/**
	 * Only "ph" and "vi" descriptions carry a date, other types and an unreadable description give
	 * null; the type column must not be NULL on this row.
	 */
	public Date getDate(final TimeZone zone) {
		if (descriptionTypeColumn == null) {
			descriptionTypeColumn = cursor.getColumnIndex("description_type");
		}
		final String type = cursor.getString(descriptionTypeColumn);
		if (type.equals("ph")) {
			// The cast holds because getDescription builds a ZonedDate for the same code; null
			// from a failed parse passes through.
			final ZonedDate date = (ZonedDate)getDescription();
			return date == null ? null : date.toZone(zone);
		}
		else if (type.equals("vi")) {
			final PlainDate date = (PlainDate)getDescription();
			return date == null ? null : date.toZone(zone);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Every part is rebuilt from the current row, so the cursor must be on a valid row.
	 */
	public ItemState getRecord() {
		return new ItemState(new ShortId(cursor.getBlob(objectIdColumn)), getGeoPosition(), getDescription(),
				getRevision(), getModifiedTime());
	}
	
	public Double getLatitude() {
		if (latitudeColumn == null) {
			latitudeColumn = cursor.getColumnIndex("latitude");
		}
		return cursor.isNull(latitudeColumn) ? null : cursor.getDouble(latitudeColumn);
	}
	
	public Double getLongitude() {
		if (longitudeColumn == null) {
			longitudeColumn = cursor.getColumnIndex("longitude");
		}
		return cursor.isNull(longitudeColumn) ? null : cursor.getDouble(longitudeColumn);
	}
	
	/**
	 * Both revision getters read int columns with no NULL check; getRecord uses only getRevision.
	 */
	public int getPreviewRevision() {
		return cursor.getInt(cursor.getColumnIndex("lopv"));
	}
	
	public int getRevision() {
		return cursor.getInt(cursor.getColumnIndex("lapv"));
	}
	
	/**
	 * Same recipe as FolderCursor.getParentFolders: NULL, an unreadable stream or an unknown class
	 * all give null.
	 */
	@SuppressWarnings("unchecked")
	public Set<String> getParentFolders() {
		final int columnIndex = cursor.getColumnIndex("parent_folders");
		if (cursor.isNull(columnIndex)) {
			return null;
		}
		else {
			ObjectInputStream ois;
			try {
				ois = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(columnIndex)));
			} catch (final IOException e) {
				return null;
			}
			try {
				return (Set<String>)ois.readObject();
			} catch (final ClassNotFoundException e) {
				return null;
			} catch (final IOException e) {
				return null;
			}
			finally {
				try {
					ois.close();
				} catch (final IOException e) {
				}
			}
		}
	}
}
