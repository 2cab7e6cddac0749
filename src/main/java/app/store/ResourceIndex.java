package app.store;

/**
 * Parallel arrays: entry i of ids, peerIds and names describe the same record. peerIds is null
 * when the two-array constructor is used.
 */
public class ResourceIndex
{
    public int[] ids;
    public int[] peerIds;
    public String[] names;

    public ResourceIndex(int[] ids, String[] names)
    {
        this.ids = ids;
        this.names = names;
    }

    public ResourceIndex(int[] ids, int[] peerIds, String[] names)
    {
        this.ids = ids;
        this.peerIds = peerIds;
        this.names = names;
    }
}
