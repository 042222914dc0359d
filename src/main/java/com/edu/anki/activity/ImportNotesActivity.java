/*
 * Lets the user pick a spreadsheet or CSV file and import its notes, with the note type chosen in
 * one spinner and the target deck in another. The file picker result goes through onActivityResult
 * to ImportUtils, while importAdd and importReplace start collection tasks whose listeners show
 * progress and results in the shared mProgressDialog. onCreate also sets up a template link: a
 * WebView that is never added to the layout loads the template URL, and its download listener
 * fetches the file with OkHttp into the public Downloads folder and then offers it through a share
 * chooser. The "function" intent extra decides the starting deck id and whether the deck row is
 * shown.
 */
package com.edu.anki.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.edu.anim.ActivityTransitionAnimation;
import com.edu.anki.AnkiActivity;
import com.edu.anki.DeckSpinnerSelection;
import com.edu.anki.R;
import com.edu.anki.UIUtils;
import com.edu.anki.dialogs.DeckSelectionDialog;
import com.edu.anki.dialogs.ImportDialog;
import com.edu.anki.ui.NoteTypeSpinnerUtils;
import com.edu.anki.widgets.DeckDropDownAdapter;
import com.edu.async.CollectionTask;
import com.edu.async.TaskListenerWithContext;
import com.edu.async.TaskManager;
import com.edu.libanki.Collection;
import com.edu.libanki.Deck;
import com.edu.libanki.Model;
import com.edu.libanki.StdModels;
import com.edu.libanki.importer.CSVImporter;
import com.edu.themes.StyledProgressDialog;
import com.edu.utils.Computation;
import com.edu.utils.ImportUtils;
import com.edu.utils.ScreenUtils;
import com.edu.utils.Triple;
import com.google.android.flexbox.FlexboxLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

/**
 * 从excel中导入笔记
 */
public class ImportNotesActivity extends AnkiActivity implements DeckSelectionDialog.DeckSelectionListener, ImportDialog.ImportDialogListener, DeckDropDownAdapter.SubtitleListener {

    /**
     * MIME types passed to the document picker, together with the two CSV types.
     */
    private static final String XLS = "application/vnd.ms-excel";
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * Created only in onCollectionLoaded; every later deck position update goes through it.
     */
    private DeckSpinnerSelection mDeckSpinnerSelection;
    /**
     * Model ids in spinner order, so a spinner position indexes straight into this list.
     */
    private ArrayList<Long> mAllModelIds;
    private Spinner mNoteTypeSpinner;
    /**
     * Deck that CSV imports go into. It is set from the selected deck or -2 on load, from a deck
     * picked in the dialog, or from the new model's "did" when addToCur is off.
     */
    private long mCurrentDid;
    public static final int REQUEST_NOTE_TYPE = 1;
    /**
     * One dialog shared by the template download and both import listeners; each replaces it only
     * when it is null or not showing.
     */
    private MaterialDialog mProgressDialog;
    private LinearLayout deckLayout;
    private LinearLayout selectFile;
    /**
     * Read from the intent in onCreate: 0 starts from the selected deck, any other value starts
     * from -2, and 1 also hides the deck row.
     */
    private int function;
    private FlexboxLayout linkLayout;

    /**
     * This listener instance is reused for every add import, while importReplaceListener builds a
     * new one on each call.
     */
    private final ImportCSVListener importCSVListener = new ImportCSVListener(this);
    private ImportReplaceListener importReplaceListener() {
        return new ImportReplaceListener(this);
    }

    /**
     * Display the current note type based on id.
     */
    private void setNoteTypePosition() {
        // Finds the current model's spinner position by looking up its id in mAllModelIds; passing
        // false selects it without animation.
        Model currentModel = getCol().getModels().current();
        int currentModelIndex =  mAllModelIds.indexOf(currentModel.getLong("id"));
        this.mNoteTypeSpinner.setSelection(currentModelIndex, false);
    }

    @Override
    public void importAdd(@Nullable String importPath) {
        // The extension check is case-sensitive, so "notes.csv" starts a task but "notes.CSV" is
        // ignored without any message.
        if (importPath.endsWith(".csv") || importPath.endsWith(".xlsx") || importPath.endsWith(".xls")) {
            Timber.d("开始导入csv");
            // The task imports into mCurrentDid as it is at this moment, so the deck must already
            // be chosen.
            TaskManager.launchCollectionTask(new CollectionTask.ImportCSV(importPath, mCurrentDid), importCSVListener);
        }
    }

