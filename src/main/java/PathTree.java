import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.microemu.android.util.Workarounds;

public final class PathTree
{
	public Object[] buffer;

	public static boolean expired=false;
	 public final Vector selection=new Vector(0);
	 Vector records;
	         public InputBox list;
	 private final Hashtable pathTab=new Hashtable();
	 public String lastPath;
	           public final int index;
	  private final String emptyName;
	public int selectedIndex;
	/** The list can't be edited; the view showing it can be closed. */
	public boolean readOnly, closable;
	int fault;
	                boolean modified;
	/** The records need sorting (an import added some); the next merge import adds under the current folder. */
	public boolean sorted, mergeMode;
	         public int viewMode;
	        public String currentPath;
	                 boolean dirty;
	                public boolean hasIndex;
	                public boolean active;
	 public boolean hasSelection;

	   public boolean changed;
	                 String[] dirPaths;
	                private boolean pathDiff;
	         public Vector selectedIds;

	public PathTree(int listId,int labelRes,boolean pathDiff)
	{
		this.index=listId;
		this.emptyName=Browser.text(labelRes);
		this.currentPath="";
		this.fault=-1;
		this.selectedIndex=-1;
		this.pathDiff=pathDiff;
	}

	public static Vector collectChildren(Vector source,Vector dest,String path)
	{
		final String normalized=TextUtils.ensureTrailingSlash(path);
		final Vector childIndices=new Vector();
		for(int i=0;i<source.size();i++)
		{
			if(TextUtils.ensureTrailingSlash((String)(((Object[])source.elementAt(i)))[9]).equals(normalized))
			{
				childIndices.addElement(new Integer(i));
			}
		}
		for(int i=0;i<childIndices.size();i++)
		{
			Object[] rec=(Object[])source.elementAt(((Integer)childIndices.elementAt(i)).intValue());
			if(rec==null||!(TextUtils.isNotEmpty((String)rec[1]))||!isFolder(rec))
			{
				if(rec!=null&&!isSpecialEntry(rec))
				{
					dest.addElement(rec);
				}
			}
			else
			{
				dest.addElement(rec);
				collectChildren(source,dest,TextUtils.concat2(path,(String)rec[1]));
			}
		}
		return dest;
	}
	/** @param excludeIdx skip this index */
	public static Vector findDuplicates(Vector source,Object[] match,int excludeIdx)
	{
		int e=0;
		final Vector hits=new Vector();
		for(int i=source.size();--i>=0;)
		{
			e=i;
			if(e!=excludeIdx){
				Object[] candidate=(Object[])source.elementAt(e);
				boolean duplicate = Browser.recordType(candidate) != 4 && Browser.recordType(candidate) != 2 && candidate[9].equals(match[9]) && candidate[0].equals(match[0]) && candidate[1].equals(match[1]);
				if(duplicate)
				{
					hits.addElement(candidate);
				}
			}
		}
		return hits;
	}
	/** replace folder path in records */
	private void renamePath(String fromPath,String toPath){
		if(this.records!=null)
		{
			String[] old=splitPath(fromPath);
			String[] newP=splitPath(toPath);
			for(int i=records.size();--i>=0;)
			{
				Object[] r=(Object[]) records.elementAt(i);
				if(r[1].equals(old[1])&&r[9].equals(old[0]))
				{
					r[1]=newP[1];
					r[9]=newP[0];
				}
			}
			setDirty(true);
		}
	}
	private static boolean containsName(Vector v,String s)
	{
		int i=v.size();
		while(--i>=0) if(v.elementAt(i) instanceof String && ((String)v.elementAt(i)).equals(s)) return true;
		return false;
	}
	public static boolean hasRecord(Vector list,String name,String path,int exclude)
	{
		int i=list.size();
		while(--i>=0)
		{
			if(i==-1) continue;
			Object[] rec=(Object[])list.elementAt(i);
			byte type=Browser.recordType(rec);
			if((type==12||type==10)&&rec[1].equals(name)&&rec[9].equals(path))
			{
				return true;
			}
		}
		return false;
	}
	public static boolean normalizeRecords(Vector records,boolean forceKey,boolean isCurrentList)
	{
		String path;
		boolean changed=false,special=false;
		final byte[] emptyKey=new byte[16];
		boolean ofCurrentList=isCurrentList||records==Browser.currentList.records;
		StringBuffer b=new StringBuffer(0);
		for(int pos=0;pos<records.size();pos++)
		{
			Object[] cur=(Object[])records.elementAt(pos);
			if(ofCurrentList&&(cur[7]==null||Browser.keysMatch((byte[])cur[7],emptyKey)))
			{
				Browser.fillKey(cur);
			}
			special|=isSpecialEntry(cur);
			path=(String)cur[9];
			if(TextUtils.isEmpty(path))
			{
				path="/"; cur[9]=path; records.setElementAt(cur,pos); changed=true;
			}
			else if(!TextUtils.ensureLeadingSlash(TextUtils.ensureTrailingSlash(path)).equals((String)cur[9]))
			{
				cur[9]=TextUtils.ensureLeadingSlash(TextUtils.ensureTrailingSlash(path)); records.setElementAt(cur,pos); changed=true; path=(String)cur[9];
			}
			if(path.length()!=1&&Browser.getIntAt(cur,5)!=82)
			{
				String[] parts=TextUtils.splitOn(path,0,'/');
				b.setLength(0);
				b.ensureCapacity(path.length());
				for(int p=0;p<parts.length;p++)
				{
					String part=parts[p];
					b.append(part).append('/');
					if(b.length()!=1)
					{
						String[] splitPath=splitPath(b.toString());
						if(splitPath[1].length()>0)
						{
							if(!hasRecord(records,splitPath[1],splitPath[0],-1))
							{
								cur=new Object[10];
								cur[0]=Browser.command(903);
								cur[1]=splitPath[1];
								cur[2]=null;
								cur[3]=new Integer(12);
								cur[9]=splitPath[0];
								records.addElement(cur);
								changed=true;
							}
						}
					}
				}
			}
		}
		long age=System.currentTimeMillis()-Browser.lastServerContact;
		// 345600000 ms = 4 days
		expired=!(special)||age>345600000L||age<=0;
		return changed;
	}
	private boolean markDeleted(Object[] rec,int pos,boolean immediate)
	{
		rec[1]="";
		rec[0]=Browser.emptySlotAddress();
		rec[2]=null;
		if(immediate||Browser.getIntAt(rec,5)==97)
		{
			records.setElementAt(null,pos);
			return true;
		}
		rec[5]=new Integer(82);
		return false;
	}
	 private static String[] splitPath(String fullPath){
		 final String[] parts=new String[2];
		 int slash=fullPath.lastIndexOf('/',fullPath.length()-(TextUtils.endsWithSlash(fullPath)?2:1));
		 if(slash==-1)slash=fullPath.length()-1;
		 parts[0]=fullPath.substring(0,slash+1);
		 parts[1]=fullPath.substring(slash + 1);
		 return parts;
	 }
	private void deleteRecord(int listPos,int mode,boolean instant)
	{
		Object[] rec=Browser.entryAt(records,listPos);
		if(rec!=null)
		{
			String name=(String)rec[1];
			markDeleted(rec,listPos,this!=Browser.currentList||instant);
			setDirty(true);
			if(Browser.recordType(rec)==12){
				String path=TextUtils.concat2(getPath(mode),name);
				for(int lm=0;lm<records.size();lm++){
					Object[] cur=Browser.entryAt(records,lm);
					if(cur!=null){
						String curPath=(String)cur[9];
						if(curPath!=null&&curPath.startsWith(path))if (markDeleted(cur, lm, this != Browser.currentList || instant)) lm--;
					}
				}
			}
		}
	}
	/**
	 * Adds an archive entry name to a directory tree of nested Hashtables, one path segment per
	 * level: "a/b/c.txt" gives keys "a/" and "b/" (tables) and the leaf key "c.txt". A name ending
	 * in '/' adds only its folders.
	 */
	public static void add(Hashtable root,String name)
	{
		Hashtable current=root;
		int start=0;
		for(int slash;(slash=name.indexOf('/',start)+1)>0;start=slash)
		{
			final String segment=name.substring(start,slash);
			Hashtable next=(Hashtable)current.get(segment);
			if(next==null)
			{
				next=new Hashtable();
				current.put(segment,next);
			}
			current=next;
		}
		if(start<name.length())
		{
			current.put(name.substring(start),name);
		}
	}

