/*
 * Shows the current month's income, spending, their difference and an accumulated total, with a
 * seek bar comparing spending against how far the month has gone. onAttach loads the typefaces
 * into fields, and onCreateView applies them, so attaching must come before view creation, which
 * the Fragment lifecycle ensures. onActivityCreated starts an income total first. Its callback
 * then starts the spending total, whose callback uses both values to set colours, bar progress and
 * the percentage label. A separate task fills the accumulated total, and the detail link opens
 * TransactionActivity over the current month's date range.
 */
package com.belnovan.android.fragments;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnovan.android.activity.TransactionActivity;
import com.belnovan.android.util.AsyncGetTotalAcumulado;
import com.belnovan.android.util.AsyncGetTotalMes;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Formater;

import incomeincloud.android.activity.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CurrentMonthFragment extends Fragment {

	/**
	 * Request code passed to startActivityForResult when the transaction screen is opened.
	 */
	private static final int ACTION_SHOWTRANSACTION = 0x10;
	
	// Typefaces
	private Typeface robotoRegular;
	private Typeface robotoCondensed; 
	private Typeface robotoCondensedBold; 
	private Typeface robotoLight; 

	private TextView despesaMes;
	private TextView receitaMes;
	private TextView totalMes;
	private TextView acumulado;
	private TextView labelBarMes;
	private SeekBar barMes;
	/**
	 * Made visible only when spending progress is above zero; nothing in this class hides it
	 * again.
	 */
	private View mSpentOfReceived;
	/**
	 * Both spinners are shown in onCreateView and each is hidden by the callback that fills its
	 * value.
	 */
	private ProgressBar loadDespesa;
	private ProgressBar loadReceita;
	
	
	
 	@Override
 	public void onAttach(Activity activity) {
 		// onAttach runs before onCreateView, so these typefaces are ready when the views below are
 		// styled.
 		super.onAttach(activity);
 		
 		// Typefaces
 		robotoRegular = Fonts.getInstance().getRobotoRegular(activity.getAssets());
 		robotoCondensed = Fonts.getInstance().getRobotoCondensed(activity.getAssets());
 		robotoCondensedBold = Fonts.getInstance().getRobotoBoldCondensed(activity.getAssets());
 		robotoLight = Fonts.getInstance().getRobotoLight(activity.getAssets());
 	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_current_month, container, false);
		
		loadDespesa = (ProgressBar) rootView.findViewById(R.id.progress_despesa_mes);
		loadReceita = (ProgressBar) rootView.findViewById(R.id.progress_receita_mes);
		mSpentOfReceived = rootView.findViewById(R.id.spent_of_received);
		
		// Botão para os detalhes do mês
		TextView actionDetailMonth = (TextView) rootView.findViewById(R.id.action_detail_month);
		actionDetailMonth.setTypeface(robotoRegular);
		actionDetailMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTransaction();				
			}
		});
		
		TextView labelTotalMes = (TextView) rootView.findViewById(R.id.label_total_mes);
		labelTotalMes.setTypeface(robotoCondensed);
		totalMes = (TextView) rootView.findViewById(R.id.total_mes);
		totalMes.setTypeface(robotoLight);
		
		TextView labelAcumulado = (TextView) rootView.findViewById(R.id.label_total_acumulado);
		acumulado = (TextView) rootView.findViewById(R.id.acumulado);
		labelAcumulado.setTypeface(robotoCondensed);
		acumulado.setTypeface(robotoLight);
		
		TextView labelDespesaMes = (TextView) rootView.findViewById(R.id.label_despesa_mes);
		labelDespesaMes.setTypeface(robotoCondensed);
		despesaMes = (TextView) rootView.findViewById(R.id.despesa_mes);
		despesaMes.setTypeface(robotoLight);

		TextView labelReceitaMes = (TextView) rootView.findViewById(R.id.label_receita_mes);
		receitaMes = (TextView) rootView.findViewById(R.id.receita_mes);

		labelReceitaMes.setTypeface(robotoCondensed);
		receitaMes.setTypeface(robotoLight);
		
		
		
		TextView labelMonth = (TextView) rootView.findViewById(R.id.label_month);
		labelMonth.setTypeface(robotoCondensedBold);
		// "MMMM" gives the full month name in the default locale; the same string is reused for
		// the end-of-bar label below.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM");
		sdf.setTimeZone(TimeZone.getDefault());
		String dateFormat = sdf.format(Calendar.getInstance().getTimeInMillis());
		labelMonth.setText(getString(R.string.month_info) + " " + dateFormat);

		barMes = (SeekBar) rootView.findViewById(R.id.bar_mes);

		// ValueAnimator, used by animBar, needs Honeycomb, so older devices do not show the bar at
		// all.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			barMes.setVisibility(View.GONE);
		}
		// Returning true consumes every touch, so the user cannot drag the bar; it only displays
		// values.
		barMes.setOnTouchListener(new View.OnTouchListener() {	

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
		
		loadDespesa.setVisibility(View.VISIBLE);
		loadReceita.setVisibility(View.VISIBLE);
		
		TextView labelBarMesIni = (TextView) rootView.findViewById(R.id.label_bar_mes_ini);
		labelBarMesIni.setTypeface(robotoCondensed);
		
		TextView labelBarMesFin = (TextView) rootView.findViewById(R.id.label_bar_mes_fin);
		labelBarMesFin.setTypeface(robotoCondensed);
		labelBarMesFin.setText(getString(R.string.label_bar_mes_fin) + " " + dateFormat);

		labelBarMes = (TextView) rootView.findViewById(R.id.label_bar_mes);
		labelBarMes.setTypeface(robotoLight);

		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AsyncGetTotalMes asyncTotalReceita = new AsyncGetTotalMes(getActivity(), new AsyncGetTotalMes.CallbackTotal() {
			@Override
			public void onFinish(final Double valueReceita) {

				// The task may finish after the fragment is detached; getResources on a detached
				// fragment throws IllegalStateException, so the callback returns early.
				if(getActivity() == null)
					return;
				
				loadReceita.setVisibility(View.GONE);
				receitaMes.setText(Formater.currency(valueReceita));

			// The spending total starts only inside the income callback, so valueReceita is
			// already known when the comparison runs; the two queries run one after the other.
			AsyncGetTotalMes asyncTotal = new AsyncGetTotalMes(getActivity(), new AsyncGetTotalMes.CallbackTotal() {
					@Override
					public void onFinish(final Double value) {

						if(getActivity() == null)
							return;
						
						// Time progress of the month, by week
						int percentSecondary = (int) Math.ceil(Calendar.getInstance().get(Calendar.WEEK_OF_MONTH) * 100.0 / Calendar.getInstance().getActualMaximum(Calendar.WEEK_OF_MONTH));

						// Spending progress, scaled to the time progress
						int percentProgress = 0;
						// The bar's progress is a share of percentSecondary. Overspending uses the
						// reverse drawable and shows income divided by spending, while
						// underspending shows spending divided by income.
						if(value > valueReceita){ // GASTEI MAIS DO QUE EU TENHO (DESPESA > RECEITA)
							totalMes.setTextColor(getResources().getColor(R.color.text_cost));
							barMes.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress_mes_inverso));

							if(valueReceita > 0){ // SE EU POSSUO ALGUMA RECEITA
								// Example: income 800, spending 1000, week progress 40 gives
								// floor(40 * 800 / 1000) = 32.
								percentProgress = (int) Math.floor(percentSecondary * valueReceita /  value);
								
								// Fix percentage
								if(percentProgress > percentSecondary || percentProgress < 0){
									// Keeps progress within 0 to percentSecondary, so the spending
									// part never passes the time part.
									percentProgress = percentSecondary;
								}
							}
							
						} else if(value < valueReceita){ // APENAS GASTEI O QUE EU TENHO (DESPESA < RECEITA)
							totalMes.setTextColor(getResources().getColor(R.color.text_dark));
							barMes.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress_mes));

							if(value > 0){ // SE EU JA GASTEI ALGO
								// Example: spending 300, income 1000, week progress 40 gives
								// floor(40 * 300 / 1000) = 12.
								percentProgress = (int) Math.floor(percentSecondary * value /  valueReceita);
								
								// Fix percentage
								if(percentProgress > percentSecondary || percentProgress < 0){
									percentProgress = percentSecondary;
								}
							}
							
						} else { // EU GASTEI EXATAMENTE O QUE EU TENHO (DESPESA = RECEITA)
							// This branch does not change the progress drawable, so the bar keeps
							// whichever drawable it already has.
							totalMes.setTextColor(getResources().getColor(R.color.text_dark));
							// All of the income is spent, so spending reaches the week progress.
							if(value > 0){
								percentProgress = percentSecondary;
							}
						}
						
						// Show the spent-of-received label
						if(percentProgress > 0){
							// Checked after the branches, so it also covers the equal case, where
							// progress equals the week progress.
							mSpentOfReceived.setVisibility(View.VISIBLE);
						}
						
						// Seek Bar
						if(value == 0d && valueReceita == 0d){
							barMes.setProgress(0);
							barMes.setSecondaryProgress(0);
							
						} else {
							// Define initial values
							barMes.setProgress(percentProgress);
							barMes.setSecondaryProgress(percentSecondary);
							
							// Animate values
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
								// Below Honeycomb the values are set directly, since animBar needs
								// ValueAnimator.
								barMes.setSecondaryProgress(percentSecondary);
								barMes.setProgress(percentProgress);
								
							} else {
								// animBar starts both values again from 0 up to the targets set
								// just above.
								animBar(percentSecondary,
										percentProgress);
							}
						}
						
						loadDespesa.setVisibility(View.GONE);
						despesaMes.setText(Formater.currency(value));
						// Remaining balance, for example 1000 - 300 = 700; it is negative when
						// spending exceeds income.
						double total = valueReceita - value;
						totalMes.setText(Formater.currency(total));
						
						// Uses the default locale's symbols and grouping and keeps at most two
						// decimals, so 30.456 is shown as 30.46.
						DecimalFormat dec = new DecimalFormat();
						dec.setMaximumFractionDigits(2);
						
						// Without income there is no share of it to show (the division gives NaN or
						// infinity), so the label falls back to "0%".
						String gastoDoGanho = dec.format((value * 100) / valueReceita);
						// A negative ratio, not only missing income, also shows "0%".
						if(valueReceita > 0 && (value * 100) / valueReceita > 0) {
							labelBarMes.setText(gastoDoGanho + "%");
						} else {
							labelBarMes.setText("0%");
						}
					}
					
					// TargetApi keeps lint quiet about ValueAnimator; the only call is guarded by
					// the SDK check above.
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					protected void animBar(int percentSecondary,
							int percentProgress) {

						// Animate Secondary Progress
						ValueAnimator anim = ValueAnimator.ofInt(0, percentSecondary);
						// The time bar fills over one second and the spending bar over 1.5
						// seconds; both start at once, so the time bar finishes first.
						anim.setDuration(1000);
						anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
									@Override
									public void onAnimationUpdate(ValueAnimator animation) {
										// ofInt makes getAnimatedValue return an Integer, so this
										// cast holds.
										int animProgress = ((Integer) animation.getAnimatedValue()).intValue();
										barMes.setSecondaryProgress(animProgress);
									}
								});
						anim.start();

						// Animate Progress
						ValueAnimator anim2 = ValueAnimator.ofInt(0, percentProgress);
						anim2.setDuration(1500);
						anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
									@Override
									public void onAnimationUpdate(ValueAnimator animation) {
										int animProgress = ((Integer) animation.getAnimatedValue()).intValue();
										barMes.setProgress(animProgress);
									}
								});
						anim2.start();
					}
					
				});
				asyncTotal.execute("DESPESA");
			}
		});
		asyncTotalReceita.execute("RECEITA");
		
		// Runs apart from the month totals, so it may finish before or after them.
		AsyncGetTotalAcumulado asyncAcumulado = new AsyncGetTotalAcumulado(getActivity(), new AsyncGetTotalAcumulado.CallbackTotal() {
			@Override
			public void onFinish(Double value) {

				if(getActivity() == null)
					return;
				
				// Only a negative accumulated total gets the cost colour; zero and positive both
				// use text_dark.
				if(value < 0) {
					acumulado.setTextColor(getResources().getColor(R.color.text_cost));
				} else if (value > 0){
					acumulado.setTextColor(getResources().getColor(R.color.text_dark));
				} else {
					acumulado.setTextColor(getResources().getColor(R.color.text_dark));
				}
				acumulado.setText(Formater.currency(value));
			}
		});
		asyncAcumulado.execute();
	}
	
	/** Show transactions */
	private void showTransaction(){
		// Each of these Calendars holds the current time in the default time zone, and its fields
		// are then moved to one end of the month.
		Calendar ini = ((Calendar) Calendar.getInstance().clone());
		ini.set(Calendar.DAY_OF_MONTH, ini.getActualMinimum(Calendar.DAY_OF_MONTH));
		// HOUR is the 12-hour field, so setting it to 0 and AM_PM to AM gives 00:00:00.000 on day
		// one.
		ini.set(Calendar.HOUR, ini.getActualMinimum(Calendar.HOUR));
		ini.set(Calendar.MINUTE, ini.getActualMinimum(Calendar.MINUTE));
		ini.set(Calendar.SECOND, ini.getActualMinimum(Calendar.SECOND));
		ini.set(Calendar.MILLISECOND, ini.getActualMinimum(Calendar.MILLISECOND));
		ini.set(Calendar.AM_PM, Calendar.AM);
		Calendar end = ((Calendar) Calendar.getInstance().clone());
		end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
		// HOUR 11 with AM_PM set to PM gives 23:59:59.999 on the last day, which is 28 to 31 by
		// month.
		end.set(Calendar.HOUR, end.getActualMaximum(Calendar.HOUR));
		end.set(Calendar.MINUTE, end.getActualMaximum(Calendar.MINUTE));
		end.set(Calendar.SECOND, end.getActualMaximum(Calendar.SECOND));
		end.set(Calendar.MILLISECOND, end.getActualMaximum(Calendar.MILLISECOND));
		end.set(Calendar.AM_PM, Calendar.PM);
		Intent i = new Intent(getActivity(), TransactionActivity.class);
		// Filter 7 tells TransactionActivity to use the date and date_end extras as its range.
		i.putExtra("filter_selected", 7);
		i.putExtra("date", ini.getTimeInMillis());
		i.putExtra("date_end", end.getTimeInMillis());
		// Uses startActivityForResult with the request code declared at the top of the class.
		startActivityForResult(i, ACTION_SHOWTRANSACTION);
	}
}
