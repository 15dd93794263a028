/*
 * Starts the app through its launcher intent and checks what a start does. A fresh install is
 * routed to the country choice, and a saved login is restored along with the matching chat
 * sign-in. The home feed loads more pages when scrolled and falls back to its first page when
 * refreshed. Work that finishes later is awaited with host.waitFor.
 */
package com.renvarix.encuentra24;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.renvarix.encuentra24.activities.Encuentra24MainActivity;
import com.renvarix.encuentra24.activities.SelectCountryActivity;
import com.renvarix.encuentra24.activities.SplashActivity;
import com.renvarix.encuentra24.testing.AppHost;
import com.renvarix.encuentra24.testing.AppTestCase;
import com.renvarix.encuentra24.utils.LoginUtils;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** First start, session restore, the home feed. */
public class AppStartTest extends AppTestCase {

    private void startApp() {
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void firstStartAsksForTheCountryAndShowsItsAds() {
        startApp();
        assertTrue(host.top() instanceof SelectCountryActivity);

        host.tapText("Costa Rica");

        assertTrue(host.top() instanceof Encuentra24MainActivity);
        // Picking Costa Rica stores country id 2. The feed is then filtered by country, so one
        // listing must show and another must not.
        assertEquals(Long.valueOf(2), AppPreferences.getInstance().getCountryId());
        List<String> texts = AppHost.visibleTexts(host.top());
        assertTrue(texts.toString(), texts.contains("Hyundai Tucson"));
        assertFalse(texts.contains("Sofá de tres plazas"));
    }

    @Test
    public void storedLoginIsRestoredOnTheNextStart() {
        startApp();
        host.tapText("Panamá");
        LoginUtils.getInstance().loginWithUser("ana@example.com", "secreto1");

        startApp();

        // Restoring the login also signs the user in with Firebase, whose uid must equal the app
        // user's numeric id written as a string; the wait covers that sign-in.
        host.waitFor("the user's chat sign-in", () -> FirebaseAuth.getInstance().getCurrentUser() != null);
        assertTrue(host.top() instanceof Encuentra24MainActivity);
        assertEquals("ana@example.com", LoginUtils.getInstance().getCurrentUser().getEmail());
        assertEquals(String.valueOf(LoginUtils.getInstance().getCurrentUser().getId()),
                FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void homeFeedPagesAndRefreshes() throws Exception {
        startApp();
        host.tapText("Panamá");
        RecyclerView list = host.top().findViewById(R.id.recycler_ads);
        int firstPage = list.getAdapter().getItemCount();

        // Scrolling to the last loaded item triggers loading the next page, which shows up as a
        // larger item count.
        list.scrollToPosition(firstPage - 1);
        host.waitFor("the second page", () -> list.getAdapter().getItemCount() > firstPage);

        SwipeRefreshLayout swipe = host.top().findViewById(R.id.swipe_container_menu);
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and called the way a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        host.settle();
        // A refresh reloads from the first page, so the count drops back to the first page's size.
        assertEquals(firstPage, list.getAdapter().getItemCount());
    }
}