	/**
	 * Removes the last segment of a name from the tree built by add: a leaf, or a folder key with
	 * everything under it. Missing folders on the way are ignored.
	 */
	public static void remove(Hashtable root,String name)
	{
		final int end=TextUtils.endsWithSlash(name)?name.length()-1:name.length();
		final int last=name.lastIndexOf('/',end-1)+1;
		Hashtable current=root;
		for(int start=0,slash;current!=null&&start<last;start=slash)
		{
			slash=name.indexOf('/',start)+1;
			current=(Hashtable)current.get(name.substring(start,slash));
		}
		if(current!=null)
		{
			current.remove(name.substring(last));
		}
	}

	 public static boolean isSpecialEntry(Object[] rec){
		 return rec!=null&&(Browser.hasType(rec,11)||Browser.hasType(rec,10)||Browser.hasType(rec,14));
	 }
	 public static boolean isFolder(Object[] rec){
		 return rec!=null&&Browser.hasType(rec, 12);
	 }
	public static void flushPending()
	{
		for(int pass=0;pass<2;pass++)
		{
			Vector records;
			if(pass==0) records=Browser.currentList.records;
			else records=Browser.speedDials;
			Object[] r;
			for(int i=records.size();--i>=0;)
			{
				r=(Object[])records.elementAt(i);
				if(!(r==null||Browser.getIntAt(r,5)==82))
				{
					r[5]=new Integer(83);
					r[4]=new Integer(2);
					r[6]=new Integer(0);
				}
				else if(r!=null&&Browser.getIntAt(r,5)==82)
				{
					if(pass==0)
					{
						records.setElementAt(null,i);
					}
					else
					{
						r[1]="";
						r[0]=Browser.emptySlotAddress();
						r[2]=null;
						r[5]=new Integer(83);
					}
				}
			}
			if(pass==0) Browser.removeNulls(records);
		}
	}
	private static String spaces(int n)
	{
		StringBuffer b=new StringBuffer(n);
		while(--n>=0) b.append(' ');
		return b.toString();
	}
	public final Object lookupCache(int listId,boolean more)
	{
		for(Enumeration keys=pathTab.keys();keys.hasMoreElements();)
		{
			Integer k=(Integer)keys.nextElement();
			if((k==null)||(k.intValue()!=listId&&!pathDiff))continue;
			if(more)return pathTab.get(k);
			pathTab.remove(k);
		}
		return null;
	}
	public final String getName(int level)
	{
		String path;
		if(TextUtils.startsWithSlash(getPath(level))) path=getPath(level).substring(1);
		else path=getPath(level);
		if(TextUtils.endsWithSlash(path)) path=path.substring(0,path.length()-1);
		return path.length()==0?(emptyName):path;
	}

