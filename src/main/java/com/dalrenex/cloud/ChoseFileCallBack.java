/*
 * Receives a picker's result, either one path or a FileNode list, with the caller's request code.
 */
package com.dalrenex.cloud;

import java.util.ArrayList;

public interface ChoseFileCallBack {
	void OnFileChosed(int RequestCode, String chosenFile);
	void OnFilesChosed(int RequestCode, ArrayList<FileNode> files);
}
