/*
 * Drives the browsing screens end to end through the test host: the category tree, keyword search
 * with suggestions, advanced search, server and distance sort, filter chips, saved searches and
 * the map. Every test starts with the launcher intent and picks the country, then walks the menus
 * by tapping visible texts. Results are checked either as visible texts or as ad titles read
 * straight from the list adapter, which also covers rows out of view. Searches whose category has
 * a map land on the map, so those tests wait for the markers or tap "Lista" before reading the
 * adapter.
 */
package com.renvarix.encuentra24;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.renvarix.encuentra24.activities.Encuentra24MainActivity;
import com.renvarix.encuentra24.activities.SplashActivity;
import com.renvarix.encuentra24.activities.adapters.FilterAdapter;
import com.renvarix.encuentra24.ads.detail.AdDetailListActivity;
import com.renvarix.encuentra24.ads.list.adapter.ListAdsAdapter;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.search.SearchHistoryActivity;
import com.renvarix.encuentra24.testing.AppHost;
import com.renvarix.encuentra24.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Categories, keyword search, advanced search and sort, saved searches, the map. */
public class BrowseTest extends AppTestCase {

    /**
     * Titles of the two apartments the local server lists under Apartamentos; several tests check
     * their order to prove a sort.
     */
    private static final String SEA_VIEW = "Apartamento con vista al mar";
    private static final String FURNISHED = "Apartamento amueblado en Bella Vista";

    private void startInPanama() {
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.tapText("Panamá");
    }

    /**
     * Walks the category tree from the bottom bar down to the apartment list; each tap must find
     * its text on the screen the previous tap opened.
     */
    private void openApartments() {
        host.tapText("Categorias");
        host.tapText("Bienes raíces");
        host.tapText("Venta de propiedades");
        host.tapText("Apartamentos");
    }

    private List<String> texts() {
        return AppHost.visibleTexts(host.top());
    }

    /** The ads of the list on screen, in their order. */
    private List<String> listed() {
        // Reads titles from the adapter's data rather than from the screen, so rows scrolled out
        // of view count too; items without a title are skipped, so only titled ads give the order.
        RecyclerView list = host.top().findViewById(R.id.recycler_ads);
        List<String> titles = new ArrayList<>();
        for (Ad ad : ((ListAdsAdapter) list.getAdapter()).getAds()) {
            if (ad.getTitle() != null) {
                titles.add(ad.getTitle());
            }
        }
        return titles;
    }

    private void searchRooms(String rooms) {
        // Opens advanced search from the menu, picks the rooms value by its label and runs the
        // search.
        host.tapMenu("Búsqueda avanzada");
        host.tapText(rooms);
        host.tapText("Buscar");
        // the results of a category with a map show as a map, whose markers drop in within 1.5 s
        host.passTime(1500);
    }

    @Test
    public void categoryBrowserCountsAdsAndListsTheChosenCategory() {
        startInPanama();
        host.tapText("Categorias");
        // Each top category shows its ad count as the server reports it, such as 4 for Bienes
        // raíces and 21 for Compra y venta.
        assertTrue(texts().toString(), texts().containsAll(List.of("Bienes raíces", "4 Anuncios", "Compra y venta", "21 Anuncios")));

        host.tapText("Bienes raíces");
        host.tapText("Venta de propiedades");
        assertTrue(texts().toString(), texts().containsAll(List.of("Casas", "1 Anuncios", "Apartamentos", "2 Anuncios")));
        host.tapText("Apartamentos");

        assertTrue(texts().toString(), texts().containsAll(List.of(SEA_VIEW, "Mapa")));
        assertFalse(texts().contains("Toyota Corolla"));

        // Back returns to the level the list was chosen on
        host.top().onBackPressed();
        host.settle();
        assertTrue(texts().toString(), texts().containsAll(List.of("Casas", "Apartamentos")));
        assertFalse(texts().contains("Compra y venta"));
    }

