package com.edu.anki.dialogs;

import android.content.Context;

import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.edu.anki.CollectionHelper;
import com.edu.anki.R;
import com.edu.anki.UIUtils;
import com.edu.libanki.Deck;
import com.edu.libanki.Decks;

import java.util.function.Consumer;

/**
 * Asks for a deck name, then makes a subdeck of the parent (SUB_DECK), renames the deck named by
 * setStandDeckName / setDeckName (RENAME_DECK) or makes a filtered deck (FILTERED_DECK), and hands
 * the deck's id to the listener.
 */
public class CreateDeckDialog {
    public enum DeckDialogType { SUB_DECK, RENAME_DECK, FILTERED_DECK }

    private final Context mContext;
    private final int mTitle;
    private final DeckDialogType mType;
    private final Long mParentId;
    private String mStandDeckName;
    private String mDeckName = "";
    private Consumer<Long> mOnNewDeckCreated;

    public CreateDeckDialog(Context context, int title, DeckDialogType type, @Nullable Long parentId) {
        mContext = context;
        mTitle = title;
        mType = type;
        mParentId = parentId;
    }

    /** The full name of a nested deck to rename (its last part is set with setDeckName). */
    public void setStandDeckName(String fullName) {
        mStandDeckName = fullName;
    }

    /** The name shown in the field; when renaming a top-level deck, also its current name. */
    public void setDeckName(String name) {
        mDeckName = name;
    }

    public void setOnNewDeckCreated(Consumer<Long> onNewDeckCreated) {
        mOnNewDeckCreated = onNewDeckCreated;
    }

    public void showDialog() {
        new MaterialDialog.Builder(mContext)
                .title(mTitle)
                .positiveText(R.string.dialog_ok)
                .negativeText(R.string.dialog_cancel)
                .input(null, mDeckName, false, (dialog, input) -> onName(input.toString().trim()))
                .show();
    }

    public void showFilteredDeckDialog() {
        showDialog();
    }

    private void onName(String name) {
        Decks decks = CollectionHelper.getInstance().getCol(mContext).getDecks();
        long did;
        try {
            if (mType == DeckDialogType.SUB_DECK) {
                did = decks.id(decks.name(mParentId) + "::" + name);
            } else if (mType == DeckDialogType.RENAME_DECK) {
                String oldName = mStandDeckName != null ? mStandDeckName : mDeckName;
                String parent = oldName.contains("::") ? oldName.substring(0, oldName.lastIndexOf("::") + 2) : "";
                Deck deck = decks.byName(oldName);
                decks.rename(deck, parent + name);
                did = deck.getLong("id");
            } else {
                did = decks.newDyn(name);
            }
        } catch (IllegalArgumentException e) {
            // the name is taken (or a deck would move below itself)
            UIUtils.showThemedToast(mContext, e.getMessage(), false);
            return;
        }
        if (mOnNewDeckCreated != null) {
            mOnNewDeckCreated.accept(did);
        }
    }
}
