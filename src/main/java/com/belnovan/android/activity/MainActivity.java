/*
 * Runs the app's main screen: a navigation drawer, a preview of account and card balances, today's
 * spending total, summary fragments, backup import and export, and premium upsell prompts.
 * onCreate binds the in-app billing service, builds the drawer and decides whether to offer signup
 * or login. onStart captures the fragment manager, and onResume reloads the balances, rechecks
 * purchases and, for users who still need to buy, may show one promotional dialog chosen from
 * remote Parse config. Async tasks and hosted dialogs and fragments report back through the
 * callback methods this activity implements. The needBuy flag, the fragment manager reference and
 * the installation fields on the Parse installation are the state these steps share.
 */
package com.belnovan.android.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.belnovan.android.FinancasApplication;
import com.belnovan.android.FinancasApplication.TracksAction;
import com.belnovan.android.FinancasApplication.TracksCategory;
import com.belnovan.android.adapter.NavigationDrawerAdapter;
import com.belnovan.android.dialog.DialogBlackFriday;
import com.belnovan.android.dialog.DialogHalf;
import com.belnovan.android.dialog.DialogReports;
import com.belnovan.android.dialog.DialogTrial;
import com.belnovan.android.fragments.BudgetFragment;
import com.belnovan.android.fragments.CurrentMonthFragment;
import com.belnovan.android.fragments.PieChartFragment;
import com.belnovan.android.fragments.SafeToSpentFragment;
import com.belnovan.android.interfaces.CommunicationCallback;
import com.belnovan.android.model.TodayTotalsModel;
import com.belnovan.android.service.AsynAccountsPreview;
import com.belnovan.android.service.AsynAccountsPreview.CallbackAccounts;
import com.belnovan.android.service.AsyncGetTodayInfo;
import com.belnovan.android.util.AsyncExportDb;
import com.belnovan.android.util.AsyncExportDb.CallbackExportDb;
import com.belnovan.android.util.AsyncImportDb;
import com.belnovan.android.util.AsyncImportDb.CallbackImportDb;
import com.belnovan.android.util.CommunicationUtil;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Formater;
import com.belnovan.android.util.ParseConfig;
import com.belnovan.android.util.Preferences;
import com.belnovan.android.util.ShareApp;
import com.belnovan.android.viewholder.AccountHolder;
import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ConfigCallback;
import com.parse.Parse;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity implements BudgetFragment.Callbacks, DialogReports.Callbacks, AsyncGetTodayInfo.Callbacks, CommunicationCallback, PieChartFragment.OnPieChartListener {
	
	/**
	 * Request codes for startActivityForResult; onActivityResult only acts on ACTIVITY_SIGNUP and
	 * ACTION_NEW_TRANSACTION, so the others just tag the launch.
	 */
	public static final int ACTIVITY_ACCOUNT = 0; //activity account
	public static final int ACTIVITY_NOTIFICATION = 1; //activity notificacao
	public static final int ACTIVITY_BOOKMARKS = 2; //activity bookmarks
	public static final int ACTIVITY_GROUPS = 3; //activity groups
	public static final int ACTIVITY_CALENDAR = 5; //activity calendar
	public static final int ACTIVITY_CHART = 6; //activity grafico
	public static final int ACTIVITY_EXPORT = 7; //activity exportacao
	public static final int ACTIVITY_IMPORT = 13; //activity import file
	public static final int ACTIVITY_PREFERENCES = 9; //activity preferencias
	public static final int ACTIVITY_INFO = 10; //activity infor
	public static final int ACTIVITY_WHYBLOCK = 11; //activity why
	public static final int ACTIVITY_SIGNUP = 12; //activity signup
	public static final int ACTION_NEW_TRANSACTION = 14; //action new transaction
	public static final int ACTIVITY_TRANSACITONS = 15; //activity transacitons
	public static final int ACTION_BUDGETS = 16; //action budget
	
	/**
	 * Result code set by exit and onBackPressed so the launching activity can tell that the main
	 * screen was closed on purpose.
	 */
	public static final int ACTIVITY_EXIT = 99;
	
	/**
	 * Bundle key under which onSaveInstanceState stores the selected drawer position.
	 */
	private static final String NAV_SELECTED = "NAV_SELECTED";
	/**
	 * Fragment tags used when showing these dialogs through the support fragment manager.
	 */
	private static final String DIALOG_REPORTS = "DIALOG_REPORTS";
	private static final String DIALOG_BLACK_FRIDAY = "DIALOG_BLACK_FRIDAY";
	private static final String DIALOG_WANT_HELP = "DIALOG_WANT_HELP";
	private static final String DIALOG_TRIAL = "DIALOG_TRIAL";
	private static final String DIALOG_HALF = "DIALOG_HALF";
	
	/**
	 * Private request codes numbered after the public ones so no two codes collide.
	 */
	private static final int ACTIVITY_TRANSF = 17;
	private static final int ACTIVITY_PREMIUM = 18;
	private static final int ACTIVITY_NEWS_TODAY = 19;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private int mNavSelected;
	/**
	 * Title of the last drawer entry picked; the drawer-close callback hands it back to setTitle.
	 */
	private CharSequence mTitle;
	/**
	 * Set in onStart and cleared in onDestroy; loadFragments checks it for null so late async
	 * callbacks do nothing once the activity is gone.
	 */
	private FragmentManager fragmentManager;
	private Button signup, login;
	private NavigationDrawerAdapter navigationAdapter;
	/**
	 * Refreshed from ParseUser just before each backup action to check that the user is
	 * authenticated.
	 */
	private ParseUser currentUser;
	
	/**
	 * Progress views shown while the account preview task runs and hidden in its callback.
	 */
	private View mLoadAccounts, mLoadCards;
	/**
	 * Containers that the preview callback fills with one inflated row per account or card.
	 */
	private LinearLayout mListAccounts, mListCards;
	
	private LinearLayout mNewsToday;
	private TextView mTodayTotalCost;
	
	/**
	 * Billing binder; null until onServiceConnected and again after a disconnect, and checkPremium
	 * does nothing while it is null.
	 */
	IInAppBillingService mBillingService;
	
	/**
	 * True when the purchase check says the user must buy. It starts false, so until a check sets
	 * it the premium gates in onResume and onOptionsItemSelected let everything through.
	 */
	public Boolean needBuy = false;
	
	private Tracker tracker;
	
	/**
	 * bindService is asynchronous, so the checkPremium call in onResume can find mBillingService
	 * still null; running it again on connect fills needBuy once the binder arrives.
	 */
	ServiceConnection mServiceBillingConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBillingService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBillingService = IInAppBillingService.Stub.asInterface(service);
			checkPremium();
		}
	};
	
	/**
	 * Queries owned one-time purchases ("inapp", billing API version 3) and passes the bundle to
	 * the application's isNeedBuy. Subscriptions ("subs") are queried only if that still says a
	 * purchase is needed, so a list accepted by either query clears needBuy. Example: no inapp
	 * purchase gives true, then an accepted subscription list gives false. A RemoteException keeps
	 * the previous value. The premium button is not updated here; onResume reads needBuy after
	 * calling this.
	 */
	private void checkPremium(){
		if (mBillingService != null) {
			try {
				Bundle ownedItems = mBillingService.getPurchases(3, getPackageName(),"inapp", null);
				needBuy = ((FinancasApplication)getApplication()).isNeedBuy(ownedItems);
				if (needBuy) {
					ownedItems = mBillingService.getPurchases(3, getPackageName(),"subs", null);
					needBuy = ((FinancasApplication)getApplication()).isNeedBuy(ownedItems);
				}
	    	} catch (RemoteException e) {
	    		e.printStackTrace();
	    	}
		}
	}
	
	@Override
	public void onWantTrialPremimum() {
		tracker.send(new HitBuilders.EventBuilder()
			.setCategory(TracksCategory.COMMUNICATION.getName())
			.setAction(TracksAction.CLICK_BUTTON.getName())
			.setLabel("Trial")
			.build());
		Intent intent = new Intent(this, PremiumActivity.class);
		intent.putExtra("isCommunicatedTrial", true);
		startActivity(intent);
		
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.put("lastCommunicationAt", Calendar.getInstance().getTime());
		installation.put("isCommunicatedTrial", true);
		installation.saveInBackground();
	}
	
	@Override
	public void onWantHalfPremimum() {
		tracker.send(new HitBuilders.EventBuilder()
			.setCategory(TracksCategory.COMMUNICATION.getName())
			.setAction(TracksAction.CLICK_BUTTON.getName())
			.setLabel("Half")
			.build());
		Intent intent = new Intent(this, PremiumActivity.class);
		intent.putExtra("daysToHalfOff", true);
		startActivity(intent);
		
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.put("lastCommunicationAt", Calendar.getInstance().getTime());
		installation.put("isCommunicatedHalf", true);
		installation.saveInBackground();
	}
	
	/**
	 * Forwards drawer taps to selectItem with the tapped position.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener { 
        @Override 
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position); 
        } 
    } 
	
	/**
	 * Positions match the order in which initDrawer appends entries (0 calendar, 1 favorites, 2
	 * notifications, 3 groups, 4 reports, 5 budget), so reordering one means reordering the other.
	 * Position 4 opens a dialog instead of an activity, and position 5 starts BudgetListActivity
	 * without waiting for a result.
	 */
	private void selectItem(int position) {
		
		// Hides the title-bar spinner that a backup task may have left visible.
		setSupportProgressBarIndeterminateVisibility(false);
		
        mNavSelected = position; 

        switch (mNavSelected) {
        case 0: 
        	Intent i = new Intent(this, CalendarActivity.class);
        	startActivityForResult(i, MainActivity.ACTIVITY_CALENDAR);
            break;
        case 1: 
        	Intent iW = new Intent(this, FavoritesActivity.class);
        	startActivityForResult(iW, MainActivity.ACTIVITY_BOOKMARKS);
            break;
        case 2: 
        	Intent iNot = new Intent(this, NotificationActivity.class);
        	startActivityForResult(iNot, MainActivity.ACTIVITY_NOTIFICATION);
            break;
        case 3: 
        	Intent iGrp = new Intent(this, GroupActivity.class);
        	startActivityForResult(iGrp, MainActivity.ACTIVITY_GROUPS);
            break;
        case 4: 
        	DialogReports dialog = new DialogReports();
        	dialog.show(getSupportFragmentManager(), MainActivity.DIALOG_REPORTS);
            break;
        case 5:
        	Intent iBud = new Intent(this, BudgetListActivity.class);
        	startActivity(iBud);
            break;
        } 

        // Highlight the selected item, update the title, and close the drawer
        mDrawerList.setItemChecked(position, true);
        
        // Takes the title from the adapter's JSON item; if "title" is missing, the JSONException
        // is logged and the stored title stays unchanged.
        if(navigationAdapter != null) {
        	JSONObject nav;
			try {
				nav = navigationAdapter.getItem(position);
				if(nav != null) setTitle(nav.getString("title"));
			} catch (JSONException e) {
				Log.e("Erro JSON", e.getMessage());
			}
        }
        
        // The drawer is closed after the launch, so the user comes back to a closed drawer.
        mDrawerLayout.closeDrawer(mDrawerList); 
    }
	
	/**
	 * Overrides the activity's setTitle to only remember the value; super is not called, so the
	 * action bar title is not changed here.
	 */
	public void setTitle(CharSequence title) { 
        mTitle = title;
    } 
	
	@Override 
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(NAV_SELECTED, mNavSelected);
        super.onSaveInstanceState(outState);
    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features have to be requested before setContentView, otherwise the platform
		// throws; this enables the indeterminate spinner that the backup dialogs toggle.
		this.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);
		
		// Reports a screen view for the main screen to the analytics tracker that the other
		// handlers also use.
		tracker = ((FinancasApplication) getApplication()).getTracker();
		tracker.setScreenName("Main");
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
		setSupportProgressBarIndeterminateVisibility(false);
		
		// Parse has to be initialised before checkLastBackup and communicationRules call ParseUser
		// and ParseInstallation.
		Parse.initialize(this.getApplicationContext(), ParseConfig.appID, ParseConfig.clientID);
		ParseAnalytics.trackAppOpened(getIntent());
		
		// Assigned to the field before checkLastBackup runs below, because that method and later
		// button setup style text with it.
		robotoCondensed = Fonts.getInstance().getRobotoCondensed(this.getAssets());
		
		Typeface robotoRegular = Fonts.getInstance().getRobotoRegular(this.getAssets());
		Typeface robotoBoldCondensed = Fonts.getInstance().getRobotoBoldCondensed(this.getAssets());
		
		
		signup = (Button)findViewById(R.id.signup);
		login = (Button)findViewById(R.id.login);
		
		TextView mLabelAccounts = (TextView)findViewById(R.id.label_accounts);
		mLabelAccounts.setTypeface(robotoBoldCondensed);
		
		Button mShowAccount = (Button)findViewById(R.id.show_accounts);
		mShowAccount.setTypeface(robotoRegular);
		// Each path to the accounts screen uses request code ACTIVITY_ACCOUNT.
		mShowAccount.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, AccountActivity.class);
				startActivityForResult(i, ACTIVITY_ACCOUNT);
			}
		});
		
		TextView mLabelTodayTotalCost = (TextView)findViewById(R.id.label_today_cost);
		mLabelTodayTotalCost.setTypeface(robotoBoldCondensed);
		
		mTodayTotalCost = (TextView)findViewById(R.id.today_cost);
		mTodayTotalCost.setTypeface(robotoCondensed);
		
		// Tapping the today's news row opens the daily detail screen.
		mNewsToday = (LinearLayout)findViewById(R.id.action_news_today);
		mNewsToday.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, NewsTodayActivity.class);
				startActivityForResult(i, ACTIVITY_NEWS_TODAY);
			}
		});
        
		// Needs signup, login and robotoCondensed, which are all set above.
		checkLastBackup();
		
		mLoadAccounts = findViewById(R.id.load_accounts);
		mLoadCards = findViewById(R.id.load_cards);
		
		mListAccounts = (LinearLayout)findViewById(R.id.accounts_list);
		((View)mListAccounts.getParent()).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, AccountActivity.class);
				startActivityForResult(i, ACTIVITY_ACCOUNT);
			}
		});
		
		mListCards = (LinearLayout)findViewById(R.id.cards_list);
		((View)mListCards.getParent()).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, AccountActivity.class);
				startActivityForResult(i, ACTIVITY_ACCOUNT);
			}
		});
		
		// initDrawer must run here because onPostCreate calls syncState on the toggle it creates.
		initDrawer();
		showRate();
		
		//REF: In app billing
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"),
				mServiceBillingConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Shows today's total expense, in currency format, once AsyncGetTodayInfo finishes.
	 */
	@Override
	public void onGetTodayInfo(TodayTotalsModel model) {
		mTodayTotalCost.setText(Formater.currency(model.getTotalDespesa()));
	}
	
	/**
	 * Offers signup and login only to users with no session and no saved credentials. They stay
	 * hidden when the Parse user is authenticated and has an email, or when a last mail or
	 * password is stored. Example: a logged-out user with a stored mail sees neither. This method
	 * only makes the buttons visible; when showLogin is false it leaves their visibility as it is.
	 */
	protected void checkLastBackup() {
		boolean showLogin = true;
		
		ParseUser currentUser = ParseUser.getCurrentUser();
		
		if(currentUser != null && currentUser.getEmail() != null && currentUser.isAuthenticated()) {
			showLogin = false;
		}else if(Preferences.getLastMail(this).length() > 0 || Preferences.getLastPass(this).length() > 0) {
			showLogin = false;
		} 
		
		if(showLogin) {
			signup.setVisibility(View.VISIBLE);
			signup.setTypeface(robotoCondensed);
			signup.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(MainActivity.this, SignupActivity.class);
					startActivityForResult(i, MainActivity.ACTIVITY_SIGNUP);
				}
			});
			
			login.setVisibility(View.VISIBLE);
			login.setTypeface(robotoCondensed);
			login.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// loginUser logs out and closes this screen before opening the login screen.
					loginUser();
				}
			});
			
			((View)signup.getParent()).setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Builds the drawer: the list adapter, the toggle that links the drawer to the action bar home
	 * icon, and six entries. Each entry is a JSONObject with a drawable id under "thumb" and a
	 * title under "title". The append order sets the positions that selectItem switches on.
	 */
	private void initDrawer() {
		getSupportActionBar().setTitle(R.string.app_name);
        // Configs Drawer 
        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout); 
        mDrawerList = (ListView)findViewById(R.id.left_drawer); 

        navigationAdapter = new NavigationDrawerAdapter(this);

        // Set the adapter for the list view 
        mDrawerList.setAdapter(navigationAdapter); 
        // Set the list's click listener 
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener()); 

        // On close it passes the stored title back to setTitle, which only stores it; on open it
        // shows the app name.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_navigation_drawer, R.string.app_name, R.string.app_name) { 

            /** Called when a drawer has settled in a completely closed state. */ 
            public void onDrawerClosed(View view) { 
                setTitle(mTitle);
            } 

            /** Called when a drawer has settled in a completely open state. */ 
            public void onDrawerOpened(View drawerView) { 
            	getSupportActionBar().setTitle(getString(R.string.app_name)); 
            } 
        }; 

        // Registering the toggle as listener is what makes its open and close callbacks run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

		JSONArray navList = new JSONArray();
		
		JSONObject navCalendar = new JSONObject();
		try {
			navCalendar.put("thumb", R.drawable.ic_nav_calendar);
			navCalendar.put("title", getString(R.string.menu_calendar));
		} catch (JSONException e1) {
			Log.e("Erro JSON", e1.getMessage());
		}
		navList.put(navCalendar);
		
		JSONObject navFavorites = new JSONObject();
		try {
			navFavorites.put("thumb", R.drawable.ic_nav_favorite);
			navFavorites.put("title", getString(R.string.menu_favorites));
		} catch (JSONException e1) {
			Log.e("Erro JSON", e1.getMessage());
		}
		navList.put(navFavorites);
		
		JSONObject navNotify = new JSONObject();
		try {
			navNotify.put("thumb", R.drawable.ic_nav_notification);
			navNotify.put("title", getString(R.string.menu_notification));
		} catch (JSONException e1) {
			Log.e("Erro JSON", e1.getMessage());
		}
		navList.put(navNotify);
		
		JSONObject navCategory = new JSONObject();
		try {
			navCategory.put("thumb", R.drawable.ic_nav_group);
			navCategory.put("title", getString(R.string.menu_group));
		} catch (JSONException e1) {
			Log.e("Erro JSON", e1.getMessage());
		}
		navList.put(navCategory);
		
		JSONObject navReports = new JSONObject();
		try {
			navReports.put("thumb", R.drawable.ic_nav_report);
			navReports.put("title", getString(R.string.menu_reports));
		} catch (JSONException e1) {
			Log.e("Erro JSON", e1.getMessage());
		}
		navList.put(navReports);
		
		JSONObject navBudget = new JSONObject();
		try {
			navBudget.put("thumb", R.drawable.ic_nav_budget);
			navBudget.put("title", getString(R.string.label_budget));
		} catch (JSONException e1) {
			Log.e("Erro JSON", e1.getMessage());
		}
		navList.put(navBudget);
		
		// The adapter needs notifyDataSetChanged to redraw after its data is replaced.
		navigationAdapter.setData(navList);
		navigationAdapter.notifyDataSetChanged();
		
		// These make the home icon clickable; its taps reach onOptionsItemSelected, which hands
		// them to mDrawerToggle first.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		getSupportActionBar().setHomeButtonEnabled(true);
		
		//Abre a gaveta uma vez
		if (!Preferences.isKnowingNav(this)) {
			// Opens the drawer on first launch and stores a flag, so later launches start with it
			// closed.
			mDrawerLayout.openDrawer(Gravity.LEFT);
			Preferences.setKnowingNav(this);
		}
	}
	
	/**
	 * Called from onResume and after each backup. It shows the spinners, clears both lists, then
	 * starts AsynAccountsPreview, whose callback adds the rows, and AsyncGetTodayInfo, which
	 * updates today's total through onGetTodayInfo. The two results arrive on their own. The null
	 * check skips everything if the views have not been looked up.
	 */
	private void loadAccountsAndCards() {
		
		if(mLoadAccounts != null) {
			mLoadAccounts.setVisibility(View.VISIBLE);
			mLoadCards.setVisibility(View.VISIBLE);
			
			// Cleared before loading so old rows do not stay during the load, and cleared again in
			// the callback so each finished load replaces the rows instead of adding to them.
			mListAccounts.removeAllViews();
			mListCards.removeAllViews();
			
			CallbackAccounts callback = new CallbackAccounts() {
				
				@Override
				public void onFinish(JSONArray data) {
					if(MainActivity.this != null) {
	
						mListAccounts.removeAllViews();
						mListCards.removeAllViews();
						
						// Spinners are hidden even when data is empty; the empty-state rows below
						// then take their place.
						mLoadAccounts.setVisibility(View.GONE);
						mLoadCards.setVisibility(View.GONE);
						
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						
						// Each element needs "name", "value", "color" and "is_card". A missing or
						// wrong key throws before the row is added, so that row is logged and
						// skipped and the other rows still load.
						for(int i=0; i < data.length(); i++) {
							try {
								JSONObject item = data.getJSONObject(i);
								
								AccountHolder mAccountHolder = new AccountHolder();
	
								View mAccountItem = inflater.inflate(R.layout.main_accounts_item, null);
								
								mAccountHolder.name = (TextView)mAccountItem.findViewById(R.id.name);
								mAccountHolder.name.setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));
								mAccountHolder.account_color = (RelativeLayout)mAccountItem.findViewById(R.id.color);
								mAccountHolder.totalAtual = (TextView)mAccountItem.findViewById(R.id.value);
								mAccountHolder.totalAtual.setTypeface(Fonts.getInstance().getRobotoLight(getAssets()));
								
								mAccountItem.setTag(mAccountHolder);
			
								mAccountHolder.totalAtual.setText("");
								
								mAccountHolder.name.setText(item.getString("name"));
								
								// The sign picks the colour: -12.5 is shown in text_cost, while 0
								// and positive values use text_dark.
								double value = item.getDouble("value");
								mAccountHolder.totalAtual.setText(Formater.currency(value));
								
								if(value < 0) 
									mAccountHolder.totalAtual.setTextColor(getResources().getColor(R.color.text_cost));
								else 
									mAccountHolder.totalAtual.setTextColor(getResources().getColor(R.color.text_dark));
								
								// The stored int is used directly as the colour for the row's side
								// marker.
								mAccountHolder.account_color.setBackgroundColor(item.getInt("color"));
								
								// is_card equal to 1 puts the row under cards; any other value,
								// including 0, puts it under accounts.
								if(item.getInt("is_card") == 1) {
									mListCards.addView(mAccountItem);
								}else{
									mListAccounts.addView(mAccountItem);
								}
								
							} catch (JSONException e) {
								Log.e("JSON ERROR", e.getMessage());
							}
							
						}
						
						// Becomes true when at least one account or card row was added, and only
						// then are the summary fragments and PIN or budget prompts shown.
						boolean showTotalFragments = false;
						
						//verificar se existe contas
						if(mListAccounts.getChildCount() == 0) {
							TextView noReg = (TextView)inflater.inflate(R.layout.empty_textview, null);
							noReg.setTypeface(Fonts.getInstance().getRobotoLight(getAssets()));
							noReg.setText(R.string.no_accounts);
							mListAccounts.addView(noReg);
							
							((View)mListAccounts.getParent()).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									createConta();
								}
							});
						}else{
							showTotalFragments = true;
							
							((View)mListAccounts.getParent()).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent(MainActivity.this, AccountActivity.class);
									startActivityForResult(i, ACTIVITY_ACCOUNT);
								}
							});
						}
						
						//verificar se existe cartoes
						if(mListCards.getChildCount() == 0) {
							
							// Same empty handling for cards, where a tap creates a card.
							TextView noReg = (TextView)inflater.inflate(R.layout.empty_textview, null);
							noReg.setTypeface(Fonts.getInstance().getRobotoLight(getAssets()));
							noReg.setText(R.string.no_cards);
							mListCards.addView(noReg);
							
							((View)mListCards.getParent()).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									createCard();
								}
							});
						}else{
							showTotalFragments = true;
							
							((View)mListCards.getParent()).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent(MainActivity.this, AccountActivity.class);
									startActivityForResult(i, ACTIVITY_ACCOUNT);
								}
							});
						}
						
						//exibir fragments totais
						if(showTotalFragments) {
							// The summary fragments only make sense once some balance exists to
							// summarise.
							loadFragments();
							
							// The PIN prompt is hidden once the user has seen it or already set a
							// PIN. Only then can the first-budget button appear, and only while
							// budgets are enabled and the budget intro has not been seen yet.
							Button pin = (Button)findViewById(R.id.main_pin);
							if(Preferences.isKnowingPin(MainActivity.this) || Preferences.isPin(MainActivity.this)) {
								pin.setVisibility(View.GONE);
								
								Button budget = (Button)findViewById(R.id.main_budget);
								// Skipped when the current layout has no main_budget view.
								if(budget != null) {
									if(Preferences.isShowBudget(MainActivity.this) && !Preferences.isKnowingBudget(MainActivity.this)) {
										budget.setTypeface(robotoCondensed);
										budget.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												firstBudget();
											}
										});
										budget.setVisibility(View.VISIBLE);
									}else{
										budget.setVisibility(View.GONE);
									}
								}
									
							}else{
								pin.setTypeface(robotoCondensed);
								pin.setVisibility(View.VISIBLE);
								pin.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Marks the prompt as seen before launching, so it stays
										// hidden on the next load even if PIN setup is abandoned.
										Preferences.setKnowingPin(MainActivity.this);
										Intent intent = new Intent(MainActivity.this, PINActivity.class);
										intent.putExtra(PINActivity.IS_REGISTER, true);
										startActivity(intent);
									}
								});
							}
						}
					}
					
				}
			};
			
			// The callback runs on the UI thread via the task, so it can touch views directly.
			AsynAccountsPreview async = new AsynAccountsPreview(this, callback);
			async.execute();
			
			AsyncGetTodayInfo todayInfo = new AsyncGetTodayInfo(this, this);
			// The current time in milliseconds is passed as the task's parameter.
			todayInfo.execute(Calendar.getInstance().getTimeInMillis());
		}
		
	}
	
	/**
	 * Asks for a store rating only after at least one filter-bar info click has been counted and
	 * the app is not yet marked rated. The dialog cannot be cancelled, so the user has to pick a
	 * button. Both buttons call setIsRated, which isRated checks before asking again. The store is
	 * opened through a market: URI, and an ActivityNotFoundException, raised when nothing handles
	 * that scheme, is ignored.
	 */
	private void showRate() {
		if(Preferences.getClickInfoFilterBar(this)>0) {
			if(!Preferences.isRated(this)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder
						.setMessage(getString(R.string.msg_rate))
						.setCancelable(false)
						.setTitle(getString(R.string.app_name))
						.setIcon(R.drawable.ic_launcher)
						.setPositiveButton(getString(R.string.rate),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												
												Preferences.setIsRated(MainActivity.this);
												
												dialog.cancel();
												dialog.dismiss();
												
												Uri uri = Uri.parse("market://details?id=" + getPackageName());
												Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
												try {
													startActivity(goToMarket);
												} catch (ActivityNotFoundException e) {
													
												}
												
											}
										})
						.setNegativeButton(getString(R.string.no_thanks),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										
										Preferences.setIsRated(MainActivity.this);
										
										dialog.cancel();
										dialog.dismiss();
									}
								});
				
				AlertDialog diag = builder.create();
				diag.show();
			}
		}
	}
	
	/**
	 * Puts new fragment instances into the three summary containers. replace swaps in fresh
	 * fragments on each call instead of stacking them. It runs only between onStart and onDestroy
	 * and when the month summary preference is on. commitAllowingStateLoss is used because this
	 * runs from async callbacks that can fire after state is saved, where a plain commit throws
	 * IllegalStateException.
	 */
	protected void loadFragments () {
		
		if(fragmentManager != null && Preferences.isShowMonthAbout(this)) {
			fragmentManager.beginTransaction()
				.replace(R.id.fragment_current_month, new CurrentMonthFragment())
				.commitAllowingStateLoss();
			fragmentManager.beginTransaction()
				.replace(R.id.fragment_safe_spent, new SafeToSpentFragment())
				.commitAllowingStateLoss();
			fragmentManager.beginTransaction()
				.replace(R.id.fragment_pie, new PieChartFragment())
				.commitAllowingStateLoss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		AppEventsLogger.deactivateApp(this);
	}
	
	@Override
	public void onResume() { 
		super.onResume();
		
		AppEventsLogger.activateApp(this);
		
		loadAccountsAndCards();
		
		checkPremium();
		
		if (needBuy) { 
            if (findViewById(R.id.want_premium) != null) {
            	findViewById(R.id.want_premium).setVisibility(View.VISIBLE);
                findViewById(R.id.want_premium).setOnClickListener(new OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					tracker.send(new HitBuilders.EventBuilder()
							.setCategory(TracksCategory.VIEW.getName())
							.setAction(TracksAction.CLICK_BUTTON.getName())
							.setLabel("Main Want Premium")
							.build());
    					Intent intent = new Intent(MainActivity.this, PremiumActivity.class);
    					startActivity(intent);
    				} 
    			});
            }
            
           // Promotional dialogs are only considered for users who still need to buy.
           communicationRules();
		}
	}
	
	/**
	 * Shows at most one promotional dialog per call, based on the installation's stored dates and
	 * flags and on remote config. Steps: remember the first time this ran, fetch config, enforce a
	 * 24 hour gap since the last offer click, then try Black Friday, then the trial, then half
	 * price. If none applies, re-arm an offer whose "again" interval has come. Example: with start
	 * day S and daysToOfferTrial 7, the trial date is S plus 7 days.
	 */
	private void communicationRules () {
		final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		
		if(installation != null) {
			// Stored only the first time. put updates the local object at once, so the read below
			// sees it before the background save finishes.
			if(installation.getDate("communicationStartAt") == null) {
				installation.put("communicationStartAt", Calendar.getInstance().getTime());
				installation.saveInBackground();
			}
			
			final Date communicationStart = installation.getDate("communicationStartAt");
			
			// Config is fetched in the background. When it fails (e is non-null), nothing is
			// shown.
			com.parse.ParseConfig.getInBackground(new ConfigCallback() {
				
				@Override
				public void done(com.parse.ParseConfig parseConfig, ParseException e) {
					if(e == null) {
						if(installation != null) {
							
							// Example: a last offer click at 10:00 sets the next allowed time to
							// 10:00 the next day, and any call before then returns without a
							// dialog. Installations with no click recorded skip this gap.
							if(installation.getDate("lastCommunicationAt") != null) {
								//Communication in 24hr (1 day)
								Calendar nextCommunication = Calendar.getInstance();
								nextCommunication.setTime(installation.getDate("lastCommunicationAt"));
								nextCommunication.add(Calendar.HOUR_OF_DAY, 24);
								
								if(Calendar.getInstance().before(nextCommunication))
									return;
							}
							
							// The Black Friday flag takes priority, and its dialog is not limited
							// by the trial or half flags, only by the 24 hour gap.
							if(parseConfig.getBoolean("isBlackFriday")) {
								DialogBlackFriday dialog = new DialogBlackFriday();
								dialog.show(getSupportFragmentManager(), DIALOG_BLACK_FRIDAY);
								
								tracker.send(new HitBuilders.EventBuilder()
									.setCategory(TracksCategory.COMMUNICATION.getName())
									.setAction(TracksAction.VIEW.getName())
									.setLabel("BlackFriday")
									.build());
								
							}else{
							
								Calendar trialDate = Calendar.getInstance();
								trialDate.setTime(communicationStart);
								trialDate.add(Calendar.DATE, parseConfig.getInt("daysToOfferTrial"));
								
								// The trial dialog needs CommunicationUtil.checkIsDate to accept
								// start plus daysToOfferTrial, and the trial must not already be
								// marked as offered.
								if(CommunicationUtil.checkIsDate(trialDate) && !installation.getBoolean("isCommunicatedTrial")) {
									DialogTrial dialog = new DialogTrial();
									dialog.show(getSupportFragmentManager(), DIALOG_TRIAL);
									
									tracker.send(new HitBuilders.EventBuilder()
										.setCategory(TracksCategory.COMMUNICATION.getName())
										.setAction(TracksAction.VIEW.getName())
										.setLabel("Trial")
										.build());
									
								}else{
									
									Calendar halfDate = Calendar.getInstance();
									halfDate.setTime(communicationStart);
									halfDate.add(Calendar.DATE, parseConfig.getInt("daysToHalfOff"));
									
									// Half price is checked only when the trial is not shown,
									// using start plus daysToHalfOff and the half flag.
									if(CommunicationUtil.checkIsDate(halfDate) && !installation.getBoolean("isCommunicatedHalf")) {
										DialogHalf dialog = new DialogHalf();
										dialog.show(getSupportFragmentManager(), DIALOG_HALF);
										
										tracker.send(new HitBuilders.EventBuilder()
											.setCategory(TracksCategory.COMMUNICATION.getName())
											.setAction(TracksAction.VIEW.getName())
											.setLabel("Half")
											.build());
										
									}else{
										// Re-arming counts from the last offer click. The trial
										// flag is reset first, and the half flag is checked only
										// when the trial-again date does not match. Once a flag is
										// cleared, the matching dialog can show again on a later
										// call if its date check passes.
										if(installation.getDate("lastCommunicationAt") != null) {
											Calendar trialDateAgain = Calendar.getInstance();
											trialDateAgain.setTime(installation.getDate("lastCommunicationAt"));
											trialDateAgain.add(Calendar.DATE, parseConfig.getInt("daysToOfferTrialAgain"));
											if(CommunicationUtil.checkIsDate(trialDateAgain) ) {
												installation.put("isCommunicatedTrial", false);
												installation.saveInBackground();
											}else{
												Calendar halfDateAgain = Calendar.getInstance();
												halfDateAgain.setTime(installation.getDate("lastCommunicationAt"));
												halfDateAgain.add(Calendar.DATE, parseConfig.getInt("daysToHalfOffAgain"));
												if(CommunicationUtil.checkIsDate(halfDateAgain) ) {
													installation.put("isCommunicatedHalf", false);
													installation.saveInBackground();
												}
											}
											
										}
									}
								}
							}
						}
					}
					
				}
			});
		}
	}
	 
	/**
	 * Logs the Parse user out and closes the screen with ACTIVITY_EXIT.
	 */
	public void exit () {
		ParseUser.logOut();
		
		setResult(ACTIVITY_EXIT);
		finish();
	}

	@Override   
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == ACTIVITY_SIGNUP && resultCode == RESULT_OK) {
			signup.setVisibility(View.GONE);
		}else if(MainActivity.ACTION_NEW_TRANSACTION == requestCode && resultCode == RESULT_OK) {
			
			if(intent != null && intent.getExtras().getLong("lote__id") > 0) {
				Intent parceIntent = new Intent(this, TransactionParcelas.class);
				parceIntent.putExtras(intent);
				startActivityForResult(parceIntent, MainActivity.ACTIVITY_TRANSACITONS);
			}
			
		}
	}
	
	@Override
	public void onBackPressed() {
		// Logs out on back only when the logout preference is on and no PIN is set. In every case
		// the screen then finishes with ACTIVITY_EXIT instead of the default back handling.
		if(Preferences.isLogoutOut(this) && !Preferences.isPin(this)) {
			if(ParseUser.getCurrentUser() != null) 
				ParseUser.logOut();
		}
		
		setResult(ACTIVITY_EXIT);
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		
		// The full menu is used when the month summary is enabled or a Parse user exists;
		// otherwise the basic menu is used.
		if(Preferences.isShowMonthAbout(this) || ParseUser.getCurrentUser() != null) 
			inflater.inflate(R.menu.main, menu);
		else
			inflater.inflate(R.menu.main_basic, menu);
		
		return true;
	}
	
	@Override 
	protected void onPostCreate(Bundle savedInstanceState) { 
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator after state restore; this needs the toggle created by
		// initDrawer in onCreate.
		mDrawerToggle.syncState();
	}

	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig);
		// The toggle needs configuration changes to keep its indicator in step.
		mDrawerToggle.onConfigurationChanged(newConfig); 
	} 
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every action bar tap is tracked by its title before it is handled, including drawer
		// toggle taps.
		tracker.send(new HitBuilders.EventBuilder()
			.setCategory(TracksCategory.VIEW.getName())
			.setAction(TracksAction.CLICK_ACTION_BAR.getName())
			.setLabel(item.getTitle().toString())
			.build());
		
        // The toggle consumes the home icon tap to open or close the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) 
          return true; 

        // Handle action buttons 
        switch(item.getItemId()) { 
        case R.id.import_file:
        	Intent iI = new Intent(this, ImportFileActivity.class);
        	startActivityForResult(iI, ACTIVITY_IMPORT);
        	return true;  
        case R.id.add:
        	createConta();
        	return true;  
        case R.id.add_card:
        	createCard();
        	return true; 
        case R.id.add_income:
        	newIncome();
        	return true; 
        case R.id.add_cost:
        	newCost();
        	return true; 
        case R.id.add_transf:
        	Intent iT = new Intent(this, TransferActivity.class);
        	startActivity(iT);
        	return true; 
        case R.id.preferences:
        	preferences();
        	return true; 
        case R.id.info:
        	ShareApp.info(this);
        	return true; 
        case R.id.backup_in:
        	// Import from the cloud backup needs premium; without it the premium screen opens
        	// instead. A user who is not authenticated is sent to loginUser, which also closes
        	// this screen.
        	if (needBuy) {
				Intent intent = new Intent(MainActivity.this, PremiumActivity.class);
				startActivityForResult(intent, MainActivity.ACTIVITY_PREMIUM);
				return true;
			}

			currentUser = ParseUser.getCurrentUser();
			if (currentUser != null && currentUser.getEmail() != null && currentUser.isAuthenticated()) {
				onInBackup();
			}else {
				loginUser();
			}

        	return true; 
        case R.id.backup_out:
        	// Upload to backup uses the same gate, except that it also opens when the application
        	// reports the pro app as installed.
        	if (needBuy && !((FinancasApplication)getApplication()).hasProInstalled()) {
				Intent intent = new Intent(MainActivity.this, PremiumActivity.class);
				startActivityForResult(intent, MainActivity.ACTIVITY_PREMIUM);
				return true;
			}
        	
        	currentUser = ParseUser.getCurrentUser();
			if (currentUser != null && currentUser.getEmail() != null && currentUser.isAuthenticated()) {
				onOutBackup();
			}else {
				loginUser();
			}
        	
        	return true; 
        case R.id.export_file:
        	// Exporting to a file needs premium and has no login requirement.
        	if (needBuy) {
    			Intent intent = new Intent(MainActivity.this, PremiumActivity.class);
    			startActivityForResult(intent, MainActivity.ACTIVITY_PREMIUM);
    			return true;
    		}
        	
        	Intent i = new Intent(this, ExportActivity.class);
        	startActivityForResult(i, ACTIVITY_EXPORT);
        	
        	return true;
        case R.id.auth:
        	auth();
        	return true; 
        case R.id.exit:
        	exit();
        	return true; 
        default: return super.onOptionsItemSelected(item);
        }
	}
	
	/**
	 * Request code 0 is the same value as ACTIVITY_ACCOUNT, so onActivityResult takes no extra
	 * action when it returns.
	 */
	private void createConta() {
		Intent i = new Intent(this, AccountEditActivity.class);
		startActivityForResult(i, 0);
	}
	
	/**
	 * Opens signup with ACTIVITY_SIGNUP, so a successful return hides the signup button.
	 */
	private void auth() {
		Intent i = new Intent(this, SignupActivity.class);
		startActivityForResult(i, ACTIVITY_SIGNUP);
	}

	private void preferences() {
		Intent i = new Intent(this, PreferencesActivity.class);
		startActivityForResult(i, ACTIVITY_PREFERENCES);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		fragmentManager = null;
		
		if (mBillingService != null) {
			unbindService(mServiceBillingConn);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		fragmentManager = getSupportFragmentManager();
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Uses request code 0, like createConta.
	 */
	protected void createCard () {
		Intent i = new Intent(this, CardEditActivity.class);
		startActivityForResult(i, 0);
	}
	
	/**
	 * Income and cost share TabTransaction and ACTION_NEW_TRANSACTION; only the "cost" extra set
	 * to 1 tells a cost apart, and the shared code lets onActivityResult route installment batches
	 * for both.
	 */
	protected void newIncome() {
		Intent i = new Intent(this, TabTransaction.class);
		startActivityForResult(i, ACTION_NEW_TRANSACTION);
	}
	
	protected void newCost() {
		Intent i = new Intent(this, TabTransaction.class);
		i.putExtra("cost", 1);
		startActivityForResult(i, ACTION_NEW_TRANSACTION);
	}
	
	/**
	 * Logs out and finishes this screen before starting the login screen with the first-login
	 * flag, so the main screen is not left underneath it.
	 */
	protected void loginUser() {
		ParseUser.logOut();
		finish();
		Intent i = new Intent(MainActivity.this, LoginActivity.class);
		i.putExtra(LoginActivity.ARG_FIRST_LOGIN, true);
		startActivity(i);
	}
	
	@Override
	public void firstBudget() {
		Intent i = new Intent(MainActivity.this, BudgetActivity.class);
		startActivity(i);
	}
	
	@Override
	public void onReportCategoryIn () {
		Intent i = new Intent(this, ReportCategoryActivity.class);
		startActivityForResult(i, ACTIVITY_CHART);
	}
	
	@Override
	public void onReportCategoryOut () {
		Intent i = new Intent(this, ReportCategoryActivity.class);
		i.putExtra("cost", true);
		startActivityForResult(i, ACTIVITY_CHART);
	}
	
	@Override
	public void onReportMonthIn () {
		Intent i = new Intent(this, ReportMonthlyActivity.class);
		startActivityForResult(i, ACTIVITY_CHART);
	}
	
	@Override
	public void onReportMonthOut () {
		Intent i = new Intent(this, ReportMonthlyActivity.class);
		i.putExtra("cost", true);
		startActivityForResult(i, ACTIVITY_CHART);
	}
	
	/**
	 * Set in onCreate, before checkLastBackup and the load callbacks use it to style buttons.
	 */
	private Typeface robotoCondensed;
	/**
	 * Asks for confirmation, then runs AsyncExportDb with the title spinner shown. A returned date
	 * above 0 counts as success: it is saved as the last backup time and the fragments and
	 * balances are reloaded. Otherwise an error toast is shown. The spinner is hidden in both
	 * cases.
	 */
	protected void onOutBackup () {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage(getString(R.string.msg_backup_out))
				.setCancelable(false)
				.setTitle(getString(R.string.atencao))
				.setIcon(R.drawable.ic_alert)
				.setPositiveButton(getString(R.string.sim),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										
										MainActivity.this.setSupportProgressBarIndeterminateVisibility(true);
										
										new AsyncExportDb(MainActivity.this, new CallbackExportDb() {
											
											@Override
											public void onFinish(Long date) {
												
												if(date > 0) {
													Preferences.saveLastBackupData(MainActivity.this, date);
													loadFragments();
													loadAccountsAndCards();
												}else{
													Toast.makeText(MainActivity.this, getString(R.string.error_backup), Toast.LENGTH_LONG).show();
												}
												
												MainActivity.this.setSupportProgressBarIndeterminateVisibility(false);
											}
										}).execute();
									}
								})
				.setNegativeButton(getString(R.string.nao),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog diag = builder.create();
		
		diag.show();

	}
	
	/**
	 * Asks for confirmation, then runs AsyncImportDb with the spinner shown. A returned date above
	 * 0 shows a done toast and reloads fragments and balances, since the local data may have
	 * changed. Unlike the upload path, it does not store a last-backup time. The spinner is hidden
	 * in both cases.
	 */
	protected void onInBackup () {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage(getString(R.string.msg_backup))
				.setCancelable(false)
				.setTitle(getString(R.string.atencao))
				.setIcon(R.drawable.ic_alert)
				.setPositiveButton(getString(R.string.sim),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										
										MainActivity.this.setSupportProgressBarIndeterminateVisibility(true);
										
										new AsyncImportDb(MainActivity.this, new CallbackImportDb() {
											
											@Override
											public void onFinish(Long date) {
												
												if(date > 0) {
													Toast.makeText(MainActivity.this, getString(R.string.backup_done), Toast.LENGTH_LONG).show();
													
													loadFragments();
													loadAccountsAndCards();
												}else{
													Toast.makeText(MainActivity.this, getString(R.string.error_backup), Toast.LENGTH_LONG).show();
												}
												MainActivity.this.setSupportProgressBarIndeterminateVisibility(false);
											}
										}).execute();
									}
								})
				.setNegativeButton(getString(R.string.nao),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog diag = builder.create();
		
		diag.show();

	}
	
	
}
