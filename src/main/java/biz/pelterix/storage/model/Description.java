package biz.pelterix.storage.model;

/**
 * The typed description stored with an object (column description, its type code in
 * description_type): 1 "co" CompositeRecord, 2 "ev" NamedStamp, 3 "ph" ZonedDate (photo),
 * 4 "pl" StringPair, 5 "vi" PlainDate (video).
 */
public interface Description {

	/**
	 * The type code, 1 to 5.
	 */
	short getTypeCode();

	/**
	 * The text of the value; for photos and videos the file name.
	 */
	String getText();

	/**
	 * The value as stored in the description column.
	 */
	byte[] toBytes();
}
