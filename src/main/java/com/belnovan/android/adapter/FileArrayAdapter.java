package com.belnovan.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belnovan.android.viewholder.FileHolder;

import incomeincloud.android.activity.R;

import java.util.List;

/**
 * Rows of the file chooser: each shows a FileHolder's name and, below it, its data label ("Folder",
 * "Parent Directory" or the file size).
 */
public class FileArrayAdapter extends ArrayAdapter<FileHolder> {
	private final LayoutInflater mInflater;
	private final int mLayout;

	public FileArrayAdapter(Context context, int layout, List<FileHolder> objects) {
		super(context, layout, objects);
		mLayout = layout;
		mInflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, parent, false);
		}

		FileHolder file = getItem(position);
		((TextView) convertView.findViewById(R.id.name)).setText(file.getName());
		((TextView) convertView.findViewById(R.id.desc)).setText(file.getData());

		return convertView;
	}
}
