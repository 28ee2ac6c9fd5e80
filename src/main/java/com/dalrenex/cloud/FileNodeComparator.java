/*
 * Sorts folders before files, then by Key ignoring case; a null x sorts after a non-null y, and a
 * null y always yields -1.
 */
package com.dalrenex.cloud;

import java.util.Comparator;

public class FileNodeComparator implements Comparator<FileNode> 
{
	public int compare(FileNode x, FileNode y) 
	{
		int ret = -1;
		if (y != null) 
		{		
			if (x == null) 
			{
				ret = 1;
			} 
			else if (x.isIsFolder() && (! y.isIsFolder()))
			{
				ret = -1;
			}
			else if ((!x.isIsFolder()) && y.isIsFolder())
			{
				ret = 1;
			}
			else
			{
				ret = x.getKey().compareToIgnoreCase(y.getKey());
			}
		}
		return ret;
	}
}
