/*
 * Shows only the rows of a RecordCursor that a CursorFilter accepts, by scanning the wrapped
 * cursor once in the constructor and storing the matching row numbers. Each move turns a filtered
 * index into a stored row number and moves the wrapped cursor there; position keeps the filtered
 * index, -1 before the first row and count after the last.
 */
package biz.pelterix.android.commons.cache.filter;

import biz.pelterix.android.commons.cache.RecordCursor;

import java.util.ArrayList;
import java.util.List;

public class FilteredCursor extends RecordCursor {
	
	private final List<Integer> matchingPositions = new ArrayList<Integer>();
	
	private final int count;
	
	private int position = -1;

	public FilteredCursor(final RecordCursor cursor, final CursorFilter filter) {
		super(cursor);
		
		// remember the positions of all rows of the wrapped cursor which match the filter
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				if (filter.matches(cursor)) {
					matchingPositions.add(cursor.getPosition());
				}
				cursor.moveToNext();
			}
		}
		count = matchingPositions.size();
	}
	
	@Override
	public boolean moveToFirst() {
		if (count == 0) {
			return false;
		}
		position = 0;
		return cursor.moveToPosition(matchingPositions.get(0));
	}

	@Override
	public boolean moveToLast() {
		if (count == 0) {
			return false;
		}
		position = count - 1;
		return cursor.moveToPosition(matchingPositions.get(position));
	}

	@Override
	public boolean moveToPosition(final int pos) {
		// -1 and count are the before-first and after-last states and move the wrapped cursor off
		// its rows too; other out-of-range values fail without moving. For example matches at rows
		// 1 and 3 give count 2, and moveToPosition(1) lands on row 3.
		if (pos < 0 || pos >= count) {
			if (pos == -1) {
				position = pos;
				return cursor.moveToPosition(pos);
			}
			else if (pos == count) {
				position = pos;
				return cursor.moveToPosition(cursor.getCount());
			}
			else {
				return false;
			}
		}
		position = pos;
		return cursor.moveToPosition(matchingPositions.get(pos));
	}

	@Override
	public boolean moveToNext() {
		if (position + 1 < count) {
			return cursor.moveToPosition(matchingPositions.get(++position));
		}
		position = count;
		cursor.moveToPosition(cursor.getCount());
		return false;
	}

	@Override
	public boolean moveToPrevious() {
		return moveToPosition(position - 1);
	}

	@Override
	public boolean move(final int offset) {
		return moveToPosition(position + offset);
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public boolean isAfterLast() {
		return position == count;
	}

	@Override
	public int getCount() {
		return count;
	}
}
