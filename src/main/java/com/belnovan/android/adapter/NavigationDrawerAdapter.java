/*
 * Turns a JSON array into drawer rows, with count and items read straight from the array. getView
 * inflates navigation_drawer_row only for a new view and keeps its icon and title in a holder set
 * as the view's tag, so a recycled view skips findViewById. Until setData is called, the adapter
 * reports no rows.
 */
package com.belnovan.android.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovan.android.util.Fonts;

import incomeincloud.android.activity.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Navigation drawer rows from a JSONArray of {"thumb": drawable id, "title": text}, one row per
 * entry, in array order. setData does not call notifyDataSetChanged, so the caller must do it.
 */
public class NavigationDrawerAdapter extends BaseAdapter {
	private final Context mContext;
	private final LayoutInflater mInflater;
	private JSONArray mData;

	public NavigationDrawerAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setData(JSONArray data) {
		mData = data;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// optJSONObject gives null for an index out of range or an entry that is not an object, so
		// getItem itself does not throw.
		return mData == null ? null : mData.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names the same entry only while the array keeps
		// its order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NavigationHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.navigation_drawer_row, parent, false);

			holder = new NavigationHolder();
			holder.thumb = (ImageView) convertView.findViewById(R.id.icon);
			holder.title = (TextView) convertView.findViewById(R.id.name);
			// The condensed face is set only when the row is first inflated; a recycled row
			// already has it.
			holder.title.setTypeface(Fonts.getInstance().getRobotoCondensed(mContext.getAssets()));

			convertView.setTag(holder);
		} else {
			holder = (NavigationHolder) convertView.getTag();
		}

		JSONObject item = getItem(position);
		try {
			// thumb must hold a drawable resource id, since the int goes to setImageResource
			// unchanged.
			holder.thumb.setImageResource(item.getInt("thumb"));
			holder.title.setText(item.getString("title"));
		} catch (JSONException e) {
			// An entry missing a field keeps whatever the row showed before.
			Log.e("Erro JSON", e.getMessage());
		}

		return convertView;
	}

	private static class NavigationHolder {
		ImageView thumb;
		TextView title;
	}
}
