/*
 * Binds FileNode items to the rows of R.layout.row, reusing each row's child views through a
 * ViewHolder kept in the row view's tag. getView picks an icon drawable from whether the node is a
 * folder, its Attribute, its suffix class and its cache and favorite flags, and keeps a BadgeView
 * in the icon's tag to mark cached files, favorites and a favorite folder's local entry count.
 * Folder rows make their disclosure button clickable, and the click is handed to the hosting
 * context as a MainActivityCallBack. FormatBytes is static, so it can be called without an
 * adapter.
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrenex.client.WcfClientLibStorage;

import java.io.File;
import java.text.DecimalFormat;

public class DirArrayAdapter extends ArrayAdapter<FileNode> implements View.OnClickListener{   
    public String mDir = ""; 
    public boolean mLocal = false;
    /**
     * Used both to build each BadgeView and, in onClick, as the MainActivityCallBack that opens a
     * folder; the click does nothing while it is null.
     */
    public Context mContext = null;
    
    /**
     * Stored in each row view's tag so a recycled row skips findViewById; mPosition records which
     * list position the row currently shows.
     */
    private static class ViewHolder {
        public TextView mfileAttr;
        public ImageView micon;
        public ImageButton mBtnDisclosure;
        public TextView mFileName;
        public TextView mPCName;
        public int mPosition;
    }
    
    private static class ThumbnailTask extends AsyncTask<FileNode, Integer, Bitmap>
    {
     private ViewHolder mHolder;
     private int mPosition;
     public ThumbnailTask(int position, ViewHolder holder)
     {
        mPosition = position;
        mHolder = holder;
     }
    
    @Override
    protected Bitmap doInBackground(FileNode... fn) {
     try 
     {
      return null;
     }
     catch(Exception e)
     {
      return null;
     }
    }
    
    @Override
    protected void onPostExecute(Bitmap bm)
    {
     // getView reassigns mPosition when a row is recycled, so a result for an older position is
     // dropped instead of overwriting another item's icon.
     if(mHolder.mPosition == mPosition)
      mHolder.micon.setImageBitmap(bm);    // the bitmap could be null, but that is OK
    }
   }

    public DirArrayAdapter(Context context, String dir) {
        super(context, R.layout.row, R.id.filename);
        mDir = dir;  
        mContext = context;
    }
   
    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        View v;
        TextView fileAttr;
        ImageView icon;
        ImageButton btnDisclosure;
        TextView fileName;
        TextView pcName;
        ViewHolder holder;
        FileNode fn = this.getItem(position);                            // Listadapter, use getItem(position) to return value at position
        
        if(convertView == null)
        {
         // ArrayAdapter inflates R.layout.row and fills R.id.filename with fn.toString(); that
         // text is replaced below.
         v = super.getView(position, convertView, parent);
         fileAttr = (TextView) v.findViewById(R.id.fileattr);
         icon = (ImageView) v.findViewById( R.id.fileIcon);  
         btnDisclosure = (ImageButton) v.findViewById(R.id.imageButtonRowDisclose);
         fileName = (TextView) v.findViewById(R.id.filename);
         pcName = (TextView) v.findViewById(R.id.textViewPCName);
        
         holder = new ViewHolder();
         holder.mfileAttr = fileAttr;
         holder.micon = icon;
         holder.mBtnDisclosure = btnDisclosure;   
         holder.mFileName = fileName;
         holder.mPCName = pcName;
         v.setTag(holder);
        }
        else
        {
         holder = (ViewHolder)convertView.getTag();
         v  = convertView;
         fileAttr = holder.mfileAttr;
         icon = holder.micon;
         btnDisclosure = holder.mBtnDisclosure;
         fileName = holder.mFileName;
         pcName = holder.mPCName;
        }
        
        // The badge lives in the icon's tag, and hiding it first clears whatever a recycled row
        // showed for its previous item; only the branches below show it again.
        BadgeView pinBadge = (BadgeView)icon.getTag();
        if(pinBadge != null)
         pinBadge.hide();
        // Lets ThumbnailTask tell whether this row still shows the position it was started for.
        holder.mPosition = position;
        
        String textFileName = fn.toString();
        String textPCName = "";
        // For a local folder the name is split at the last "(", so "Docs (PC1)" shows "Docs " and
        // "(PC1)". With no "(" or one at index 0, the whole name stays.
        if(fn.Attribute == FileNode.ATTR_LOCAL)
        {
         int indexParen = textFileName.lastIndexOf("(");
         if(indexParen < 1){}
         else{
          textPCName = textFileName.substring(indexParen);
          textFileName = textFileName.substring(0, indexParen);
         }
        }
        fileName.setText(textFileName);
        Log.d("DirArray", position + "> " + fn.toString());
        pcName.setText(textPCName);
        
        if(btnDisclosure != null)
        {
            // onClick reads the node back from this tag, and the null checks let a layout without
            // the button still bind.
            btnDisclosure.setTag(fn);
        }
        
        BadgeView badge;
        if(icon.getTag() != null)
         badge = (BadgeView)icon.getTag();
        else
        {
         badge = new BadgeView(mContext, icon);
         icon.setTag(badge);
        }
        
        int FileClass = 0;
        if( fn.IsFolder )
        {
            // The generic folder drawable is the fallback; an Attribute matching none of the cases
            // below keeps it.
            FileClass = R.drawable.folder2;
            if(fn.Attribute == FileNode.ATTR_LOCAL)
            {
                FileClass = R.drawable.pcfolder;
            }
            else if(fn.Attribute == FileNode.ATTR_PEERSHARE) //shared folder
            {
                FileClass = R.drawable.sharefolder; 
            }
            else if(fn.Attribute == FileNode.ATTR_SHARE)
            {
                FileClass = R.drawable.teamfolder;
            }
            else if(fn.Attribute == FileNode.ATTR_PEERSHAREROOT)
            {
                FileClass = R.drawable.sharerootfolder;
            }
            else if(fn.Attribute == FileNode.ATTR_VERSIONED)
            {
                FileClass = R.drawable.folderver;
            }
            else if(fn.Attribute == FileNode.ATTR_ATTACHED)
            	FileClass = R.drawable.cloudfolder;
            fileAttr.setText("");
            if(btnDisclosure != null)
            {
                btnDisclosure.setClickable(true);
                btnDisclosure.setOnClickListener(this);
            }
            
            // For a favorite folder, the badge counts the entries in the folder's local copy;
            // File.list returns null when the path is not a readable directory, and both null and
            // zero entries hide the badge.
            if(fn.isFavorite)
            {
            	try{
            	MainActivity.mThisActivity.getMainApplication().getClient();
	            	String localfullpath = WcfClientLibStorage.getLocalFilePathByCloudFullPath(fn.cloudFullPath);
            		File fileDir = new File(localfullpath);
	            	// The cache's own folders (.dcache, .fcache, .keep) are not counted.
	            	String[] filenames = fileDir.list(new java.io.FilenameFilter() {
	            		public boolean accept(File dir, String name) { return !name.startsWith("."); }
	            	});
	            	if(filenames != null && filenames.length > 0){
	            		String fileCount = "" + filenames.length;
	            		badge.setText(fileCount);
	            		badge.setBackgroundColor(this.getContext().getResources().getColor(R.color.offlinelocal));
	            		badge.show();
	            	}
	            	else{
	            		badge.hide();
	            	}
            	}catch(Exception e){}
            }
        }
        
        else
        {
            if(btnDisclosure != null)
            {
                btnDisclosure.setClickable(false);
            }
            // A file's drawable class comes from SuffixMap by its key and is saved on the node as
            // mFileClass; the attribute line reads like "1.5 KB , " followed by LastModified.
            FileClass = SuffixMap.staticMap.GetFileClass(fn.Key); 
            fileAttr.setText(FormatBytes(fn.Size) + " , " + fn.LastModified);
            fn.mFileClass = FileClass;

            // With a thumbnail, the bitmap is the icon, and the badge shows a check mark at bottom
            // left when the file is cached, otherwise a star at bottom right for a favorite, and
            // otherwise stays hidden.
            if(fn.mTB != null)
            {
             icon.setImageBitmap(fn.mTB);
             if(fn.fileinCache)
             {
              badge.setText("\u2713");
              badge.setBackgroundColor(this.getContext().getResources().getColor(R.color.offlinelocal));
              badge.setBadgePosition(BadgeView.POSITION_BOTTOM_LEFT);
              badge.show();
             }
             else if(fn.isFavorite){
             	badge.setText("\u2605");
	            badge.setBackgroundColor(this.getContext().getResources().getColor(R.color.offlinelocal));
	            badge.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
	            badge.show();
             }
            }
        }
        // The class is adjusted for cache and favorite state, but the resource is set only on
        // folders and on files without a thumbnail, so a thumbnail bitmap is never replaced.
        FileClass = SuffixMap.staticMap.GetIconClassByDifferentState(fn.isCacheItem, fn.isFavorite, fn.fileinCache, FileClass);
        if(fn.mTB == null || fn.IsFolder)
         icon.setImageResource(FileClass);
        return v;
    }
    
    /**
     * Starts with a divisor of 1024^3 and divides it by 1024 per unit until Size reaches it: 1536
     * fails GB and MB, matches KB at 1024 and gives "1.5 KB". At most two decimals are kept, and
     * any Size below 1, negatives included, falls through to "0 Bytes".
     */
    public static String FormatBytes(long Size)  
    {  
        String[] SizeName = {"GB", "MB", "KB", "Bytes"};  
        long sizeLong = (long) Math.pow(1024.0, SizeName.length - 1);  
        for (int i = 0; i < SizeName.length; i++)  
        { 
            String name = SizeName[i]; 
            if (Size >= sizeLong)  
            {  
                DecimalFormat df = new DecimalFormat("##.##");  
                return String.format("%s %s", df.format((double)Size / sizeLong), name);  
            }  
            sizeLong /= 1024;  
        }  
        return "0 Bytes";  
    }

	/**
	 * Only folder rows register this listener. The FileNode comes from the button's tag, and the
	 * hosting context, cast to MainActivityCallBack, opens the node's cloud path and size; any
	 * exception, including a context of another type, is caught and the click is dropped.
	 */
	@Override
	public void onClick(View v) {
        try{
            ImageButton iv = (ImageButton)v;
            if(iv != null)
            {
                FileNode fn = (FileNode)iv.getTag();
                if(fn == null) return;
                if(mContext == null) return;
                MainActivityCallBack mainActivityCallBack = (MainActivityCallBack )mContext;
                if(mainActivityCallBack != null)
                  mainActivityCallBack.OpenFileFragment(fn.cloudFullPath, fn.Size);
            }
        }catch(Exception e){}
	}
    
}
