package com.edu.libanki;

/** How search results are ordered. */
public abstract class SortOrder {
    /** The collection's order (by card id). */
    public static class NoOrdering extends SortOrder {
    }
}
