/*
 * Stores string settings as Name/Value rows in SQLite databases under a config root on external
 * storage, or the activity's cache directory when storage is not mounted. GetConfigRoot resolves
 * that root once, migrating or discarding an older root folder. Each GladSettings opens
 * <root>/<name>.db and issues CREATE TABLE the first time that name is opened in the process,
 * tracked in the static mTableCreated map. SetSettings works as an upsert built from
 * UpdateSettings then AddSettings, and reads and deletes match on Name. The static file helpers
 * copy, move and delete folder trees for the migration and for WipeDevice.
 */
package com.dalrenex.cloud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.dalrenex.client.OfflineManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class GladSettings
{
	      /**
	       * Null when the open failed; every accessor checks it and then reports false or null.
	       */
	      SQLiteDatabase mDB = null;
	      String mDBName = null;
	      /**
	       * Shared across instances and guarded by synchronizing on the map itself; keys are
	       * database names without the .db suffix.
	       */
	      static Map<String, Boolean> mTableCreated = new HashMap<String, Boolean>();
	      
	      /**
	       * Copies src to dst in 1024-byte chunks, overwriting dst, and returns false on any
	       * exception, including a missing src; try-with-resources closes both streams on every
	       * path.
	       */
	      public static boolean copy(File src, File dst) {
		        boolean result = false;

		        try (FileInputStream in = new FileInputStream(src);
		            FileOutputStream out = new FileOutputStream(dst)) {

		            // Transfer bytes from in to out
		            byte[] buf = new byte[1024];
		            int len;
		            while ((len = in.read(buf)) > 0) {
		                out.write(buf, 0, len);
		            }
		            in.close();
		            out.close();
		            result = true;
		        }
		        catch (Exception e) {
		        }
		        
		        return result;
		    }
	      
	      
	      /**
	       * Moves a tree by copying each file and then deleting it, recursing into subfolders; a
	       * file whose copy failed stays in place, so its source folder remains too, and the
	       * result is true whatever the per-file outcomes.
	       */
	      static public boolean MoveFolder(String src, String Dst)
	      {
	    	  File f = new File(Dst);
	    	  File fsrc = new File(src);
	    	  if (f.exists() == false)
	    		  f.mkdirs();
	    	  
	    	  String[] fList = fsrc.list();
	    		for (int i = 0; i < fList.length; ++i){
	    			File sel = new File(src, fList[i]);
	    			String NewSrc = src + "/" + fList[i];
	    			String NewDst = Dst + "/" + fList[i];
	    			
	    			// Copy and delete recursively
	    			if (sel.isDirectory())
	    			{
	    				MoveFolder(NewSrc, NewDst);
	    			}
	    			else
	    			{
	    				// Copy the file, then delete the source.
	    				File n = new File(NewSrc);
	    				File d = new File(NewDst);
	    				boolean res = copy(n, d);
	    				if (res)
	    					n.delete();
	    			}
	    			
	    		}
	    	
	    	  fsrc.delete();
	    	  return true;
	      }

	      /**
	       * Set only once the new root directory is confirmed to exist, so until then every call
	       * repeats the resolution below.
	       */
	      private static String m_ConfigRoot = null;
	      
	      // Old root is mExternalDir + "/dalrenex"
	      // New Root is mExternalDir + "/" + MainActivity.configStore
	      // Migrate the old root files
	      // If old root does not exist, just use the new
	      // If both old and new exist, delete old
	      public static String GetConfigRoot ()
	      {
	    	  String OldRoot = null;
	    	  String NewRoot = null;
	    	  
	    	  if (m_ConfigRoot != null)
	    		  return m_ConfigRoot;
	    	  else {
	      			File externalDir = Environment.getExternalStorageDirectory();
	      			String state = Environment.getExternalStorageState();
	      			boolean goodExternalStorage = (state != null && state.equals(Environment.MEDIA_MOUNTED));
	      			//see if external storage is accessible
	      			if (goodExternalStorage == false)
	      			{
	      				//use getCacheDir() if external storage is unavailable
	      				if (MainActivity.mThisActivity != null)
	      					externalDir = MainActivity.mThisActivity.getCacheDir();
	      			}
	      			
	      			// Both candidate roots are siblings under the same base directory.
	      			OldRoot = externalDir + "/dalrenex";
	      			NewRoot = externalDir + "/" + MainActivity.configStore;
	      			
	      			File f = new File(OldRoot);
	      			File f1 = new File(NewRoot);
	      			if (f.exists() == false)
	      			{
	      				if (f1.exists() == false)
	      				{
	      					f1.mkdirs();
	      				}
	      			}
	      			else
	      			{
	      				// Old config exists
	      				if (f1.exists() == true)
	      				{
	      					RecurDelFolder (OldRoot);
	      				}
	      				else
	      				{
	      					// Old config exists and new does not exists, Need to Move
	      					MoveFolder(OldRoot, NewRoot);
	      				}
	      				
	      			}
	      			
	      			// Double check
	      			if (f1.exists()  == true)
	      				m_ConfigRoot = NewRoot;
	          }
	    	  
	    	  // Returns the computed path even when the directory check failed and nothing was
	    	  // cached.
	    	  return NewRoot;
	      }
	      
	      public GladSettings()
	      {
	    	  // Registers under the name "settings", so it shares table tracking and the same file
	    	  // with GladSettings("settings").
	    	  mDBName = GetConfigRoot() + "/settings.db";
	    	  Initialize("settings");
	    	  
	      }
	      
	      // DBName does not contain .db extension
	      public GladSettings(String DBName)
	      {
	    	  mDBName = GetConfigRoot() + "/" + DBName + ".db";
	    	  Initialize(DBName);
	      }
	      
	      void Initialize (String DBName)
	      {
	    	  try
	    	  {
	    		  // openOrCreateDatabase needs the parent directory to exist, so the directory
	    		  // part of mDBName is created first.
	    		  int index = mDBName.lastIndexOf ('/');
	    		  if (index != -1)
	    		  {
	    			  String d = mDBName.substring(0, index);
	    			  File f = new File(d);
	    			  f.mkdirs();
	    		  }
	    	  }
	    	  catch (Exception ex)
	    	  {    		  
	    	  }
	    	  
	    	  try
	    	  {
	    		  // Throws if the database cannot be opened
	    		  mDB = SQLiteDatabase.openOrCreateDatabase(mDBName, null);
	    	  
	    		  if (mDB != null)
	    		  { 
	    			  // Check and put happen under one lock, so two instances opening the same
	    			  // name at once issue CREATE TABLE only once.
	    			  synchronized (mTableCreated)
	    			  {
	    				  if (mTableCreated.containsKey(DBName) == false)
	    				  {
	    					  mTableCreated.put(DBName, true);
	    					  
	    					  // If the file already holds the table from an earlier run, this
	    					  // throws and the catch swallows it; mDB stays open and the name is
	    					  // already recorded.
	    					  mDB.execSQL("CREATE TABLE GSettings(Name TEXT,   Value TEXT)");
	    					  // The index on Name serves the Name = ? lookups in update, delete
	    					  // and select.
	    					  mDB.execSQL("CREATE INDEX Inde2 ON GSettings(Name)");
	    					  Log.d("settings_db", "Created GSettings " + DBName);
	    				  }
	    			  }
	    		  }
	    	  }
	    	  catch (Exception ex)
	    	  {	 
	    	  }
	      }
	      
	      public void Close ()
	      {
	    	  if (mDB != null)
	    		  mDB.close();
	      }
	      
	      /**
	       * Inserts without checking for an existing Name, so calling this directly can leave two
	       * rows for one name; SetSettings updates first to keep one row.
	       */
	      public boolean AddSettings (String Name, String Value)
	      {
	    	  
	    	  boolean Success = false;
	    	  try
	    	  {
	    		  if (mDB == null)
	    			  return Success;
	    		  
	    		  ContentValues cv = new ContentValues();
	    		  cv.put("Name", Name);
	    		  cv.put("Value", Value);
	             
	    		  if (-1 != mDB.insert("GSettings", null, cv))
	    		  {
	    			  Success = true;
	    		  }
	    	  }
	    	  catch (Exception ex)
	    	  {
	    	  }
	    	  
	    	  return Success;
	      }
	      
	      public boolean UpdateSettings (String Name, String Value)
	      { 	
	    	  boolean Success = false;
	    	  try
	    	  {
	    		  if (mDB == null)
	    			  return Success;
	    		  
	    		  ContentValues cv = new ContentValues();
	    		  cv.put("Value", Value);
	             
	    		  // Updates every row with this Name and succeeds when at least one changed; 0
	    		  // means the name is absent.
	    		  int result = mDB.update("GSettings", cv, "Name = ?", new String[]{Name});
	    		  if (result != 0)
	    		  {
	    			  Success = true;
	    		  }
	    	  }
	    	  catch (Exception ex)
	    	  {
	    	  }
	    	  
	    	  return Success;
	      }
	      
	      /**
	       * For example, the first SetSettings("theme", "dark") finds no row, so the update
	       * returns false and the row is inserted; a later call updates it in place.
	       */
	      public boolean SetSettings (String Name, String Value)
	      { 	
	    	   if (UpdateSettings (Name, Value) == true)
	    		   return true;
	    	   else
	    		   return AddSettings (Name, Value);
	      }
	      
	      public boolean DelSettings (String Name)
	      {
	    	  boolean Result = false;
	    	  
	    	  try
	    	  {
	    		  if (mDB != null)
	    		  {
	    			  // Removes every row with that Name and returns true when at least one was
	    			  // deleted.
	    			  int result = mDB.delete("GSettings", "Name = ?", new String[]{Name});
	    			  if (result != 0)
	    			  {
	    				  Result = true;
	    			  }
	    		  }
	    	  }
	    	  catch (Exception ex)
	    	  {	  }
	    	  
	    	  return Result;	  
	      }
	      
	      public String GetSetting  (String Name)
	      {
	    	  String Result = null;
	    	  try
	    	  { 
	    		  if (mDB == null)
	    			  return Result;
	    		  
	    		  // Returns the Value of the first matching row, or null when there is no row, no
	    		  // database or the query fails; the cursor is closed on both the found and the
	    		  // not-found path.
	    		  Cursor c = mDB.rawQuery("SELECT * FROM GSettings WHERE Name = ?", new String[]{Name});
	    		  if (c.moveToNext())
	    		  {
	    			  int index = c.getColumnIndex("Value");
	    			  Result = c.getString(index);
	    			  c.close();
	    		  }
	    		  else
	    		  {
	    	    	  if (c != null)
	    	    	     c.close();
	    		  }
	    	  }
	    	  catch (Exception ex)
	    	  {
	    	  }
	    	  
	    	  return Result;
	      } 
	      
	      
	      /**
	       * Deletes depth first so each folder is empty before its own delete; whatever cannot be
	       * deleted now is scheduled with deleteOnExit, and the result is always true.
	       */
	      static boolean RecurDelFolder(String Root)
	      {
	    	  boolean Success = true;
	    	  File path = new File(Root);
	    	  
	    	  String[] fList = path.list();
	    	  // list() returns null for a missing path or a non-directory, and then only the path
	    	  // itself is deleted.
	    	  if ((fList != null) && (fList.length != 0))
	    	  {
	    		for (int i = 0; i < fList.length; ++i){
	    			File sel = new File(path, fList[i]);
	    			// Delete recursively
	    			if (sel.isDirectory())
	    			{
	    				RecurDelFolder(sel.getPath());
	    			}
	    			else
	    			{
	    				boolean ret = sel.delete();
	    				if (ret == false)
	    				{
	    					sel.deleteOnExit();
	    				}
	    			}
	    		}
	    	  }
	    	  
	    	  if (path.delete() == false)
	    	  {
	    		  path.deleteOnExit();
	    	  }
              
	    	  
	    	  return Success;
	      }
	      
		  /**
		   * Failures are ignored and the result is always true. The cached root path is kept, and
		   * the next open of each database creates its table again.
		   */
		  static public boolean WipeDevice ()
		  {
			  try {
				  String root = GetConfigRoot();  
				  RecurDelFolder(root);
				  synchronized (mTableCreated)
				  {
					  mTableCreated.clear();
				  }
				  OfflineManager.clearEverything();
			  }
			  catch (Exception ex)
			  {
				  
			  }
			  
			  return true;
		  }	 
}
