/*
 * manage stores the activity and shows the dialog. onCreateView builds the list and calls
 * LoadTasks, which fills it from the TaskManager queue. Deleting a task and forcing it to run each
 * open their own TaskManager, change one row, close it and reload the whole list. manage has to be
 * the entry point, because the confirm dialog and the service notice both need mMainActivity.
 */
package com.dalrenex.cloud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Dialog listing the queued sync tasks, with delete and run (for failed tasks) on each row.
 */
public class TaskManagerUI extends DialogFragment
{
	/**
	 * Only manage sets this field. ForceRunTask casts it to MainActivity, so it must be that
	 * activity.
	 */
	FragmentActivity mMainActivity = null;
	SubTaskArrayAdapter mAdapter = null;
	TextView mEmptyText = null;

	public void manage(FragmentManager fm, FragmentActivity act)
	{
		mMainActivity = act;
		show(fm, "taskmanagerui");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.task_manager, container, false);
		getDialog().setTitle(R.string.existing_tasks);
		ListView list = (ListView) view.findViewById(android.R.id.list);
		mEmptyText = (TextView) view.findViewById(R.id.emptyText);
		mAdapter = new SubTaskArrayAdapter(getActivity());
		mAdapter.mParent = this;
		list.setAdapter(mAdapter);
		Button close = (Button) view.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		LoadTasks();
		return view;
	}

	/**
	 * The list is rebuilt from scratch in Id order, which is the order GetTasks returns. When no
	 * tasks are left, the empty text is shown.
	 */
	void LoadTasks()
	{
		mAdapter.clear();
		TaskManager tm = new TaskManager(getActivity());
		tm.Open();
		for (GladTask t : tm.GetTasks())
			mAdapter.add(t);
		tm.Close();
		mEmptyText.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	public void DeleteSubTask(final GladTask task)
	{
		new AlertDialog.Builder(mMainActivity)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.delete)
			.setMessage(R.string.confirm_deleting_the_task)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// The task is deleted by its Id, whatever its status, and the list is reloaded
					// only after that delete.
					TaskManager tm = new TaskManager(getActivity());
					tm.Open();
					tm.DeleteTask(task.mTaskIndex);
					tm.Close();
					LoadTasks();
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
	}

	/** Puts the task back to waiting and asks the service to run the queue. */
	public void ForceRunTask(GladTask task)
	{
		TaskManager tm = new TaskManager(getActivity());
		tm.Open();
		// The status is reset with no check of the current one. Reloading the list first lets the
		// row show it as waiting before the service is told to run the queue.
		tm.SetTaskStatus(task.mTaskIndex, TaskManager.STATUS_WAITING);
		tm.Close();
		LoadTasks();
		((MainActivity) mMainActivity).NotifyServiceSyncAttachFolder();
	}
}
