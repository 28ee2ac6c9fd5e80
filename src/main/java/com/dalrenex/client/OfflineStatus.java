/*
 * Offline sync states for cached files, each carrying a fixed integer code, 1 to 4.
 */
package com.dalrenex.client;

public enum OfflineStatus 
{
	  OfflineUnknown(1),
	  OfflineUptoDate(2),
	  OfflineOutofDate(3),
	  OfflineSkip(4);
	  
	  private int status;
	  
	  OfflineStatus(int c) 
	  {
		  status = c;
	  }

	  public int getStatus() 
	  {
		  return status;
	  }
}
