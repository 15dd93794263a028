/*
 * Runs when an animation ends, to reveal the new-ad panel. It fades in the main activity's fade
 * view, tints the status bar for the selected category, then slides the given view up from the
 * bottom. It reads currentSection, categorySelected and category straight from the main activity,
 * so those must be set before the animation finishes.
 */
package com.renvarix.encuentra24.activities;

import android.view.View;
import android.view.animation.Animation;

import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.utils.AnimationUtilsE24;

class NewAdPanelShowListener implements Animation.AnimationListener {

    final Encuentra24MainActivity mainActivity;
    final View view;

    NewAdPanelShowListener(Encuentra24MainActivity mainActivity, View view) {
        this.mainActivity = mainActivity;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        AnimationUtilsE24.fadeIn(this.mainActivity, this.mainActivity.fadeView, null);
        // On the profile section the status bar color is left as it was.
        if (this.mainActivity.currentSection != Encuentra24MainActivity.SECTION_PROFILE) {
            // With no category chosen, the generic new-ad color is used. A selected category that
            // is not real estate, cars or jobs leaves the color unchanged.
            if (!this.mainActivity.categorySelected) {
                mainActivity.setStatusBarColor(R.color.status_bar_new_ad);
            } else if (this.mainActivity.category.isRealEstate()) {
                mainActivity.setStatusBarColor(R.color.real_estate_status_bar_new_ad);
            } else if (this.mainActivity.category.isCars()) {
                mainActivity.setStatusBarColor(R.color.autos_status_bar_new_ad);
            } else if (this.mainActivity.category.isJobs()) {
                mainActivity.setStatusBarColor(R.color.empleos_status_bar_new_ad);
            }
        }
        AnimationUtilsE24.showBottom(this.mainActivity, this.view, null, R.anim.slide_from_bottom_fast);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