    @Test
    public void keywordSearchSuggestsAndFindsAds() {
        startInPanama();
        EditText search = host.top().findViewById(R.id.et_main_search);
        search.requestFocus();
        search.setText("apa");
        host.settle();
        // Three letters already give both a matching ad title, in lower case, and a matching
        // category as suggestions.
        assertTrue(texts().toString(), texts().containsAll(List.of("apartamento con vista al mar", "Apartamentos")));

        // The keyboard's search action runs the keyword search, just as a search button would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.settle();

        assertTrue(texts().toString(), texts().containsAll(List.of(SEA_VIEW, FURNISHED)));
        assertFalse(texts().contains("Toyota Corolla"));
        search.requestFocus();
        // After a search, typing a shorter prefix offers the earlier term again from the search
        // history.
        search.setText("a");
        host.settle();
        assertTrue("the search is offered again: " + texts(), texts().contains("apa"));

        search.setText("apa");
        host.settle();
        // Picking the category suggestion opens that category's results as a map, which is why
        // "Lista" shows as the toggle; the 1.5 s wait covers the markers.
        host.tapText("Apartamentos");
        host.passTime(1500);
        assertTrue(texts().toString(), texts().containsAll(List.of(SEA_VIEW, FURNISHED, "Lista")));
        assertFalse(texts().contains("Estudio en alquiler con recorrido virtual"));
    }

    @Test
    public void serverSortAndAdvancedSearchNarrowTheList() {
        startInPanama();
        openApartments();
        // Sorting by ascending price reverses the default order, putting the furnished apartment
        // first.
        host.tapMenu("Precio: menor a mayor");
        assertEquals(List.of(FURNISHED, SEA_VIEW), listed());

        searchRooms("3");

        assertTrue(texts().toString(), texts().contains(SEA_VIEW));
        assertFalse(texts().contains(FURNISHED));
    }

    @Test
    public void carAdvancedSearchLoadsTheCarFieldsOnceAndSearches() {
        startInPanama();
        host.tapText("Categorias");
        host.tapText("Autos");
        host.tapText("Autos usados");
        host.tapMenu("Búsqueda avanzada");
        host.tapText("Toyota");
        host.tapText("Buscar");

        // The car search ends back on the main activity with only the matching car in the adapter.
        assertTrue(host.top() instanceof Encuentra24MainActivity);
        assertEquals(List.of("Toyota Corolla"), listed());
    }

    @Test
    public void twoSubcategoriesOfTheAdvancedSearchListTheAdsOfBoth() {
        startInPanama();
        openApartments();
        host.tapMenu("Búsqueda avanzada");
        // Ticking Casas next to the Apartamentos already chosen widens the search to both
        // subcategories; "Lista" then switches from the map to the list so listed() can read its
        // adapter.
        host.tapText("Casas");
        host.tapText("Buscar");
        host.passTime(1500);
        host.tapText("Lista");

        assertEquals(List.of(SEA_VIEW, "Casa con jardín en David", FURNISHED), listed());
    }

    /** The names of the filter chips above the results, in their order. */
    private List<String> chips() {
        // Names come from the adapter in order, including chips scrolled off screen.
        RecyclerView chips = host.top().findViewById(R.id.rv_main_filters);
        List<String> names = new ArrayList<>();
        ((FilterAdapter) chips.getAdapter()).getFilters().forEach(filter -> names.add(filter.getName()));
        return names;
    }

