package biz.pelterix.android.commons.objects;

import biz.pelterix.data.folder.FolderInfo;

import java.util.Comparator;

public class FolderComparator implements Comparator
{
    final boolean byName;

    public FolderComparator(boolean byName)
    {
        this.byName = byName;
    }
    
    @Override
    public int compare(Object o1, Object o2)
    {
        return compareFolders((FolderInfo) o1, (FolderInfo) o2);
    }

    /**
     * The flag selects the ordering instead of reversing it. When set, folders of equal kind sort
     * by name, with kind 19 first and other kinds by number. When cleared, they sort by String
     * payload, and ties put kind 19 first. Payloads must then be Strings.
     */
    public int compareFolders(FolderInfo o1, FolderInfo o2)
    {
        int result;
        if (byName)
        {
            if (o1.getKind() == o2.getKind())
                result = o1.getName().compareToIgnoreCase(o2.getName());
            else if (o1.getKind() == 19 && o2.getKind() != 19)
                result = -1;
            else if (o2.getKind() == 19)
                result = 1;
            else
                result = o1.getKind() < o2.getKind() ? -1 : 1;
        }
        else
        {
            result = ((String) o1.getPayload()).compareTo((String) o2.getPayload());
            if (result == 0)
            {
                if (o1.getKind() == o2.getKind())
                    result = 0;
                else if (o1.getKind() == 19)
                    result = -1;
                else
                    result = 1;
            }
        }
        return result;
    }
}
