/*
 * Checks the fixed rules that turn file names into icon resources and MIME types, with no server
 * or activity involved. The shared SuffixMap is queried directly for suffix classes and their
 * state variants, and MainActivity's static GetMimeType for the type fallback.
 */
package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The suffix classes and state variants of the icons, and the MIME type fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest
{
	/**
	 * The static shared map is used, so no map has to be built before each lookup.
	 */
	SuffixMap map = SuffixMap.staticMap;

	@Test
	public void suffixesPickTheirFileClassIgnoringCase()
	{
		// The suffix is matched regardless of case, and the folder part of the path does not
		// matter, so Beach.JPG still gets the picture icon.
		assertEquals(R.drawable.filepic, map.GetFileClass("Photos/Beach.JPG"));
		assertEquals(R.drawable.filedoc, map.GetFileClass("report.docx"));
		assertEquals(R.drawable.filexls, map.GetFileClass("sums.csv"));
		assertEquals(R.drawable.filemusic, map.GetFileClass("song.mp3"));
		// A double suffix gets no class of its own and falls back to the unknown icon.
		assertEquals(R.drawable.fileunknown, map.GetFileClass("archive.tar.gz"));
		// The only dot here lies in a folder name, not in the file name, so it must not be read as
		// a suffix.
		assertEquals(R.drawable.fileunknown, map.GetFileClass("v1.2/README"));
		assertEquals(R.drawable.fileunknown, map.GetFileClass("noext"));
	}

	@Test
	public void statesPickTheVariantOrKeepTheIcon()
	{
		// The arguments are three flags and then the base icon. With all flags false the base icon
		// comes back unchanged. The next lines show which flag combinations pick which suffixed
		// variant.
		assertEquals(R.drawable.filepdf, map.GetIconClassByDifferentState(false, false, false, R.drawable.filepdf));
		assertEquals(R.drawable.filepdf_g, map.GetIconClassByDifferentState(true, false, false, R.drawable.filepdf));
		assertEquals(R.drawable.filepdf_g_bm, map.GetIconClassByDifferentState(true, true, false, R.drawable.filepdf));
		assertEquals(R.drawable.filepdf_check3, map.GetIconClassByDifferentState(true, false, true, R.drawable.filepdf));
		assertEquals(R.drawable.filepdf_check_bm, map.GetIconClassByDifferentState(false, true, true, R.drawable.filepdf));
		// A folder icon has its own variant for the second flag alone.
		assertEquals(R.drawable.folder2_mark2, map.GetIconClassByDifferentState(false, true, false, R.drawable.folder2));
		// An icon with no variant for this combination is returned as given rather than failing.
		assertEquals(R.drawable.fileai, map.GetIconClassByDifferentState(false, false, true, R.drawable.fileai));
		// Online-and-in-sync maps a file icon to its _c variant and leaves a folder icon as it is.
		assertEquals(R.drawable.filetxt_c, map.GetFileClass_Online_And_InSync(R.drawable.filetxt));
		assertEquals(R.drawable.folder2, map.GetFileClass_Online_And_InSync(R.drawable.folder2));
	}

	@Test
	public void mimeTypesFallBackToBinary()
	{
		// The suffix match ignores case, as it does for icons. A double suffix, no suffix or a
		// null name each fall back to the generic binary type instead of failing.
		assertEquals("application/pdf", MainActivity.GetMimeType("Report.PDF"));
		assertEquals("application/octet-stream", MainActivity.GetMimeType("a.tar.gz"));
		assertEquals("application/octet-stream", MainActivity.GetMimeType("README"));
		assertEquals("application/octet-stream", MainActivity.GetMimeType(null));
	}
}
