/*
 * Pages through a directory path, with one page per level of currentDir: page 0 is the root, and
 * page i is the path up to its i-th slash. A level whose name holds "_***" gets a FileFragment for
 * currentDir, and every other level gets a DirListFragment. getItemPosition keeps the pages of
 * ancestors and drops the rest, so setCurrentDir followed by notifyDataSetChanged rebuilds the
 * deeper pages. DirListFragments are tracked by position until destroyed so they can be refreshed,
 * and currentDir is saved and restored with the pager state.
 */
package com.dalrenex.cloud;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.dalrenex.client.WcfClientLibStorage;

import java.util.HashMap;
import java.util.Map;

public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

    String currentDir = null;
    private Map<Integer, DirListFragment> mPageReferenceMap = new HashMap<Integer, DirListFragment>();

    public SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    
    public String getCurrentDir() { return currentDir; }
    public void setCurrentDir(String dir) { 
    	currentDir = dir; 
    	notifyDataSetChanged();
    }
    public void setCurrentDirNoRefresh(String dir) { currentDir = dir; }
    
    /**
     * Gives the page index for dir: the number of slashes plus one. "a/b" gives 2, while null or
     * "" gives 0, the root page.
     */
    public static int getCurrentPosition(String dir) 
    {
    	int rd = 0;
    	if (dir == null || dir.length() == 0)
			return rd;
    	
    	for (int i=0; i< dir.length(); i++)
    	{
    		if (dir.charAt(i) == '/')
    			rd++;
    	}
    	
		return rd + 1;
    }
    /**
     * "a/b/c" becomes "a/b", "a" becomes "", and null or "" becomes null. No refresh is triggered.
     */
    public void setCurrentDirToParentOf(String dir)
    {
    	if (dir == null)
    	{
    		currentDir = null;
    		return;
    	}
    		
		if (dir.length() == 0)
		{
			currentDir = null;
			return;
		}
		
		int indexSlash = dir.lastIndexOf('/');
		if (indexSlash < 0)
		{
			currentDir = "";
			return;
		}
		
		currentDir = dir.substring(0, indexSlash);
    }
    
    @Override
    public int getItemPosition(Object object) {
    	try{
    		DirListFragment df = (DirListFragment)object;
            String dfDir = df.getCurrentDir();
            Log.i("dir", "getItemPosition : " + dfDir);
            // the root listing stays at the first page
            if (dfDir == null || dfDir.length() == 0)
            	return 0;
            
            //check to see if this an ancestor to the current dir
            if (currentDir != null && (currentDir + "/").startsWith(dfDir + "/"))
            	return POSITION_UNCHANGED;
            else
            	return POSITION_NONE;
    	}
    	catch(Exception e) {return POSITION_NONE;}
    }
    
    @Override
    public Fragment getItem(int i) {
        // Page 0 is the root. Any other i needs a non-null currentDir, which getCount ensures by
        // returning 1 when it is null.
        String subDir = null;
        if (i == 0)
        	subDir = "";
        else
        {
        	//walk through the currentDir up to the i-th slash
        	String workingDir = currentDir;
        	// The trailing slash lets the last level be found. With "a/b" and i=2, "a/b/" reaches
        	// its 2nd slash at index 3, giving "a/b".
        	if (workingDir.endsWith("/") == false)
        		workingDir = workingDir + "/";
        	int sawSlashCount = 0;
        	for (int j=0; j< workingDir.length(); j++)
        	{
        		if (workingDir.charAt(j) == '/')
        			sawSlashCount++;
        		if (sawSlashCount == i)
        		{
        			subDir = workingDir.substring(0, j);
        			break;
        		}
        	}
        }
		Fragment f;
    	// For example, currentDir "a/b_***" with i=2 gives "a/b_***". That level becomes a file
    	// page, which receives the full currentDir.
    	if (-1 != subDir.lastIndexOf("_***") )
    	{
    		FileFragment newFragment = new FileFragment();
    		Bundle args = new Bundle();
    		args.putString("currentDir", subDir);
    		newFragment.setArguments(args);

    		newFragment.SetFile(currentDir);
    		f = newFragment;
    	} else
    	{
	    		DirListFragment newFragment = new DirListFragment();
	    		Bundle args = new Bundle();
	    		args.putString("currentDir", subDir);
	    		newFragment.setArguments(args);
	    		f = newFragment;
	    		// Only listings go into the map, so getFragment returns null for a file page.
	    		mPageReferenceMap.put(i, newFragment);
    		}
    	
    	return f;
    }
    public DirListFragment getFragment(int key) {
    	DirListFragment fragment = null;
    	try {
    		fragment = mPageReferenceMap.get(key);
    	} catch (Exception e) { }
        return fragment;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mPageReferenceMap.remove(Integer.valueOf(position));
    }

    /**
     * One page per level plus the root: "a/b" gives 3, while "" and null both give 1.
     */
    @Override
    public int getCount() {
    	if (currentDir == null)
    		return 1;
    	
    	int count = getCurrentPosition(currentDir);
        return count + 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
    	// Page 0 shows the product name plus the saved username and the connection state. " Drive"
    	// is appended unless the name already contains "Drive".
    	String t;
    	if (position == 0) {
    		SharedPreferences prefs = null;
            String n = "";
    		prefs = MainActivity.mThisActivity.getSharedPreferences("dalrenex", Activity.MODE_PRIVATE);
			if (prefs != null) {
		        String prefUsername = prefs.getString("username", "");
		        if (prefUsername != null && prefUsername.length() > 0)
		        	n = " (" + prefUsername + ")";
		        
		        WcfClientLibStorage clientlib = MainActivity.mThisActivity.getMainApplication().getClient();
		        if (clientlib.isConnected() == false)
		        {
		        	if (prefUsername != null && prefUsername.length() > 0)
		        		n = " (" + prefUsername +", disconnected)";
		        	else
		        		n = "(disconnected)";
		        }
			}
    		
            GladSettings gs = new GladSettings();
            String ProductName = gs.GetSetting("ProductName");
        	gs.Close();
        	if (ProductName != null)
        	{
        		if (ProductName.contains("Drive"))
        			t = ProductName + n;
        		else
        			t =  ProductName + " Drive" + n;
        	}
        	else
        		t =  MainActivity.productName + n;
    	}
    	else if (currentDir == null)
    		t = "";
    	else {
    		// Page p shows segment p-1, cut before "_***", and the shared-folder id is shown as
    		// "Files shared with me". For "a/b_***x", page 2 shows "b".
    		String[] dirs = currentDir.split("/");
    		if (position > dirs.length)
    			t = "";
    		else{
    			t = dirs[position-1];
    			int index = t.lastIndexOf("_***");
    			if (index == -1)
    			{
    				if (t.equalsIgnoreCase(Common.PeerShareFolderGuidString))
    				{
    					t = "Files shared with me";
    				}
    			} else 
    			{
    				String Title = t.substring(0,index);
    				if (Title.equalsIgnoreCase(Common.PeerShareFolderGuidString))
    				{
    					Title = "Files shared with me";
    				}
    				t = Title;
    			}
    		}
    	}
        return t;
    }
    
    @Override
    public Parcelable saveState() {
        // currentDir is stored in the pager's own bundle so that restoreState recovers the page
        // count. It is skipped when super returns null.
        Bundle state = (Bundle) super.saveState();
        if (state != null) {
        	state.putString("currentDir", currentDir);
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            currentDir = bundle.getString("currentDir");
        }
        
    }
    
    /**
     * Set to the object passed in the latest setPrimaryItem call. RefreshPrimaryItem casts it, and
     * a file page fails the cast, which is caught, so nothing refreshes.
     */
    Object PrimaryItem = null;
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    	super.setPrimaryItem(container, position, object);
    	PrimaryItem = object;
    }
    
    /**
     * refreshes the listing at the position of the current dir
     */
    public void RefreshCurrentFrame()
    {
    	try{
	    	// The page the pager shows at that position. A file page is not a listing and nothing is
	    	// refreshed.
	    	DirListFragment dirFrag = getFragment(SectionsPagerAdapter.getCurrentPosition(getCurrentDir()));
	    	if (dirFrag != null)
	    	{
	    		try{
	    			// Errors from hiding the list are ignored, so RefreshDir still runs.
	    			dirFrag.setListShown(false);
	    		}catch(Exception e) {}
	    		dirFrag.RefreshDir(); 	
	    	}
    	} catch(Exception e) {}
    }
    
    public void RefreshPrimaryItem()
    {
    	if (PrimaryItem == null)
    		return;
    	try{
	    	DirListFragment dirFrag = (DirListFragment)PrimaryItem;
	    	if (dirFrag != null)
	    	{
	    		try{
	    			dirFrag.setListShown(false);
	    		}catch(Exception e) {}
	    		dirFrag.RefreshDir(); 	
	    	}
    	} catch(Exception e) {}
    }
}
