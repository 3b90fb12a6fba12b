/*
 * Immutable: both fields are final and set once in the constructor.
 */
package biz.pelterix.storage.cursor.pair;

/**
 * A sort value together with the index of the row it was read from.
 */
public class IndexedValue {

	public final Object value;

	public final int index;

	public IndexedValue(Object value, int index) {
		this.value = value;
		this.index = index;
	}
}
