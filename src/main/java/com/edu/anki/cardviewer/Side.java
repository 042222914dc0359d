package com.edu.anki.cardviewer;

/** The side of a card a viewer shows. */
public enum Side {
    FRONT, BACK
}
