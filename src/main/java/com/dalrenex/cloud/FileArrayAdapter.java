package com.dalrenex.cloud;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of local files and folders for single choice: icon (folder, file class or thumbnail), size
 * and date. Each row view is tagged with the position it shows.
 */
public class FileArrayAdapter extends ArrayAdapter<FileNode>
{
	public FileArrayAdapter(Context context)
	{
		super(context, R.layout.filerow, R.id.filename);
	}

	/**
	 * The position the row view was last bound to, or -1 for a view that is not such a row.
	 */
	public static int GetPosition(View v)
	{
		if (v != null && v.getTag() instanceof Integer)
			return (Integer) v.getTag();
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = super.getView(position, convertView, parent);
		FileNode fn = getItem(position);
		ImageView icon = (ImageView) v.findViewById(R.id.fileIcon);
		TextView fileAttr = (TextView) v.findViewById(R.id.fileattr);
		if (fn.IsFolder)
		{
			icon.setImageResource(R.drawable.folder2);
			fileAttr.setText("");
		}
		else
		{
			fn.mFileClass = SuffixMap.staticMap.GetFileClass(fn.Key);
			if (fn.mTB != null)
				icon.setImageBitmap(fn.mTB);
			else
				icon.setImageResource(fn.mFileClass);
			fileAttr.setText(DirArrayAdapter.FormatBytes(fn.Size) + " , " + fn.LastModified);
		}
		fn.mPosition = position;
		v.setTag(Integer.valueOf(position));
		return v;
	}
}
