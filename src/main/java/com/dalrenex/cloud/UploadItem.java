package com.dalrenex.cloud;

/**
 * One file of a multi-file upload: where it is on the device and where it goes in the cloud.
 */
public class UploadItem
{
	public String CloudFilePath;
	public String LocalFilePath;
}
