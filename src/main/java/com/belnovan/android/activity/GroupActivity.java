/*
 * Lists the groups held by GroupDao and lets the user open one for editing, add one, or delete
 * one, either deleting its transactions or moving them into another group first. fillData loads a
 * cursor that the inner BaseAdapter reads rows from directly. A row's quick-action icon, or the
 * context menu's delete item, stores that row's position in the adapter, and the delete and move
 * dialogs later read the group id from that stored position. Both DAOs must be open before
 * fillData runs: onCreate and onActivityResult open them if needed, and onDestroy closes them.
 */
package com.belnovan.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.R;
import com.belnovan.android.dao.GroupDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.dialog.SelectGroup;
import com.belnovan.android.util.Fonts;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GroupActivity extends ActionBarActivity implements PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {
	/**
	 * Request codes for GroupEditActivity. onActivityResult handles both the same way.
	 */
	private static final int ACTIVITY_CREATE = 0;
	private static final int ACTIVITY_EDIT = 1;
	/**
	 * Result code that a child activity can return. goMain then passes it on to this activity's
	 * own caller.
	 */
	private static final int ACTIVITY_MAIN = 99;

	/**
	 * Shared cursor over all groups. The adapter repositions it on every read, and fillData
	 * replaces it.
	 */
	private Cursor cursorGroup;
	private GroupDao mDao;
	private TransactionDao mTransactionDao;
	private ListView mListView;
	private GroupCursorAdapter mAdapter;
	/**
	 * Builders are made on first use and kept. Each show() call on a builder creates a fresh
	 * dialog with the same buttons.
	 */
	private AlertDialog.Builder alertDialogDeleteOrMove;
	private AlertDialog.Builder alertDialogDelete;
	private AlertDialog.Builder alertDialogMove;
	private SelectGroup selectGroup;
	/**
	 * Target group for the pending move. move sets it just before showing its confirmation dialog.
	 */
	private long mMoveTarget;
	/**
	 * Quick-action icon whose popup is open, kept so onDismiss can clear its selected state.
	 */
	private View icOverFlowItem;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_group);
		
		// The DAOs must exist before openSQLite uses them, and the list view must be found before
		// fillData sets its adapter.
		initDaos();
		openSQLite();
		initViews();
		initListeners();
		fillData();
		
		// Long-pressing a row opens the context_group menu, which onContextItemSelected handles.
		registerForContextMenu(mListView);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Tracker t = ((FinancasApplication) getApplication()).getTracker();
		t.setScreenName("Group List");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.group, menu);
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
				createGroup();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	private void initListeners() {
	}

	private void initViews() {
		getSupportActionBar().setTitle(getString(R.string.menu_group));
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A plain tap edits the tapped row. The adapter maps the position to the row's _id
				// column.
				GroupActivity.this.activityEdit(mAdapter.getItemId(position));
			}
		});
	}

	private void initDaos() {
		mDao = new GroupDao(this);
		mTransactionDao = new TransactionDao(this);
	}

	private void fillData() {
		try {
			// If fetchAll fails, a toast is shown and cursorGroup keeps its previous value, which
			// is null on the first call.
			cursorGroup = mDao.fetchAll();
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
		}

		if (cursorGroup != null) {
			// Hands the cursor to the activity, which deactivates, requeries and closes it along
			// with its own lifecycle.
			startManagingCursor(cursorGroup);
		}

		// A new adapter is set on every refill, so the list redraws from the new cursor.
		mAdapter = new GroupCursorAdapter();
		mListView.setAdapter(mAdapter);
	}

	private void activityEdit(long rowID) {
		Intent i = new Intent(this, GroupEditActivity.class);
		// GroupEditActivity receives the row id under the _id extra. createGroup sends no id.
		i.putExtra("_id", rowID);
		startActivityForResult(i, ACTIVITY_EDIT);
	}

	/**
	 * Acts on the row whose position the adapter last stored, so callers must set that position
	 * first. The first call also builds the SelectGroup dialog, whose confirm button hides it and
	 * passes the spinner's selected id to move.
	 */
	private void activityDelete() {
		if (alertDialogDeleteOrMove == null) {
			//Dialog to ask if you want to delete the transactions or move them to another group
			alertDialogDeleteOrMove = new AlertDialog.Builder(this);
			alertDialogDeleteOrMove.setMessage(getString(R.string.msg_deletar_group)).setCancelable(false).setTitle(getString(R.string.atencao)).setIcon(R.drawable.ic_alert)
					.setPositiveButton(getString(R.string.move), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							selectGroup.show();
						}
					}).setNegativeButton(getString(R.string.delete_transactions), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							delete();
						}
					});
			alertDialogDeleteOrMove.create();

			if(selectGroup == null) {
				// If SelectGroup construction throws, a toast is shown and selectGroup stays null.
				try {
					// Dialog to choose the target group
					selectGroup = new SelectGroup(this);

					selectGroup.mCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectGroup.cancel();
						}
					});
					selectGroup.mConfirm.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectGroup.hide();
							move(selectGroup.mGroupSpinner.getSelectedItemId());
						}
					});
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
				}
			}
		}
		alertDialogDeleteOrMove.show();
	}

	/**
	 * The confirmation dialog is built once; its positive button moves to mMoveTarget, which each
	 * call sets to its own newGroup.
	 */
	private void move(final long newGroup) {
		mMoveTarget = newGroup;
		if (alertDialogMove == null) {
			//Dialog to confirm if you want move to another group
			alertDialogMove = new AlertDialog.Builder(this);
			alertDialogMove.setMessage(getString(R.string.msg_move)).setCancelable(false).setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The group to remove is read from the row last chosen (quick action button
					// or long press), not from a value captured when the dialog was built.
					// Transactions are moved before the group row is deleted.
					mTransactionDao.moveToGroup(mAdapter.getItemId(mAdapter.getSelectedPosition()), mMoveTarget);
					mDao.delete(mAdapter.getItemId(mAdapter.getSelectedPosition()));
					// Refilling loads a fresh cursor that no longer contains the deleted group.
					fillData();
				}
			})

					.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alertDialogMove.create();
		}

		alertDialogMove.show();
	}

	/**
	 * Second step of the delete path. After confirmation it removes the selected group row, then
	 * calls deleteGroup on the transactions with the same id.
	 */
	private void delete() {
		if (alertDialogDelete == null) {
			//Dialog to confirm exclusion
			alertDialogDelete = new AlertDialog.Builder(this);
			alertDialogDelete.setMessage(getString(R.string.msg_deletar)).setCancelable(false).setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Both ids are read before fillData replaces the cursor. The group row is
					// deleted first, its transactions second.
					mDao.delete(mAdapter.getItemId(mAdapter.getSelectedPosition()));
					mTransactionDao.deleteGroup(mAdapter.getItemId(mAdapter.getSelectedPosition()));
					fillData();
					mAdapter.notifyDataSetChanged();
				}
			})

					.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alertDialogDelete.create();
		}

		alertDialogDelete.show();
	}

	private void createGroup() {
		Intent i = new Intent(this, GroupEditActivity.class);
		startActivityForResult(i, ACTIVITY_CREATE);
	}

	private void goMain() {
		// Hands ACTIVITY_MAIN on to this activity's own caller and closes the list.
		setResult(ACTIVITY_MAIN);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Reopens any DAO whose database is missing or closed before the list is refilled.
		openSQLite();
		// If the editor returns ACTIVITY_MAIN, this list closes too. Any other result, including a
		// cancel, refills it.
		if (resultCode == ACTIVITY_MAIN) {
			goMain();
		} else {
			fillData();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes both DAOs and dismisses SelectGroup, so its window is not left attached to the
		// finished activity.
		closeSQLite();

		if(selectGroup != null) {
			selectGroup.dismiss();
			selectGroup = null;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_group, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case R.id.edit:
				// The context menu edits and deletes the long-pressed row.
				activityEdit(mAdapter.getItemId(info.position));
				break;
			case R.id.delete:
				// Delete stores the long-pressed position because the dialogs read the row from
				// the adapter, not from the menu info.
				mAdapter.setSelectedPosition(info.position);
				activityDelete();
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		return result;
	}

	protected void closeSQLite() {
		if (mDao != null) {
			mDao.close();
		}

		if (mTransactionDao != null) {
			mTransactionDao.close();
		}
	}

	protected void openSQLite() {
		// Each DAO is opened only when needed, so repeated calls from onCreate and
		// onActivityResult do no harm.
		if (mTransactionDao.getmDb() == null || !mTransactionDao.getmDb().isOpen()) {
			mTransactionDao.open();
		}

		if (mDao.getmDb() == null || !mDao.getmDb().isOpen()) {
			mDao.open();
		}
	}

	@Override
	public void onDismiss(PopupMenu item) {
		// Undoes the highlight set in onActionMore.
		icOverFlowItem.setSelected(false);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()){
			case R.id.action_edit:
				// The popup belongs to the row whose quick-action icon set this position.
				long rowId = mAdapter.getItemId(mAdapter.getSelectedPosition());
				activityEdit(rowId);
				break;
			case R.id.action_delete:
				activityDelete();
				break;
			default:
				// Unhandled items return false.
				result = false;
		}
		return result;
	}

	public void onActionMore(View v) {
		// The icon stays highlighted while its popup is open.
		icOverFlowItem = v;
		v.setSelected(true);
		PopupMenu popup = new PopupMenu(this, v);
		popup.setOnMenuItemClickListener(this);
		popup.setOnDismissListener(this);

		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.options_group, popup.getMenu());
		popup.show();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Row views keep this holder as their tag, so findViewById runs once per inflated view.
	 * position is refreshed on every bind because a recycled row can show different data.
	 */
	public static class ViewHolder {
		public TextView name;
		public ImageView quickAction;

		public Integer position;
	}

	/**
	 * Holds no data of its own. Each method reads the activity's cursorGroup, so it sees whatever
	 * fillData last loaded.
	 */
	public class GroupCursorAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		/**
		 * Position chosen by a quick-action tap or a context-menu delete. It starts at 0 and is
		 * never cleared.
		 */
		private int mSelectedPosition;

		public GroupCursorAdapter() {
			mInflater = (LayoutInflater) GroupActivity.this.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return cursorGroup.getCount();
		}

		@Override
		public Cursor getItem(int position) {
			// Returns the shared cursor moved to that row. Its values must be read before the next
			// getItem call moves it again.
			cursorGroup.moveToPosition(position);
			return cursorGroup;
		}

		@Override
		public long getItemId(int position) {
			Cursor cursor = getItem(position);
			// Throws if the query has no _id column.
			return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.group_row, parent, false);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.name.setTypeface(Fonts.getInstance().getRobotoLight(GroupActivity.this.getAssets()));
				holder.quickAction = (ImageView) convertView.findViewById(R.id.quick_action);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Cursor cursor = getItem(position);
			holder.name.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));

			// Set on every bind because a recycled row may now show a different position.
			holder.position = new Integer(position);

			holder.quickAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Casts the icon's direct parent to LinearLayout and reads its tag as this
					// row's holder.
					LinearLayout row = (LinearLayout) v.getParent();
					ViewHolder holder = (ViewHolder) row.getTag();
					setSelectedPosition(holder.position);
					onActionMore(v);
				}
			});

			convertView.setTag(holder);

			return convertView;
		}

		protected void setSelectedPosition(Integer position){
			mSelectedPosition = position;
		}

		public int getSelectedPosition(){
			return mSelectedPosition;
		}
	}
}
