/*
 * Shows the list of suras with a check box for each, and downloads or deletes the recitation audio
 * of one sura at a time in background tasks that report to progress dialogs. A check-box click
 * stores the sura in selectedSura, and a confirm dialog then starts a DownloadTask or a
 * DeleteTask. Each task keeps the screen on while it runs, shows its own dialog, and on finish
 * clears its task field and asks the adapter to redraw. The bulk and upgrade entries of both the
 * overflow popup and the options menu open dialogs that lead to the store page. Pausing the screen
 * cancels any running task and its dialog.
 */
package com.dalbevex.android.quran;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import common.AlarmConstants;
import common.ChapterLookup;
import common.PrayerTimes;
import common.SuraListAdapter;

public class AudioManagerActivity extends Activity {

    private ListView listView;

    /**
     * Sura number of the last clicked check box, counted from 1. startDownload builds its
     * single-sura URLs from it, and the download finish step tests it, even after a download-all
     * batch.
     */
    private int selectedSura = 1;

    private SuraListAdapter adapter;

    /**
     * Null when no download runs. It is set by startDownload and cleared either by the task's
     * finish step or by its dialog's cancel listener.
     */
    private DownloadTask downloadTask;

    private DeleteTask deleteTask;

    /**
     * Each task creates its dialog anew in its pre-execute step, so these stay null until the
     * first task of that kind runs. For that reason the cancel calls in onPause and goHome sit in
     * try blocks.
     */
    private ProgressDialog downloadDialog;

    private ProgressDialog deleteDialog;

    /**
     * Scroll position saved before the adapter is rebuilt. Integer.MIN_VALUE marks that nothing
     * has been saved yet, and restoreScrollPosition skips that case.
     */
    private int savedFirstVisible;

    private int savedTopOffset;

    /**
     * The check box that was disabled on click while its confirm dialog is open.
     */
    private CheckBox clickedCheckBox;

