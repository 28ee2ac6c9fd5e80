/*
 * Shows attached folders as list rows, each with a folder icon, the item's OrigKey as its path
 * text and a delete button. A click on the delete button hands that row's FileNode to mParent's
 * DeleteAttachedFolder. Rows whose ETag is "DUMMY" hide the icon and the button.
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class LocalFolderArrayAdapter extends ArrayAdapter<FileNode> {
	public LocalFolderArrayAdapter (Context context) {
	  super(context, R.layout.localfolder, R.id.localname);
	}
	/**
	 * Must be set before any delete button is clicked, because the click listener calls it
	 * directly.
	 */
	public AttachedFolders mParent = null;
	
	 @Override
	 public View getView(final int position, View convertView, ViewGroup parent) {				
		  // The superclass inflates or reuses the row and fills R.id.localname with the item's
		  // text.
		  View v = super.getView(position, convertView, parent);
		  final FileNode fn = this.getItem(position);		  
		  TextView fileAttr = (TextView) v.findViewById(R.id.folderpath);
		  ImageView icon = (ImageView) v.findViewById(R.id.fileIcon);
		  
		  icon.setImageResource(R.drawable.pcfolder);
		  fileAttr.setText(fn.OrigKey);
		  
		  ImageButton deleteBtn = (ImageButton)v.findViewById(R.id.delete);
		  // Both branches set visibility, because a recycled row keeps the state of the item it
		  // showed before.
		  if ("DUMMY".equals(fn.getETag()))
		  {
			  if (icon != null)
				  icon.setVisibility(android.view.View.INVISIBLE);
			  if (deleteBtn != null)
				  deleteBtn.setVisibility(android.view.View.INVISIBLE);
		  }
		  else
		  {
			  if (icon != null)
				  icon.setVisibility(android.view.View.VISIBLE);
			  if (deleteBtn != null)
				  deleteBtn.setVisibility(android.view.View.VISIBLE);
		  }
		  
		  try
		  {	  
			  
			  // The listener is replaced on every bind, so a recycled row deletes its current item
			  // and not an earlier one.
			  deleteBtn.setOnClickListener(new View.OnClickListener() 
			  {
				    public void onClick(View v) {
				    	mParent.DeleteAttachedFolder(fn);					    	
				    }
			   });
		  }
		  catch(Exception e)
		  {
			  
		  }
		 
		  return v;
	 }
	 
	
}
