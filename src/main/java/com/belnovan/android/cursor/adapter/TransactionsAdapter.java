/*
 * Binds a JSONArray of transaction objects to list rows. Each row shows the date, an optional due
 * date, a formatted value colored by cost, a description, a group name, an account color, and
 * icons for installment, transfer, notification, favorite and initial value. Every field is read
 * in its own try block, so a missing key only skips or defaults that one field. Row and
 * quick-action taps go to the CallbackTransactions given to the constructor, and confirm-checkbox
 * taps go to the TransactionItemClick. Flags on the recycled TransactionHolder carry each row's
 * state from binding to those click handlers.
 */
package com.belnovan.android.cursor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovan.android.util.DateGMT;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Formater;
import com.belnovan.android.util.TransactionItemClick;
import com.belnovan.android.viewholder.TransactionHolder;

import incomeincloud.android.activity.R;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsAdapter extends BaseAdapter {
	private final CallbackTransactions mCallback;
    private final LayoutInflater mInflater;
    private JSONArray mData;
	private final Context mContext;
	private TransactionItemClick mConfirmItemClick;
	public TransactionsAdapter(Context context, CallbackTransactions callback) {
		mContext = context;
		mCallback = callback;
        mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
    }
	/**
	 * Swaps in the backing array without calling notifyDataSetChanged.
	 */
	public void setData(JSONArray data){
		mData = data;
	}
	
	public JSONArray getData(){
		return mData;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.length();
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject object;
		try {
			// Never returns null. With no data, or an index that org.json rejects with
			// JSONException (out of range or not an object), it returns an empty JSONObject.
			object = mData == null ? new JSONObject() : mData.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
			object = new JSONObject();
		}
		return object;
		
	}

	@Override
	public long getItemId(int position) {
		long id;
		try {
			JSONObject item = getItem( position );
			// getItem never returns null, so the id is the item's "_id". An item without "_id",
			// such as the empty fallback, uses its position instead.
			id = item == null ? position : item.getLong("_id");
		} catch (JSONException e) {
			e.printStackTrace();
			id = position;
		}
		return id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TransactionHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.transaction_row, null);
            
            holder = new TransactionHolder();
            
            holder.value = (TextView) convertView.findViewById(R.id.value);
            holder.value.setTypeface(
            		Fonts.getInstance().getRobotoLight( mContext.getAssets() )
            		);
            holder.accountColor = convertView.findViewById(R.id.account_color);
            holder.group = (TextView) convertView.findViewById(R.id.group);
            holder.group.setTypeface(
            		Fonts.getInstance().getRobotoRegular( mContext.getAssets() )
            		);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.date.setTypeface(
            		Fonts.getInstance().getRobotoCondensed( mContext.getAssets() )
            		);
            holder.dateVenc = (TextView) convertView.findViewById(R.id.date_venc);
            holder.dateVenc.setTypeface(
            		Fonts.getInstance().getRobotoBoldCondensed( mContext.getAssets() ) 
            		);
            holder.quickAction = (ImageView) convertView.findViewById(R.id.quick_action);
            holder.parcela = (ImageView) convertView.findViewById(R.id.repeat);
            holder.confirm = (CheckBox) convertView.findViewById(R.id.confirm);
            holder.confirm.setTypeface(
            		Fonts.getInstance().getRobotoRegular( mContext.getAssets() ) 
            		);
            holder.notify = (ImageView) convertView.findViewById(R.id.is_notify);
            holder.favorite = (ImageView) convertView.findViewById(R.id.favorite);
            holder.transf = (ImageView) convertView.findViewById(R.id.transf);
            holder.valueIni = (ImageView) convertView.findViewById(R.id.value_ini);
            holder.desc = (TextView) convertView.findViewById(R.id.desc);
            holder.desc.setTypeface(
            		Fonts.getInstance().getRobotoRegular( mContext.getAssets() ) 
            		);
            
            convertView.setTag(holder);
        } else {
            holder = (TransactionHolder) convertView.getTag();            
        }
        
		// A recycled holder keeps the previous row's flags, so they are reset before this row's
		// keys are read.
		holder.isValorIni = false;
		holder.isParcelada = false;
		holder.isTransf = false;
        
		JSONObject item = getItem(position);
		
		Long lote__id = null;
		try {
			// Stays null when "lote__id" is missing; the is_transf check further down tests for
			// that before unboxing it.
			lote__id = item.getLong("lote__id");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// A non-zero "lote__id" marks an installment and shows the repeat icon; the transfer check
		// further down can undo this.
		if ( lote__id != null && lote__id != 0 ) {
			holder.isParcelada = true;
			holder.parcela.setVisibility(View.VISIBLE);
		} else {
			holder.isParcelada = false;
			holder.parcela.setVisibility(View.GONE);
		}
		
		long rowID = 0;
		try {
			rowID = item.getLong("_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		long dtTrans = 0;
		long dtVenc = 0;
		try {
			dtTrans = item.getLong( "date" );
		} catch (JSONException e) {
			Log.e("JSON", e.getMessage());
		}
		try {
			dtVenc = item.getLong( "dt_fat_venc" );
		} catch (JSONException e) {
			Log.e("JSON", e.getMessage());
		}
		
		Calendar cDate = Calendar.getInstance();
		cDate.setTimeInMillis( dtTrans );
		holder.date.setText( DateGMT.dateDisplay( cDate ) );
		holder.dateVenc.setVisibility(View.GONE);
		// The due-date line appears only when "dt_fat_venc" is positive and differs from the
		// transaction date. A missing key leaves it at 0, so the line stays hidden.
		if (dtTrans != dtVenc && dtVenc > 0) {
			Calendar cDateVenc = Calendar.getInstance();
			cDateVenc.setTimeInMillis( dtVenc );
			holder.dateVenc.setText( mContext.getString(R.string.venc) + " " + DateGMT.dateDisplay( cDateVenc, "d MMMM yyyy" ) );
			holder.dateVenc.setVisibility(View.VISIBLE);
		}
		
		// The listeners read the position and flags from the holder at click time, so a recycled
		// row reports the item it currently shows.
		holder.position = position;
		holder.quickAction.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Relies on quick_action's direct parent being the RelativeLayout that carries the
				// holder as its tag.
				RelativeLayout row = (RelativeLayout)v.getParent();
				TransactionHolder holder = (TransactionHolder)row.getTag();
				mCallback.onActionMore( v, holder.position, holder.isParcelada, holder.isTransf);
			}
		});
		convertView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TransactionHolder holder = (TransactionHolder)v.getTag();
				// A tap anywhere on the row passes the quick_action view, so the callback gets the
				// same view as a tap on the icon.
				mCallback.onActionMore( v.findViewById(R.id.quick_action), holder.position, holder.isParcelada, holder.isTransf);
			}
		});
		
		double value = 0;
		try {
			value = item.getDouble("value");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String valorCurrency = Formater.currency(value);
        holder.value.setText(valorCurrency);

        try {
	        // A "cost" of 0 gets the opaque ARGB color literal; any other value is drawn in red.
	        if (item.getInt("cost") == 0) {
	        	holder.value.setTextColor(0xFF698B22);
	        } else {
	        	holder.value.setTextColor(Color.RED);
	        }
        } catch (JSONException e) {
			e.printStackTrace();
		}
        
		try {
	        if (item.getInt("confirm") == 1) {
	            holder.confirm.setChecked(true);
	        } else {
	            holder.confirm.setChecked(false);
	        }
        } catch (JSONException e) {
			e.printStackTrace();
		}
        // The row id travels in the checkbox tag and is read back as a Long in the click handler.
        // A missing "_id" leaves it at 0.
        holder.confirm.setTag(rowID);
        holder.confirm.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                Long rowID = (Long)v.getTag();
				// mConfirmItemClick is assigned only through setmConfirmItemClick, so that call
				// has to come before any checkbox is tapped.
				mConfirmItemClick.getOnTransactionItemClickListener().onItemClick( rowID, v );
            }
        });
        
        String desc = null;
		try {
			desc = item.getString("desc");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        holder.desc.setText( desc );
        
        try {
	        if (item.getInt("is_notify") == 1) {
	        	holder.notify.setVisibility(View.VISIBLE);
	        } else {
	        	holder.notify.setVisibility(View.GONE);
	        }
        } catch (JSONException e) {
        	// A missing or non-integer "is_notify" hides the notify icon rather than leaving the
        	// recycled state.
        	holder.notify.setVisibility(View.GONE);
		}

        try {
	        if (item.getInt("favorite") == 1) {
	        	holder.favorite.setVisibility(View.VISIBLE);
	        } else {
	        	holder.favorite.setVisibility(View.GONE);
	        }
        } catch (JSONException e) {
        	holder.favorite.setVisibility(View.GONE);
			e.printStackTrace();
		}

        try {
	        // A transfer needs both "is_transf" equal to 1 and a positive "lote__id". It then
	        // clears the installment flag and swaps the repeat icon for the transfer icon, so the
	        // callbacks receive isTransf true and isParcelada false.
	        if (item.getInt("is_transf") == 1 && lote__id != null && lote__id > 0) {
	        	holder.isParcelada = false;
	        	holder.isTransf = true;
	        	holder.parcela.setVisibility(View.GONE);
	        	holder.transf.setVisibility(View.VISIBLE);
	        } else {
	        	holder.isTransf = false;
	        	holder.transf.setVisibility(View.GONE);
	        }
        } catch (JSONException e) {
			e.printStackTrace();
		}
        
		String group = null;
		try {
			group = item.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Example: no "name", "lote__id" 0 and "is_transf" 0 give an initial-value row with an
		// empty group and the value_ini icon. No "name" with "lote__id" 7 and "is_transf" 1 gives
		// a transfer labelled with the default group.
		if ( group != null ) {
			holder.group.setText( group );
		} else {
			if ( holder.isTransf ) {
				holder.group.setText( mContext.getString(R.string.default_group) );
			} else {
				holder.isValorIni = true;
			}
		}
		
		// Installment and transfer rows never show the initial-value icon, even when they have no
		// group name.
		if ( holder.isParcelada || holder.isTransf ) {
			holder.isValorIni = false;
		}
		
		if ( holder.isValorIni ) {
			holder.group.setText("");
			holder.valueIni.setVisibility( View.VISIBLE );
		} else {
			holder.valueIni.setVisibility( View.GONE );
		}
		
		try {
			// The "color" int is used directly as the ARGB background of the account strip.
			holder.accountColor.setBackgroundColor( item.getInt("color") );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
        return convertView;
	}

	public void setmConfirmItemClick(TransactionItemClick mConfirmItemClick) {
		this.mConfirmItemClick = mConfirmItemClick;
	}

    /**
     * Receives the quick_action view, the row position and the row's installment and transfer
     * flags from either click handler in getView.
     */
    public interface CallbackTransactions {
    	void onActionMore(View v, int position, boolean isParcelada, boolean isTransf);
    }

}
