package com.edu.anki.bean;

/**
 * The store's category list (NetInterface.getCategoryList); no screen reads it yet.
 */
public class CategoryBean {
}
