package com.edu.libanki.sched;

/**
 * A deck with today's counts (within the daily limits, subdecks included) and its card totals:
 * all its cards, and those studied at least once.
 */
public class DeckDueTreeNode extends AbstractDeckTreeNode<DeckDueTreeNode> {
    int mNew;
    int mLrn;
    int mRev;
    int mCardCount;
    int mCardRev;

    public DeckDueTreeNode(long did, String name) {
        super(did, name);
    }

    @Override
    public boolean shouldDisplayCounts() {
        return true;
    }

    @Override
    public boolean knownToHaveRep() {
        return mNew > 0 || mLrn > 0 || mRev > 0;
    }

    @Override
    public int getNewCount() {
        return mNew;
    }

    @Override
    public int getLrnCount() {
        return mLrn;
    }

    @Override
    public int getRevCount() {
        return mRev;
    }

    public int getCardCount() {
        return mCardCount;
    }

    public int getCardRev() {
        return mCardRev;
    }

    @Override
    public String toString() {
        return getFullDeckName() + " " + mNew + "/" + mLrn + "/" + mRev;
    }
}
