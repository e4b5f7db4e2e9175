/*
 * Shows a single safe-to-spend amount loaded in the background, with a subtitle that includes the
 * current month. onAttach loads the fonts that onCreateView applies. onActivityCreated starts the
 * AsyncGetSafeToSpent task, whose callback swaps the progress bar for the value as currency,
 * colored by its sign.
 */
package com.belnovan.android.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnovan.android.util.AsyncGetSafeToSpent;
import com.belnovan.android.util.DateGMT;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Formater;

import incomeincloud.android.activity.R;

import java.util.Calendar;

public class SafeToSpentFragment extends Fragment {
    public SafeToSpentFragment() {
    }

    private Typeface robotoCondensed;
    private Typeface robotoLight;
    private ProgressBar mSafeToSpentLoad;
    private TextView mSafeToSpent;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        robotoCondensed = Fonts.getInstance().getRobotoCondensed(activity.getAssets());
        robotoLight = Fonts.getInstance().getRobotoLight(activity.getAssets());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_safe_spent, container, false);
        ((TextView) rootView.findViewById(R.id.label_safe_spent)).setTypeface(robotoCondensed);
        TextView subSafe = ((TextView) rootView.findViewById(R.id.label_sub_safe_spent));
        subSafe.setTypeface(robotoCondensed);
        // The subtitle is the safe_spent_sub text, a space, the current month formatted with the
        // pattern MMM, and a closing parenthesis.
        subSafe.setText(getString(R.string.safe_spent_sub) + " " + DateGMT.dateDisplay(Calendar.getInstance(), "MMM") + ")");
        mSafeToSpentLoad = (ProgressBar) rootView.findViewById(R.id.safe_spent_load);
        mSafeToSpent = (TextView) rootView.findViewById(R.id.safe_spent);
        mSafeToSpent.setTypeface(robotoLight);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AsyncGetSafeToSpent.CallbackTotal callback = new AsyncGetSafeToSpent.CallbackTotal() {
            @Override
            public void onFinish(Double value) {
                // The task can finish after the fragment is detached; getResources would then
                // fail, so the result is dropped.
                if (getActivity() != null) {
                    mSafeToSpentLoad.setVisibility(View.GONE);
                    mSafeToSpent.setVisibility(View.VISIBLE);
                    // Negative amounts use the text_cost color and zero or above uses
                    // text_intervalo, so -15.0 is shown in text_cost and 0.0 in text_intervalo.
                    if (value < 0.0) {
                        mSafeToSpent.setTextColor(getResources().getColor(R.color.text_cost));
                    } else {
                        mSafeToSpent.setTextColor(getResources().getColor(R.color.text_intervalo));
                    }

                    mSafeToSpent.setText(Formater.currency(value));
                }
            }
        };

        // The task is built with the activity and the callback above, and it runs with no
        // arguments.
        AsyncGetSafeToSpent async = new AsyncGetSafeToSpent(getActivity(), callback);
        async.execute();
    }
}
