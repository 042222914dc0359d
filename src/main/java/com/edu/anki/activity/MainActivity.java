/*
 * Runs the launcher screen. It adds DeckFragment to R.id.main_content, loads the collection, and
 * refreshes the fragment when the collection arrives or the activity comes back to the front. The
 * deck list's menus call its public methods: undo, import, export, database and media checks,
 * empty cards, and pausing or deleting the long-pressed deck. Collection work goes through
 * inBackground, which runs a CollectionTask and passes a non-null result to a callback; work()
 * wraps a plain function as such a task. Most actions first go through confirm, and most end by
 * redrawing the fragment's deck list.
 */
package com.edu.anki.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.edu.anki.AnkiActivity;
import com.edu.anki.AnkiDroidApp;
import com.edu.anki.CollectionHelper;
import com.edu.anki.R;
import com.edu.anki.UIUtils;
import com.edu.anki.dialogs.ImportDialog;
import com.edu.async.CollectionTask;
import com.edu.async.TaskListenerWithContext;
import com.edu.async.TaskManager;
import com.edu.libanki.Collection;
import com.edu.libanki.Package;
import com.edu.utils.ImportUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import timber.log.Timber;

/** The launcher: hosts the deck list (DeckFragment) and carries out its menu actions. */
public class MainActivity extends AnkiActivity implements ImportDialog.ImportDialogListener {
    /**
     * Request code of the document picker started by importFile; onActivityResult acts only on
     * results that carry it.
     */
    private static final int PICK_IMPORT_FILE = 14;
    /**
     * Set to the newest instance in onCreate and not cleared here.
     */
    public static Activity activity;
    /** The deck long-pressed in the list, on which the DeckPickerContextMenu acts. */
    public static long mContextMenuDid;
    private DeckFragment deckFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_main);
        // Added once and kept: re-creating DeckFragment's view would add its tab twice.
        deckFragment = (DeckFragment) getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (deckFragment == null) {
            deckFragment = new DeckFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.main_content, deckFragment).commit();
        }
        startLoadingCollection();
    }

    @Override
    public void onCollectionLoaded(Collection col) {
        super.onCollectionLoaded(col);
        // The fragment can only show decks once the collection is open, so it is refreshed after
        // loading rather than in onCreate.
        deckFragment.refresh();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back in front: the toolbar (and with it the undo item) and the counts are renewed.
        deckFragment.refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both menu items are handled here and return true; any other item goes to AnkiActivity's
        // handling.
        if (item.getItemId() == R.id.action_download_history) {
            startActivity(new Intent(this, FileHistoryActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_feedback) {
            Intent intent = new Intent(this, com.jalrodex.about.feedback.MainActivity.class)
                    .setAction(com.jalrodex.about.feedback.MainActivity.FEEDBACK_ACTION)
                    .putExtra("product_name", getString(R.string.app_name));
            try {
                // The version extras come from this app's own package info. If the lookup fails,
                // the feedback screen still opens, without them.
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                intent.putExtra("product_version", info.versionName)
                        .putExtra("product_version_code", String.valueOf(info.versionCode));
            } catch (PackageManager.NameNotFoundException e) {
                Timber.w(e);
            }
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void undo() {
        // The options menu is rebuilt after undo so the undo item matches what is left to undo.
        // The deck list is then redrawn with the restored counts.
        getCol().undo();
        invalidateOptionsMenu();
        deckFragment.updateDeckList();
    }

    public void importFile() {
        // Any MIME type is offered, limited to documents that can be opened as a stream; the
        // picked Uri comes back in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        startActivityForResultWithoutAnimation(intent, PICK_IMPORT_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or another request code, is ignored. Only a failed import shows a
        // dialog, with ImportUtils' readable message.
        if (requestCode == PICK_IMPORT_FILE && resultCode == RESULT_OK) {
            ImportUtils.ImportResult result = ImportUtils.handleFileImport(this, data);
            if (!result.isSuccess()) {
                ImportUtils.showImportUnsuccessfulDialog(this, result.getHumanReadableMessage(), false);
            }
        }
    }

    /** ImportDialog: the notes of a .csv/.xlsx/.xls file, into a deck named after the file. */
    @Override
    public void importAdd(String importPath) {
        inBackground(new CollectionTask.ImportCSV(importPath, -2), result -> {
            // When the task reports success and carries a message, that message is shown;
            // otherwise the importer's log lines are shown, one per line.
            showSimpleMessageDialog(result.second && result.third != null ? result.third
                    : TextUtils.join("\n", result.first.getLog()));
            deckFragment.afterImport();
        });
    }

    /** ImportDialog (which asked first): the collection replaced by a package's. */
    @Override
    public void importReplace(String importPath) {
        // A null result never reaches this callback, because inBackground drops it. The list is
        // refreshed in both cases, since the collection may already have been replaced.
        inBackground(new CollectionTask.ImportReplace(importPath), result -> {
            if (!result.succeeded()) {
                showSimpleMessageDialog(getString(R.string.import_log_no_apkg));
            }
            deckFragment.refresh();
        });
    }

    /** Notes from a spreadsheet, into a deck named after the file. */
    public void importExcel() {
        startActivity(new Intent(this, ImportNotesActivity.class).putExtra("function", 1));
    }

    public void showDatabaseErrorDialog(int id) {
        // The id is passed on as the dialog's function argument. checkDatabase runs only after
        // confirmation, and an empty problem list shows the "ok" text instead.
        confirm(getString(R.string.check_db), getString(R.string.check_db_message), id, () ->
                inBackground(work(Collection::checkDatabase), problems -> {
                    showSimpleMessageDialog(problems.isEmpty() ? getString(R.string.check_db_ok)
                            : TextUtils.join("\n", problems));
                    deckFragment.updateDeckList();
                }));
    }

    public void showMediaCheckDialog(int id) {
        confirm(getString(R.string.check_media), getString(R.string.check_media_message), id, () ->
                inBackground(work(col -> col.getMedia().check()), result -> {
                    // Index 0 of the media check's result holds unused files and index 1 holds
                    // missing ones. Unless both are empty, both lines are shown, even when one
                    // list is empty.
                    List<String> unused = result.get(0), missing = result.get(1);
                    showSimpleMessageDialog(unused.isEmpty() && missing.isEmpty() ? getString(R.string.check_media_ok)
                            : getString(R.string.check_media_unused, TextUtils.join(", ", unused)) + "\n"
                            + getString(R.string.check_media_missing, TextUtils.join(", ", missing)));
                }));
    }

    public void handleEmptyCards() {
        // This runs in two passes: the first only finds the ids of empty cards; deleting them
        // needs a second confirmation showing their count.
        inBackground(work(Collection::emptyCards), cids -> {
            if (cids.isEmpty()) {
                UIUtils.showSimpleSnackbar(this, R.string.empty_cards_none, true);
                return;
            }
            confirm(getString(R.string.empty_cards), getString(R.string.empty_cards_message, cids.size()), 0, () ->
                    inBackground(work(col -> {
                        // remCards takes a primitive long[], so the boxed ids are unboxed.
                        // Returning true gives a non-null result, so the done callback runs.
                        col.remCards(cids.stream().mapToLong(Long::longValue).toArray());
                        return true;
                    }), ok -> {
                        invalidateOptionsMenu(); // the deletion can be undone
                        deckFragment.updateDeckList();
                    }));
        });
    }

    /** Writes the whole collection with its media as one package, after the confirmation message. */
    public void exportFile(String message) {
        confirm("", message, 0, () -> {
            // The file name carries the export time, formatted with Locale.ROOT so the digits stay
            // ASCII whatever the device language. A new name is made on each confirmation.
            String name = "collection-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".apkg";
            File out = new File(CollectionHelper.getCurrentAnkiDroidDirectory(this), name);
            inBackground(work(col -> {
                // null is passed where a deck could be chosen; the comment above says the whole
                // collection is written.
                Package.export(col, null, out);
                return true;
            }), ok -> showSimpleMessageDialog(getString(R.string.export_done, out.getPath())));
        });
    }

    /** DeckPickerContextMenu: pauses or resumes mContextMenuDid, as DeckInfoActivity does. */
    public void pauseContextMenuDeck() {
        SharedPreferences preference = AnkiDroidApp.getSharedPrefs(this);
        String pauseList = preference.getString("pause_deck_list", "");
        // Deck ids are stored as "id/" pieces. A leading "/" lets each id be matched whole.
        // Example: with "12/34/" and id 34, "/12/34/" becomes "/12/" and then "12/"; with id 56 it
        // becomes "12/34/56/"; with an empty list it becomes "56/".
        if (("/" + pauseList).contains("/" + mContextMenuDid + "/")) {
            pauseList = ("/" + pauseList).replace("/" + mContextMenuDid + "/", "/").substring(1);
        } else {
            pauseList += mContextMenuDid + "/";
        }
        preference.edit().putString("pause_deck_list", pauseList).apply();
        afterContextMenu();
    }

    /** DeckPickerContextMenu: deletes mContextMenuDid with its subdecks and cards, once confirmed. */
    public void deleteContextMenuDeck() {
        long did = mContextMenuDid;
        // Deck id 1 is never deleted here: a snackbar explains, and the context menu dialogs are
        // closed.
        if (did == 1) {
            UIUtils.showSimpleSnackbar(this, R.string.delete_deck_default_deck, true);
            deckFragment.dismissAllDialog();
            return;
        }
        // The card count from cids(did, true) is used both to pick the plural form and as a format
        // argument beside the deck's name.
        int count = getCol().getDecks().cids(did, true).size();
        String message = getResources().getQuantityString(R.plurals.delete_deck_message, count,
                getCol().getDecks().name(did), count);
        confirm("", message, 0, () -> inBackground(new CollectionTask.DeleteDeck(did), cards -> afterContextMenu()));
    }

    /**
     * Closes the context menu dialogs and redraws the list, so the paused or deleted deck shows
     * its new state.
     */
    private void afterContextMenu() {
        deckFragment.dismissAllDialog();
        deckFragment.updateDeckList();
    }

    /** The app's confirmation dialog; onConfirm runs after it closes. */
    private void confirm(String title, String message, int function, Runnable onConfirm) {
        // Only the confirm button runs onConfirm, after the dialog is dismissed; cancel and the
        // third button only dismiss it.
        DIYAlertDialog dialog = new DIYAlertDialog(this, title, message, function);
        dialog.setOnClickListener(new DIYAlertDialog.onSelectListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                onConfirm.run();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onDont() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Wraps a function of the open collection as a CollectionTask with no progress values, so the
     * lambdas above can run in the background.
     */
    private static <R> CollectionTask<Void, R> work(Function<Collection, R> work) {
        return new CollectionTask<Void, R>() {
            @Override
            protected R task(@NonNull Collection col) {
                return work.apply(col);
            }
        };
    }

    /** Runs the task on the collection task thread, then done with its result (skipped if it failed). */
    private <R> void inBackground(CollectionTask<?, R> task, Consumer<R> done) {
        // The listener holds this activity through TaskListenerWithContext. A null result, which
        // the task returns when it fails, skips the done callback, so callbacks never see null.
        TaskManager.launchCollectionTask(task, new TaskListenerWithContext<MainActivity, Object, R>(this) {
            @Override
            public void actualOnPreExecute(@NonNull MainActivity context) {
            }

            @Override
            public void actualOnPostExecute(@NonNull MainActivity context, R result) {
                if (result != null) {
                    done.accept(result);
                }
            }
        });
    }
}