	public final String uniquifyPath(String path,String parent,boolean commit)
	{
		boolean isDupe;
		final StringBuffer b=new StringBuffer(0);
		int counter=1;
		String fullPath=path;
		isDupe=false;
		while(hasRecord(records,fullPath,parent,-1))
		{
			fullPath=b.append(TextUtils.stripTrailingSlash(path)).append('[').
			append(counter).append(']').append('/').toString();
			b.setLength(0);
			isDupe=true;
			counter++;
		}
		if(isDupe)
		{
			renamePrefix(records,TextUtils.concat2(parent,path),TextUtils.concat2(parent,fullPath));
			renamePath(TextUtils.concat2(parent,path),TextUtils.concat2(parent,fullPath));
		}
		return fullPath;
	}
	public final Vector getRecords()
	{
		return records;
	}
	public final Vector renamePrefix(Vector source,String oldEnd,String newEnd)
	{
		if(source!=null)
		{
			for(int i=source.size();--i>=0;)
			{
				Object[] rec=(Object[]) source.elementAt(i);
				if(rec!=null)
				{
					String p=(String)rec[9];
					if(p.startsWith(oldEnd)) rec[9]=TextUtils.concat2(newEnd,p.substring(oldEnd.length()));
				}
			}
			setDirty(true);
		}
		return source;
	}
	public final void deleteSelected(int selectedIndex,int currentMode,boolean immediate)
	{
		if(!hasSelection)
		{
			if(getRecordAt(selectedIndex)!=null)
			{
				selection.addElement(new Integer(selectedIndex));
				hasSelection=true;
			}
		}
		for(int i=0;i<selection.size();i++)
		{
			int selPos=((Integer)selection.elementAt(i)).intValue();
			deleteRecord(selPos,currentMode,immediate);
		}
		Browser.removeNulls(records);
		clearSelection(true);
	}
	public final synchronized void clearAt(Object ph,int idx)
	{
		if(idx>=0&&idx<records.size())
		{
			records.setElementAt(null,idx);
		}
	}
	public final void putCached(String localName,boolean erase,int pathIndex)
	{
		if(erase)
		{
			pathTab.clear();
		}
		else
		{
			lookupCache(pathIndex,false);
			pathTab.put(new Integer(pathIndex),localName);
		}
	}
	/** insert or set record in list */
	public final void setRecord(Vector list,Object[] record,int idx,boolean dirty,boolean addNew)
	{
		if(list!=null&&idx!=-1)
		{
			if((addNew?idx:idx+1)>list.size()) list.setSize(addNew?idx:idx+1);
			if(addNew) list.insertElementAt(record,idx);
			else       list.setElementAt(record,idx);
			if(dirty) setDirty(true);
		}
	}
	public final void setDirty(boolean b)
	{
		this.dirty=b;
		if(b)modified=b;
	}
	public final void addRecord(Object[] record){
		records.addElement(record);
		setDirty(true);
	}
	public final boolean relink(int pos,int mode)
	{
		boolean deep=false;
		Object[] rec=(Object[])records.elementAt(pos);
		if(Browser.recordType(rec)==12||Browser.recordType(rec)==10)
		{
			putCached(TextUtils.concat2(getPath(mode),(String)rec[1]),false,mode);
			deep=true;
		}
		return deep;
	}
	public final String getPath(int listId){
		String res=(String)lookupCache(listId,true);
		return (res==null)?"/":res;
	}
	public final void clearSelection(boolean resetFlag)
	{
		if(selection!=null)
		{
			selection.removeAllElements();
			hasSelection=false;
		}
		if(resetFlag)changed=false;
	}
	
