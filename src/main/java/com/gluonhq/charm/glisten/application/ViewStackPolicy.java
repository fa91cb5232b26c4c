package com.gluonhq.charm.glisten.application;

/**
 * Tells whether the view being left on a view switch is kept in the history that back returns
 * through.
 */
public enum ViewStackPolicy {
    /** The view being left is kept, so back returns to it. */
    USE,
    /** The view being left is not kept, so back passes over it. */
    SKIP
}
