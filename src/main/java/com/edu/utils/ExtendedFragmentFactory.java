package com.edu.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;

/**
 * A fragment factory that can be installed on an activity: the fragments a subclass does not build
 * itself go to the factory the activity had before.
 */
public class ExtendedFragmentFactory extends FragmentFactory {
    @Nullable
    private FragmentFactory mBaseFactory;

    public ExtendedFragmentFactory() {
    }

    @NonNull
    @Override
    public Fragment instantiate(@NonNull ClassLoader classLoader, @NonNull String className) {
        return mBaseFactory != null
                ? mBaseFactory.instantiate(classLoader, className)
                : super.instantiate(classLoader, className);
    }

    /** Installs this factory as the activity's fragment factory and returns it. */
    public ExtendedFragmentFactory attachToActivity(FragmentActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        mBaseFactory = manager.getFragmentFactory();
        manager.setFragmentFactory(this);
        return this;
    }
}
