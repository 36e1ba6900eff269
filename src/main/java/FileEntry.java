/**
 * Holds a listed item's name, an int type and a modification time, both -1 until set, plus a
 * directory flag and a public FileConnection2. Equality and hash go by name alone and only between
 * objects of the exact same class, so entries with the same name but different type or time are
 * equal. toString gives the identity hash in uppercase hex, the class name and the name.
 */
public class FileEntry
{
    private long modified;
    protected String name;
    protected int type;
    public boolean directory;
    public FileConnection2 connection;

    public FileEntry()
    {
        name = "";
        type = -1;
        modified = -1L;
    }

    public FileEntry(String s)
    {
        name = "";
        type = -1;
        modified = -1L;
        setName(s);
    }

    public String getName()
    {
        return name;
    }

    public void setType(int i)
    {
        type = i;
    }

    public void setModified(long l)
    {
        modified = l;
    }

    public void setName(String s)
    {
        name = s;
    }

    public int getType()
    {
        return type;
    }

    public long getModified()
    {
        return modified;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean flag;
        if(obj == null)
            flag = false;
        else
        if(getClass() != obj.getClass())
            flag = false;
        else
            flag = name == null ? ((FileEntry)obj).name == null : name.equals(((FileEntry)obj).name);
        return flag;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        return TextUtils.concat6("[", Integer.toHexString(super.hashCode()).toUpperCase(), "][", getClass().getName(), "] ", name);
    }
}
