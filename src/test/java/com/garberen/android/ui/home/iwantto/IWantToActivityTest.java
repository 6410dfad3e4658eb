package com.garberen.android.ui.home.iwantto;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.garberen.android.ServerTest;
import com.garberen.android.ui.authorizedentrants.NewAuthorizedEntrantActivity;
import com.garberen.android.ui.authorizedentrants.NewVisitorActivity;
import com.garberen.android.ui.home.ActionsInfoActivity;
import com.garberen.android.ui.home.bulletin.CreateCommunityPostActivity;
import com.garberen.android.ui.maintenancerequests.MaintenanceRequestActivity;
import com.garberen.android.ui.payments.ClickPayActivity;
import com.garberen.android.ui.pets.PetListActivity;
import com.garberen.android.ui.reservations.ReservableSpacesActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.niido.niidomd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IWantToActivityTest extends ServerTest {

    @Test
    public void eachActionOpensItsScreenAndTheMenuCloses() throws Exception {
        signIn();
        // Robolectric's package manager resolves no browser by default; registering one for
        // exactly this ACTION_VIEW URL lets the portal action start its intent instead of failing
        // to find a handler.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://payments.example/maple-court")), browser);
        IWantToActivity activity = Robolectric.buildActivity(IWantToActivity.class).setup().get();
        assertEquals("Hi Jordan Rivera", activity.<Toolbar>findViewById(R.id.basicToolbar).getTitle().toString());

        // actions and screens are paired by index, so the two arrays must keep the same length and
        // order.
        int[] actions = {R.id.iWantToActionMaintenanceRequest, R.id.iWantToActionBulletin, R.id.iWantToActionReservation,
                R.id.iWantToActionPayment, R.id.iWantToActionAuthorizedEntrant, R.id.iWantToActionVisitor, R.id.iWantToActionRegisterPet};
        Class<?>[] screens = {MaintenanceRequestActivity.class, CreateCommunityPostActivity.class, ReservableSpacesActivity.class,
                ClickPayActivity.class, NewAuthorizedEntrantActivity.class, NewVisitorActivity.class, PetListActivity.class};
        for (int i = 0; i < actions.length; i++) {
            activity.findViewById(actions[i]).performClick();
            // getNextStartedActivity consumes one intent per click, so each assertion sees only
            // the screen its own click started.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        activity.findViewById(R.id.iWantToActionPaymentsPortal).performClick();
        // The portal action starts a view intent for the building's portal URL, not a screen in
        // the app.
        assertEquals("https://payments.example/maple-court", shadowOf(activity).getNextStartedActivity().getDataString());
        // By the end of the clicks the menu activity is finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyTheActionsOfTheUsersFeaturesAreOfferedAndExplained() throws Exception {
        // The features are removed from the server's user record before signIn so the signed-in
        // user lacks "pets" and "payments_portal".
        JsonArray features = server.find("users", "u1").getAsJsonArray("features");
        features.remove(new JsonPrimitive("pets"));
        features.remove(new JsonPrimitive("payments_portal"));
        signIn();
        IWantToActivity activity = Robolectric.buildActivity(IWantToActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.iWantToActionRegisterPet).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iWantToActionPaymentsPortal).getVisibility());
        // The in-app payment action does not depend on "payments_portal" and stays visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iWantToActionPayment).getVisibility());

        ActionsInfoActivity info = Robolectric.buildActivity(ActionsInfoActivity.class).setup().get();
        // The explanation screen reads the same user, so its payment entry is hidden while
        // marketplace and messaging stay.
        assertEquals(View.GONE, info.findViewById(R.id.action_info_payment).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.action_info_marketplace).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.action_info_message_to_management).getVisibility());
    }
}
