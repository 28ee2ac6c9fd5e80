/*
 * Backs a list of file and folder nodes with row views and tracks which files the user has ticked.
 * The selection lives in selectedNodes and is matched by OrigKey ignoring case, so toggle, add,
 * remove and getView all go through findNode. getView binds each row from its node, shows the
 * checkbox and blue background only for selected files, and writes the row's icon view and
 * position back onto the node. getInfoLine sums up folder, file and selected counts, and
 * FormatBytes renders sizes for the attribute line.
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * List Node Adapter class. A list node includes icon, name and attr.
 */
public class FileUploadArrayAdapter extends ArrayAdapter<FileNode> {
	/**
	 * Membership is decided by findNode's case-insensitive OrigKey match, not by object identity,
	 * so a different node object with the same key counts as selected.
	 */
	public ArrayList<FileNode> selectedNodes = new ArrayList<FileNode>();
	
	public String currentDir = null;
	
	public FileUploadArrayAdapter(Context context) {
		// Rows inflate from filerowselected, and the base adapter writes each item's toString into
		// the filename text view.
		super(context, R.layout.filerowselected, R.id.filename);
	}
	
	public int totalSelectedNode()
	{
		return selectedNodes.size();
	}
	
	public class InfoLine
	{
		public int CountFolder;
		public int CountFile;
		public int CountSelected;
	}
	
	/**
	 * Folder and file counts cover every item in the adapter; CountSelected is taken from
	 * selectedNodes and does not depend on which items are listed.
	 */
	public InfoLine getInfoLine()
	{
		InfoLine info = new InfoLine();
		int countFolder = 0;
		int countFile = 0;
		int countSelected = totalSelectedNode();
		
		for (int i = 0; i < getCount(); ++i)
		{
			FileNode fn = this.getItem(i);
			if (fn.IsFolder)
				countFolder++;
			else
				countFile++;
		}
		
		info.CountFile = countFile;
		info.CountFolder = countFolder;
		info.CountSelected = countSelected;
		
		return info;
		
	}
	
	public void toggleSelectedNode(FileNode fn)
	{
		// Removes the first match if one exists, otherwise adds the node; findNode stops at the
		// first hit, so only that one entry is removed.
		int foundIndex= findNode(fn);
		if (foundIndex >= 0)
			selectedNodes.remove(foundIndex);
		else
			selectedNodes.add(fn);
	}

	public void addSelectedNode(FileNode fn)
	{
		// A node already matched by key is not added again, so this path never creates key
		// duplicates.
		int foundIndex= findNode(fn);
		if (foundIndex >= 0)
			;
		else
			selectedNodes.add(fn);
	}
	
	public void removeSelectedNode(FileNode fn)
	{
		int foundIndex= findNode(fn);
		if (foundIndex >= 0)
			selectedNodes.remove(foundIndex);
	}
	
	
	/**
	 * Linear scan that returns the index of the first selected node whose OrigKey equals fn's
	 * ignoring case, or -1 when none does; stored nodes must have a non-null OrigKey for the
	 * comparison.
	 */
	public int findNode(FileNode fn)
	{
		int foundIndex = -1;
		for (int i = 0; i < selectedNodes.size(); ++i)
		{
			FileNode currentNode = selectedNodes.get(i);
			if (currentNode.OrigKey.equalsIgnoreCase(fn.OrigKey))
			{
				foundIndex = i;
				break;
			}
		}
		
		return foundIndex;
	}

	@Override
	public View getView(int p, View convertView, ViewGroup parent) {
		// The base adapter reuses convertView when one is given, so checkbox, visibility and
		// background are set on every branch to clear state left by a recycled row.
		View v = super.getView(p, convertView, parent);
		FileNode fn = this.getItem(p);
		/**
		 * Prepare the file item.
		 */
		v.setTag(fn.OrigKey);
		TextView fileAttr = (TextView) v.findViewById(R.id.fileattr);
		ImageView icon = (ImageView) v.findViewById(R.id.fileIcon);
		CheckBox selected = (CheckBox) v.findViewById(R.id.checkBoxSelected);

		/**
		 * Keep a reference to the item icon on the node.
		 */
		fn.mIcon = icon;

		if (fn.IsFolder) {
			/**
			 * For folder icon and attr, set them explicitly.
			 */
			icon.setImageResource(R.drawable.folder2);
			fileAttr.setText("");
			selected.setVisibility(View.GONE);
			// A folder row keeps its background while the view is in the selected state; otherwise
			// it is reset to white so a row recycled from a selected file does not stay blue.
			if (!(v.isSelected()))
			{
				v.setBackgroundResource(R.color.white);
			}
		} else {
			/**
			 * For file items, find the icon resource via the file suffix and
			 * display a preview if available.
			 */
			int FileClass = SuffixMap.staticMap.GetFileClass(fn.Key);
			// The suffix-derived icon is set first as a fallback and is replaced by the thumbnail
			// bitmap when mTB holds one.
			icon.setImageResource(FileClass);
			fn.mFileClass = FileClass;
			if (fn.mTB != null)
				icon.setImageBitmap(fn.mTB);
			
			// For example, a 1536-byte file reads "1.5 KB , " followed by LastModified.
			fileAttr.setText(FormatBytes(fn.Size) + " , " + fn.LastModified);
			
			// Checkbox and background both follow the same lookup, so a recycled row never shows
			// another file's tick.
			int foundIndex = findNode(fn);
			selected.setChecked(foundIndex >= 0);
			selected.setVisibility(View.VISIBLE);
			if (foundIndex >= 0)
				v.setBackgroundResource(R.color.selectblue);
			else
				v.setBackgroundResource(R.color.white);
			
		}
		/**
		 * Also remember the file item position.
		 */
		fn.mPosition = p;

		return v;
	}

	/**
	 * Formats a number of bytes into a human readable String.
	 */
	public static String FormatBytes(long bytes) {
		String retbuf = "";
		String[] dictionary = { "GB", "MB", "KB", "Bytes" };
		// Starts at 1024^3 for GB and divides by 1024 per unit until the value reaches the
		// divisor; e.g. 5,000,000 is below 1073741824 but at least 1048576, giving "4.77 MB".
		long next = (long) Math.pow(1024f, dictionary.length - 1f);
		double decimal = bytes;
		for (String element : dictionary) {
			if (decimal >= next) {
				// The ##.## pattern drops trailing zeros, so 2048 bytes prints as "2 KB".
				DecimalFormat df = new DecimalFormat("##.##");
				retbuf = String.format("%s %s", df.format(decimal / next),
						element);
				break;
			}
			next /= 1024;
		}
		// Only zero or negative input gets here, because any value of at least 1 matches Bytes
		// when next is 1.
		if (retbuf.equals("")) {
			retbuf = "0 Bytes";
		}

		return retbuf;
	}

}
