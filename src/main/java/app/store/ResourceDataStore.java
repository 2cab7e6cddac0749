package app.store;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.share.FileEntry;
import app.share.TrackInfo;

/**
 * Stores shared file entries; each record's title is the file path.
 */
public class ResourceDataStore extends RecordStoreHelper
{
    public static final ResourceIndex loadDataTable() throws RecordStoreException
    {
        return RecordStoreHelper.loadIndex("resourceDataTable");
    }

    public static final void saveData(FileEntry resource, int id) throws RecordStoreException
    {
        RecordStoreHelper.writeRecord(resource.path, resource, "resourceDataTable", id);
    }

    public static final FileEntry loadData(int id) throws RecordStoreException
    {
        FileEntry resource = new FileEntry();
        RecordStoreHelper.readRecord(resource, "resourceDataTable", id);
        // The record id is not part of the stored data, so it is set here.
        resource.id = id;
        return resource;
    }

    public static final Vector findData(TrackInfo query) throws RecordStoreException
    {
        Vector results = new Vector();

        RecordStore rs = null;
        RecordEnumeration re = null;
        try
        {
            rs = RecordStore.openRecordStore("resourceDataTable", true);
            re = rs.enumerateRecords(null, null, false);

            while (re.hasNextElement())
            {
                // loadData opens the same store again while the enumeration is open; each open
                // needs its own close.
                FileEntry resource = ResourceDataStore.loadData(re.nextRecordId());
                if (ResourceDataStore.matches(query, resource))
                    results.addElement(resource);
            }
        }
        finally
        {
            RecordStoreHelper.destroyEnumeration(re);
            RecordStoreHelper.closeStore(rs);
        }

        return results;
    }

    public static final void deleteData(int id) throws RecordStoreException
    {
        RecordStoreHelper.deleteRecord("resourceDataTable", id);
    }

    /**
     * A null text field or an operator of 0 means that criterion is skipped; all the remaining
     * criteria must match.
     */
    private static boolean matches(TrackInfo probe, FileEntry resource)
    {
        return (probe.title == null || matchesPattern(resource.name, probe.title)) &&
                (probe.artist == null || matchesPattern(resource.author, probe.artist)) &&
                (probe.file == null || matchesPattern(resource.path, probe.file)) &&
                (probe.yearOp == 0 || compareInt(resource.year, probe.year, probe.yearOp)) &&
                (probe.sizeOp == 0 || compareInt(resource.size, probe.size, probe.sizeOp));
    }

    /**
     * '?' matches any single character and '*' matches whatever follows it. Without '*' the
     * lengths must be equal; for example "ab?" matches "abc" but not "abcd".
     */
    private static boolean matchesPattern(String value, String pattern)
    {
        boolean result = false;

        if (value != null && pattern != null)
        {
            // reduce to minimum length
            int minLength = Math.min(value.length(), pattern.length());
            for (int i = 0; i < minLength; i++)
            {
                char chValue = value.charAt(i);
                char chPattern = pattern.charAt(i);
                if (chPattern == '?')
                    continue;
                if (chPattern == '*')
                    return true;
                if (chValue != chPattern)
                    return false;
            }
            result = value.length() == pattern.length();
        }

        return result;
    }

    // op: 1 equal, 2 greater or equal, 3 less or equal
    private static boolean compareInt(int l, int r, int op)
    {
        boolean result = false;

        switch (op)
        {
            case 1:
                result = l == r;
                break;
            case 2:
                result = l >= r;
                break;
            case 3:
                result = l <= r;
                break;
        }

        return result;
    }
}
