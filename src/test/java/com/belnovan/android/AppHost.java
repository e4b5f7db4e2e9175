package com.belnovan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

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

	/** Runs posted work and background tasks, loaders' included, until nothing is left. */
	public static void settle() {
		ThreadPoolExecutor loaders = loaders();
		for (int round = 0; round < 100; round++) {
			awaitLoaders(loaders);
			shadowOf(Looper.getMainLooper()).idle();
			if (background.isEmpty() && loaders.getTaskCount() == loaders.getCompletedTaskCount()) {
				return;
			}
			List<Runnable> now = new ArrayList<Runnable>(background);
			background.clear();
			for (Runnable task : now) {
				task.run();
			}
		}
	}

	/** The support library's loaders query on this pool of their own threads. */
	private static ThreadPoolExecutor loaders() {
		try {
			Field pool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
			pool.setAccessible(true);
			return (ThreadPoolExecutor) pool.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Waits until every load has finished and posted its result, so that none outlives its test
	 * and reaches the next test's provider. A count that holds over two looks covers a task that a
	 * thread has just taken.
	 */
	private static void awaitLoaders(ThreadPoolExecutor pool) {
		long seen = -1;
		for (int i = 0; i < 5000; i++) {
			long done = pool.getCompletedTaskCount();
			if (done == pool.getTaskCount() && done == seen) {
				return;
			}
			seen = done == pool.getTaskCount() ? done : -1;
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		throw new AssertionError("loaders still running");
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

	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	public static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	public static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	/** Taps a button of the dialog. */
	public static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		settle();
	}

	/** Taps the positive button of the latest dialog. */
	public static void yes() {
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
	}

	/** Each row of the list as "name value", top to bottom. */
	public static List<String> rows(View list) {
		ViewGroup rows = (ViewGroup) list;
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			shown.add(text(rows.getChildAt(i), R.id.name) + " " + text(rows.getChildAt(i), R.id.value));
		}
		return shown;
	}

	/** The first view of this type in the tree, or null. */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Loaders query on a thread of their own: waits until what they load is there. */
	public static void await(BooleanSupplier loaded) throws InterruptedException {
		for (int i = 0; i < 500 && !loaded.getAsBoolean(); i++) {
			Thread.sleep(10);
			settle();
		}
		if (!loaded.getAsBoolean()) {
			throw new AssertionError("not loaded");
		}
	}

	/** A user signed up in the Parse stand-in; the stand-in leaves it logged in. */
	public static void signUp(String mail, String password) {
		ParseUser user = new ParseUser();
		user.setUsername(mail);
		user.setEmail(mail);
		user.setPassword(password);
		user.signUpInBackground(new SignUpCallback() {
			@Override
			public void done(ParseException e) {
			}
		});
		settle();
	}
}
