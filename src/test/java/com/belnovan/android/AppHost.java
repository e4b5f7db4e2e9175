package com.belnovan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric: binds the billing service where Play's would be, starts
 * screens as Android does (through the package manager), runs the queued background work and
 * reads what a screen shows.
 */
public final class AppHost {

	private static final List<Runnable> background = new ArrayList<Runnable>();

	private AppHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Queues AsyncTasks for settle() and binds the given billing service for both bind intents. */
	public static void install(IBinder billing) {
		background.clear();
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			@Override
			public void execute(Runnable command) {
				background.add(command);
			}
		});
		ComponentName store = new ComponentName(UnpaidBillingService.PLAY_PACKAGE,
				"com.android.vending.billing.InAppBillingService");
		Intent implicit = new Intent(UnpaidBillingService.ACTION_BIND);
		Intent explicit = new Intent(UnpaidBillingService.ACTION_BIND).setPackage(UnpaidBillingService.PLAY_PACKAGE);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(implicit, store, billing);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(explicit, store, billing);
	}

	/** Runs posted work and background tasks until nothing is left. */
	public static void settle() {
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (background.isEmpty()) {
				return;
			}
			List<Runnable> now = new ArrayList<Runnable>(background);
			background.clear();
			for (Runnable task : now) {
				task.run();
			}
		}
	}

	/** Starts the activity the intent resolves to, through create, start and resume. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
		if (info == null) {
			throw new IllegalStateException("no activity for " + intent);
		}
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
			T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
			settle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the launcher activity that the package manager gives for this app. */
	public static Activity launch() {
		settle();
		return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	/** The next activity the app asked to start, or null. */
	public static Intent nextIntent() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Starts the next activity the app asked for, or returns null when it asked for none. */
	public static Activity next() {
		Intent intent = nextIntent();
		return intent == null ? null : start(intent);
	}

	/** What the screen shows: the activity, then each visible text, field and button. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
		if (activity.getTitle() != null) {
			out.append("  title: ").append(activity.getTitle()).append('\n');
		}
		describe(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String kind = view instanceof EditText ? "field" : view instanceof CompoundButton ? "box"
					: view instanceof Button ? "button" : "text";
			CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				out.append("  ").append(kind).append(": ").append(shown);
				if (view instanceof CompoundButton) {
					out.append(((CompoundButton) view).isChecked() ? " [x]" : " [ ]");
				}
				out.append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out);
			}
		}
	}

	/** Builds the activity's own options menu and picks the item with this id, as a tap on it does. */
	public static void menu(Activity activity, int itemId) {
		android.view.Menu menu = new android.support.v7.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		android.view.MenuItem item = menu.findItem(itemId);
		if (item == null) {
			throw new IllegalStateException("the menu has no item " + itemId);
		}
		activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
		settle();
	}

	/** The text of the TextView with this id below the given view. */
	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
