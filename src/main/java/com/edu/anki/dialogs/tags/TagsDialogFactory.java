/*
 * Lets a FragmentManager rebuild TagsDialog with its listener, since the dialog takes the listener
 * in its constructor; other fragment classes go to the parent factory.
 */
package com.edu.anki.dialogs.tags;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import com.edu.utils.ExtendedFragmentFactory;

public class TagsDialogFactory extends ExtendedFragmentFactory {
    public final TagsDialogListener mListener;

    public TagsDialogFactory(TagsDialogListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Fragment instantiate(@NonNull ClassLoader classLoader, @NonNull String className) {
        Class<? extends Fragment> cls = FragmentFactory.loadFragmentClass(classLoader, className);
        // Compared by class identity, so a subclass of TagsDialog falls through to super.
        if (cls == TagsDialog.class) {
            return newTagsDialog();
        } else {
            return super.instantiate(classLoader, className);
        }
    }


    public TagsDialog newTagsDialog() {
        return new TagsDialog(mListener);
    }
}
