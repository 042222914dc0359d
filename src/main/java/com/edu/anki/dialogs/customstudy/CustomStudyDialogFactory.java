/*
 * Lets the fragment manager rebuild CustomStudyDialog, which has no no-argument constructor, by
 * passing it the collection and the listener. Every other class goes to the parent factory.
 */
package com.edu.anki.dialogs.customstudy;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.edu.libanki.Collection;
import com.edu.utils.ExtendedFragmentFactory;

import java.util.function.Supplier;

/** Re-creates a CustomStudyDialog (which needs the collection and its listener) with its activity. */
public class CustomStudyDialogFactory extends ExtendedFragmentFactory {
    /**
     * This is read at each instantiate call, so a re-created dialog gets the collection as it is
     * then.
     */
    private final Supplier<Collection> mCollection;
    private final CustomStudyDialog.CustomStudyListener mListener;

    public CustomStudyDialogFactory(Supplier<Collection> collection, CustomStudyDialog.CustomStudyListener listener) {
        mCollection = collection;
        mListener = listener;
    }

    @NonNull
    @Override
    public Fragment instantiate(@NonNull ClassLoader classLoader, @NonNull String className) {
        // The match is by fully qualified class name; any other name is left to the parent
        // factory.
        if (CustomStudyDialog.class.getName().equals(className)) {
            return new CustomStudyDialog(mCollection.get(), mListener);
        }
        return super.instantiate(classLoader, className);
    }
}