    /** Taps the remove button of the filter chip with this name, scrolled into view. */
    private void removeChip(String name) {
        RecyclerView chips = host.top().findViewById(R.id.rv_main_filters);
        int position = chips().indexOf(name);
        // The chip must be laid out for findViewHolderForAdapterPosition to return a holder; a
        // name that is missing gives -1 and the lookup then fails the test.
        chips.scrollToPosition(position);
        host.settle();
        chips.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ibtn_item_filter_ad_list).performClick();
        // Removing a chip runs a new search, so the same marker wait as in searchRooms is needed.
        host.passTime(1500);
    }

    @Test
    public void filterChipsShowTheSearchAndRemovingOneSearchesWithoutIt() {
        startInPanama();
        openApartments();
        searchRooms("3");
        // The chips show the category path from the top down, then the rooms value.
        assertEquals(List.of("Bienes raíces", "Venta de propiedades", "Apartamentos", "3"), chips());
        assertTrue(texts().toString(), texts().containsAll(List.of("Venta de propiedades", "Apartamentos", SEA_VIEW)));
        assertFalse(texts().contains(FURNISHED));

        removeChip("3");
        assertEquals(List.of("Bienes raíces", "Venta de propiedades", "Apartamentos"), chips());
        assertTrue(texts().toString(), texts().containsAll(List.of(SEA_VIEW, FURNISHED)));

        // a category level: its parent category is searched
        removeChip("Apartamentos");
        assertEquals(List.of("Bienes raíces", "Venta de propiedades"), chips());
        host.tapText("Lista");
        assertTrue(listed().toString(), listed().containsAll(List.of(SEA_VIEW, FURNISHED, "Casa con jardín en David")));
    }

    @Test
    public void roomsClearedInTheAdvancedSearchStayOutOfTheNextChoice() {
        startInPanama();
        openApartments();
        host.tapMenu("Búsqueda avanzada");
        host.tapText("3");
        ((View) host.viewWithText("Recámaras").getParent().getParent()).findViewById(R.id.btn_retore_category).performClick();
        host.tapText("2");
        host.tapText("Buscar");
        host.passTime(1500);

        // Only 2 remains as a chip, so the cleared 3 did not carry over into the search.
        assertEquals(List.of("Bienes raíces", "Venta de propiedades", "Apartamentos", "2"), chips());
    }

    @Test
    public void distanceSortPutsTheNearestAdFirst() {
        Context app = RuntimeEnvironment.getApplication();
        // Grants the location permission and feeds a GPS fix stamped with the current time before
        // the app starts, so a position is already there when the distance sort is chosen.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location bellaVista = new Location(LocationManager.GPS_PROVIDER);
        bellaVista.setLatitude(8.9841);
        bellaVista.setLongitude(-79.5262);
        bellaVista.setTime(System.currentTimeMillis());
        Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(locations).simulateLocation(bellaVista);
        startInPanama();
        openApartments();
        // The default order puts the sea-view apartment first, so the swap after the distance sort
        // shows that the furnished apartment is nearer to the simulated point.
        assertEquals(List.of(SEA_VIEW, FURNISHED), listed());

        host.tapMenu("Distancia");

        assertEquals(List.of(FURNISHED, SEA_VIEW), listed());
    }

    @Test
    public void savedSearchesReopenAndAreDeletedOneByOneOrAll() {
        startInPanama();
        openApartments();
        // Runs two advanced searches, with 3 and 2 rooms, going back after each one so both end up
        // in the search history.
        searchRooms("3");
        host.top().onBackPressed();
        host.settle();
        openApartments();
        searchRooms("2");
        host.top().onBackPressed();
        host.settle();

        host.tapMenu("Historico busquedas");
        assertTrue(host.top() instanceof SearchHistoryActivity);
        // Tapping the saved 3-room search runs it again, and only the sea-view apartment matches.
        host.tapText("3");
        assertTrue(host.top() instanceof Encuentra24MainActivity);
        assertTrue(texts().toString(), texts().contains(SEA_VIEW));
        assertFalse(texts().contains(FURNISHED));

        host.top().onBackPressed();
        host.settle();
        host.tapMenu("Historico busquedas");
        // a row ticked in an edit mode left by the up arrow is not ticked any more
        host.tapMenu("Editar");
        // findViewById returns the first checkbox in the hierarchy, so the first saved search row
        // is ticked.
        host.top().findViewById(R.id.checkbox).performClick();
        Toolbar toolbar = host.top().findViewById(R.id.my_awesome_toolbar);
        ArrayList<View> up = new ArrayList<>();
        // The toolbar's up button has no id here, so it is found by its content description.
        toolbar.findViewsWithText(up, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
        host.settle();
        host.tapMenu("Editar");
        host.top().findViewById(R.id.checkbox).performClick();
        host.tapMenu("Eliminar");
        // Of the two saved searches, deleting the one ticked row leaves exactly one.
        assertEquals(1, AppPreferences.getInstance().getSavedSearches().size());
        host.tapMenu("Eliminar todo");
        host.tapDialogButton("Eliminar");
        // After deleting all, the stored list may be either null or empty, and both pass.
        assertTrue(AppPreferences.getInstance().getSavedSearches() == null || AppPreferences.getInstance().getSavedSearches().isEmpty());
    }

    @Test
    public void mapShowsTheCategoryAdsAndACardOpensTheAd() {
        startInPanama();
        openApartments();

        host.tapText("Mapa");

        // The map loads its ad cards asynchronously, so the test polls until both titles show.
        host.waitFor("the ads of the map", () -> texts().containsAll(List.of(SEA_VIEW, FURNISHED)));
        host.tapText(FURNISHED);
        assertTrue(host.top() instanceof AdDetailListActivity);
        assertTrue(texts().contains(FURNISHED));

        // back on the map a while later, the bottom bar leaves it for the categories
        host.top().onBackPressed();
        // Waits about three seconds of real time, the while the comment above speaks of, before
        // using the bottom bar.
        long later = System.currentTimeMillis() + 3000;
        host.waitFor("a while", () -> System.currentTimeMillis() > later);
        host.tapText("Categorias");
        assertTrue(texts().toString(), texts().containsAll(List.of("Bienes raíces", "Compra y venta")));
    }
}
