/*
 * Guards one RecordCursor with a reentrant lock: acquire locks and hands it out until release
 * unlocks on the same thread, while close and set take the same lock before closing a cursor.
 */
package biz.pelterix.android.commons.cache;

import java.util.concurrent.locks.ReentrantLock;

public class CursorHolder {
	
	private final ReentrantLock lock = new ReentrantLock();
	
	private RecordCursor cursor;

	public CursorHolder(final RecordCursor cursor) {
		this.cursor = cursor;
	}
	
	public RecordCursor acquire() {
		lock.lock();
		return cursor;
	}
	
	public void release() {
		lock.unlock();
	}
	
	public void close() {
		lock.lock();
		cursor.close();
		lock.unlock();
	}

	public void set(final RecordCursor cursor) {
		lock.lock();
		if (cursor != this.cursor) {
			this.cursor.close();
			this.cursor = cursor;
		}
		lock.unlock();
	}
}
