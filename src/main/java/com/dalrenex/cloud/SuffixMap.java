/*
 * Builds two lookup tables at construction: resource name to id for R.drawable, found by
 * reflection, and lower-case suffix to icon class, from fixed lists. GetFileClass picks the icon
 * class from the text after a file name's last dot. The state methods find a variant by adding a
 * suffix to the icon's resource name and looking that name up. The shared staticMap is what
 * FileArrayAdapter uses for its rows.
 */
package com.dalrenex.cloud;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps a file name's suffix to its icon class (an R.drawable id), and an icon to the variant that
 * R.drawable names for its state: _g listed from the offline cache, _check3 local copy present,
 * _mark2 kept offline, _g_bm / _check_bm the kept-offline forms of _g / _check3, _c in sync.
 * An icon without that variant stays as it is.
 */
public class SuffixMap
{
	public static SuffixMap staticMap = new SuffixMap();

	private final Map<String, Integer> mSuffixes = new HashMap<String, Integer>();
	private final Map<String, Integer> mDrawables = new HashMap<String, Integer>();
	private final Map<Integer, String> mDrawableNames = new HashMap<Integer, String>();

	public SuffixMap()
	{
		// The fields of R.drawable are static ints, which is why getInt(null) can read each one
		// without an instance.
		for (Field f : R.drawable.class.getFields())
		{
			try
			{
				mDrawables.put(f.getName(), f.getInt(null));
				mDrawableNames.put(f.getInt(null), f.getName());
			}
			catch (IllegalAccessException e)
			{
			}
		}
		add(R.drawable.filepic, "jpg", "jpeg", "jpe", "png", "gif", "bmp", "tif", "tiff", "ico", "svg", "raw", "cr2",
				"crw", "dng", "nef", "orf", "raf", "rw2", "sr2", "x3f", "kdc", "dcr", "mef", "mos", "mrw", "pef");
		add(R.drawable.filedoc, "doc", "docx", "docm", "dot", "rtf", "odt", "pages");
		add(R.drawable.filexls, "xls", "xlsx", "xlsm", "xlsb", "xltm", "csv", "ods", "numbers");
		add(R.drawable.fileppt, "ppt", "pptx", "pptm", "pps", "ppsx", "ppsm", "potm", "potx", "key");
		add(R.drawable.filepdf, "pdf");
		add(R.drawable.filetxt, "txt", "log", "ini", "xml", "srt");
		add(R.drawable.filehtm, "htm", "html", "asp", "aspx", "jsp", "php", "css", "js", "url");
		add(R.drawable.filemovie, "avi", "mov", "mp4", "m4v", "mpeg", "mpg", "wmv", "mkv", "qt", "divx", "vob", "3gp",
				"flv", "swf");
		add(R.drawable.filemusic, "mp3", "wav", "wma", "aac", "m4a", "ogg", "mid", "midi", "aif", "aiff", "flac");
		add(R.drawable.fileexe, "exe", "bat", "cmd", "msi", "app", "com");
		add(R.drawable.filedll, "dll", "sys", "drv", "ocx");
		add(R.drawable.fileai, "ai", "eps");
		add(R.drawable.filepsd, "psd");
	}

	private void add(int fileClass, String... suffixes)
	{
		for (String s : suffixes)
		{
			// If a suffix appears in more than one list, the first add call keeps it and later
			// lists cannot replace it.
			if (!mSuffixes.containsKey(s))
				mSuffixes.put(s, fileClass);
		}
	}

	public int GetFileClass(String nameOrPath)
	{
		if (nameOrPath != null)
		{
			int i = nameOrPath.lastIndexOf('.');
			// The dot must come after the last '/', so "a.b/readme" gives fileunknown rather than
			// the suffix "b/readme". Example: "Photo.JPG" gives "jpg", which maps to filepic.
			if (i >= 0 && i > nameOrPath.lastIndexOf('/'))
			{
				Integer c = mSuffixes.get(nameOrPath.substring(i + 1).toLowerCase());
				if (c != null)
					return c;
			}
		}
		return R.drawable.fileunknown;
	}

	private int Variant(int icon, String variant)
	{
		String name = mDrawableNames.get(icon);
		if (name == null)
			return icon;
		// Example: if the icon's name is "filepdf", the "_g" variant is "filepdf_g"; when that
		// name has no drawable, the icon is returned unchanged.
		Integer v = mDrawables.get(name + variant);
		return v != null ? v : icon;
	}

	public int GetIconClassByDifferentState(boolean isCacheItem, boolean isFavorite, boolean fileinCache, int fileClass)
	{
		// The checks run in a fixed order: a local copy wins over the cache flag, which wins over
		// favorite alone.
		if (fileinCache)
			return Variant(fileClass, isFavorite ? "_check_bm" : "_check3");
		if (isCacheItem)
			return Variant(fileClass, isFavorite ? "_g_bm" : "_g");
		if (isFavorite)
			return Variant(fileClass, "_mark2");
		return fileClass;
	}

	public int GetFileClass_Online_And_InSync(int fileClass)
	{
		return Variant(fileClass, "_c");
	}
}
