package com.dalrenex.cloud;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List adapter for sub-task rows. mParent must be set before a row's delete or run button is
 * tapped, because both click handlers call it.
 */
public class SubTaskArrayAdapter extends ArrayAdapter<GladTask> {
	public TaskManagerUI mParent = null;
	
	public SubTaskArrayAdapter(Context context) {
		super(context, R.layout.subtask, R.id.task_name);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		final GladTask fn = getItem(position);

		TextView TaskPara1 = (TextView) v.findViewById(R.id.Taskpara1);

		ImageView icon = (ImageView) v.findViewById(R.id.fileIcon);

		// Status decides the icon first: failed, waiting and running each have their own icon. Any
		// other status picks the SYNCPUT or sync-get icon by task name.
		if (fn.mTaskStatus == TaskManager.STATUS_FAILED){
			icon.setImageResource(R.drawable.error);
		}else if(fn.mTaskStatus == TaskManager.STATUS_WAITING){
			icon.setImageResource(R.drawable.wait);
		}else if (fn.mTaskStatus == TaskManager.STATUS_RUNNING){
			icon.setImageResource(R.drawable.run);
		}else if(fn.mTaskName.equalsIgnoreCase("SYNCPUT")){
			icon.setImageResource(R.drawable.syncput);
		}else{
			icon.setImageResource(R.drawable.syncget);
		}

		// Only SYNCPUT rows append the formatted mTaskSize.
		if (fn.mTaskName.equalsIgnoreCase("SYNCPUT")){
			TaskPara1.setText(fn.mTaskPara1 + ", "
					+ DirArrayAdapter.FormatBytes(fn.mTaskSize));
		}
		else{
			TaskPara1.setText(fn.mTaskPara1 + "");
		}
		
		// delete button
		try {
			// The try lets the row render even if the layout has no such button.
			ImageButton deleteBtn = (ImageButton) v.findViewById(R.id.delete);

			deleteBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mParent.DeleteSubTask(fn);
				}
			});

		} catch (Exception x) {
		}
		
		// run button, only shown for failed tasks or status 2
		try {
			ImageButton runBtn = (ImageButton) v.findViewById(R.id.run);

			// Failed tasks and status 2 keep the run button; every other status hides it.
			if (fn.mTaskStatus == TaskManager.STATUS_FAILED || fn.mTaskStatus == 2){
				runBtn.setVisibility(View.VISIBLE);
			}
			else{
				runBtn.setVisibility(View.INVISIBLE);
			}
			runBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mParent.ForceRunTask(fn);
				}
			});

		} catch (Exception x) {
		}
		
		return v;

	}
}
