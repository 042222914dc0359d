package com.edu.anki;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.edu.libanki.Collection;

/** Base of the app's screens. */
public class AnkiActivity extends AppCompatActivity {

    // Collection (engine)

    /** The open collection, opened now (synchronously) if it isn't yet. */
    public Collection getCol() {
        return CollectionHelper.getInstance().getCol(this);
    }

    public boolean colIsOpen() {
        return CollectionHelper.getInstance().colIsOpen();
    }

    /** Opens the collection on a background thread, then calls onCollectionLoaded on the UI thread. */
    public void startLoadingCollection() {
        new Thread(() -> {
            Collection col = CollectionHelper.getInstance().getCol(this);
            runOnUiThread(() -> {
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
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
