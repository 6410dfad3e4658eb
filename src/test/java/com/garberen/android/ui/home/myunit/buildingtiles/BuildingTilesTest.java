/*
 * Robolectric tests for the building tiles on the My Unit home screen, the list screen a list tile
 * opens, and the page screen that shows one tile item. Each test starts real activities against
 * the ServerTest server and finds out what a tap did by reading the intent it started from the
 * activity's shadow. The open helper binds a fresh view holder by hand and clicks it. The item and
 * tapItem helpers instead wait for a row the RecyclerView has laid out itself. assertPage sets the
 * extra keys that every tile page intent is expected to carry.
 */
package com.garberen.android.ui.home.myunit.buildingtiles;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.SubMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.garberen.android.Application;
import com.garberen.android.ServerTest;
import com.garberen.android.model.BuildingTile;
import com.garberen.android.ui.airbnb.AirbnbActivity;
import com.garberen.android.ui.events.EventsActivity;
import com.garberen.android.ui.home.myunit.HomeActivity;
import com.google.gson.JsonArray;
import com.niido.niidomd.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuildingTilesTest extends ServerTest {

    /**
     * Runs before each test, so every test starts signed in. Tests that edit the server data call
     * signIn again after the edit.
     */
    @Before
    public void signInFirst() throws Exception {
        signIn();
    }

    @Test
    public void eachTileOnMyUnitOpensTheScreenOfItsType() throws Exception {
        // setup() takes the activity through create, start and resume, so its views and tile
        // adapter exist before any lookup.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView tiles = home.findViewById(R.id.buildingTilesRecycler);

        // Positions follow the tile order in building b1's server data: 0 is an html page, 1 a
        // list, 2 events, 3 a "lyft" page, 4 Airbnb, 5 an external link.
        Intent list = open(home, tiles, 1);
        assertEquals(TileItemsActivity.class.getName(), list.getComponent().getClassName());
        // The list screen receives the whole tile as a serializable extra, not only an id, so its
        // title can be read back here.
        assertEquals("Resident guide", ((BuildingTile) list.getSerializableExtra("com.garberen.android.extras.building_tile")).getTitle());
        assertPage(open(home, tiles, 0), "html", "<h2>Pool</h2><p>Open 6 am to 10 pm every day. No lifeguard on duty.</p>");
        Intent events = open(home, tiles, 2);
        assertEquals(EventsActivity.class.getName(), events.getComponent().getClassName());
        // The events tile passes its calendar id under an "md.extras" key, not under the
        // "com.garberen.android.extras" prefix the tile extras use.
        assertEquals("ec1", events.getStringExtra("md.extras.event_calendar_id"));
        assertPage(open(home, tiles, 3), "lyft", "https://rides.example/maple-court");
        assertEquals(AirbnbActivity.class.getName(), open(home, tiles, 4).getComponent().getClassName());
        // A link tile starts no screen of the app; it fires ACTION_VIEW with the URL as data for
        // whatever app handles it.
        Intent browser = open(home, tiles, 5);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://maplecourt.example", browser.getDataString());
    }

    @Test
    public void aSingleTileGetsTheBigCardAndTheDrawerListsTheTiles() throws Exception {
        // server.find returns the stored JSON record itself, so removing entries edits the
        // server's data in place. Removing index 1 until one entry is left keeps only the first
        // tile.
        JsonArray buildingTiles = server.find("buildings", "b1").getAsJsonArray("building_tiles");
        while (buildingTiles.size() > 1) buildingTiles.remove(1);
        // Signs in again after the edit. The home screen built next is expected to show the
        // one-tile layout for the trimmed list.
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.singleBuildingTileView).getVisibility());
        assertEquals("Pool hours", ((TextView) home.findViewById(R.id.singleBuildingTileTitle)).getText().toString());
        home.findViewById(R.id.singleBuildingTileView).performClick();
        // The expected content is read back from the trimmed JSON, so the check holds for whatever
        // the first tile carries.
        assertPage(shadowOf(home).getNextStartedActivity(), "html", buildingTiles.get(0).getAsJsonObject().get("content").getAsString());

        // The drawer's building submenu lists the same tiles, so here it must hold exactly the one
        // left.
        SubMenu drawerTiles = home.<NavigationView>findViewById(R.id.navDrawerNavigationView)
                .getMenu().findItem(R.id.navDrawerBuilding).getSubMenu();
        assertEquals(1, drawerTiles.size());
        assertEquals("Pool hours", drawerTiles.getItem(0).getTitle().toString());
    }

    @Test
    public void aListTileOpensItsItemsByType() throws Exception {
        // Index 1 of the signed-in building's tiles is the "Resident guide" list tile that the
        // first test opens.
        BuildingTile guide = Application.getInstance().getCurrentBuilding().getBuildingTiles().get(1);
        TileItemsActivity activity = Robolectric.buildActivity(TileItemsActivity.class,
                TileItemsActivity.Companion.newIntent(RuntimeEnvironment.getApplication(), guide)).setup().get();
        assertEquals("Resident guide", activity.getTitle().toString());

        // Item kinds by position: 0 opens an html page, 1 a web link, 2 a file URL, and 3 is an
        // inline entry that shows its text in the row itself.
        assertPage(tapItem(activity, 0), "html", "<p>Bag all trash. Recycling goes in the blue bins in the basement.</p>");
        Intent web = tapItem(activity, 1);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://maplecourt.example/neighborhood", web.getDataString());
        assertEquals("https://maplecourt.example/files/move-out.pdf", tapItem(activity, 2).getDataString());

        // The inline row hides its arrow with INVISIBLE, so the arrow keeps its space, and a tap
        // starts nothing, which makes tapItem return null.
        View inline = item(activity, 3);
        assertEquals("Lobby, phone 555-010-0100", ((TextView) inline.findViewById(R.id.tile_item_subtitle)).getText().toString());
        assertEquals(View.INVISIBLE, inline.findViewById(R.id.tile_item_row_arrow).getVisibility());
        assertNull(tapItem(activity, 3));
    }

    @Test
    public void aReusedRowShowsInlineContentAndATapWithoutAPositionDoesNothing() throws Exception {
        // Blanks the first item's subtitle on the server. The row bound to item 0 then hides its
        // subtitle, which sets up the reuse check below.
        server.find("buildings", "b1").getAsJsonArray("building_tiles").get(1).getAsJsonObject()
                .getAsJsonArray("tile_items").get(0).getAsJsonObject().addProperty("subtitle", "");
        signIn();
        BuildingTile guide = Application.getInstance().getCurrentBuilding().getBuildingTiles().get(1);
        TileItemsActivity activity = Robolectric.buildActivity(TileItemsActivity.class,
                TileItemsActivity.Companion.newIntent(RuntimeEnvironment.getApplication(), guide)).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.tileItemsRecycler);
        // A hand-made holder is bound first to item 0, with its empty subtitle, and then to inline
        // item 3. This copies a RecyclerView reusing a row.
        RecyclerView.ViewHolder holder = recycler.getAdapter().createViewHolder(recycler, 0);
        recycler.getAdapter().bindViewHolder(holder, 0);
        recycler.getAdapter().bindViewHolder(holder, 3);
        // The rebind must make the subtitle visible again. If the view were left hidden by the
        // earlier bind, this check would fail.
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.tile_item_subtitle).getVisibility());
        // The holder was never attached to the RecyclerView, so it has no adapter position. The
        // click handler must start nothing for it.
        holder.itemView.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aTilePageShowsHtmlOrLoadsItsWebPageWhichOpensElsewhereOnRequest() throws Exception {
        // The HTML holds quotes, '#' and '%', which need escaping in a data URL. The check below
        // shows the text reaches loadDataWithBaseURL unchanged.
        String html = "<p style=\"color:#06c\">Pool 100% open</p>";
        TileItemActivity page = Robolectric.buildActivity(TileItemActivity.class,
                TileItemActivity.newIntent(RuntimeEnvironment.getApplication(), "html", html, "Pool hours")).setup().get();
        assertEquals(html, shadowOf((WebView) page.findViewById(R.id.tileItemWebView)).getLastLoadDataWithBaseURL().data);
        assertEquals("Pool hours", page.getTitle().toString());

        TileItemActivity web = Robolectric.buildActivity(TileItemActivity.class,
                TileItemActivity.newIntent(RuntimeEnvironment.getApplication(), "web", "maplecourt.example/news", "News")).setup().get();
        assertEquals("http://maplecourt.example/news", shadowOf((WebView) web.findViewById(R.id.tileItemWebView)).getLastLoadedUrl());
        // The open-with menu action hands the same prefixed URL to another app through a started
        // intent.
        web.onOptionsItemSelected(new RoboMenuItem(R.id.action_open_with));
        assertEquals("http://maplecourt.example/news", shadowOf(web).getNextStartedActivity().getDataString());

        // The intent carries no type or content extras. create() alone is enough for the screen to
        // begin finishing itself.
        TileItemActivity broken = Robolectric.buildActivity(TileItemActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TileItemActivity.class)).create().get();
        assertTrue(broken.isFinishing());
    }

    /** A tap on the tile at that position of My Unit's tile list; the screen it started. */
    private static Intent open(HomeActivity home, RecyclerView tiles, int position) {
        // Binds a freshly created holder at the position and clicks it, so no layout pass or wait
        // is needed. getNextStartedActivity consumes the started intent, so each call sees its own
        // tap.
        RecyclerView.Adapter adapter = tiles.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(tiles, 0);
        adapter.bindViewHolder(holder, position);
        holder.itemView.performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Every tile page opens TileItemActivity. Its kind ("html", "lyft", …) goes in the type extra
     * and its body or URL in the content extra.
     */
    private static void assertPage(Intent intent, String type, String content) {
        assertEquals(TileItemActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getStringExtra("com.garberen.android.extras.tile_item.type"));
        assertEquals(content, intent.getStringExtra("com.garberen.android.extras.tile_item.content"));
    }

    private static View item(TileItemsActivity activity, int position) throws Exception {
        RecyclerView recycler = activity.findViewById(R.id.tileItemsRecycler);
        // Waits until the RecyclerView has a row laid out for that position. Unlike open, this
        // works on the real attached row.
        waitFor(() -> recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Intent tapItem(TileItemsActivity activity, int position) throws Exception {
        // Returns null when the tap started no activity, as for inline items.
        item(activity, position).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }
}