	public final boolean isRecordsEmpty()
	{
		return records.isEmpty();
	}

	public final int reset()
	{
		final int rValue;
		clearSelection(true);
		this.lastPath=null;
		if(records!=null&&records.size()>1)
		{
			Vector list=records;
			TextUtils.sortByKey(list,1);
			putCached("/",true,-1);
			setDirty(true);
			rValue=index;
		}
		else rValue=-1;
		return rValue;
	}
	public final synchronized Object getRecord(int index)
	{
		if(index>=0&&index<records.size())return records.elementAt(index);
		return null;
	}
	public final String popName(int mode){
		String name="";
		String path=getPath(mode);
		if(path==null||path.length()<=2)
		{
			putCached("/",false,mode);
		}
		else
		{
			int pos=path.lastIndexOf('/',path.length()-2);
			name=path.substring(pos+1);
			if(pos > 0)
			{
				putCached(path.substring(0,pos+1),false,mode);
			}
			else
			{
				putCached("/",false,mode);
			}
		}
		return name;
	}
	public final void markFolders()
	{
		Object[] cur;
		String folderMarker=Browser.command(903);
		for(int i=records.size();--i>=0;)
		{
			cur=(Object[])records.elementAt(i);
			byte t=Browser.recordType(cur);
			if(t==12&&!folderMarker.equals(cur[0]))
			{
				cur[0]=folderMarker;
				if(Browser.getIntAt(cur, 5)==0)
				{
					cur[5]=new Integer(97);
				}
			}
			else if(t!=12&&t!=10&&folderMarker.equals(cur[0]))
			{
				cur[3]=new Integer(12);
				if(Browser.getIntAt(cur,5)==0)
				{
					cur[5]=new Integer(97);
				}
			}
		}
	}
	public final String describe(int curPos)
	{
		Object[] rec=null;
		changed=false;
		this.lastPath=null;
		if(curPos!=-1){
			rec=getRecordAt(curPos);
			if(rec!=null)rec[0]=Browser.normalizeUrl((String)rec[0]);
		}
		return hasSelection?
		TextUtils.concat3(String.valueOf(selection.size()),
		Browser.text(190),"\u0000"):
		rec!=null?TextUtils.concat3((String)rec[1],"\u0000",TextUtils.isSpecialKey((String)rec[0])?" ":(String)rec[0]):"";
	}
	public final void markModified()
	{
		final int size=records.size();
		for(int i=size;--i>=0;)
		{
			Object[] cur=(Object[]) records.elementAt(i);
			if(cur!=null)
			{
				int state=Browser.getIntAt(cur,5);
				if(!(state==82||state==84))
				{
					cur[5]=new Integer(97);
					cur[4]=new Integer(2);
					cur[6]=new Integer(0);
				}
			}
		}
	}
	public final Object[] getRecordAt(int index){
		return(records==null||index<0||index>=records.size())?null:(Object[])records.elementAt(index);
	}
	public final String getStats()
	{
		String[] stats=new String[9];
		int synched=0,unsynched=0,
				waitSync=0,changePos=0,
				needDel=0,wasSynched=0,
				needSync=0,disbSync=0;
		long hash=0;
		for(int i=records.size();--i>=0;)
		{
			Object[] rec=(Object[])records.elementAt(i);
			if(Browser.recordType(rec)==12||Browser.recordType(rec)==10)synched++;
			else unsynched++;
			for(int f=rec.length;--f>=0;)
			{
				hash+=Browser.fieldSize(rec[f]);
			}
			int state=Browser.getIntAt(rec,5);
			switch(state)
			{
				case(97):
					needSync++;
					break;
				case(84):
					disbSync++;
					break;
				case(82):
					needDel++;
					break;
				case(83):
					wasSynched++;
					break;
				case(65):
					waitSync++;
					break;
				case(77):
					changePos++;
					break;
			}
		}
		stats[0]=String.valueOf(synched);
		stats[1]=String.valueOf(unsynched);
		stats[2]=String.valueOf(hash);

		stats[3]=String.valueOf(waitSync);
		stats[4]=String.valueOf(changePos);
		stats[5]=String.valueOf(needDel);
		stats[6]=String.valueOf(wasSynched);
		stats[7]=String.valueOf(needSync);
		stats[8]=String.valueOf(disbSync);
		final StringBuffer sb=new StringBuffer(emptyName);
		sb.append("\n").append(Browser.text(806)).append(stats[0]).append("\n").append(
                Browser.text(807)).append(stats[1]).append("\n").append(
                Browser.text(365)).append(TextUtils.formatSize(Workarounds.parseLong(stats[2])));
		if(this==Browser.currentList)
		{
			sb.append("\n").
            append("waitsync: ").append(stats[3]).append("\n").
            append("changepos: ").append(stats[4]).append("\n").
            append("needdel: ").append(stats[5]).append("\n").
            append("wassync: ").append(stats[6]).append("\n").
            append("needsync: ").append(stats[7]).append("\n").
			append("disbsync: ").append(stats[8]);
		}
		return sb.toString();
	}
	public final boolean toggleSelection(int index)
	{
		final int idx=indexOfSelection(index);
		if(idx!=-1)
		{
			selection.removeElementAt(idx);
		}
		else
		{
			selection.addElement(new Integer(index));
		}
		hasSelection=!selection.isEmpty();
		for(int i=0;i<selectedIds.size();i++)
		{
			if(((Integer)selectedIds.elementAt(i)).intValue()!=index) continue;
			if(i==selectedIds.size()-1) return false;
			break;
		}
		return true;
	}

