/*
 * A folder record holding a kind, a Serializable payload, a display name, item and unread
 * counters, an optional list of item references, and optional thumbnail and preview ids; it can be
 * passed as an Android Parcel or serialized with Java serialization. The three public constructors
 * always leave thumbnail and previews null, so only the Parcel constructor can give them values.
 * writeToParcel and the private Parcel constructor must handle fields in the same order: name,
 * kind, payload, the two counters, then three nullable blocks that each start with a flag byte.
 * The counters are kept apart from the list, so addEntry changes counts while replaceItem changes
 * only the list.
 */
package biz.pelterix.android.commons.objects;

import android.os.Parcel;
import android.os.Parcelable;

import biz.pelterix.data.folder.FolderInfo;
import biz.pelterix.scan.ObjectId;
import biz.pelterix.storage.model.ObjectRef;
import biz.pelterix.storage.model.ShortId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ParcelableObjectFolder implements Parcelable, FolderInfo, Serializable
{
    /**
     * Android finds this static field by name to rebuild instances from a Parcel; createFromParcel
     * hands the Parcel to the private constructor, which reads it in write order.
     */
    public static final Parcelable.Creator<ParcelableObjectFolder> CREATOR = new Parcelable.Creator<ParcelableObjectFolder>()
    {
        @Override
        public ParcelableObjectFolder createFromParcel(Parcel in)
        {
            return new ParcelableObjectFolder(in);
        }

        @Override
        public ParcelableObjectFolder[] newArray(int size)
        {
            return new ParcelableObjectFolder[size];
        }
    };

    private final int kind;
    private final Serializable payload;
    private String name;
    private int itemCount;
    private int unreadCount;
    /**
     * May be null; when set, its first element is what getFirstItem returns.
     */
    private List<ObjectRef> items;
    private final ObjectId thumbnail;
    private final List<ShortId> previews;

    /**
     * Kind is fixed at 5 and there is no payload; items must not be null, because its size becomes
     * itemCount.
     */
    public ParcelableObjectFolder(String name, List<ObjectRef> items, int unreadCount)
    {
        kind = 5;
        payload = null;
        this.name = name;
        this.itemCount = items.size();
        this.unreadCount = unreadCount;
        this.items = items;
        thumbnail = null;
        previews = null;
    }

    public ParcelableObjectFolder(int kind, Serializable payload, String name, List<ObjectRef> items, int unreadCount)
    {
        this.kind = kind;
        this.payload = payload;
        this.name = name;
        this.itemCount = items.size();
        this.items = items;
        this.unreadCount = unreadCount;
        thumbnail = null;
        previews = null;
    }

    /**
     * itemCount is taken as given rather than from a list, so a folder can report, say, 40 items
     * while holding only the one representative item, or none when item is null.
     */
    public ParcelableObjectFolder(int kind, Serializable payload, String name, int itemCount, int unreadCount, ObjectRef item)
    {
        this.kind = kind;
        this.payload = payload;
        this.name = name;
        this.itemCount = itemCount;
        this.unreadCount = unreadCount;
        if (item != null)
        {
            this.items = new ArrayList<ObjectRef>(1);
            this.items.add(item);
        }
        else
        {
            this.items = null;
        }
        thumbnail = null;
        previews = null;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; if one side changes and the
     * other does not, every field after the change is read wrongly.
     */
    private ParcelableObjectFolder(Parcel in)
    {
        name = in.readString();
        kind = in.readInt();
        payload = in.readSerializable();
        itemCount = in.readInt();
        unreadCount = in.readInt();
        // A zero flag byte marks a null list, which keeps null apart from an empty list (flag 1
        // and size 0).
        if (in.readByte() == 0) // null
        {
            items = null;
        }
        else
        {
            // Each entry is two length-prefixed byte arrays, object id then item id; the length
            // comes first because readByteArray fills an array of the exact size that was written.
            int size = in.readInt();
            items = new ArrayList<ObjectRef>(size);
            while (size > 0)
            {
                byte[] objectIdBytes = new byte[in.readInt()];
                in.readByteArray(objectIdBytes);
                byte[] itemIdBytes = new byte[in.readInt()];
                in.readByteArray(itemIdBytes);
                items.add(new ObjectRef(new ObjectId(objectIdBytes), new ShortId(itemIdBytes)));
                --size;
            }
        }
        if (in.readByte() == 0) // null
        {
            thumbnail = null;
        }
        else
        {
            byte[] bytes = new byte[in.readInt()];
            in.readByteArray(bytes);
            thumbnail = new ObjectId(bytes);
        }
        if (in.readByte() == 0) // null
        {
            previews = null;
        }
        else
        {
            int size = in.readInt();
            previews = new ArrayList<ShortId>(size);
            while (size > 0)
            {
                byte[] bytes = new byte[in.readInt()];
                in.readByteArray(bytes);
                previews.add(new ShortId(bytes));
                --size;
            }
        }
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public int getItemCount()
    {
        return itemCount;
    }

    @Override
    public int getUnreadCount()
    {
        return unreadCount;
    }

    /**
     * Only the counters move; the item list is left as it is.
     */
    public void addEntry(boolean unread)
    {
        ++itemCount;
        if (unread)
            ++unreadCount;
    }

    @Override
    public int getKind()
    {
        return kind;
    }

    @Override
    public Serializable getPayload()
    {
        return payload;
    }

    @Override
    public ObjectRef getFirstItem()
    {
        // Returns null when no list is held, otherwise the list's first element.
        return (items != null) ? items.get(0) : null;
    }

    @Override
    public List<ObjectRef> getItems()
    {
        return items;
    }
    
    @Override
    public List<ShortId> getPreviews()
    {
        return previews;
    }

    @Override
    public ObjectId getThumbnail()
    {
        return thumbnail;
    }
    
    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Leaves a list holding only the given item, clearing the current list in place when one
     * exists; the counters are not changed.
     */
    public void replaceItem(ObjectRef item)
    {
        if (items == null)
            items = new ArrayList<ObjectRef>(1);
        else
            items.clear();
        items.add(item);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeInt(kind);
        // The payload travels by Java serialization inside the Parcel.
        dest.writeSerializable(payload);
        dest.writeInt(itemCount);
        dest.writeInt(unreadCount);
        // Flag byte 0 for null and 1 for present, matching the checks in the Parcel constructor.
        if (items == null)
        {
            dest.writeByte((byte) 0); // null
        }
        else
        {
            dest.writeByte((byte) 1);
            dest.writeInt(items.size());
            for (ObjectRef item : items)
            {
                // Each id is written as its length followed by its bytes, which is the layout the
                // reader needs to size its arrays.
                dest.writeInt(item.getObjectId().getBytes().length);
                dest.writeByteArray(item.getObjectId().getBytes());
                dest.writeInt(item.getItemId().getBytes().length);
                dest.writeByteArray(item.getItemId().getBytes());
            }
        }
        if (thumbnail == null)
        {
            dest.writeByte((byte) 0);
        }
        else
        {
            dest.writeByte((byte) 1);
            dest.writeInt(thumbnail.getBytes().length);
            dest.writeByteArray(thumbnail.getBytes());
        }
        if (previews == null)
        {
            dest.writeByte((byte) 0);
        }
        else
        {
            dest.writeByte((byte) 1);
            dest.writeInt(previews.size());
            for (ShortId preview : previews)
            {
                dest.writeInt(preview.getBytes().length);
                dest.writeByteArray(preview.getBytes());
            }
        }
    }
}
