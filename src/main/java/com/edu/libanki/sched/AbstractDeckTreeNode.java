package com.edu.libanki.sched;

import com.edu.libanki.Decks;

import java.util.ArrayList;
import java.util.List;

/** A deck in the deck tree: its id, full name, depth (0 = top level) and subdecks. */
public abstract class AbstractDeckTreeNode<T extends AbstractDeckTreeNode<T>> {
    private final long mDid;
    private final String mName;
    private final List<T> mChildren = new ArrayList<>();

    protected AbstractDeckTreeNode(long did, String name) {
        mDid = did;
        mName = name;
    }

    public long getDid() {
        return mDid;
    }

    public String getFullDeckName() {
        return mName;
    }

    /** The last part of the name (the subdeck's own name). */
    public String getLastDeckNameComponent() {
        String[] path = Decks.path(mName);
        return path[path.length - 1];
    }

    public int getDepth() {
        return Decks.path(mName).length - 1;
    }

    public List<T> getChildren() {
        return mChildren;
    }

    public boolean hasChildren() {
        return !mChildren.isEmpty();
    }

    public abstract boolean shouldDisplayCounts();

    public abstract boolean knownToHaveRep();

    public abstract int getNewCount();

    public abstract int getLrnCount();

    public abstract int getRevCount();
}
