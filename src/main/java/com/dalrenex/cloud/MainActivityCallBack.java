package com.dalrenex.cloud;

/**
 * Actions that fragments call on the hosting activity. The long passed with a path is its size
 * in bytes, where 0 is taken to mean a folder.
 */
public interface MainActivityCallBack
{
	public void UploadToFile(String filekey);
	public void Share(String filekey, long Size);
	public void ShareEx(String filekey, long Size, boolean isFolder);
	public void RenameFile(String filekey); 
	public void DeleteFile(String deleteKey, long Size);
	public void refreshCurrentFragment();
	public void addFolder();
	public void showShareDialog();
	MainApplication getMainApplication(); 
	public void setCurrentDir(String dir);
	public void programShowOptionsMenu();
	public void OpenFileFragment(String key, long Size);
	public void addFileToCurrentFolder();

}
