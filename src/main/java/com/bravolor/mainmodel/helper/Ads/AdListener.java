/*
 * Abstract base with two package-private flags, loaded and closed, both starting false.
 */
package com.bravolor.mainmodel.helper.Ads;

public abstract class AdListener {
    boolean isLoaded = false;
    boolean isClosed = false;
}
