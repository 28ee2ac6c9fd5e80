/*
 * A FileNode that carries a status message, where notifyType holds one of the four constants below
 * to say what notifyMessage reports.
 */
package com.dalrenex.cloud;

public class OfflineSyncNotify extends FileNode{

	private static final long serialVersionUID = 22L;

	public OfflineSyncNotify(){};
	
	public OfflineSyncNotify(FileNode fileNode) {
		super(fileNode);
	}
	
	public String notifyMessage;
	public int notifyType;
	
	public static final int NotifyType_GladOFolderCount = 1;
	public static final int NotifyType_GladOStageStatus = 2;
	public static final int NotifyType_GladOFileStatus = 3;
	public static final int NotifyType_GladDownloadPercent = 4;
	
}
