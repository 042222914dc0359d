/*
 * Declares an empty final class with no fields or methods.
 */
package com.edu.anki.activity;

public final class g1 {}
