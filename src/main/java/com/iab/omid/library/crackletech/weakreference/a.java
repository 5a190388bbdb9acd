/*
 * Weak reference to a View, which lets the view be garbage-collected.
 */
package com.iab.omid.library.crackletech.weakreference;

import android.view.View;

import java.lang.ref.WeakReference;

public class a extends WeakReference<View> {

    public a(final View referent) {
        super(referent);
    }

}