	public final boolean isEditable(int index)
	{
		return (this!=Browser.currentList)||
		(index<0)||
		(index>=records.size())||
		!(isSpecialEntry((Object[]) records.elementAt(index)));

	}
	public final String[] collectDirs(){
		final String empty="/";
		Vector dirs = new Vector(this.records.size());
		dirs.addElement(empty);
		for (int i=this.records.size();--i>=0;) {
			Object[] curRec = (Object[]) this.records.elementAt(i);
			String curPath = (String) curRec[9];
			if (Browser.getIntAt(curRec, 5) != 82) {
				if (Browser.recordType(curRec)==8&&!containsName(dirs,curPath)){
					dirs.addElement(curPath);
				}
				else if(Browser.recordType(curRec)==12){
					curPath = TextUtils.concat2(curPath,(String) curRec[1]);
					if (!containsName(dirs, curPath)) dirs.addElement(curPath);
				}
			}
		}
		this.dirPaths = new String[dirs.size()];
		dirs.copyInto(this.dirPaths);
		TextUtils.sortStrings(dirPaths,0,this.dirPaths.length,true);
		String[] labels = new String[this.dirPaths.length];
		final StringBuffer toWrite=new StringBuffer(0);
		for (int i=0;i<this.dirPaths.length;i++){
			final String dir=this.dirPaths[i];
			if(dir.length()>0)
			{
				String[] cur = TextUtils.splitOn(dir,0,'/');
				toWrite.setLength(0);
				toWrite.ensureCapacity(dir.length());
				if(cur.length>1)
				{
					for(int f=0;f<cur.length-1;f++)
					{
						toWrite.append(spaces(cur[f].length()));
					}
					toWrite.append('-').append(cur[cur.length-1]);
				}
				else
				{
					toWrite.append(dir);
				}
				labels[i]=toWrite.toString();
			}
		}
		return labels;
	}
	public final int indexOfSelection(int listIndex)
	{
		int i=selection.size();
		while(--i>=0)
		{
			if(((Integer)selection.elementAt(i)).intValue()!=listIndex) continue;
			return i;
		}
		return -1;
	}
	public final Vector getSelectedRecords()
	{
		final Vector recs=new Vector(this.records.size());
		for(int i=0;i<selection.size();i++)
		{
			Object[] tr = (Object[]) getRecord(((Integer)selection.elementAt(i)).intValue());
			if(tr!=null)
			{
				if(!recs.contains(tr))recs.addElement(tr);
				if(Browser.recordType(tr)==12)
				{
					String path=TextUtils.concat2(getPath(Browser.instance.activeWindow.groupId),(String)tr[1]);
					for(int lm=0;lm<records.size();lm++)
					{
						Object[] cur=(Object[]) getRecord(lm);
						if(((String)cur[9]).startsWith(path)&&!recs.contains(cur))
						recs.addElement(cur);
					}
				}
			}
		}
		return recs;
	}
}
