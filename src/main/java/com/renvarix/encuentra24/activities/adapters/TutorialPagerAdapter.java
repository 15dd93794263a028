/*
 * Pages through tutorial slides in a ViewPager, one inflated item_tutorial view per entry of the
 * pages list. instantiateItem adds each view to the container and returns it as the page key, so
 * isViewFromObject compares by identity and destroyItem removes that same view. setPages fills the
 * list that getCount reads.
 */
package com.renvarix.encuentra24.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialPagerAdapter extends PagerAdapter {
    private final LayoutInflater inflater;

    private final List<String> pages;

    /**
     * Constructor de la clase.
     *
     * @param context Contexto a utilizar.
     */
    public TutorialPagerAdapter(final Context context, final TutorialPagerAdapter.TutorialListener listener) {
        super();

        // Falls back to the application context when no context is given, so an inflater can
        // always be obtained.
        Context context1;
        if (context != null) {
            context1 = context;
        } else
            context1 = Encuentra24Application.getInstance().getApplicationContext();

        this.pages = new ArrayList<>();
        this.inflater = (LayoutInflater) context1.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // The page key is the view itself, as returned by instantiateItem.
        return (view == object);
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // The key is cast to FrameLayout before removal, so the root view of item_tutorial must be
        // a FrameLayout.
        container.removeView((FrameLayout) object);
    }


    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // The view is inflated without attaching it and then added to the container explicitly, as
        // PagerAdapter expects.
        View itemView = this.inflater.inflate(R.layout.item_tutorial, container,false);

        ImageView imgView = (ImageView) itemView.findViewById(R.id.img_fragment_image_image);

        container.addView(itemView);



        return itemView;
    }

    /**
     * Establece la lista de los slides a mostrar
     *
     * @param pages Lista de slides a mostrar.
     */
    public void setPages(final List<String> pages) {
        // Copies the entries into the adapter's own list, so later changes to the caller's list do
        // not alter the pages.
        this.pages.clear();
        this.pages.addAll(pages);
    }

    public interface TutorialListener {

    }
}
