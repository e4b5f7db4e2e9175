/*
 * Holds the icon and text views of an expandable group header.
 */
package com.belnovan.android.viewholder;

import android.widget.ImageView;
import android.widget.TextView;

public class ExpandGroupHolder {

	//Controls
	public ImageView draw;
	public TextView text;

}
