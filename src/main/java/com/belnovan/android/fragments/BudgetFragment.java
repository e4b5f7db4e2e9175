/*
 * Shows the user's budgets as flip cards, each with its limit, the current month's spending on a
 * bar and a line chart of totals. A CursorLoader started in onActivityCreated reads the goal rows.
 * onLoadFinished rebuilds the list with one row per budget, or only the first row when
 * RENDER_SIMPLE is set. Each row starts an AsyncBudgetTotal for its category, whose callback later
 * fills the bar and chart if the fragment still has an activity. The host activity must implement
 * Callbacks, which onAttach enforces, and is told when the first-budget button is tapped.
 */
package com.belnovan.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovan.android.activity.BudgetActivity;
import com.belnovan.android.activity.BudgetListActivity;
import com.belnovan.android.activity.FinancasPessoaisContract;
import com.belnovan.android.activity.MainActivity;
import com.belnovan.android.service.AsyncBudgetTotal;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Formater;
import com.belnovan.android.util.Preferences;
import com.echo.holographlibrary.Line;
import com.echo.holographlibrary.LineGraph;
import com.echo.holographlibrary.LinePoint;

import incomeincloud.android.activity.R;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BudgetFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Argument key. When its boolean is true, only the first budget is drawn, and the see-more
     * link appears if there are more.
     */
    public static final String RENDER_SIMPLE = "RS";

    private View mSeeMore;
    private Button mActionFirstBudget;
    private LinearLayout mBudgetList;
    /**
     * Read from the arguments in onActivityCreated, so it is false before then and when no
     * arguments were set.
     */
    private boolean mSimple;

    /**
     * Loaded in onAttach and used by onCreateView and addBudgetRow, which the lifecycle always
     * runs after attach.
     */
    private Typeface robotoCondensed;
    private Typeface robotoCondensedBold;
    private Typeface robotoLight;
    private Typeface robotoRegular;

    /**
     * Callbacks
     */
    private Callbacks mListener = new Callbacks()
    {
        // Placeholder that ignores the call; onAttach replaces it with the host activity.
        @Override
        public void firstBudget()
        {
        }
    };

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // All four typefaces come from the shared Fonts helper using the activity's assets.
        robotoCondensed = Fonts.getInstance().getRobotoCondensed(activity.getAssets());
        robotoCondensedBold = Fonts.getInstance().getRobotoBoldCondensed(activity.getAssets());
        robotoLight = Fonts.getInstance().getRobotoLight(activity.getAssets());
        robotoRegular = Fonts.getInstance().getRobotoRegular(activity.getAssets());

        try
        {
            // A host without Callbacks fails here at attach time, and the error is rethrown with
            // the activity's name so it points at the host.
            mListener = (Callbacks) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement Callbacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_budget, container, false);
        mSeeMore = rootView.findViewById(R.id.see_more);
        mSeeMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started through the activity with request code 2, so the result goes to the
                // activity's onActivityResult, not to this fragment's.
                getActivity().startActivityForResult(new Intent(getActivity(), BudgetListActivity.class), 2);
            }
        });

        // Shown only when the cursor has no goals; a tap forwards to the host's firstBudget.
        mActionFirstBudget = (Button) rootView.findViewById(R.id.no_budget);
        mActionFirstBudget.setTypeface(robotoLight);
        mActionFirstBudget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.firstBudget();
            }
        });
        mBudgetList = (LinearLayout)rootView.findViewById(R.id.budgets);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Missing arguments mean every budget is rendered.
        mSimple = getArguments() != null ? getArguments().getBoolean(RENDER_SIMPLE) : false;

        // Uses the activity's LoaderManager with id 1. initLoader reuses a loader already under
        // that id and delivers its last cursor again, so onLoadFinished can run with data loaded
        // earlier.
        getActivity().getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
    {
        // Queries every goal row with no selection and no sort order. addBudgetRow reads name,
        // value, type, categoryId and _id by column name, so those must stay in the projection.
        return new CursorLoader(
            getActivity(),
            FinancasPessoaisContract.Goal.CONTENT_URI,
            new String[] {
                "_id",
                "name",
                "categoryId",
                "type",
                "updatedAt",
                "userId",
                "value",
                "objectId"
                },
            null,
            null,
            null
        );
    }

    /**
     * Nothing to release: the cursor's values are copied into views in onLoadFinished, and the
     * cursor itself is never kept.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        // Drops a load that arrives after the fragment is detached, or a null cursor from a failed
        // query.
        if (getActivity() == null || cursor == null)
        {
            return;
        }

        // Becomes the chart's x-axis upper bound and the end point of the flat budget line drawn
        // in each row.
        float limitDate = Preferences.getLimitBudgetValue(getActivity());

        // Old rows are cleared first, so a reload rebuilds the list instead of appending
        // duplicates.
        mBudgetList.removeAllViews();
        if (cursor.moveToFirst())
        {
            // Hide the empty budget block
            mActionFirstBudget.setVisibility(View.GONE);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            String[] periodLabel = getActivity().getResources().getStringArray(R.array.budget_type_label);

            // The first row is added in both modes.
            addBudgetRow(limitDate, inflater, periodLabel, cursor);

            // Full mode walks the rest of the cursor. In simple mode a count of 3 shows one card
            // plus the see-more link, and a count of 1 shows no link.
            if (!mSimple)
            {
                while (cursor.moveToNext())
                {
                    addBudgetRow(limitDate, inflater, periodLabel, cursor);
                }
            }
            else if (cursor.getCount() > 1)
            {
                mSeeMore.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // No goals: the first-budget button appears, and the list is already empty from the
            // clear above.
            mActionFirstBudget.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates one card from the cursor's current row and adds it to the list at once. It then
     * starts an AsyncBudgetTotal for the row's category, whose callback fills the bar and chart
     * later. The cursor is read only at the start, so the listeners and callback use final copies,
     * not the cursor, which moves on to the next row.
     */
    protected void addBudgetRow(final float limitDate, LayoutInflater inflater, String[] periodLabel, Cursor cursor)
    {
        final BudgetHolder budgetHolder = new BudgetHolder();
        // Inflated without a parent, so layout attributes on the row's root view are not applied.
        View budgetItem = inflater.inflate(R.layout.row_budget, null);

        budgetHolder.cardFront = budgetItem.findViewById(R.id.card_budget_front);
        budgetHolder.cardBack = budgetItem.findViewById(R.id.card_budget_back);

        budgetHolder.titleHist = (TextView) budgetItem.findViewById(R.id.budget_title_hist);
        budgetHolder.titleHist.setTypeface(robotoCondensed);

        budgetHolder.edit = (ImageView) budgetItem.findViewById(R.id.edit);

        budgetHolder.title = (TextView) budgetItem.findViewById(R.id.budget_title);
        budgetHolder.title.setTypeface(robotoCondensed);

        // Copied into finals because the click listeners and the async callback run after the
        // cursor has moved on.
        final String budgetTitle = cursor.getString(cursor.getColumnIndex("name"));
        final double budgetValue = cursor.getDouble(cursor.getColumnIndex("value"));
        final int type = cursor.getInt(cursor.getColumnIndex("type"));
        final long categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
        final long budgetId = cursor.getLong(cursor.getColumnIndex("_id"));

        budgetHolder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), BudgetActivity.class);
                i.putExtra("_id", budgetId);
                // Started from the fragment, so the result returns to this fragment's
                // onActivityResult under ACTION_BUDGETS.
                startActivityForResult(i, MainActivity.ACTION_BUDGETS);
            }
        });

        // A null name falls back to the no-category text on both faces of the card.
        if (budgetTitle != null) {
            budgetHolder.title.setText(budgetTitle);
            budgetHolder.titleHist.setText(budgetTitle);
        } else {
            budgetHolder.title.setText(getString(R.string.budget_no_category));
            budgetHolder.titleHist.setText(getString(R.string.budget_no_category));
        }

        budgetHolder.value = (TextView) budgetItem.findViewById(R.id.budget_value);
        budgetHolder.value.setTypeface(robotoLight);
        budgetHolder.value.setText(Formater.currency(budgetValue));

        ((TextView) budgetItem.findViewById(R.id.budget_hist)).setTypeface(robotoCondensed);
        ((TextView) budgetItem.findViewById(R.id.budget_atual)).setTypeface(robotoLight);

        budgetHolder.valueAtual = (TextView) budgetItem.findViewById(R.id.budget_value_atual);
        budgetHolder.valueAtual.setTypeface(robotoLight);
        // type indexes the label array directly, so a type outside the array's range throws here.
        final String periodTypeLabel = periodLabel[type];

        budgetHolder.budgetBar = (SeekBar) budgetItem.findViewById(R.id.budget_bar);
        budgetHolder.budgetBar.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Consuming every touch leaves the bar display-only, so the user cannot drag it.
                return true;
            }
        });
        budgetHolder.linegraph = (LineGraph) budgetItem.findViewById(R.id.linegraph);

        budgetHolder.cardFront.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Either face starts the first half-flip. The holder's listener swaps the faces
                // when that half ends.
                budgetHolder.cardFront.clearAnimation();
                budgetHolder.cardFront.setAnimation(budgetHolder.animation1);
                budgetHolder.cardFront.startAnimation(budgetHolder.animation1);
            }
        });

        budgetHolder.cardBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                budgetHolder.cardBack.clearAnimation();
                budgetHolder.cardBack.setAnimation(budgetHolder.animation1);
                budgetHolder.cardBack.startAnimation(budgetHolder.animation1);
            }
        });

        // The holder is stored as the tag, so the row's views and flip state stay together.
        budgetItem.setTag(budgetHolder);
        // Added before totals load, so the card first shows no current value, bar progress or
        // chart.
        mBudgetList.addView(budgetItem);

        // Runs when AsyncBudgetTotal finishes. Each element of data needs total and millis, and
        // the click listener also reads date.
        AsyncBudgetTotal.Callback callback = new AsyncBudgetTotal.Callback()
        {
            @Override
            public void onFinish(JSONArray data)
            {
                // Skips results that arrive after the fragment is detached, and empty results.
                if (getActivity() == null || data.length() == 0)
                {
                    return;
                }

                Resources resources = BudgetFragment.this.getResources();

                Line l = new Line();
                l.setStrokeWidth(1);
                l.setUsingDips(true);
                l.setColor(resources.getColor(R.color.text_dark));

                Line l2 = new Line();
                l2.setStrokeWidth(1);
                l2.setUsingDips(true);
                l2.setColor(resources.getColor(R.color.text_light));

                // Counts points in months after the current one. Once it is non-zero, every later
                // point goes on the second line.
                int posMes = 0;
                for (int j = 0; j < data.length(); j++)
                {
                    try
                    {
                        // A point missing total or millis throws and is skipped. j still advances,
                        // so the remaining points keep their x positions.
                        JSONObject lineData = data.getJSONObject(j);
                        double totalPoint = lineData.getDouble("total");
                        long datePoint = lineData.getLong("millis");

                        // Points are compared with today by year and month only.
                        Calendar hoje = Calendar.getInstance();
                        Calendar datePointC = Calendar.getInstance();

                        datePointC.setTimeInMillis(datePoint);
                        if ((hoje.get(Calendar.YEAR) == datePointC.get(Calendar.YEAR)) &&
                            (hoje.get(Calendar.MONTH) == datePointC.get(Calendar.MONTH)))
                        {
                            budgetHolder.valueAtual.setText(periodTypeLabel + ": " + Formater.currency(totalPoint));

                            // Bar scale: 50 means the budget is exactly reached. A budget of 200
                            // with 150 spent gives floor(37.5) = 37 as secondary progress. With
                            // 300 spent it gives 75, shown as primary progress instead. A zero
                            // budget makes the quotient infinite, and the int cast turns that into
                            // Integer.MAX_VALUE.
                            int pBar = (int) Math.floor((50*totalPoint) / budgetValue);
                            if (pBar > 50)
                            {
                                budgetHolder.budgetBar.setProgress(pBar);
                                budgetHolder.budgetBar.setSecondaryProgress(0);
                            }
                            else
                            {
                                budgetHolder.budgetBar.setProgress(0);
                                budgetHolder.budgetBar.setSecondaryProgress(pBar);
                            }
                        }
                        else if ((hoje.get(Calendar.YEAR) < datePointC.get(Calendar.YEAR)) ||
                            (hoje.get(Calendar.YEAR) == datePointC.get(Calendar.YEAR) &&
                                hoje.get(Calendar.MONTH) < datePointC.get(Calendar.MONTH)))
                        {
                            // Reached only for a later year, or a later month of the same year.
                            // Past points leave posMes unchanged.
                            posMes ++;
                        }

                        // Chart scale: y 10 is the budget line, and values are capped at 15 to
                        // stay inside the 0 to 20 range. A total of 130 on a budget of 100 gives
                        // floor(13.0) = 13. A total of 400 gives 40, cut to 15.
                        int percent = (int) Math.floor((10*totalPoint) / budgetValue);
                        if (percent > 15)
                        {
                            percent = 15;
                        }

                        LinePoint p = new LinePoint();
                        p.setX(j);
                        p.setY(percent);

                        // Only a total above the limit counts as over budget; exactly reaching the
                        // limit gets the positive color.
                        if (budgetValue < totalPoint)
                        {
                            p.setColor(resources.getColor(R.color.bar_cost_primary));
                        }
                        else
                        {
                            p.setColor(resources.getColor(R.color.btn_positive));
                        }

                        p.setSelectedColor(resources.getColor(R.color.btn_negative));

                        // Points come in month order, so once a future one is counted the rest are
                        // future too: they go on the second line, e.g. 6 points with 2 future ones
                        // gives 4 and 2.
                        if (posMes == 0)
                        {
                            l.addPoint(p);
                        }
                        if (posMes > 0)
                        {
                            l2.addPoint(p);
                        }

                    }
                    catch (JSONException e) {}
                }

                budgetHolder.linegraph.setUsingDips(true);
                budgetHolder.linegraph.addLine(l);
                budgetHolder.linegraph.addLine(l2);
                // The y range leaves room above the 15 cap. The x range runs from 0 to limitDate
                // from the preferences.
                budgetHolder.linegraph.setRangeY(0, 20);
                budgetHolder.linegraph.setRangeX(0, limitDate);
                budgetHolder.linegraph.setOnPointClickedListener(
                    new com.echo.holographlibrary.LineGraph.OnPointClickedListener()
                    {
                        @Override
                        public void onClick(int lineIndex, int pointIndex)
                        {
                            try
                            {
                                // The second line holds the points after those on the first, so
                                // its index is offset by the first line's size. With 4 past
                                // points, tapping the second future point (index 1) reads data[5].
                                int i = lineIndex == 1 ? pointIndex + l.getSize() : pointIndex;
                                JSONObject lineData = data.getJSONObject(i);

                                Toast.makeText(
                                    getActivity(),
                                    lineData.getString("date") + ": " + Formater.currency(lineData.getDouble("total")),
                                    Toast.LENGTH_SHORT
                                ).show();
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                );

                Line lineBudget = new Line();
                lineBudget.setStrokeWidth(1);
                lineBudget.setUsingDips(true);
                lineBudget.setShowingPoints(false);
                lineBudget.setColor(resources.getColor(R.color.text_intervalo));

                LinePoint pIni = new LinePoint();
                pIni.setX(0);
                // Flat reference line at y 10, where a total equals the budget. It spans the full
                // x range without point markers.
                pIni.setY(10);
                lineBudget.addPoint(pIni);

                LinePoint pEnd = new LinePoint();
                pEnd.setX(limitDate);
                pEnd.setY(10);
                lineBudget.addPoint(pEnd);

                // Added after the two data lines, so they keep indexes 0 and 1, which the click
                // listener relies on.
                budgetHolder.linegraph.addLine(lineBudget);
            }
        };

        // One task per row, keyed by category id. Each task finishes on its own and fills only its
        // own holder.
        AsyncBudgetTotal async = new AsyncBudgetTotal(getActivity(), callback);
        async.execute(categoryId);
    }

    /**
     * Implemented by the host activity and checked in onAttach.
     */
    public interface Callbacks
    {
        public void firstBudget();
    }

    /**
     * Holds one row's views and the two halves of its card flip. It listens to both animations,
     * and both faces share them.
     */
    private class BudgetHolder implements Animation.AnimationListener
    {
        public View cardFront;
        public View cardBack;
        public TextView title;
        public TextView titleHist;
        public TextView value;
        protected TextView valueAtual;
        protected SeekBar budgetBar;
        protected LineGraph linegraph;
        public ImageView edit;
        /**
         * True when the next flip should reveal the back. The front shows first, so it starts
         * true, and each finished second half toggles it.
         */
        private boolean isBackOfCardShowing = true;

        /**
         * Loaded when the holder is built, so it needs a live activity then. Each row gets its own
         * instances, so cards flip independently.
         */
        private final Animation animation1 = AnimationUtils.loadAnimation(getActivity(), R.anim.to_middle);
        private final Animation animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.from_middle);

        public BudgetHolder()
        {
            animation1.setAnimationListener(this);
            animation2.setAnimationListener(this);
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            // The first half has ended with the card edge-on, so the faces are swapped and the
            // second half runs on the face now visible.
            if (animation == animation1)
            {
                // start the second half of the animation if the card is middle-end
                if (this.isBackOfCardShowing)
                {
                    // switch to the back of the card
                    cardFront.setVisibility(View.GONE);
                    cardBack.setVisibility(View.VISIBLE);

                    cardBack.clearAnimation();
                    cardBack.setAnimation(animation2);
                    cardBack.startAnimation(animation2);
                }
                else
                {
                    // switch to the front of the card
                    cardBack.setVisibility(View.GONE);
                    cardFront.setVisibility(View.VISIBLE);

                    cardFront.clearAnimation();
                    cardFront.setAnimation(animation2);
                    cardFront.startAnimation(animation2);
                }
            }
            else
            {
                // flip the card state once the second half has ended
                isBackOfCardShowing = !isBackOfCardShowing;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
        @Override
        public void onAnimationStart(Animation animation) {}
    }
}
