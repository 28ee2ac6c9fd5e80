/*
 * Builds each row of the offline items list from its node. The icon is chosen by folder attribute
 * or file suffix, with an in-sync variant for up-to-date nodes. A badge shows the count of pending
 * files and a progress bar shows download progress, both computed from counters that the sync task
 * updates. A delete button removes the offline copy unless a sync is running. The sync task calls
 * getView directly to redraw a single visible row.
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrenex.client.OfflineStatus;
import com.dalrenex.client.WcfClientLibStorage;

public class OfflineItemArrayAdapter extends ArrayAdapter<FileNode> {
	/**
	 * Dialog that owns this adapter. The delete handler reads its SyncInProgress flag and list
	 * adapter, so it must be assigned before any row can be clicked.
	 */
	public OfflineItemsDlgFragment mParent = null;
	
	public OfflineItemArrayAdapter(Context context) {
		// ArrayAdapter inflates R.layout.offlinesingle and fills R.id.localname with each node's
		// toString().
		super(context, R.layout.offlinesingle, R.id.localname);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView reuses convertView when one is given, and the sync task relies on this to
        // redraw one row in place.
        View v = super.getView(position, convertView, parent);
        FileNode fn = getItem(position);

		TextView fileAttr = (TextView) v.findViewById(R.id.folderpath);

        ImageView icon = (ImageView) v.findViewById(R.id.fileIcon);
        TextView folderPath = (TextView) v.findViewById(R.id.folderpath);
        ProgressBar progressSync = (ProgressBar)v.findViewById(R.id.progressBarSync);
		fileAttr.setText(fn.OrigKey);
		folderPath.setText(fn.cloudFullPath);

        BadgeView badge;
        // The badge is stored on the icon's tag, so a recycled row reuses its badge instead of
        // creating another.
        if (icon.getTag() != null) {
        	badge = (BadgeView) icon.getTag();
        } else
        {
        	badge = new BadgeView(getContext(), icon);
        	icon.setTag(badge);
        }

        // Hidden first so a recycled row does not keep a count from a node it showed before.
        badge.hide();
        badge.smallFont = true;
        
        int res;
        if (fn.IsFolder) {
            res = R.drawable.folder2;
            if (fn.Attribute == FileNode.ATTR_LOCAL)
                res = R.drawable.pcfolder;
            else if (fn.Attribute == FileNode.ATTR_PEERSHARE)
                res = R.drawable.sharefolder;
            else if (fn.Attribute == FileNode.ATTR_SHARE)
                res = R.drawable.teamfolder;
            else if (fn.Attribute == FileNode.ATTR_PEERSHAREROOT)
                res = R.drawable.sharerootfolder;
            else if (fn.Attribute == FileNode.ATTR_VERSIONED)
            	res = R.drawable.folderver;
            else if (fn.Attribute == FileNode.ATTR_ATTACHED)
            	res = R.drawable.folderatta;
        } else {
            // Files take their icon from the suffix of their key.
            res = SuffixMap.staticMap.GetFileClass(fn.Key);
        }
        
        // Up-to-date nodes get the in-sync variant of their icon and no progress bar.
        if (fn.offlineStatus == OfflineStatus.OfflineUptoDate)
        {
        	res = SuffixMap.staticMap.GetFileClass_Online_And_InSync(res);
        	icon.setImageResource(res);
        	progressSync.setVisibility(View.INVISIBLE);
        }
        else
        {
        	icon.setImageResource(res);
            if (fn.IsFolder)
            {
            	// The badge counts files still to download, so 5 out of date with 2 finished shows
            	// 3.
            	if (fn.totalUpdatedFiles > fn.totalDownloadFiles)
            	{
            		badge.setText("" + (fn.totalUpdatedFiles - fn.totalDownloadFiles));
            		badge.show();
            	}
            	else
            		badge.hide();
            	
            	// The bar shows only while some bytes are done and the total stays within
            	// totalSize. For example, downloadSize 3000 plus currentSize 500 over totalSize
            	// 10000 gives 35 percent.
            	if ((fn.downloadSize + fn.currentSize > 0) && (fn.totalSize > 0) 
            			&& (fn.downloadSize + fn.currentSize) <= fn.totalSize
            			&& (fn.offlineStatus != OfflineStatus.OfflineUptoDate))
            	{
            		progressSync.setVisibility(View.VISIBLE);
            		long percentage = 100 * (fn.downloadSize + fn.currentSize) / fn.totalSize;
            		progressSync.setProgress((int)percentage);
            	}
            	else
            		progressSync.setVisibility(View.INVISIBLE);
            }
            else
            {
            	// A file's bar appears only mid-transfer, while currentSize is non-zero. The
            	// percentage is capped at 100, and it is left unchanged when totalSize is 0.
            	if ((fn.offlineStatus != OfflineStatus.OfflineUptoDate) && (fn.currentSize != 0))
            	{
            		progressSync.setVisibility(View.VISIBLE);
            		if (fn.totalSize > 0)
            		{
            			long percentage = 100 * fn.currentSize / fn.totalSize;
            			if (percentage > 100) percentage = 100;
            			progressSync.setProgress((int)percentage);
            		}
            	}
            	else
            		progressSync.setVisibility(View.INVISIBLE);
            }
            
            if (fn.offlineStatus == OfflineStatus.OfflineUptoDate)
            	progressSync.setVisibility(View.INVISIBLE);
        }
        
        ImageButton deleteBtn = (ImageButton) v.findViewById(R.id.delete);
        if (deleteBtn != null)
        {
        	deleteBtn.setTag(fn);
        	// Only nodes flagged offlineUINode offer deletion.
        	if (fn.offlineUINode == true)
        		deleteBtn.setVisibility(View.VISIBLE);
        	else
        		deleteBtn.setVisibility(View.INVISIBLE);
        }
        
        try{
			// A new listener is set on every bind and takes the node from the button's tag, so a
			// recycled button acts on the row it currently shows.
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Deleting is refused while a sync runs, because the sync task addresses rows
					// by index.
					if (mParent.SyncInProgress == true)
					{
						mParent.alertSyncInProgress();
						return;
					}
					
					ImageButton button = (ImageButton) v;
				    if (button != null)
				    {
				    	FileNode fn = (FileNode)button.getTag();
				    	if (fn == null)
				    		return;
				    	WcfClientLibStorage clientlib = MainActivity.mThisActivity.getMainApplication().getClient();
				    	{
				    		// The offline copy is removed through the client first, and then the
				    		// row is dropped from the list and the list is redrawn.
				    		clientlib.removeOfflineFile4CloudPath(fn.cloudFullPath, fn);
				    		
				    		mParent.m_listAdapter.remove(fn);
				    		mParent.m_listAdapter.notifyDataSetChanged();
				    		}
				    }
				}
			});
		}
		catch (Exception ex)
		{
			
		}
       
        return v;
    }
}
