/*
 * Lets the user browse the public external storage directory and pick an XML file, returning its
 * absolute path to the caller. Each fill call lists one directory, folders first and then .xml
 * files, and replaces the adapter. Tapping a folder or the ".." entry changes currentDir and fills
 * again, while tapping a file finishes with RESULT_OK and the path under FILE_CHOOSED. If external
 * storage is unavailable, the activity finishes at once with RESULT_CANCELED and a message under
 * ERROR.
 */
package com.belnovan.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.adapter.ExternalStorageAdapter;
import com.belnovan.android.adapter.FileArrayAdapter;
import com.belnovan.android.viewholder.FileHolder;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * File Chooser
 *
 */
public class FileChooserActivity extends ActionBarActivity {

    /**
     * Extra key for the message returned when storage cannot be browsed.
     */
    public static final String ERROR = "error";

    /**
     * Extra key under which the chosen file's absolute path is returned.
     */
    public static String FILE_CHOOSED = "fileChoosed";

    private File currentDir;

    private FileArrayAdapter adapter;

    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_chooser);

        getSupportActionBar().setTitle(getString(R.string.import_from));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get tracker.
        Tracker tracker = ((FinancasApplication) getApplication()).getTracker();

        // Set screen name.
        tracker.setScreenName("File Choose");

        // Send a screen view.
        tracker.send(new HitBuilders.AppViewBuilder().build());

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Entries are told apart by their description text, matched case-insensitively
                // after trimming. "Folder" and "Parent Directory" navigate, and anything else
                // counts as a file. An entry with a null path, such as ".." when getParent
                // returned null, does nothing.
                FileHolder o = adapter.getItem(position);
                if (o.getPath() != null) {
                    if (o.getData().trim().toLowerCase()
                            .equalsIgnoreCase("folder")
                            || o.getData().trim().toLowerCase()
                            .equalsIgnoreCase("parent directory")) {
                        currentDir = new File(o.getPath());
                        fill(currentDir);
                    } else {
                        onFileClick(o);
                    }
                }
            }
        });

        // The finish call below takes effect only after onCreate returns, and the caller receives
        // RESULT_CANCELED together with the error text.
        if (ExternalStorageAdapter.isAvailable()) {
            currentDir = new File(ExternalStorageAdapter.getExternalStoragePublicPath());
            fill(currentDir);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString(ERROR,
                    getString(R.string.error_ES_not_available));
            Intent mIntent = new Intent();
            mIntent.putExtras(bundle);
            setResult(RESULT_CANCELED, mIntent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_chooser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;

        switch (item.getItemId()) {

            // Up closes without setResult, so the caller receives the default RESULT_CANCELED with
            // no data.
            case android.R.id.home:
                finish();
                break;

            case R.id.info:
                info();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    protected void info() {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The dialog is not cancelable, so only its OK button closes it.
        builder.setMessage(getString(R.string.info_import_help))
                .setTitle(getString(R.string.help))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void fill(File f) {
        // listFiles returns null for an unreadable path. The loop then throws, the empty catch
        // swallows it, and the list holds at most the ".." entry. Names not ending in ".xml"
        // (case-sensitive) are left out.
        File[] entries = f.listFiles();
        setTitle("Current Dir: " + f.getName());
        List<FileHolder> dir = new ArrayList<>();
        List<FileHolder> fls = new ArrayList<>();
        try {
            for (File file : entries) {

                if (file.isDirectory()) {
                    dir.add(new FileHolder(file.getName(), "Folder", Boolean.FALSE, file.getAbsolutePath()));
                } else {
                    if (file.getName().endsWith(".xml")) {
                        fls.add(new FileHolder(file.getName(), "File Size: " + file.length(), Boolean.TRUE, file.getAbsolutePath()));
                    }
                }
            }
        } catch (Exception e) {

        }
        // Both lists are sorted by FileHolder's own ordering, and files are appended after
        // folders. For example, folder "b" and file "a.xml" below the root yield "..", "b",
        // "a.xml".
        Collections.sort(dir);
        Collections.sort(fls);
        dir.addAll(fls);
        // The ".." entry is added everywhere but at the storage root.
        if (!f.getAbsolutePath().equalsIgnoreCase(ExternalStorageAdapter.getExternalStoragePublicPath())) {
            dir.add(0, new FileHolder("..", "Parent Directory", Boolean.FALSE, f.getParent()));
        }
        adapter = new FileArrayAdapter(FileChooserActivity.this, R.layout.file_view, dir);
        mListView.setAdapter(adapter);
    }

    private void onFileClick(FileHolder o) {
        Bundle bundle = new Bundle();
        bundle.putString(FILE_CHOOSED, o.getPath());
        Intent mIntent = new Intent();
        mIntent.putExtras(bundle);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    /**
     * Finishes without any data, unlike the storage error path, so no ERROR extra reaches the
     * caller.
     */
    public void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
