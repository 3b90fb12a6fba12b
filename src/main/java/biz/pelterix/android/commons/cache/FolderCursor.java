/*
 * Reads one row of a folder query: a folder name as text, and three blob columns that each hold a
 * Java-serialized Set<String>. The three set getters share one recipe of finding the column by
 * name, returning null for SQL NULL and otherwise deserializing the blob. Any stream or class
 * failure also gives null, so callers cannot tell a missing set from an unreadable one.
 */
package biz.pelterix.android.commons.cache;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;

public class FolderCursor extends CursorWrapper {
	
	protected final Cursor cursor;

	public FolderCursor(final Cursor cursor) {
		super(cursor);
		this.cursor = cursor;
	}
	
	@SuppressWarnings("unchecked")
	public Set<String> getParentFolders() {
		final int columnIndex = cursor.getColumnIndex("parent_folders");
		if (cursor.isNull(columnIndex)) {
			return null;
		}
		else {
			ObjectInputStream ois;
			// Building the stream already reads the serialization header, so a blob that is not
			// serialized data fails here.
			try {
				ois = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(columnIndex)));
			} catch (final IOException e) {
				return null;
			}
			try {
				// The cast only checks that the object is a Set; its element types are not checked
				// because of erasure.
				return (Set<String>)ois.readObject();
			} catch (final ClassNotFoundException e) {
				return null;
			} catch (final IOException e) {
				return null;
			}
			finally {
				// Runs on every return path once the stream exists; a close failure is ignored so
				// it cannot replace the result.
				try {
					ois.close();
				} catch (final IOException e) {
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public Set<String> getSubFolders() {
		final int columnIndex = cursor.getColumnIndex("sub_folders");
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

	@SuppressWarnings("unchecked")
	public Set<String> getFiles() {
		final int columnIndex = cursor.getColumnIndex("files");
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
	
	/**
	 * Unlike the set getters, this column is plain text with no deserialization.
	 */
	public String getFolderName() {
		final int columnIndex = cursor.getColumnIndex("folder_name");
		return cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
	}
}
