/*
 * Holds a queue of ints in a growable array: add writes at ++maxindex, and getNext reads at
 * startindex and advances it, so read slots are not reused until clear resets both indices. top,
 * get and getNext return -1 when nothing is there, which looks the same as a stored -1.
 */
package beldetia.marvin.modules.nameimport;

public class FiFo {
	private int startindex;
	private int maxindex;
	private int[] vector;

	public FiFo()
	{
		vector=new int[8];
		startindex=0;
		maxindex=-1;
	}

	public FiFo(int num)
	{
		vector=new int[num];
		startindex=0;
		maxindex=-1;
	}

	public void clear()
	{
		startindex=0;
		maxindex=-1;
	}

	public int size()
	{
		return maxindex-startindex+1;
	}

	public int top()
	{
		if(maxindex<startindex)
			return -1;
		return vector[startindex];
	}

	public boolean isEmpty()
	{
		return (maxindex==startindex-1);
	}

	public int getNext()
	{
		if(startindex>maxindex)
			return -1;
		return vector[startindex++];
	}

	public int get(int num)
	{
		if(startindex+num>maxindex)
			return -1;
		return vector[startindex+num];
	}

	public void add(int num)
	{
		if(maxindex==vector.length-1)
			resize();
		vector[++maxindex]=num;
	}

	public void add(int[] inp)
	{
		for(int i=0;i<inp.length;i++)
			add(inp[i]);
	}

	public void add(FiFo inp)
	{
		// Copies only inp's unread entries through get, so inp's read position stays where it was.
		int maxi=inp.size();
		for(int i=0;i<maxi;i++)
			add(inp.get(i));
	}

	/**
	 * Drains the queue through getNext, so size is zero afterwards.
	 */
	public int[] toArray()
	{
		int maxi=size();
		int[] result=new int[maxi];
		for(int i=0;i<maxi;i++)
			result[i]=getNext();
		return result;
	}

	private void resize()
	{
		int[] tmp=vector;
		int size=vector.length;
		// grow by half, but always by at least one slot
		vector=new int[Math.max(3*(size/2), size+1)];
		for(int i=0;i<size;i++)
			vector[i]=tmp[i];
	}

	public FiFo cloneFiFo()
	{
		FiFo tmp=new FiFo();
		tmp.add(this);
		return tmp;
	}

	public void look()
	{
		if(maxindex<0)
			System.out.print("empty");
		for(int i=startindex;i<=maxindex;i++)
			System.out.print(vector[i]+" ");
		System.out.print("\n");
	}

	public String toString()
	{
		String result=new String();
		if(maxindex<0)
			result=result+"";
		// Starts at index 0, not startindex, so values already read still appear.
		for(int i=0;i<=maxindex;i++)
			result=result+vector[i]+",";
		return result.length()>0 ? result.substring(0,result.length()-1) : result;
	}
}
