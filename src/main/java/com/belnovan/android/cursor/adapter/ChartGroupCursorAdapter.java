/*
 * Feeds a list of groups from a Cursor into chart rows, each showing the group name, its projected
 * and confirmed amounts and a disabled SeekBar drawn as two layers. Callers set the cost flag, the
 * grand total and the projection flag, then pass the cursor to addItem, which triggers a redraw.
 * getView moves the one shared cursor to each position, reads its "name", "total" and
 * "total_confirm" columns and scales each row against the grand total.
 */
package com.belnovan.android.cursor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnovan.android.util.Formater;
import com.belnovan.android.viewholder.ChartHolder;

import incomeincloud.android.activity.R;

import java.text.DecimalFormat;

public class ChartGroupCursorAdapter extends BaseAdapter {
	/**
	 * One cursor serves every row, and getItem moves it, so a returned Cursor is valid only until
	 * the next getItem call.
	 */
	private Cursor mData;
    private final LayoutInflater mInflater;
	
	private boolean isTotalProjetado;
	private Double total;
	private Boolean isCost;
    
    public ChartGroupCursorAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void addItem(Cursor c) {
        mData = c;
        notifyDataSetChanged();
    }
    
	@Override
	public int getCount() {
		return mData == null ? 0 : mData.getCount();
	}

	@Override
	public Cursor getItem(int position) {
		// Returns the same cursor object for every position, moved to that row.
		mData.moveToPosition( position );
		return mData;
	}

	@Override
	public long getItemId(int position) {
		Cursor data = getItem( position );
		long id = 0;
		try {
			// getColumnIndexOrThrow throws when there is no "_id" column; the catch logs this and
			// the id stays 0.
			id = data.getLong(data.getColumnIndexOrThrow("_id"));
		} catch ( Exception e ) {
			Log.e("getItemId", e.getMessage() );
		}
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChartHolder holder;
        if (convertView == null) {
        	// isCost is unboxed here, so setIsCost must run before the first row is inflated; the
        	// layout is chosen only for new views.
        	if ( isCost ) {
        		convertView = mInflater.inflate(R.layout.chart_row_cost, null);
        	} else {
        		convertView = mInflater.inflate(R.layout.chart_row_income, null);
        	}
            
            holder = new ChartHolder();
            
            holder.current_value = (TextView) convertView.findViewById(R.id.current_value);
            holder.projected_value = (TextView) convertView.findViewById(R.id.projected_value);
            
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.percentBar = (SeekBar) convertView.findViewById(R.id.percentBar);
            holder.projected = (RelativeLayout) convertView.findViewById(R.id.projected);
            holder.percent = (TextView) convertView.findViewById(R.id.percent);
            
            convertView.setTag(holder);
        } else {
            holder = (ChartHolder) convertView.getTag();            
        }
		
		Cursor data = getItem(position);
		
		String name = data.getString( data.getColumnIndexOrThrow("name") );
		if ( name != null ) {
			holder.name.setText( name );			
		} else {
			holder.name.setText( parent.getContext().getString(R.string.default_group) );
		}
		
		double total = data.getDouble( data.getColumnIndexOrThrow("total") );
		double totalConfirm = data.getDouble( data.getColumnIndexOrThrow("total_confirm") );
		// The local total shadows the field, so the grand total is read through getTotal().
		// Example: a group total of 50 against a grand total of 200 gives 25, shown as "25%";
		// 33.3333 would show as "33.33".
		Double percent = ( (100.0 * total) / getTotal() );
		
		DecimalFormat twoDForm = new DecimalFormat("#.##");
		
		holder.percent.setText( new StringBuilder(twoDForm.format(percent)).append("%") );
		
		// This equals 100 * totalConfirm / grand total: with percent 25, total 50 and totalConfirm
		// 30 it is 15, so the bar fills to 15 over a secondary progress of 25.
		Double percentConfirm = ( ( (percent * totalConfirm) / total ) );

		holder.projected_value.setText( Formater.currency( total ) );
		holder.current_value.setText( Formater.currency( totalConfirm ) );
		holder.percentBar.setEnabled( false );
		holder.percentBar.setSecondaryProgress( (int) Math.round(percent) );
		holder.percentBar.setProgress( (int) Math.round(percentConfirm) );
		if ( ! isTotalProjetado() ) {
			// INVISIBLE rather than GONE keeps the projected block's space, so the row layout does
			// not shift.
			holder.projected.setVisibility( View.INVISIBLE );
		} else {
			holder.projected.setVisibility( View.VISIBLE );
		}
		return convertView;
	}
	
	public void setIsTotalProjetado(boolean isProjected){
		isTotalProjetado = isProjected;
	}

	private boolean isTotalProjetado() {
		return isTotalProjetado;
	}

	public void setTotal(Double total) {
		this.total = total;
	}

	public Double getTotal() {
		return total;
	}

	public void setIsCost(Boolean mCost) {
		isCost = mCost;
	}

}
