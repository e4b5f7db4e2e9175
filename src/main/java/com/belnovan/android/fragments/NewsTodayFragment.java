/*
 * Shows today's cost and income totals and, under each, one row per category, and refreshes all of
 * it each time the fragment resumes. onAttach loads the fonts and binds the hosting activity as
 * the Callbacks listener. onCreateView binds the views and buttons, and onResume starts one totals
 * task and two category tasks. The totals task reports back through onGetTodayInfo, and each
 * category task reports through onGetCategoriasTotais, where the isCost flag picks the costs or
 * incomes list. Tapping the detail button or a category row hands the current day to the listener,
 * plus the category id for a row.
 */
package com.belnovan.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovan.android.activity.TabTransaction;
import com.belnovan.android.model.TodayCategoriesModel;
import com.belnovan.android.model.TodayTotalsModel;
import com.belnovan.android.service.AsyncCategoriesToday;
import com.belnovan.android.service.AsyncGetTodayInfo;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Formater;
import com.belnovan.android.viewholder.AccountHolder;
import com.github.mikephil.charting.data.Entry;

import incomeincloud.android.activity.R;

import java.util.ArrayList;
import java.util.Calendar;

public class NewsTodayFragment extends Fragment implements
        AsyncGetTodayInfo.Callbacks, AsyncCategoriesToday.Callbacks {

    /**
     * No-op default that onAttach replaces with the hosting activity; calls made through it before
     * then do nothing.
     */
    private Callbacks mListener = new Callbacks() {

        @Override
        public void goToTransactions(Calendar day) {

        }

        @Override
        public void goToTransactions(Calendar day, Long id) {

        }
    };

    private TextView mLabelCost;
    private TextView mLabelIncome;

    private LinearLayout mTodayCosts;
    private LinearLayout mTodayIncomes;

    private Button mActionShowTransactions;

    private View mProgressTodayTotalCost;
    private TextView mTodayTotalCost;
    private View mProgressTodayTotalIncome;
    private TextView mTodayTotalIncome;

    private Typeface robotoCondensed;
    private Typeface robotoCondensedBold;
    private Typeface robotoLight;
    private Typeface robotoRegular;

    public NewsTodayFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fonts are loaded here, before onCreateView, because the view setup there applies them to
        // labels, buttons and totals.
        robotoCondensed = Fonts.getInstance().getRobotoCondensed(
                activity.getAssets());
        robotoCondensedBold = Fonts.getInstance().getRobotoBoldCondensed(
                activity.getAssets());
        robotoLight = Fonts.getInstance().getRobotoLight(activity.getAssets());
        robotoRegular = Fonts.getInstance().getRobotoRegular(
                activity.getAssets());

        // The hosting activity must implement Callbacks; otherwise attaching fails with a
        // ClassCastException whose message names the activity.
        try {
            mListener = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement Callbacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_news_today, container, false);

        mLabelCost = (TextView) rootView.findViewById(R.id.label_cost);
        mLabelCost.setTypeface(robotoCondensedBold);
        mLabelIncome = (TextView) rootView.findViewById(R.id.label_income);
        mLabelIncome.setTypeface(robotoCondensedBold);

        ((TextView) rootView.findViewById(R.id.label_day))
                .setTypeface(robotoCondensedBold);
        ((TextView) rootView.findViewById(R.id.label_receita_dia))
                .setTypeface(robotoCondensed);
        ((TextView) rootView.findViewById(R.id.label_despesa_dia))
                .setTypeface(robotoCondensed);

        mActionShowTransactions = (Button) rootView
                .findViewById(R.id.action_detail_day);
        mActionShowTransactions.setTypeface(robotoRegular);
        // Opens the transaction list for the current moment with no category filter.
        mActionShowTransactions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.goToTransactions(Calendar.getInstance());
            }
        });

        mTodayTotalCost = (TextView) rootView.findViewById(R.id.despesa_dia);
        mTodayTotalCost.setTypeface(robotoLight);
        mTodayTotalIncome = (TextView) rootView.findViewById(R.id.receita_dia);
        mTodayTotalIncome.setTypeface(robotoLight);

        mTodayCosts = (LinearLayout) rootView.findViewById(R.id.today_costs);
        mTodayIncomes = (LinearLayout) rootView
                .findViewById(R.id.today_incomes);

        mProgressTodayTotalCost = rootView
                .findViewById(R.id.progress_despesa_dia);
        mProgressTodayTotalIncome = rootView
                .findViewById(R.id.progress_receita_dia);

        // Opens TabTransaction with the "cost" extra set to 1.
        rootView.findViewById(R.id.action_add_cost).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent iCost = new Intent(getActivity(),
                                TabTransaction.class);
                        iCost.putExtra("cost", 1);
                        startActivity(iCost);
                    }
                });

        // Opens TabTransaction with no extras, unlike the cost button above.
        rootView.findViewById(R.id.action_add_income).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        getActivity().startActivity(
                                new Intent(getActivity(),
                                        TabTransaction.class));
                    }
                });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Get the total cost and income for today
        AsyncGetTodayInfo todayInfo = new AsyncGetTodayInfo(getActivity(), this);
        // Each task is given the current time in milliseconds, so the day queried is the one
        // current at resume time.
        todayInfo.execute(Calendar.getInstance().getTimeInMillis());

        // Rows from the previous resume are removed before the category tasks run, so coming back
        // to the fragment does not append a second copy of each row.
        mTodayIncomes.removeAllViews();
        mTodayCosts.removeAllViews();

        // Get the detailed cost info
        AsyncCategoriesToday categoriesTodayCost = new AsyncCategoriesToday(getActivity(),
                this, true);
        // The cost task is created with true and the income task with false; both report to this
        // fragment, whose callback uses isCost to pick the container.
        categoriesTodayCost.execute(Calendar.getInstance().getTimeInMillis());
        // Get the detailed income info
        AsyncCategoriesToday categoriesTodayIncome = new AsyncCategoriesToday(getActivity(),
                this, false);
        categoriesTodayIncome.execute(Calendar.getInstance().getTimeInMillis());
    }

    public interface Callbacks {
        public void goToTransactions(Calendar d);

        public void goToTransactions(Calendar d, Long categoriaID);
    }

    @Override
    public void onGetCategoriasTotais(ArrayList<TodayCategoriesModel> categoriasTotais, boolean isCost) {
        // The task can finish after the fragment is detached; there is then no activity to
        // build the rows with.
        if (getActivity() == null) {
            return;
        }
        // An empty result hides both the list and its heading for that side. A non-empty one shows
        // them again, which matters because the same views are reused across resumes.
        if (categoriasTotais.size() == 0) {
            if (isCost) {
                mTodayCosts.setVisibility(View.GONE);
                mLabelCost.setVisibility(View.GONE);
            } else {
                mTodayIncomes.setVisibility(View.GONE);
                mLabelIncome.setVisibility(View.GONE);
            }
        } else {
            if (isCost) {
                mLabelCost.setVisibility(View.VISIBLE);
                mTodayCosts.setVisibility(View.VISIBLE);
            } else {
                mTodayIncomes.setVisibility(View.VISIBLE);
                mLabelIncome.setVisibility(View.VISIBLE);
            }
            // The inflater comes from the activity, which the check above has confirmed is still
            // attached.
            final LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);

            ArrayList<Entry> yVals = new ArrayList<>();
            ArrayList<String> costVals = new ArrayList<>();

            for (final TodayCategoriesModel categoria : categoriasTotais) {
                AccountHolder mAccountHolder;
                View mCategoryItem;
                mAccountHolder = new AccountHolder();
                // Each row is inflated without a parent and added to the matching list below; its
                // name and value views are kept in an AccountHolder set as the row's tag.
                mCategoryItem = inflater.inflate(R.layout.row_category_total,
                        null);
                mAccountHolder.name = (TextView) mCategoryItem
                        .findViewById(R.id.name);
                mAccountHolder.name.setTypeface(Fonts.getInstance()
                        .getRobotoCondensed(getActivity().getAssets()));
                mAccountHolder.totalAtual = (TextView) mCategoryItem
                        .findViewById(R.id.value);
                mAccountHolder.totalAtual.setTypeface(Fonts.getInstance()
                        .getRobotoLight(getActivity().getAssets()));
                mCategoryItem.setTag(mAccountHolder);

                mAccountHolder.name.setText(categoria.name);
                mAccountHolder.totalAtual
                        .setText(Formater.currency(categoria.value));
                // The click captures this row's category, so tapping it asks the listener for the
                // current day's transactions of that category id.
                mCategoryItem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mListener.goToTransactions(Calendar.getInstance(),
                                categoria.id);
                    }
                });

                if (isCost) {
                    mTodayCosts.addView(mCategoryItem);
                    // For cost rows the entry index is the number of names collected so far, so
                    // the first category gets 0 and the second gets 1, keeping each entry paired
                    // with its name.
                    yVals.add(new Entry((float) categoria.value, costVals.size()));
                    costVals.add(categoria.name);
                } else {
                    mTodayIncomes.addView(mCategoryItem);
                }
            }
        }
    }

    @Override
    public void onGetTodayInfo(TodayTotalsModel today) {

        // Both progress views are hidden once the totals arrive, and then each total is written
        // through Formater.currency.
        mProgressTodayTotalIncome.setVisibility(View.GONE);
        mProgressTodayTotalCost.setVisibility(View.GONE);

        mTodayTotalCost.setText(Formater.currency(today.getTotalDespesa()));
        mTodayTotalIncome.setText(Formater.currency(today.getTotalReceita()));
    }
}
