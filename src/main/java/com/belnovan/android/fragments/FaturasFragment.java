/*
 * Shows one card statement: its total against the card limit, its due date and whether it is paid,
 * with the statement's transactions listed below. Two background tasks feed the screen: one loads
 * the totals for cardID and fatID, and the other loads the rows that are inflated into the scroll
 * panel. The header mTopInfo is a quick-return view. onScrollChanged moves it through the
 * on-screen, off-screen and returning states, and ScrollSettleHandler snaps it fully in or out
 * once scrolling stops. Every user action, from the add buttons to the row popup menu, is passed
 * to the hosting activity through Callbacks.
 */
package com.belnovan.android.fragments;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnovan.android.adapter.ObservableScrollView;
import com.belnovan.android.cursor.adapter.TransactionsAdapter;
import com.belnovan.android.util.Animator;
import com.belnovan.android.util.AsyncGetTotalFatura;
import com.belnovan.android.util.AsyncGetTransactionsFat;
import com.belnovan.android.util.DateGMT;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Formater;

import incomeincloud.android.activity.R;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class FaturasFragment extends Fragment implements ObservableScrollView.Callbacks, PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener, TransactionsAdapter.CallbackTransactions {

    /**
     * Debounces scroll positions: each new scrollY restarts a 100 ms timer, and when the timer
     * fires with settling enabled in the returning state, the header is animated fully in or fully
     * out so it never rests half shown.
     */
    @SuppressLint("HandlerLeak")
    private class ScrollSettleHandler extends Handler {
    	private static final int SETTLE_DELAY_MILLIS = 100;

        /**
         * Last scrollY passed to onScroll; it is reset to Integer.MIN_VALUE after each message, so
         * the next onScroll posts a new check even at the same position.
         */
        private int mSettledScrollY = Integer.MIN_VALUE;
        /**
         * False while a finger is down; set by onDownMotionEvent and onUpOrCancelMotionEvent.
         */
        private boolean mSettleEnabled;

        public void onScroll(int scrollY) {
            if (mSettledScrollY != scrollY) {
                // Clear any pending messages and post delayed
                removeMessages(0);
                sendEmptyMessageDelayed(0, SETTLE_DELAY_MILLIS);
                mSettledScrollY = scrollY;
            }
        }

        public void setSettleEnabled(boolean settleEnabled) {
            mSettleEnabled = settleEnabled;
        }

        @Override
        public void handleMessage(Message msg) {
        	// View.animate and getTranslationY are unavailable on the oldest platform versions, so
        	// below Ice Cream Sandwich the header never settles.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
	            switch (mState) {
	                case STATE_RETURNING:
	                    // Settle only while no touch is in progress
	                    if (mSettleEnabled) {
	                        int destTranslationY = 0;
	                        // Don't settle into position if we would cover more than half the height
	                        if (mSettledScrollY - mTopInfo.getTranslationY() > mQuickReturnHeight / 2) {
	                            // Worked example: with header height 100, settled scrollY 200 and
	                            // translation 140, 60 px are hidden, which is more than 50, so the
	                            // header slides out to max(200 - 100, placeholder top). At
	                            // translation 150 only 50 px are hidden, so it slides fully in to
	                            // 200.
	                            mState = STATE_OFFSCREEN;
	                            int clampedScrollY = Math.max(mSettledScrollY - mQuickReturnHeight, mPlaceholderView.getTop());
	                            destTranslationY = clampedScrollY;
	                        } else {
	                            destTranslationY = mSettledScrollY;
	                        }
	
	                        // Rebases mMinRawY so onScrollChanged continues from the settled spot;
	                        // for dest = scrollY it equals rawY - height, the same baseline the
	                        // returning branch sets when it pins the header.
	                        mMinRawY = mPlaceholderView.getTop() - mQuickReturnHeight - destTranslationY;
	                        mTopInfo.animate().translationY(destTranslationY);
	                    }
	                    break;
	            }
	            mSettledScrollY = Integer.MIN_VALUE; // reset
        	}
        }
    }

    /**
     * Hosting activity, cast in onAttach; it receives every add, edit, delete, pay and menu
     * action.
     */
    private Callbacks mListener;
    
    /**
     * On screen: the header sits at the placeholder and scrolls with the content.
     */
    private static final int STATE_ONSCREEN = 0;
    /**
     * Off screen: the header has scrolled fully out and waits for a scroll back up.
     */
    private static final int STATE_OFFSCREEN = 1;
    /**
     * Returning: the header slides down from the top by the distance scrolled back.
     */
    private static final int STATE_RETURNING = 2;

    private TransactionsAdapter mAdapter;

    /**
     * Height of mTopInfo, read on each global layout; it is the distance over which the header
     * hides and reappears.
     */
    private int mQuickReturnHeight;
    /**
     * Baseline for the returning branch: the smallest placeholder offset seen while off screen, or
     * the shifted value set when the header is pinned.
     */
    private int mMinRawY = 0;
    private int mState = STATE_ONSCREEN;

    private final ScrollSettleHandler mScrollSettleHandler = new ScrollSettleHandler();

    /**
     * Largest scroll offset (content range minus viewport height), used to clamp overscroll
     * values.
     */
    private int mMaxScrollY;
    private ObservableScrollView mObservableScrollView;
    private View mTopInfo;
    private ProgressBar loadTotal;
    private double cardLimit;
    private long cardID;
    private String fatID;
    /**
     * Empty view in the scroll content marking where mTopInfo sits when attached; its top is the
     * reference for rawY.
     */
    private View mPlaceholderView;
    private Button mActionCost, mActionIncome;
	private LinearLayout mScrollPanel;
	private TextView mTotalFat, mFatVenc, mFatPaied;
	private Button mActionPay;
	private SeekBar mBarFatLimit;
	private TextView mCardLimit;
	/**
	 * Adapter position of the row whose popup menu is open, or -1 when none is open.
	 */
	private int icOverFlowItemPosition;
	private View icOverFlowItem;
	
	/**
	 * Implemented by the hosting activity; the fragment only forwards user actions and the ids
	 * read from the tapped row.
	 */
	public interface Callbacks {
		public void actionAdd(int type);
		public void actionEdit(Long id, Long accountId);
		public void actionDelete(long id, boolean isTransf, Long loteId);
		public void actionFavorite(Long idTransaction);
		public void actionRepeat(Long id);
		public void showParcelas(Long loteId, Long accountId);
		public void actionPay(Double value, Double pago);
		public void actionPayDialog(Long idConta, Long idTransacao, Double pago);
	}
	
	@Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        // A host that does not implement Callbacks fails here at attach time, with a message
        // naming it, instead of on the first click.
        try {
        	mListener = (Callbacks) act;
        } catch (ClassCastException e) {
            throw new ClassCastException(act.toString() + " must implement Callbacks");
        }
    }
	
    /**
     * The framework recreates fragments through a public no-argument constructor, so the ids
     * arrive through arguments instead.
     */
    public FaturasFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_fatura_list, container, false);
            
        Bundle arguments;
        // Restored state takes precedence over fragment arguments; the same keys are read from
        // either bundle, as onSaveInstanceState writes them.
        if (savedInstanceState == null) {
        	arguments = getArguments();
        } else {
            arguments = savedInstanceState;
        }
        
        if (arguments != null) {
        	cardLimit = arguments.getDouble("ARG_CARD_LIMIT");
        	cardID = arguments.getLong("ARG_CARD_ID");
        	// fatID is kept as a string because the transactions task is given it in that form;
        	// the totals task and onSaveInstanceState convert it back with Long.valueOf.
        	fatID = String.valueOf(arguments.getLong("ARG_FAT_ID"));
        }
        
        mObservableScrollView = (ObservableScrollView) rootView.findViewById(R.id.scroll_view);
        mObservableScrollView.setCallbacks(this);
        mScrollPanel = (LinearLayout) rootView.findViewById(android.R.id.list);

        mTopInfo = rootView.findViewById(R.id.top_info);
        mPlaceholderView = rootView.findViewById(R.id.placeholder);

        mActionPay = (Button) rootView.findViewById(R.id.action_pay);
        mActionPay.setTypeface(Fonts.getInstance().getRobotoRegular(getActivity().getAssets()));
        
        mActionCost = (Button) rootView.findViewById(R.id.action_add_cost);
        mActionCost.setTypeface(Fonts.getInstance().getRobotoRegular(getActivity().getAssets()));
        mActionCost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 1 requests a new cost entry; the income button below passes 0.
				mListener.actionAdd(1);
			}

		});

        mFatPaied = (TextView) rootView.findViewById(R.id.fat_paied);
        mFatPaied.setTypeface(Fonts.getInstance().getRobotoLight(getActivity().getAssets()));
        
        mActionIncome = (Button) rootView.findViewById(R.id.action_add_income);
        mActionIncome.setTypeface(Fonts.getInstance().getRobotoRegular(getActivity().getAssets()));
        mActionIncome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.actionAdd(0);
			}

		});
        
        mFatVenc = (TextView) rootView.findViewById(R.id.fat_venc);
        mFatVenc.setTypeface(Fonts.getInstance().getRobotoCondensed(getActivity().getAssets()));
        
        mTotalFat = (TextView) rootView.findViewById(R.id.total_aberto);
        mTotalFat.setTypeface(Fonts.getInstance().getRobotoCondensed(getActivity().getAssets()));
        
        mCardLimit = (TextView) rootView.findViewById(R.id.card_limit);
        mCardLimit.setTypeface(Fonts.getInstance().getRobotoCondensed(getActivity().getAssets()));
        
        loadTotal = (ProgressBar) rootView.findViewById(R.id.load_total);

        mBarFatLimit = (SeekBar) rootView.findViewById(R.id.bar_fatura_limit);
        // Consumes every touch, so the bar only displays usage and cannot be dragged.
        mBarFatLimit.setOnTouchListener(new View.OnTouchListener() { 
            @Override
            public boolean onTouch(View v, MotionEvent event) { 
                return true; 
            } 
        });
        
        mCardLimit.setText(Formater.currency(cardLimit));
        
        // Runs when the totals task finishes; it fills the header and chooses between the pay
        // button and the paid marker.
        AsyncGetTotalFatura.CallbackTotal callback = new AsyncGetTotalFatura.CallbackTotal() {
			@Override
			public void onFinish(final Double value, final Calendar fatDate, boolean isPaied, Calendar fatVenc, final Double pago) {
				// Fragment is attach?
				if (getActivity() != null) {

					String venc = "";
					
					if (fatVenc != null) {
						venc = getString(R.string.venc)+" "+DateGMT.dateDisplay(fatVenc);
						mFatVenc.setText(venc);
						
					} else {
						mFatVenc.setVisibility(View.INVISIBLE);
					}

					// The listener captures this result's value and paid amount, so the pay action
					// uses exactly the figures shown.
					mActionPay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mListener.actionPay(value, pago);
						}

					});

					loadTotal.setVisibility(View.INVISIBLE);
					
					// The bar is drawn only with a positive limit, which also keeps the division
					// below from using zero; a negative total is treated as spending.
					if (cardLimit > 0) {
						
						if (value < 0) {
							
							mTotalFat.setText(Formater.currency(value));

				            // Percentage of the limit used: a total of -250 with a limit of 1000
				            // gives round(25000 / 1000) = 25.
				            int perc = (int) Math.round((100 * value * -1) / cardLimit);
				            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				            	animSeekbar(perc, true);
				            } else { 
				            	mBarFatLimit.setSecondaryProgress(perc);
				            }
						} else
							mTotalFat.setText("");
					}
					
					// CHECK IF IS PAIED
					if (pago < (value * -1) || fatVenc == null || !fatVenc.before(Calendar.getInstance())) {
						
						// The pay button shows while the paid amount is below the amount owed,
						// while there is no due date, or until the due date has passed. For
						// example, a total of -250 with 250 paid and a past due date shows the
						// paid marker instead.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							Animator.fadeOut(getActivity(), mFatPaied);
						
						mFatPaied.setVisibility(View.GONE);
						mActionPay.setVisibility(View.VISIBLE);
						
					} else {

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							Animator.fadeIn(getActivity(), mFatPaied);
						
						mActionPay.setVisibility(View.GONE);
						mFatPaied.setVisibility(View.VISIBLE);
					}
				}
			}
			
			// Grows the bar from 0 to perc over one second; isCost animates the secondary
			// progress, otherwise the primary progress.
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			protected void animSeekbar(int perc, final boolean isCost) {
	            ValueAnimator anim = ValueAnimator.ofInt(0, perc);
	            anim.setDuration(1000);
	            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	                @Override
	                public void onAnimationUpdate(ValueAnimator animation) {
	                    Integer animProgress = (Integer) animation.getAnimatedValue();
	                    
					    if(isCost)
							mBarFatLimit.setSecondaryProgress(animProgress);
					    else
							mBarFatLimit.setProgress(animProgress);
	                }
	            });

	            anim.start();
			}
		};
		
		((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
		// The indeterminate progress indicator switched on just before this is switched off only
		// by the transactions callback below.
		AsyncGetTotalFatura async = new AsyncGetTotalFatura(getActivity(), callback);
		async.setById(true);
		async.execute(cardID, Long.valueOf(fatID));
		
	    // This listener is never removed, so after every layout pass it reapplies the header
	    // position for the current scroll and then refreshes the clamp and header height that
	    // later scroll events read.
	    mObservableScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Set initial translation
				onScrollChanged(mObservableScrollView.getScrollY());

				mMaxScrollY = mObservableScrollView.computeVerticalScrollRange()
				        - mObservableScrollView.getHeight();
				mQuickReturnHeight = mTopInfo.getHeight();
			}
		});

        mAdapter = new TransactionsAdapter(getActivity(), this);
        
        // Runs when the transactions task finishes with the statement's rows as a JSON array, in
        // adapter order.
        AsyncGetTransactionsFat.CallbackTransactions callbackTransactions = new AsyncGetTransactionsFat.CallbackTransactions() {
			@Override
			public void onFinish(JSONArray data) {
				// Fragment is attach?
				if (getActivity() != null) {
					mAdapter.setData(data);
					mAdapter.notifyDataSetChanged();
					int mAdapterCount = mAdapter.getCount();
					
					// Rows are inflated one by one into a plain LinearLayout inside the scroll
					// view, without recycling, so the whole list scrolls together beneath the
					// quick-return header.
					for (int i = 0; i < mAdapterCount; i++) {
						View itemView = mAdapter.getView(i, null, null);

						// The confirm control is hidden on every row of this screen.
						itemView.findViewById(R.id.confirm).setVisibility(View.GONE);
						try {
							// The marker shows only when is_fat_pay is 1; a row without that field
							// is treated as unpaid.
							if (data.getJSONObject(i).getInt("is_fat_pay") == 1)
								itemView.findViewById(R.id.is_paied).setVisibility(View.VISIBLE);
							else
								itemView.findViewById(R.id.is_paied).setVisibility(View.GONE);
						} catch(JSONException e) {
							itemView.findViewById(R.id.is_paied).setVisibility(View.GONE);
						}
							
						mScrollPanel.addView(itemView);
					}
					
					((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
				}
			}
		};
		
		AsyncGetTransactionsFat transactions = new AsyncGetTransactionsFat(getActivity(), callbackTransactions);
		transactions.execute(fatID);

		return rootView;
    }

    /**
     * Writes the same keys onCreateView reads, so a recreated fragment reloads the same card and
     * statement.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble("ARG_CARD_LIMIT", cardLimit);
        outState.putLong("ARG_CARD_ID", cardID);
        outState.putLong("ARG_FAT_ID", Long.valueOf(fatID));
    }

    @Override
    public void onScrollChanged(int scrollY) {
    	
        // Clamping to mMaxScrollY keeps overscroll values from pushing the header past the end of
        // the content.
        scrollY = Math.min(mMaxScrollY, scrollY);

        mScrollSettleHandler.onScroll(scrollY);

        // rawY is the placeholder's offset from the top of the viewport; it becomes negative once
        // the placeholder scrolls past the top.
        int rawY = mPlaceholderView.getTop() - scrollY;
        int translationY = 0;

        switch (mState) {
            case STATE_OFFSCREEN:
                // Tracks the furthest point scrolled; any move back up starts the return.
                if (rawY <= mMinRawY) {
                    mMinRawY = rawY;
                } else {
                    mState = STATE_RETURNING;
                }
                translationY = rawY;
                break;

            case STATE_ONSCREEN:
            	
                // Example with height 100 and placeholder top 0: at scrollY 250, rawY is -250,
                // which is below -100, so the header is fully out and -250 becomes the baseline.
                if (rawY < -mQuickReturnHeight) {
                    mState = STATE_OFFSCREEN;
                    mMinRawY = rawY;
                }
                translationY = rawY;
                break;

            case STATE_RETURNING:

                // Slides in by the distance scrolled back. Continuing the example, scrolling back
                // to 200 gives (-200 + 250) - 100 = -50, so the lower 50 px show.
                translationY = (rawY - mMinRawY) - mQuickReturnHeight;
                // Fully shown: the header is pinned at the top, and the baseline moves along so a
                // later downward scroll starts hiding it at once.
                if (translationY > 0) {
                    translationY = 0;
                    mMinRawY = rawY - mQuickReturnHeight;
                }

                // The placeholder is visible again, so the header reattaches to it.
                if (rawY > 0) {
                    mState = STATE_ONSCREEN;
                    translationY = rawY;
                }

                // Scrolled down far enough to hide the header completely; the current rawY becomes
                // the new baseline.
                if (translationY < -mQuickReturnHeight) {
                    mState = STATE_OFFSCREEN;
                    mMinRawY = rawY;
                }
                break;
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        mTopInfo.animate().cancel();
	        // Adding scrollY turns the viewport-relative position into content coordinates for
	        // mTopInfo; the cancel first stops a running settle animation from overriding it.
	        mTopInfo.setTranslationY(translationY + scrollY);
        }
    }

    @Override
    public void onDownMotionEvent() {
        // No settling while the finger is down, so the header tracks the finger directly.
        mScrollSettleHandler.setSettleEnabled(false);
    }

    @Override
    public void onUpOrCancelMotionEvent() {
        mScrollSettleHandler.setSettleEnabled(true);
        // Re-enables settling and posts a check for the resting position, unless a check for that
        // same position is already pending.
        mScrollSettleHandler.onScroll(mObservableScrollView.getScrollY());
    }

	@Override
	public void onDismiss(PopupMenu menu) {
		// Removes the highlight set in onActionMore.
		icOverFlowItem.setSelected(false);
		icOverFlowItemPosition = -1;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
        boolean consumed = true;
        // Reads the row chosen in onActionMore; a missing is_transf, account__id or lote__id field
        // falls back to false or 0 and only logs the exception.
        long idTransaction = mAdapter.getItemId(icOverFlowItemPosition);
        JSONObject transaction = mAdapter.getItem(icOverFlowItemPosition);
        boolean isTransf = false;
        try {
			isTransf = transaction.getInt("is_transf") == 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}

        long idAccount = 0;
        try {
        	idAccount = transaction.getLong("account__id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        long idLote = 0;
        try {
        	idLote = transaction.getLong("lote__id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        icOverFlowItemPosition = -1;
        
        switch (item.getItemId()) {
            case R.id.action_parcelas:
            	mListener.showParcelas(idLote, idAccount);
                break;
            case R.id.action_edit:
                mListener.actionEdit(idTransaction, idAccount);
                break;
            case R.id.action_delete:
                mListener.actionDelete(idTransaction, isTransf, idLote);
                break;
            case R.id.action_favorite:
                mListener.actionFavorite(idTransaction);
                break;
            case R.id.action_repeat:
                mListener.actionRepeat(idTransaction);
                break;
            default:
                consumed = false;
        }
		return consumed;
	}

	@Override
	public void onActionMore(View v, int position, boolean isParcela, boolean isTransf) {
		
		// Remembers the row and its view for onMenuItemClick and onDismiss, and highlights the
		// button while the menu is open.
		icOverFlowItemPosition = position;
		icOverFlowItem = v;
        v.setSelected(true);
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.setOnMenuItemClickListener(this);
        popup.setOnDismissListener(this);
        
        // Installment rows take precedence over transfer rows; each kind gets its own menu
        // resource, and all other rows get the general one.
        if (isParcela) {
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.options_fat_parcela, popup.getMenu());

        } else if (isTransf) {
        	MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.options_pay_fat, popup.getMenu());

        }  else {
	        MenuInflater inflater = popup.getMenuInflater();
	        inflater.inflate(R.menu.options_fat_transaction, popup.getMenu());

        }
        
        popup.show();
        
	}
}
