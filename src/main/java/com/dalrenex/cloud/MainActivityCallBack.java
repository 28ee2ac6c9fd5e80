package com.dalrenex.cloud;

/**
 * Actions that fragments call on the hosting activity. isFolder is passed as a long, not a
 * boolean.
 */
public interface MainActivityCallBack
{
	public void UploadToFile(String filekey);
	public void Share(String filekey, long isFolder);
	public void ShareEx(String filekey, long isFolder, boolean sendEmail);
	public void RenameFile(String newName); 
	public void DeleteFile(String deleteKey, long isFolder);
	public void refreshCurrentFragment();
	public void addFolder();
	public void showShareDialog();
	MainApplication getMainApplication(); 
	public void setCurrentDir(String dir);
	public void programShowOptionsMenu();
	public void OpenFileFragment(String key, long isFolder);
	public void addFileToCurrentFolder();

}
