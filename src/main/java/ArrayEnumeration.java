/*
 * Walks an Object array front to back as a legacy Enumeration, counting positions against the
 * length fixed at construction.
 */
import java.util.Enumeration;

public final class ArrayEnumeration implements Enumeration
{
	private int num;
	private final int size;
	private final Object[] elems;
	public ArrayEnumeration(Object[] a)
	{
		this.elems=a;
		this.size=elems.length;
		this.num=0;
	}
	public final boolean hasMoreElements()
	{
		return num<size;
	}
	public final Object nextElement()
	{
		// Past the end the counter keeps growing, but null is returned rather than an exception.
		num++;
		return(num<=size)?elems[num-1]:null;
	}				
}
