/**
 * localHeaderOffset follows shiftOffsets whenever earlier records change length. compressedSize
 * stays -1 until it is set.
 */
public class ArchiveEntry extends FileEntry
{
    /**
     * Offset of the local header of this entry in the archive image.
     */
    public int localHeaderOffset;

    /** Compressed size of this entry. */
    protected int compressedSize = -1;

    public ArchiveEntry()
    {
    }

    public ArchiveEntry(String name)
    {
    	super(name);
    }
    
    /** 
     * Sets the compressed size of this entry. -1 means unknown.
     */
    public void setCompressedSize(int len)
    {
    	this.compressedSize = len;
    }
    
    public int getCompressedSize()
    {
    	return this.compressedSize;
    }
}