    /**
     * Set at the end of onCreate so that the onResume following creation does not rebuild the
     * adapter onCreate has just built. That first resume clears it.
     */
    private boolean skipNextResume = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lista_suras_mp3);

        savedFirstVisible = Integer.MIN_VALUE;
        savedTopOffset = Integer.MIN_VALUE;

        listView = (ListView) findViewById(R.id.listViewListaAudios);
        adapter = new SuraListAdapter(this,
                ChapterLookup.loadSuras(getResources(), getApplicationContext()));
        setListAdapter(adapter);

        setupOptionsButton();
        refreshList();
        PrayerTimes.applyFont(getApplicationContext(), findViewById(android.R.id.content));
        skipNextResume = true;
    }

    /**
     * Wires the overflow button to open a popup list of three entries: download all, delete all
     * and upgrade. The row data is built once here and shared by every popup the button opens.
     */
    @SuppressLint("InflateParams")
    private void setupOptionsButton() {
        final String[] texts = { getString(R.string.descargartodas),
                getString(R.string.eliminartodas), getString(R.string.menuComprarPro) };
        final int[] iconIds = { R.drawable.descargaremergente, R.drawable.borraremergente,
                R.drawable.emergentepro };

        final ArrayList<HashMap<String, String>> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            HashMap<String, String> item = new HashMap<>();
            item.put("texto1", texts[i]);
            item.put("ign", "");
            // SimpleAdapter binds a string of digits to an ImageView as an image resource id, so
            // the drawable id is stored as its decimal text.
            item.put("icono1", Integer.toString(iconIds[i]));
            items.add(item);
        }

        final String[] keys = { "icono1", "texto1" };
        final int[] viewIds = { R.id.icono1, R.id.texto1 };

        final ImageButton overflowButton = (ImageButton)
                findViewById(R.id.botonPuntosListaSurasMp3);
        overflowButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                LayoutInflater inflater = (LayoutInflater) getBaseContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View menuLayout = inflater.inflate(R.layout.emergente, null);
                // The last argument makes the popup focusable, so it takes key and touch input
                // while it is shown.
                final PopupWindow popupWindow = new PopupWindow(menuLayout, LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, true);

                ListView popupList = (ListView) menuLayout.findViewById(R.id.listView1);
                SimpleAdapter popupAdapter = new SimpleAdapter(getBaseContext(), items,
                        R.layout.elementopopup, keys, viewIds);
                popupList.setAdapter(popupAdapter);

                popupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> arg0, View v,
                            final int position, long id) {
                        // Positions follow the order of texts. Positions 0 and 1 are the bulk
                        // download and delete entries, which open the limit dialog; position 2
                        // opens the upgrade dialog. The popup closes after any choice.
                        switch (position) {
                        case 0:
                            buildLimitDialog().show();
                            break;
                        case 1:
                            buildLimitDialog().show();
                            break;
                        case 2:
                            buildBuyProDialog().show();
                            break;
                        default:
                            break;
                        }
                        popupWindow.dismiss();
                    }
                });

                popupWindow.setOutsideTouchable(true);
                popupWindow.setTouchable(true);
                // A fully transparent background drawable goes with the outside-touch settings. A
                // touch outside the popup is caught by the interceptor below, which dismisses the
                // popup and consumes the event.
                popupWindow.setBackgroundDrawable(new ColorDrawable(0));
                popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            popupWindow.dismiss();
                            return true;
                        }
                        return false;
                    }
                });

                // The list is measured with no size limit so that the popup can take the list's
                // own width.
                popupList.measure(View.MeasureSpec.UNSPECIFIED,
                        View.MeasureSpec.UNSPECIFIED);
                popupWindow.setWidth(popupList.getMeasuredWidth());

                // Drops the popup below the overflow button, shifted horizontally by a fixed
                // constant and vertically by an integer resource.
                popupWindow.showAsDropDown(overflowButton,
                        AlarmConstants.POPUP_OFFSET_X, getBaseContext().getResources()
                                .getInteger(R.integer.paddingpopout));
            }
        });
    }

    /**
     * On every resume except the first one after creation, rebuilds the adapter from a freshly
     * loaded sura list while keeping the list's scroll place. The position is saved before the new
     * adapter is set and restored after it. The refreshList call acts on the old adapter before
     * that adapter is replaced.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!skipNextResume) {
            refreshList();
            saveScrollPosition();
            adapter = new SuraListAdapter(this, ChapterLookup.loadSuras(getResources(),
                    getApplicationContext()));
            setListAdapter(adapter);
            restoreScrollPosition();
        } else {
            skipNextResume = false;
        }
    }

    public void funcionIrAHome(View view) {
        goHome(view.getContext());
    }

    /**
     * Cancels a running download and its dialog before returning to the main activity; the try
     * blocks absorb a null dialog when no download has started. FLAG_ACTIVITY_CLEAR_TOP reuses an
     * existing CoranActivity in the task and closes the activities above it, rather than stacking
     * a new one on top.
     */
    private void goHome(Context context) {
        try {
            if (downloadTask != null) {
                downloadTask.cancel(true);
            }
        } catch (Exception e) {
        }
        try {
            downloadDialog.cancel();
        } catch (Exception e) {
        }

        Intent mainActivity = new Intent(context, CoranActivity.class);
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainActivity);
    }

    /**
     * The check box carries its sura number as a tag under TAG_SURA_MP3. Parsing throws
     * NumberFormatException if the tag text is not a number. The box is disabled so it cannot be
     * clicked again while the dialog is open. A sura already on storage leads to the delete
     * dialog; any other sura leads to the download dialog.
     */
    public void funcionClickCheckbox(View view) {
        selectedSura = Integer.parseInt(view.getTag(R.id.TAG_SURA_MP3).toString());
        clickedCheckBox = (CheckBox) view;
        clickedCheckBox.setEnabled(false);
        if (PrayerTimes.isSuraDownloaded(selectedSura, getBaseContext())) {
            buildDeleteConfirmDialog(selectedSura).show();
        } else {
            buildDownloadConfirmDialog(false, selectedSura).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the last saved scroll position, which may still be the Integer.MIN_VALUE marker.
        outState.putInt(AlarmConstants.KEY_FIRST_VISIBLE, savedFirstVisible);
        outState.putInt(AlarmConstants.KEY_TOP_OFFSET, savedTopOffset);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // Pausing stops all work: it clears the screen-on flag a task set, then cancels both
        // dialogs and both tasks. Cancelling a dialog runs its cancel listener, which also cancels
        // its task and clears the field, so the later task checks often find null. Each step has
        // its own try block, so a null dialog does not stop the steps after it.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            downloadDialog.cancel();
        } catch (Exception e) {
        }
        try {
            deleteDialog.cancel();
        } catch (Exception e) {
        }
        try {
            if (downloadTask != null) {
                downloadTask.cancel(true);
            }
        } catch (Exception e) {
        }
        try {
            if (deleteTask != null) {
                deleteTask.cancel(true);
            }
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_audio_manager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.eliminartodosmp3:
            buildLimitDialog().show();
            return true;
        case R.id.bajartodosmp3:
            buildLimitDialog().show();
            return true;
        case R.id.menu_comprar_pro:
            buildBuyProDialog().show();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Can be called from any thread. The toast is posted to the UI thread, and runOnUiThread runs
     * it at once when the caller is already on that thread.
     */
    public final void showToast(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(AudioManagerActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveScrollPosition() {
        // Records the first visible row and the pixel offset of its top edge. For example, row 12
        // scrolled 30 pixels under the top gives 12 and -30. An empty list gives an offset of 0.
        savedFirstVisible = getListView().getFirstVisiblePosition();
        View firstView = getListView().getChildAt(0);
        savedTopOffset = firstView == null ? 0 : firstView.getTop();
    }

    private void restoreScrollPosition() {
        // Both values must have been saved; the Integer.MIN_VALUE marker means there is no saved
        // position.
        if (savedFirstVisible <= Integer.MIN_VALUE || savedTopOffset <= Integer.MIN_VALUE) {
            return;
        }
        try {
            getListView().setSelectionFromTop(savedFirstVisible, savedTopOffset);
        } catch (Exception e) {
        }
    }

    /**
     * Starts a download batch unless one is already running. Missing storage or a missing network
     * shows a toast, redraws the list and starts nothing.
     */
    private synchronized void startDownload(boolean downloadAll) {
        if (downloadTask != null && downloadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            return;
        }
        if (!PrayerTimes.isStorageReady()) {
            showToast(getString(R.string.nosd));
            refreshList();
            return;
        }
        if (!PrayerTimes.isNetworkAvailable(getApplicationContext())) {
            showToast(getString(R.string.nointernet));
            refreshList();
            return;
        }
        String downloadUrl = AlarmConstants.BASE_URL;
        // Devices below API level 28 download from the legacy base URL; newer devices use
        // BASE_URL.
        if (Build.VERSION.SDK_INT < 28) {
            downloadUrl = AlarmConstants.BASE_URL_LEGACY;
        }
        // One URL per file: either the full set, or only the files of selectedSura.
        final String[] urls = downloadAll
                ? PrayerTimes.buildUrls(downloadUrl, getBaseContext())
                : PrayerTimes.buildUrls(downloadUrl, selectedSura, getBaseContext());
        downloadTask = new DownloadTask(urls);
        downloadTask.execute();
    }

    private synchronized void startDelete(int sura) {
        // Only a delete-all request (sura 0) is refused while a delete is running. A single-sura
        // request always starts a new task and replaces the field.
        if (sura == 0) {
            if (deleteTask != null && deleteTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                return;
            }
        }
        deleteTask = new DeleteTask(sura);
        deleteTask.execute();
    }

    private AlertDialog buildDownloadConfirmDialog(boolean downloadAll, final int sura) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirmacion));
        // The message shows the size estimate indexed from zero, so sura 1 asks for entry 0.
        // Continue downloads selectedSura, the value funcionClickCheckbox stored; cancel redraws
        // the list before closing.
        builder.setMessage(new SpannableString(
                getApplicationContext().getString(R.string.senecesitan) + " ("
                        + PrayerTimes.estimateSizeMb(sura - 1) + " MB)"));
        builder.setPositiveButton(getString(R.string.continuar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startDownload(false);
                    }
                });
        builder.setNegativeButton(getString(R.string.cancelar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        refreshList();
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    private AlertDialog buildDeleteConfirmDialog(final int sura) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.menuBorrarRecitacion));
        builder.setMessage(getString(R.string.deseaeliminarrecitacion));
        // Confirming deletes this sura's files; cancelling redraws the list and closes the dialog.
        builder.setPositiveButton(getString(R.string.eliminar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startDelete(sura);
                    }
                });
        builder.setNegativeButton(getString(R.string.cancelar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        refreshList();
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    private synchronized void refreshList() {
        // Redraws the rows through the current adapter on the UI thread, so it may be called from
        // any thread. Any exception from the adapter is ignored.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Continue starts a view intent on a market URI for the package named by PRO_PACKAGE_NAME.
     */
    private AlertDialog buildBuyProDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AudioManagerActivity.this);
        builder.setTitle(getString(R.string.googleplay));
        builder.setMessage(new SpannableString(
                getApplicationContext().getString(R.string.vaaserpro)));
        builder.setPositiveButton(getString(R.string.continuar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + AlarmConstants.PRO_PACKAGE_NAME)));
                    }
                });
        builder.setNegativeButton(getString(R.string.cancelar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    /**
     * Shown for bulk download and delete from both the popup and the options menu. Its buy button
     * chains to the upgrade dialog.
     */
    private AlertDialog buildLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.limitacion));
        builder.setMessage(getString(R.string.limitacionaudiomanager));
        builder.setPositiveButton(getString(R.string.comprar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        buildBuyProDialog().show();
                    }
                });
        builder.setNegativeButton(getString(R.string.cancelar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    /**
     * This helper and getListView below stand in for ListActivity's methods of the same names,
     * over the list found in onCreate.
     */
    private void setListAdapter(SuraListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    private ListView getListView() {
        return listView;
    }

    /**
     * Downloads each URL in order into the app's external files directory and names each file
     * after the last path segment of its URL. currentIndex is the position in urls, and only the
     * background loop advances it.
     */
    final class DownloadTask extends AsyncTask<Object, String, String> {
        int currentIndex = 0;
        String[] urls;

        public DownloadTask(String[] urls) {
            this.urls = urls;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps the screen on during the batch. The finish step, the dialog's cancel listener
            // and onPause each clear the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            downloadDialog = new ProgressDialog(AudioManagerActivity.this);
            Context context = AudioManagerActivity.this;
            // The message shows the number of files in this batch, formatted with the app's number
            // locale.
            downloadDialog.setMessage(context.getString(R.string.descargando) + " "
                    + String.format(PrayerTimes.numberLocale(), "%d", urls.length) + " "
                    + context.getString(R.string.ficherosespere));
            downloadDialog.setIndeterminate(false);
            downloadDialog.setMax(urls.length);
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The back key cancels the dialog, but a touch outside it does not. The cancel
            // listener then cancels the task, clears the field and the screen-on flag, and redraws
            // the list.
            downloadDialog.setCancelable(true);
            downloadDialog.setCanceledOnTouchOutside(false);
            downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (downloadTask != null) {
                        downloadTask.cancel(true);
                        downloadTask = null;
                    }
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    refreshList();
                }
            });
            downloadDialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            boolean error = false;
            int total = urls.length;
            // A failed write stops the batch; any other failure skips to the next file
            while (currentIndex < total && !isCancelled()) {
                try {
                    // This check and the output stream below use the same path, so deleting
                    // existing after a failed copy removes the partial output.
                    File existing = new File(getExternalFilesDir(null).getPath() + "/"
                            + fileNameFromUrl(urls[currentIndex]));
                    boolean needsDownload = true;
                    try {
                        // A file that is already present and holds some bytes counts as downloaded
                        // and is skipped. For example, with three URLs where the second file is
                        // already on storage, only the first and third are fetched. If the check
                        // itself throws, the file is downloaded again.
                        needsDownload = !existing.isFile() || existing.length() <= 0;
                    } catch (Exception e) {
                    }
                    if (needsDownload) {
                        URL url = new URL(urls[currentIndex]);
                        // A failure to connect or to open the stream throws to the outer catch,
                        // which skips to the next URL without publishing progress.
                        url.openConnection().connect();
                        InputStream input = new BufferedInputStream(url.openStream(), 8192);
                        // Creates the target directory if it is absent before the output file is
                        // opened.
                        new File(getExternalFilesDir(null).getPath()).mkdirs();
                        OutputStream output = new FileOutputStream(
                                getExternalFilesDir(null).getPath() + "/" + fileNameFromUrl(urls[currentIndex]));
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        boolean copied = false;
                        try {
                            while ((bytesRead = input.read(buffer)) != -1) {
                                try {
                                    // A write failure sets error, which ends this copy and, after
                                    // progress is published, the whole batch.
                                    output.write(buffer, 0, bytesRead);
                                } catch (Exception e) {
                                    error = true;
                                    break;
                                }
                            }
                            output.flush();
                            copied = !error;
                        } finally {
                            // The streams are closed even when a read throws. A copy that did not
                            // finish leaves no partial file, which would pass for a downloaded one.
                            output.close();
                            input.close();
                            if (!copied) {
                                existing.delete();
                            }
                        }
                    }
                    // Progress counts files handled, skipped ones included, so with three URLs the
                    // bar reaches 1, 2 and 3. After a write error the count is still published
                    // before the loop stops.
                    publishProgress(String.valueOf(currentIndex + 1));
                    currentIndex++;
                    if (error) {
                        break;
                    }
                } catch (Exception e) {
                    // Advancing here keeps a failing URL from being retried forever.
                    currentIndex++;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Each value is the text of a 1-based count and sets the bar directly against its
            // maximum of urls.length.
            downloadDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            // Closes the dialog and clears the screen-on flag, then shows a toast when
            // selectedSura is still not fully on storage. This check also runs after a
            // download-all batch.
            try {
                if (downloadDialog != null) {
                    downloadDialog.dismiss();
                }
            } catch (Exception e) {
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (!PrayerTimes.isSuraDownloaded(selectedSura, getBaseContext())) {
                showToast(getString(R.string.noestantodas));
            }
            downloadTask = null;
            refreshList();
        }

        private String fileNameFromUrl(String url) {
            // Returns everything after the last slash, so a/b/c.mp3 gives c.mp3. A URL with no
            // slash comes back whole, since lastIndexOf returns -1 and the substring starts at 0.
            return url.substring(url.lastIndexOf('/') + 1, url.length());
        }
    }

    /**
     * Deletes the per-verse audio files of one sura, or of every sura when built with 0.
     * deletedCount counts only files actually removed and feeds the finish toast.
     */
    final class DeleteTask extends AsyncTask<Object, String, String> {
        int currentSura = -1;
        int deletedCount = 0;

        public DeleteTask(int selectedSura) {
            this.currentSura = selectedSura;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            deleteDialog = new ProgressDialog(AudioManagerActivity.this);
            Context context = AudioManagerActivity.this;
            // Sura 0 means all files, so the bar's maximum is the total file count; otherwise it
            // is the file count of that sura.
            if (currentSura == 0) {
                deleteDialog.setMax(AlarmConstants.TOTAL_FILE_COUNT);
                deleteDialog.setMessage(context.getString(R.string.eliminando) + " "
                        + String.format(PrayerTimes.numberLocale(), "%d", AlarmConstants.TOTAL_FILE_COUNT)
                        + " " + context.getString(R.string.ficherosespere));
            } else {
                deleteDialog.setMax(PrayerTimes.fileCountForSura(context, currentSura));
                deleteDialog.setMessage(context.getString(R.string.eliminando) + " "
                        + String.format(PrayerTimes.numberLocale(), "%d",
                                PrayerTimes.fileCountForSura(context, currentSura))
                        + " " + context.getString(R.string.ficherosespere));
            }
            deleteDialog.setIndeterminate(false);
            deleteDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            deleteDialog.setCancelable(true);
            deleteDialog.setCanceledOnTouchOutside(false);
            deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (deleteTask != null) {
                        deleteTask.cancel(true);
                        deleteTask = null;
                    }
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    refreshList();
                }
            });
            deleteDialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            deletedCount = 0;
            int processedCount = 0;
            // Without storage nothing is deleted, and the finish step reports 0 files.
            if (!PrayerTimes.isStorageReady()) {
                return null;
            }
            boolean cancelled = false;
            // Walks every sura number from 1 to SURA_COUNT and skips all but the target unless the
            // target is 0. Cancellation is checked before each sura and each verse; once it is
            // seen, it breaks the verse loop and then the sura loop.
            for (int sura = 1; sura <= AlarmConstants.SURA_COUNT; sura++) {
                if (currentSura != 0 && currentSura != sura) {
                    continue;
                }
                if (isCancelled()) {
                    cancelled = true;
                }
                if (!cancelled) {
                    // The number of verses, and so the number of file names to try, comes from the
                    // loaded verse list of this sura.
                    int verseCount = ChapterLookup.loadVerses(sura, AudioManagerActivity.this).size();
                    for (int ayah = 1; ayah <= verseCount; ayah++) {
                        if (isCancelled()) {
                            cancelled = true;
                        }
                        if (cancelled) {
                            break;
                        }
                        // File names are the three-digit sura number followed by the three-digit
                        // verse number, so sura 2 verse 5 gives 002005.mp3.
                        File audioFile = new File(getExternalFilesDir(null).getPath() + "/"
                                + String.format(PrayerTimes.fileLocale(), "%03d", sura)
                                + String.format(PrayerTimes.fileLocale(), "%03d", ayah) + ".mp3");
                        if (audioFile.isFile() && audioFile.delete()) {
                            deletedCount++;
                        }
                        // Every verse counts toward progress whether or not its file existed, so
                        // the bar reaches the verse total while deletedCount may stay lower.
                        processedCount++;
                        publishProgress(String.valueOf(processedCount));
                    }
                }
                if (cancelled) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            deleteDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            try {
                if (deleteDialog != null) {
                    deleteDialog.dismiss();
                }
            } catch (Exception e) {
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Clearing the field means a later delete-all is no longer refused as running. The
            // toast reports how many files were removed, for example 7.
            deleteTask = null;
            showToast(String.format(PrayerTimes.numberLocale(), "%d", deletedCount) + " "
                    + getString(R.string.ficherosborrados));
            refreshList();
        }
    }
}
