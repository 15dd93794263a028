/*
 * Launches the app through the test host and checks work done out of sight. One test saves a
 * favorite on the device while logged out, logs in, and checks that the device list then also
 * holds the account's favorites, and that the Favoritos screen still lists them once the local
 * list is emptied. The other test walks the feed adapter for its slot view types.
 */
package com.renvarix.encuentra24;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renvarix.encuentra24.activities.SplashActivity;
import com.renvarix.encuentra24.ads.detail.media.AdPagerAdapter;
import com.renvarix.encuentra24.testing.AppHost;
import com.renvarix.encuentra24.testing.AppTestCase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Upkeep the user doesn't see: favorites joined at login, ad slots of the feed. (Chat resend: MessagesTest.) */
public class BackgroundTest extends AppTestCase {

    private void startInPanama() {
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.tapText("Panamá");
    }

    @Test
    public void favoritesKeptOnTheDeviceJoinTheAccountAtLogin() {
        startInPanama();
        host.tapText("Estudio en alquiler con recorrido virtual");
        ViewPager pager = host.top().findViewById(R.id.viewpager_ad_detail_list);
        ((AdPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView()
                .findViewById(R.id.ibtn_add_favorites).performClick();
        host.settle();
        host.top().onBackPressed();
        host.settle();

        host.tapText("Perfil");
        logInWithTheForm("ana@example.com");
        // Polls because the merge finishes some time after login; containsAll ignores order and
        // any extra ids, so only the presence of all three is checked.
        host.waitFor("the account's favorites on the device", () -> AppPreferences.getInstance().getAdFavorites().containsAll(List.of(1035L, 1004L, 1002L)));

        // With the device list emptied, the three ads on the Favoritos screen can only come from
        // the account on the server.
        AppPreferences.getInstance().setAdFavorites(new ArrayList<>());
        host.tapText("Favoritos");
        RecyclerView list = host.top().findViewById(R.id.recycler_ads);
        host.waitFor("the account's favorites", () -> list.getAdapter().getItemCount() >= 3);
        List<String> texts = new ArrayList<>();
        // Each scroll binds one more row, and texts are gathered after each scroll because rows
        // off screen have no views to read.
        for (int i = 0; i < 3; i++) {
            list.scrollToPosition(i);
            host.settle();
            texts.addAll(AppHost.visibleTexts(host.top()));
        }
        assertTrue(texts.toString(), texts.containsAll(List.of("Estudio en alquiler con recorrido virtual", "Hyundai Tucson", "Apartamento con vista al mar")));
    }

    @Test
    public void feedShowsTheServersAdSlots() {
        startInPanama();
        RecyclerView list = host.top().findViewById(R.id.recycler_ads);
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            int type = list.getAdapter().getItemViewType(i);
            // Only types 5 and 13 are kept, each scrolled into view so its row binds; the list
            // must then hold exactly one of each, with 5 first.
            if (type == 5 || type == 13) {
                slots.add(type);
                list.scrollToPosition(i);
                host.settle();
            }
        }
        assertEquals(List.of(5, 13), slots);
    }
}
