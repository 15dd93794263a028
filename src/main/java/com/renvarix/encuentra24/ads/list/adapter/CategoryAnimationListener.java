package com.renvarix.encuentra24.ads.list.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Listener de la animación de la categoría seleccionada.
 */
class CategoryAnimationListener extends AnimatorListenerAdapter
{
    final CategoryAdapter adapter;

    /**
     * Constructor.
     */
    CategoryAnimationListener(CategoryAdapter adapter)
    {
        this.adapter = adapter;
    }

    /**
     * Cuando termina la animación, se desbloquea la selección.
     */
    @Override
    public void onAnimationEnd(Animator animation)
    {
        // Animator also calls onAnimationEnd after a cancel, so a cancelled animation still
        // releases the tap lock.
        adapter.clickLocked = false;
        super.onAnimationEnd(animation);
    }
}
