/*
 * Shows one row per month of a report list, with the month name, the projected and confirmed
 * amounts, a percentage and a disabled SeekBar drawn as two layers. The caller sets the cost flag,
 * the grand total and the projection flag, then passes an ArrayList of ReportDomain to addItem,
 * which triggers a redraw. Fonts are applied once, when a row view is first inflated. Recycled
 * views reach their widgets through the ChartHolder kept in the view's tag.
 */
package com.belnovan.android.cursor.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnovan.android.domain.ReportDomain;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Formater;
import com.belnovan.android.viewholder.ChartHolder;

import incomeincloud.android.activity.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ReportMonthlyCursorAdapter extends BaseAdapter {
	/**
	 * getItem indexes this list directly, so row positions follow list order.
	 */
	private ArrayList<ReportDomain> mData;
    private final LayoutInflater mInflater;
	private final Context mContext;
	
	private boolean isTotalProjetado;
	private Double total;
	private Boolean isCost;
    
    public ReportMonthlyCursorAdapter(Context context) {
    	mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void addItem(ArrayList<ReportDomain> c) {
        mData = c;
        notifyDataSetChanged();
    }
    
	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public ReportDomain getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {		
		// The position doubles as the id, so ids change whenever the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChartHolder holder;
        if (convertView == null) {
        	// isCost is unboxed here, so setIsCost must run before the first row is inflated.
        	if ( isCost ) {
        		convertView = mInflater.inflate(R.layout.report_monthly_row_cost, null);
        	} else {
        		convertView = mInflater.inflate(R.layout.report_monthly_row_income, null);
        	}
            
            holder = new ChartHolder();
            
            holder.current_value = (TextView) convertView.findViewById(R.id.current_value);
            holder.projected_value = (TextView) convertView.findViewById(R.id.projected_value);
            
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.percentBar = (SeekBar) convertView.findViewById(R.id.percentBar);
            holder.percent = (TextView) convertView.findViewById(R.id.percent);
            
            // Typefaces are fetched only for newly inflated views; recycled views keep the ones
            // set here.
            Typeface robotoLight = Fonts.getInstance().getRobotoLight( mContext.getAssets() );
            Typeface robotoRegular = Fonts.getInstance().getRobotoRegular( mContext.getAssets() );

            TextView textView = (TextView) convertView.findViewById(R.id.represent);
            textView.setTypeface(robotoLight);
            textView = (TextView) convertView.findViewById(R.id.represent_end);
            textView.setTypeface(robotoLight);
            
            holder.percent.setTypeface(robotoLight);
            holder.projected_value.setTypeface(robotoRegular);
            holder.current_value.setTypeface(robotoRegular);
            holder.name.setTypeface( Fonts.getInstance().getRobotoBoldCondensed( mContext.getAssets() ) );
            
            convertView.setTag(holder);
        } else {
            holder = (ChartHolder) convertView.getTag();            
        }
		
		ReportDomain report = getItem(position);
		
	    Calendar c = Calendar.getInstance();
	    c.setTimeInMillis( report.getDate() );

	    // "MMMM" gives the full month name in the default locale, formatted in the device's
	    // default time zone.
	    SimpleDateFormat sdf = new SimpleDateFormat("MMMM");		
	    sdf.setTimeZone(TimeZone.getDefault());

		String dateFormat = sdf.format(new Date( c.getTimeInMillis() ));
		
		holder.name.setText( dateFormat );
		
		double total = report.getTotalProjected();
		double totalConfirm = report.getTotal();
		
		// The local total holds the projected amount and shadows the field, so the grand total
		// comes from getTotal(). Example: a projected 50 against a grand total of 200 gives 25.
		Double percent = ( (100.0 * total) / getTotal() );
		
		String p;
		// When both the month's projected total and the grand total are 0, 0/0 gives NaN, and the
		// row shows "0%" instead of a formatted number.
		if (percent.isNaN()) {
			p = "0";
		} else {
			DecimalFormat twoDForm = new DecimalFormat("#.##");
			p = twoDForm.format(percent);
		}
		holder.percent.setText( new StringBuilder(p).append("%") );
		
		// This equals 100 * confirmed / grand total: percent 25, projected 50 and confirmed 40
		// give 20. When the projected total is 0 the result is NaN, and Math.round(NaN) is 0, so
		// the bar's main progress is empty.
		Double percentConfirm = ( ( (percent * totalConfirm) / total ) );

		holder.projected_value.setText( Formater.currency( total ) );
		holder.current_value.setText( Formater.currency( totalConfirm ) );
		holder.percentBar.setEnabled( false );
		holder.percentBar.setSecondaryProgress( (int) Math.round(percent) );
		holder.percentBar.setProgress( (int) Math.round(percentConfirm) );

		if ( ! isTotalProjetado() ) {
			// Only the projected amount is hidden here. INVISIBLE keeps its space in the row.
			holder.projected_value.setVisibility( View.INVISIBLE );
		} else {
			holder.projected_value.setVisibility( View.VISIBLE );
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
