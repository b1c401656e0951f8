/*
 * Stand-in for cardslib's (it.gmariotti.cardslib, not served on Maven Central) common base of a
 * card and its parts: a context and an optional inner layout that getInnerView inflates into a
 * parent before handing both to setupInnerViewElements.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseCard {
    protected Context mContext;
    protected int mInnerLayout;

    protected BaseCard(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Inflates the inner layout into parent and lets the subclass fill it.
     */
    public View getInnerView(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(mInnerLayout, parent, false);
        parent.addView(view);
        setupInnerViewElements(parent, view);
        return view;
    }

    /**
     * Fills the views of the inflated inner layout; parent holds it.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
