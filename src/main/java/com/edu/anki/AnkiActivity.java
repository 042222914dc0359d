/*
 * Base activity for the app's screens. Each start or finish helper calls
 * ActivityTransitionAnimation.slide right after the start or finish, and Direction.NONE turns the
 * animation off. It also shows and dismisses dialogs, toggles a progress bar the layout may lack,
 * and reaches the single collection through CollectionHelper, either directly or on a background
 * thread that reports back through onCollectionLoaded.
 */
package com.edu.anki;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.edu.anim.ActivityTransitionAnimation;
import com.edu.anim.ActivityTransitionAnimation.Direction;
import com.edu.libanki.Collection;

/** Base of the app's screens. */
public class AnkiActivity extends AppCompatActivity {

    // Transitions, dialogs, progress bar (tasks)

    public void startActivityWithAnimation(Intent intent, Direction direction) {
        startActivity(intent);
        // The transition applies to the start just made, so slide must come after startActivity.
        ActivityTransitionAnimation.slide(this, direction);
    }

    public void startActivityWithoutAnimation(Intent intent) {
        // NONE falls to slide's default branch, overridePendingTransition(0, 0), which plays no
        // animation.
        startActivityWithAnimation(intent, Direction.NONE);
    }

    public void startActivityForResultWithAnimation(Intent intent, int requestCode, Direction direction) {
        startActivityForResult(intent, requestCode);
        ActivityTransitionAnimation.slide(this, direction);
    }

    public void startActivityForResultWithoutAnimation(Intent intent, int requestCode) {
        startActivityForResultWithAnimation(intent, requestCode, Direction.NONE);
    }

    public void launchActivityForResultWithAnimation(Intent intent, ActivityResultLauncher<Intent> launcher,
                                                     Direction direction) {
        launcher.launch(intent);
        // As with the other helpers, the transition follows the launch it belongs to.
        ActivityTransitionAnimation.slide(this, direction);
    }

    public void finishWithAnimation(Direction direction) {
        finish();
        // Here the transition is set after finish, for the screen that is closing.
        ActivityTransitionAnimation.slide(this, direction);
    }

    /**
     * Static so that code holding any Activity, not only an AnkiActivity, can close it with a
     * fade.
     */
    public static void finishActivityWithFade(Activity activity) {
        activity.finish();
        ActivityTransitionAnimation.slide(activity, Direction.FADE);
    }

    /** Opens the address in the browser. */
    public void openUrl(Uri url) {
        startActivity(new Intent(Intent.ACTION_VIEW, url));
    }

    public void showDialogFragment(DialogFragment newFragment) {
        // Every dialog uses the same "dialog" tag.
        newFragment.show(getSupportFragmentManager(), "dialog");
    }

    public void dismissAllDialogFragments() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    public void showSimpleMessageDialog(String message) {
        showSimpleMessageDialog(message, false);
    }

    /** A message with OK; with {@code reload}, OK goes back to the main screen, which loads afresh. */
    public void showSimpleMessageDialog(String message, boolean reload) {
        new MaterialDialog.Builder(this)
                .content(message)
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> {
                    if (reload) {
                        // The app's own launch intent. With CLEAR_TOP, the screens above an
                        // existing main screen are closed instead of a second copy being stacked.
                        Intent main = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityWithoutAnimation(main);
                    }
                })
                .show();
    }

    /** Shows the screen's R.id.progress_bar, if it has one. */
    public void showProgressBar() {
        changeProgressBar(View.VISIBLE);
    }

    public void hideProgressBar() {
        changeProgressBar(View.GONE);
    }

    private void changeProgressBar(int visibility) {
        // Layouts without this id return null, so both calls do nothing on those screens.
        View bar = findViewById(R.id.progress_bar);
        if (bar != null) {
            bar.setVisibility(visibility);
        }
    }

    // Collection (engine)

    /** The open collection, opened now (synchronously) if it isn't yet. */
    public Collection getCol() {
        // Called on the UI thread, this opens the database there when the collection is not yet
        // open.
        return CollectionHelper.getInstance().getCol(this);
    }

    public boolean colIsOpen() {
        return CollectionHelper.getInstance().colIsOpen();
    }

    /** Opens the collection on a background thread, then calls onCollectionLoaded on the UI thread. */
    public void startLoadingCollection() {
        new Thread(() -> {
            // CollectionHelper.getCol is synchronized, so this thread and a UI-thread getCol open
            // the collection only once.
            Collection col = CollectionHelper.getInstance().getCol(this);
            runOnUiThread(() -> {
                // The screen may be gone by the time loading ends, and then the callback is
                // skipped.
                if (!isDestroyed()) {
                    onCollectionLoaded(col);
                }
            });
        }, "LoadCollection").start();
    }

    /** Called on the UI thread once startLoadingCollection has opened the collection. */
    public void onCollectionLoaded(Collection col) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the screen, with no transition set.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
