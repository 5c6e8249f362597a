package com.zenvavio.siglabs.databinding;

import android.view.View;
import androidx.viewbinding.ViewBinding;

/**
 * Callers must check getRoot() before attaching it, since it always returns null.
 */
public final class ActivitySplashBinding implements ViewBinding {

    // No views are bound, so there is no root view.
    @Override
    public View getRoot() {
        return null;
    }
}
