/*
 * Plain holder for a task's name, three string parameters and index, size and status numbers;
 * toString returns the name.
 */
package com.dalrenex.cloud;

public class GladTask {
	public String mTaskName = null;
	
	public String mTaskPara1 = null;
	public String mTaskPara2 = null;
	public String mTaskPara3 = null;
	
	public long mTaskIndex = 0;
	public long mTaskSize = 0;
	public long mTaskStatus = 0;
	
	public GladTask ()
	{
	}
	
	public String toString ()
	{
		return mTaskName;
	}
}
