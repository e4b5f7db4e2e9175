/*
 * Draws a pie chart of this month's costs split by category. onAttach requires the activity to
 * implement OnPieChartListener, and onCreate loads the fonts. onCreateView sets up the chart, and
 * onActivityCreated starts the month cost task. That task's result arrives in
 * onGetCategoriasTotais, which replaces the chart data.
 */
package com.belnovan.android.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belnovan.android.model.TodayCategoriesModel;
import com.belnovan.android.service.AsyncCategoriesMonth;
import com.belnovan.android.util.Fonts;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import incomeincloud.android.activity.R;

import java.util.ArrayList;
import java.util.Calendar;

public class PieChartFragment extends Fragment implements AsyncCategoriesMonth.Callbacks {
    private OnPieChartListener mListener;
    private FrameLayout mChartFrame;
    private PieChart mChart;
    private Typeface robotoCondensed;
    private Typeface robotoCondensedBold;

    public static PieChartFragment newInstance() {
        PieChartFragment fragment = new PieChartFragment();
        return fragment;
    }

    public PieChartFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is already set here because onAttach runs before onCreate.
        robotoCondensed = Fonts.getInstance().getRobotoCondensed(getActivity().getAssets());
        robotoCondensedBold = Fonts.getInstance().getRobotoBoldCondensed(getActivity().getAssets());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pie_chart, container, false);
        mChartFrame = (FrameLayout) rootView.findViewById(R.id.pie_frame);
        mChart = (PieChart) rootView.findViewById(R.id.pie_cost);
        // Blank center text and description, with chart text drawn in the condensed font.
        mChart.setCenterText("");
        mChart.setCenterTextTypeface(robotoCondensed);
        mChart.setDescription("");
        mChart.setValueTypeface(robotoCondensed);
        ((TextView) rootView.findViewById(R.id.label_pie)).setTypeface(robotoCondensedBold);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The task is created with true and the current time in milliseconds; its result arrives
        // in onGetCategoriasTotais.
        AsyncCategoriesMonth categoriesMonthCost = new AsyncCategoriesMonth(getActivity(), this, true);
        categoriesMonthCost.execute(Calendar.getInstance().getTimeInMillis());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Attaching fails with a ClassCastException if the activity does not implement
            // OnPieChartListener, even though the interface declares no methods.
            mListener = (OnPieChartListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnPieChartListener {
    }

    @Override
    public void onGetCategoriasTotais(ArrayList<TodayCategoriesModel> categoriasTotais, boolean isCost) {
        // An empty result hides the whole chart frame, but the data below is still built and set
        // on the chart.
        if (categoriasTotais.isEmpty()) {
            mChartFrame.setVisibility(View.GONE);
        } else {
            mChartFrame.setVisibility(View.VISIBLE);
        }

        ArrayList<Entry> yVals = new ArrayList<>();
        ArrayList<String> costVals = new ArrayList<>();

        for (TodayCategoriesModel categoria : categoriasTotais) {
            // Each entry's index is the number of names already added, which pairs it with the
            // label at the same position: costs of 40 and 25 for two categories become Entry(40f,
            // 0) and Entry(25f, 1), with their names at indexes 0 and 1.
            yVals.add(new Entry((float) categoria.value, costVals.size()));
            costVals.add(categoria.name);
        }

        PieDataSet dataSets = new PieDataSet(yVals, getString(R.string.menu_group));
        // Slices take colors in this order: the COLORFUL set, then the LIBERTY set, then holo blue
        // last.
        ArrayList<Integer> colors = new ArrayList<Integer>();

        for (int c : ColorTemplate.COLORFUL_COLORS) {
            colors.add(c);
        }

        for (int c : ColorTemplate.LIBERTY_COLORS) {
            colors.add(c);
        }
        colors.add(ColorTemplate.getHoloBlue());

        dataSets.setColors(colors);
        // PieData pairs the category names with the data set's entries by index.
        PieData dataPie = new PieData(costVals, dataSets);
        mChart.setData(dataPie);
        // Any slice highlighted in the previous data is cleared, and invalidate redraws the chart
        // with the new data.
        mChart.highlightValues(null);
        mChart.invalidate();
    }


}
