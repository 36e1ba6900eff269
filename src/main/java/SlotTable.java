/**
 * Fixed store of twenty key, value and tag triples kept in parallel arrays at the same index;
 * insert scans from the top for a free key slot.
 */
public final class SlotTable
{
	public final Object[] keys=new Object[20];
	public final Object[] values=new Object[20];
	public final Object[] tags=new Object[20];
	public SlotTable(){this(20);}
	public SlotTable(int size){}
	public final void insert(Object key,Object value,Object tag){
		if(key==null)return;
		int pos=keys.length;
		while(--pos>=0)
		{
			if(keys[pos]==null)break;
		}
		// no free slot: overwrite a random one
		if(pos==-1)
		{
			// Masking the sign bit keeps the remainder within 0 to 19.
			pos=(Browser.random.nextInt()&0x7FFFFFFF)%keys.length;
		}
		keys[pos]=key;
		values[pos]=value;
		tags[pos]=tag;
	}
}