    @Override
    public void importReplace(@Nullable String importPath) {
        // A new listener per replace import; its pre-execute step opens the progress dialog with
        // the replacing text.
        ImportReplaceListener listener = importReplaceListener();
        TaskManager.launchCollectionTask(new CollectionTask.ImportReplace(importPath), listener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 13 is the request code the select-file click handler uses to start the document picker.
        if (requestCode == 13 && resultCode == RESULT_OK) {
            // Only failures are reported here; a successful result produces no message in this
            // method.
            ImportUtils.ImportResult importResult = ImportUtils.handleFileImport(this, data);
            if (!importResult.isSuccess()) {
                ImportUtils.showImportUnsuccessfulDialog(this, importResult.getHumanReadableMessage(), false);
            }
        } else if (requestCode == REQUEST_NOTE_TYPE && resultCode == RESULT_OK) {
            /*
             * 选择返回的笔记类型。
             */
            long newId = data.getLongExtra("id", 0);
            // The id extra defaults to 0; an id with no model returns early and leaves the note
            // type and deck unchanged.
            Model newModel = getCol().getModels().get(newId);
            if (newModel == null) {
                Timber.w("New model %s not found, not changing note type", newId);
                return;
            }
            Timber.i("Changing note type to '%d", newId);
            getCol().getModels().setCurrent(newModel);

            // Update the deck to the default choice if set
            Deck deck = getCol().getDecks().current();
            // Stores the chosen model id as the current deck's "mid" and saves the deck, so the
            // deck keeps this note type.
            deck.put("mid", newId);
            getCol().getDecks().save(deck);
            // change deck position and text if default changed
            if (!getCol().get_config("addToCur", true)) {
                mCurrentDid = newModel.optLong("did", 1L);
            }
            mDeckSpinnerSelection.updateDeckPosition(mCurrentDid);

            // Keeps the note type spinner in step with the model that was just made current.
            setNoteTypePosition();
        }
    }

    @Override
    public void onCollectionLoaded(Collection col) {
        super.onCollectionLoaded(col);
        // Make sure a model is selected, defaulting to Basic if not
        if (getCol().getModels().byName(StdModels.BASIC_MODEL.getDefaultName()) != null) {
            getCol().getModels().setCurrent(getCol().getModels().byName(StdModels.BASIC_MODEL.getDefaultName()));
        } else {
            StdModels.BASIC_MODEL.add(getCol());
        }
        // Example: function 0 takes the collection's selected deck; 1 (deck row hidden) or any
        // other value sets -2.
        if (function == 0) {
            mCurrentDid = col.getDecks().selected();
        } else {
            mCurrentDid = -2;
        }
        // The deck spinner needs the loaded collection, which is why it is built here and not in
        // onCreate.
        mDeckSpinnerSelection = new DeckSpinnerSelection(this, col, findViewById(R.id.note_deck_spinner), false, true);
        mDeckSpinnerSelection.initializeNoteEditorDeckSpinner(null, false);
        mDeckSpinnerSelection.updateDeckPosition(mCurrentDid);
    }

    @Override
    public void onDeckSelected(@Nullable DeckSelectionDialog.SelectableDeck deck) {
        // A null deck returns early and leaves the target deck unchanged.
        if (deck == null) {
            return;
        }
        mCurrentDid = deck.getDeckId();
        // Rebuilds the spinner entries before selecting the picked deck by id, then syncs the
        // position with mCurrentDid.
        mDeckSpinnerSelection.initializeNoteEditorDeckSpinner(null, false);
        mDeckSpinnerSelection.selectDeckById(deck.getDeckId(), false);
        mDeckSpinnerSelection.updateDeckPosition(mCurrentDid);
    }

    @Override
    public String getSubtitleText() {
        // The deck drop-down shows an empty subtitle.
        return "";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_importnotes);
        // Read before the views are set up, because it controls the deck row here and the starting
        // deck in onCollectionLoaded.
        function = getIntent().getIntExtra("function", 0);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        selectFile = findViewById(R.id.select_file);
        selectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{XLS, "application/x-excel", XLSX, "text/csv", "text/comma-separated-values"});
                ImportNotesActivity.this.startActivityForResultWithoutAnimation(intent, 13);
            }
        });

        // The spinner field is assigned inside the argument list, so it is set before the item
        // listener is attached.
        mAllModelIds = NoteTypeSpinnerUtils.setupImportNoteTypeSpinner(
                this,
                mNoteTypeSpinner = findViewById(R.id.note_type_spinner), getCol());
        mNoteTypeSpinner.setOnItemSelectedListener(new SetNoteTypeListener());
        deckLayout = findViewById(R.id.deck_layout);
        if (function == 1) {
            deckLayout.setVisibility(View.GONE);
        }

        // The WebView is never shown; loading a file URL into it fires the download listener
        // below, which does the download.
        WebView webView = new WebView(this);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // URLUtil derives the file name from the URL, Content-Disposition header and MIME
                // type.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                Request request = new Request.Builder().url(url).build();
                File file = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), fileName);
                // Example: 512 of 2048 bytes gives 512 * 100 / 2048 = 25 percent; the product is
                // computed in long, and a zero total is skipped so there is no division by zero.
                DFileInfoActivity.ProgressResponseBody.ProgressListener progressListener = (bytesRead, totalLength, done) -> {
                    if (totalLength != 0 && mProgressDialog != null) {
                        int progress = (int) ((bytesRead * 100) / totalLength);
                        mProgressDialog.setProgress(progress);
                    }

                    //done就认为是下载成功了
                    if (done) {
                        // OkHttp's async callbacks, which end up calling this listener, run off
                        // the main thread, so dialog, toast and intent work is posted to the UI
                        // thread.
                        runOnUiThread(() -> {
                            mProgressDialog.dismiss();
                            UIUtils.showThemedToast(ImportNotesActivity.this, getString(R.string.file_storage) + ":" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), false);
                            File apkgFile = new File(file.getAbsolutePath());
                            // Verify that the apkg file exists and there are no errors
                            if (!apkgFile.exists()) {
                                Timber.e("Specified apkg file %s does not exist", file.getAbsolutePath());
                                UIUtils.showThemedToast(ImportNotesActivity.this, getString(R.string.send_file_fail), false);
                                return;
                            }
                            // Use FileProvider to generate a content URI to the file
                            Uri uri;
                            try {
                                // A content URI from FileProvider lets the receiving app read the
                                // file through the granted permission; getUriForFile throws
                                // IllegalArgumentException when the file lies outside the
                                // provider's configured paths.
                                uri = FileProvider.getUriForFile(ImportNotesActivity.this, "com.world.knowlet.apkgfileprovider", apkgFile);
                            } catch (IllegalArgumentException e) {
                                Timber.e("Could not generate a valid URI for the apkg file");
                                UIUtils.showThemedToast(ImportNotesActivity.this, getString(R.string.send_file_fail), false);
                                return;
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("application/*");
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            // NEW_TASK plus FLAG_GRANT_READ_URI_PERMISSION let the chosen app open
                            // the shared URI.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Checks that some app handles the send intent before showing the
                            // chooser; otherwise a snackbar explains there is no handler.
                            if (intent.resolveActivity(ImportNotesActivity.this.getPackageManager()) != null) {
                                startActivityWithoutAnimation(Intent.createChooser(intent, getString(R.string.share_files)));
                            } else {
                                UIUtils.showSimpleSnackbar(ImportNotesActivity.this, R.string.export_send_no_handlers, false);
                            }
                        });
                    }
                };
                // The network interceptor wraps each response body in ProgressResponseBody, so
                // reading the body reports bytes read to progressListener.
                OkHttpClient client = new OkHttpClient.Builder()
                        .addNetworkInterceptor(chain -> {
                            Response originalResponse = chain.proceed(chain.request());
                            return originalResponse.newBuilder()
                                    .body(new DFileInfoActivity.ProgressResponseBody(originalResponse.body(), progressListener))
                                    .build();
                        })
                        .build();
                Call call = client.newCall(request);
                // enqueue runs the request asynchronously; the dialog below is shown right after,
                // while the download runs.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Cancelling from the dialog's button also ends up here; the isCanceled
                        // check prevents an error toast and a second dismiss in that case.
                        if (!call.isCanceled()) {
                            runOnUiThread(() -> {
                                mProgressDialog.dismiss();
                                UIUtils.showThemedToast(ImportNotesActivity.this, getString(R.string.store_unreachable), false);
                            });
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        Timber.i("onResponse:" + response.isSuccessful());
                        // A non-2xx response is closed and sent down the same failure path, e.g. a
                        // 404 becomes "HTTP 404" and shows the unreachable toast.
                        if (!response.isSuccessful()) {
                            response.close();
                            onFailure(call, new IOException("HTTP " + response.code()));
                            return;
                        }
                        // Writing the body reads it through the progress wrapper, and reaching the
                        // end sets done and triggers the share step.
                        DFileInfoActivity.writeFile(file, response);
                    }
                });
                // The dialog is determinate from 0 to 100 and cannot be dismissed by back or
                // outside touch; only its negative button cancels the call.
                mProgressDialog = new MaterialDialog.Builder(ImportNotesActivity.this)
                        .title(getString(R.string.sync_downloading_message))
                        .content(getString(R.string.download_context))
                        .progress(false, 100, false)
                        .cancelable(false)
                        .negativeText(getString(R.string.cancel_download))
                        .onNegative((materialDialog, dialogAction) -> {
                            call.cancel();
                            materialDialog.dismiss();
                        }).show();
            }
        });
        webView.setWebViewClient(new WebViewClient());

        linkLayout = findViewById(R.id.link_layout);
        TextView textView = new TextView(this);
        textView.setLinkTextColor(getResources().getColor(R.color.material_blue_600));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = "\u6b63\u53cd\u95ee\u7b54.xlsx";
                // The template URL is the server base URL followed by "templates/" and the file
                // name.
                webView.loadUrl(DFileInfoActivity.serverUrl(ImportNotesActivity.this) + "templates/" + path);
            }
        });
        textView.setText(getString(R.string.basic_model_name) + ".xlsx");
        textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textView.setTextColor(getResources().getColor(R.color.material_blue_600));
        linkLayout.addView(textView);
        // addView gives the child FlexboxLayout.LayoutParams, so the cast only holds after the
        // view has been added.
        FlexboxLayout.LayoutParams layoutParams = (FlexboxLayout.LayoutParams) textView.getLayoutParams();
        // Converts a 20dp right margin to pixels to space this link from any siblings.
        layoutParams.rightMargin = ScreenUtils.dp2px(20, this);
        textView.setLayoutParams(layoutParams);

        setTitle(getString(R.string.import_excel));
        // Loading the collection leads to onCollectionLoaded, which builds the deck spinner and
        // picks the starting deck.
        startLoadingCollection();

        setNoteTypePosition();
    }
    /**
     * Applies a note type picked in the spinner with the same steps as the REQUEST_NOTE_TYPE
     * result, but only when the id differs from the current model.
     */
    public class SetNoteTypeListener implements android.widget.AdapterView.OnItemSelectedListener {
        private SetNoteTypeListener() {
        }

        @Override
        public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {
            long oldId = getCol().getModels().current().getLong("id");
            // The spinner position indexes mAllModelIds, which holds ids in the order the spinner
            // shows them.
            long newId = mAllModelIds.get(pos);
            Timber.i("Changing note type to '%d", newId);
            if (oldId != newId) {
                Model newModel = getCol().getModels().get(newId);
                if (newModel == null) {
                    Timber.w("New model %s not found, not changing note type", newId);
                    return;
                }
                getCol().getModels().setCurrent(newModel);

                // Update the deck to the default choice if set
                Deck deck = getCol().getDecks().current();
                deck.put("mid", newId);
                getCol().getDecks().save(deck);
                // change deck position and text if default changed
                if (!getCol().get_config("addToCur", true)) {
                    // With addToCur off, the target deck follows the model's "did", falling back
                    // to deck 1.
                    mCurrentDid = newModel.optLong("did", 1);
                }
                mDeckSpinnerSelection.updateDeckPosition(mCurrentDid);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Handles the add-import task: it opens or reuses the progress dialog, shows progress text,
     * and on completion shows either an error message or a success dialog with the import log.
     */
    public static class ImportCSVListener extends TaskListenerWithContext<ImportNotesActivity, String, Triple<CSVImporter, Boolean, String>> {

        public ImportCSVListener(@NonNull ImportNotesActivity listenerContext) {
            super(listenerContext);
        }

        @Override
        public void actualOnPostExecute(@NonNull ImportNotesActivity context, Triple<CSVImporter, Boolean, String> result) {
            if (context.mProgressDialog != null && context.mProgressDialog.isShowing()) {
                context.mProgressDialog.dismiss();
            }

            // The result counts as a failure only when the second value is true and a message
            // exists; every other case goes to the success dialog.
            if (result.second && result.third != null) {
                Timber.w("Import: Add Failed: %s", result.third);
                context.showSimpleMessageDialog(result.third);
            } else {
                Timber.i("Import: Add succeeded");
                CSVImporter importer = result.first;
                // Deck id reported by the importer; a negative value makes the "go to deck" button
                // show a snackbar instead of navigating.
                long value = importer.getID();
                new MaterialDialog.Builder(context)
                        .title(context.getString(R.string.import_success))
                        .content(TextUtils.join("\n", importer.getLog()))
                        .cancelable(false)
                        .positiveColorRes(R.color.wb_fg_color_inv)
                        .positiveText(context.getString(R.string.go_deck))
                        .onPositive((dialog, which) -> {
                            Intent intent = new Intent(context, DeckInfoActivity.class);
                            Timber.i("now select id:%s", value);
                            if (value < 0) {
                                UIUtils.showSimpleSnackbar(context, "跳转失败，请从主界面前往学习", true);
                                return;
                            }
                            // Makes the imported deck the selected one, opens DeckInfoActivity
                            // with request code 901, and finishes this screen.
                            context.getCol().getDecks().select(value);
                            context.startActivityForResultWithAnimation(intent, 901, ActivityTransitionAnimation.Direction.START);
                            context.finish();

                        })
                        .negativeText(context.getString(R.string.dialog_ok))
                        .onNegative((dialog, which) -> {
                            dialog.dismiss();
                        })
                        .show();

            }
        }

        @Override
        public void actualOnProgressUpdate(@NonNull ImportNotesActivity context, String message) {
            // Progress messages replace the dialog's content text; this relies on the pre-execute
            // step having created the dialog.
            context.mProgressDialog.setContent(message);
        }

        @Override
        public void actualOnPreExecute(@NonNull ImportNotesActivity context) {
            // Reuses a dialog that is already showing instead of opening a second one.
            if (context.mProgressDialog == null || !context.mProgressDialog.isShowing()) {
                context.mProgressDialog = StyledProgressDialog.show(context, context.getResources().getString(R.string.import_title),
                        null, false);
            }
        }
    }

    /**
     * Handles the replace-import task, which reports its outcome as a Computation.
     */
    public static class ImportReplaceListener extends TaskListenerWithContext<ImportNotesActivity, String, Computation<?>> {

        public ImportReplaceListener(@NonNull ImportNotesActivity listenerContext) {
            super(listenerContext);
        }


        @Override
        public void actualOnPostExecute(@NonNull ImportNotesActivity context, Computation<?> result) {
            Timber.i("Import: Replace Task Completed");
            if (context.mProgressDialog != null && context.mProgressDialog.isShowing()) {
                context.mProgressDialog.dismiss();
            }
            Resources res = context.getResources();
            // Only failure is reported, as the no-apkg message; on success the dialog is just
            // dismissed.
            if (!result.succeeded()) {
                context.showSimpleMessageDialog(res.getString(R.string.import_log_no_apkg), true);
            }
        }


        @Override
        public void actualOnProgressUpdate(@NonNull ImportNotesActivity context, String message) {
            context.mProgressDialog.setContent(message);
        }


        @Override
        public void actualOnPreExecute(@NonNull ImportNotesActivity context) {
            // Same reuse rule as the add listener, but this one opens with the replacing text as
            // its content.
            if (context.mProgressDialog == null || !context.mProgressDialog.isShowing()) {
                context.mProgressDialog = StyledProgressDialog.show(context, context.getResources().getString(R.string.import_title),
                        context.getResources().getString(R.string.import_replacing), false);
            }
        }
    }
}
