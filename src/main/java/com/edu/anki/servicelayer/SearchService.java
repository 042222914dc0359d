package com.edu.anki.servicelayer;

import com.edu.anki.CardBrowser;

import java.util.List;

/** Results of card searches. */
public class SearchService {

    /** The rows of a search, in the order found. */
    public static class SearchCardsResult {
        private final List<CardBrowser.CardCache> mResult;

        public SearchCardsResult(List<CardBrowser.CardCache> result) {
            mResult = result;
        }

        public List<CardBrowser.CardCache> getResult() {
            return mResult;
        }
    }
}
