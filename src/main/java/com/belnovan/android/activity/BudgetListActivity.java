package com.belnovan.android.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Formater;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Lists every budget (goal) with its category name and value, read through the content provider.
 * A tap opens the budget in BudgetActivity and the add item a new one; the list reloads when a
 * budget is saved or deleted.
 */
public class BudgetListActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final int LOADER_BUDGETS = 1;

	private SimpleCursorAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_group);

		getSupportActionBar().setTitle(getString(R.string.label_budget));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mAdapter = new SimpleCursorAdapter(this, R.layout.row_category_total, null,
				new String[] { "name", "value" },
				new int[] { R.id.name, R.id.value }, 0);
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				TextView text = (TextView) view;
				if (view.getId() == R.id.value) {
					text.setTypeface(Fonts.getInstance().getRobotoLight(getAssets()));
					text.setText(Formater.currency(cursor.getDouble(columnIndex)));
				} else {
					text.setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));
					// A budget over every category has no category, so no name.
					String name = cursor.getString(columnIndex);
					text.setText(name != null ? name : getString(R.string.budget_no_category));
				}
				return true;
			}
		});

		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's item id is the goal's _id.
				Intent i = new Intent(BudgetListActivity.this, BudgetActivity.class);
				i.putExtra("_id", id);
				startActivity(i);
			}
		});

		getSupportLoaderManager().initLoader(LOADER_BUDGETS, null, this);

		Tracker t = ((FinancasApplication) getApplication()).getTracker();
		t.setScreenName("Budget List");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.budget_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.add:
				Intent i = new Intent(BudgetListActivity.this, BudgetActivity.class);
				startActivity(i);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		return new CursorLoader(this,
				FinancasPessoaisContract.Goal.CONTENT_URI,
				new String[] { "_id", "name", "value" },
				null,
				null,
				null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The loader is about to close the cursor, so the adapter lets go of it first.
		mAdapter.swapCursor(null);
	}
}
