/*
 * Drives the move-in report screens in Robolectric against report mir1 on the test server.
 * openReport fetches the report through the API and starts either the first room or the summary,
 * then tap, tapAndOpen and row move through the flow by clicking views and reading the intent each
 * screen starts. Most assertions read the server's stored JSON through rooms, room and item, so
 * they check what the screens sent rather than only what they show. installCamera and takePhoto
 * act as a camera app that writes a small JPEG to the requested output and returns RESULT_OK, and
 * sign draws a stroke on the signature pad; these three are public static, and the pets tests call
 * them too.
 */
package com.garberen.android.ui.moveinreport;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.garberen.android.Application;
import com.garberen.android.ServerTest;
import com.garberen.android.api.moveinreport.MoveInReportApi;
import com.garberen.android.ui.moveinreport.summary.MoveInReportSummaryActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.niido.niidomd.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The move-in report from the My Unit card on: the rooms one by one, photos, the summary and the
 * signature, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class MoveInReportTest extends ServerTest {

    @Before
    public void signInFirst() throws Exception {
        signIn();
    }

    @Test
    public void goingThroughTheRoomsStoresEachStepAndEndsAtTheSummary() throws Exception {
        Activity kitchen = openReport(false);
        // List positions are one ahead of item indexes: position 2 here is checked below as item
        // index 1 of room1, and position 1 (walls) is item 0 in the other tests.
        View cabinets = row(kitchen, 2);
        // Clicking the name marks the item as having an issue, which is what makes the issue text
        // field usable and has_issue true on save.
        cabinets.findViewById(R.id.moveInReportItemNameLayout).performClick();
        ((EditText) cabinets.findViewById(R.id.moveInReportItemIssueText)).setText("Door is scratched");

        // Next saves the room and starts the next one; tapAndOpen waits for that intent and builds
        // the bedroom screen from it.
        Activity bedroom = tapAndOpen(kitchen, R.id.nextRoomButton);
        JsonObject item = item("room1", 1);
        assertTrue(item.get("has_issue").getAsBoolean());
        assertEquals("Door is scratched", item.get("issue_text").getAsString());
        assertTrue(room("room1").get("completed").getAsBoolean());
        // The completed flag is checked in the locally saved profile as well as on the server, so
        // both copies are updated by the save.
        assertTrue(Application.getInstance().getSavedProfile().getMoveInReportRooms().get(0).getCompleted());
        assertEquals("Bedroom 1", ((Toolbar) bedroom.findViewById(R.id.toolbar)).getTitle());

        Activity secondBedroom = tapAndOpen(bedroom, R.id.duplicateRoomButton);
        assertEquals("Bedroom 2", ((Toolbar) secondBedroom.findViewById(R.id.toolbar)).getTitle());
        // Duplicating adds a fourth room on the server; the balcony keeps its id room3, which is
        // why it is checked as skipped further down.
        assertEquals(4, rooms().size());

        Activity balcony = tapAndOpen(secondBedroom, R.id.nextRoomButton);
        // Skipping the last room starts the summary instead of another room, so the intent is only
        // inspected and not built.
        Intent summary = tap(balcony, R.id.skipRoomButton);
        assertEquals(MoveInReportSummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertTrue(room("room3").get("skipped").getAsBoolean());
    }

    @Test
    public void saveAndQuitSavesTheRoomAndLeavesWithoutOpeningTheNext() throws Exception {
        Activity kitchen = openReport(false);
        View walls = row(kitchen, 1);
        walls.findViewById(R.id.moveInReportItemNameLayout).performClick();
        ((EditText) walls.findViewById(R.id.moveInReportItemIssueText)).setText("Crack by the window");

        ((Toolbar) kitchen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save_and_quit, 0);
        // The save is not finished when the menu action returns, so the test polls until the
        // screen finishes before reading the server.
        waitFor(kitchen::isFinishing);

        // A null next intent shows that save and quit leaves without opening another room, unlike
        // Next.
        assertNull(shadowOf(kitchen).getNextStartedActivity());
        assertEquals("Crack by the window", item("room1", 0).get("issue_text").getAsString());
        // The item text is stored but the room stays not completed, which separates save and quit
        // from Next.
        assertFalse(room("room1").get("completed").getAsBoolean());
    }

    @Test
    public void turningNoProblemsOnClearsTheIssueTextOnScreenAndInTheRoom() throws Exception {
        Activity kitchen = openReport(false);
        View walls = row(kitchen, 1);
        walls.findViewById(R.id.moveInReportItemNameLayout).performClick();
        EditText issue = walls.findViewById(R.id.moveInReportItemIssueText);
        issue.setText("Crack by the window");
        // The second click turns the issue off and clears the text; the third turns it back on, so
        // the room is sent with has_issue true and an empty issue_text.
        walls.findViewById(R.id.moveInReportItemNameLayout).performClick();
        walls.findViewById(R.id.moveInReportItemNameLayout).performClick();
        assertEquals("", issue.getText().toString());

        tap(kitchen, R.id.nextRoomButton);
        assertTrue(item("room1", 0).get("has_issue").getAsBoolean());
        assertEquals("", item("room1", 0).get("issue_text").getAsString());
    }

    @Test
    public void aRoomThatCannotBeSavedStaysOpenWithAToast() throws Exception {
        Activity kitchen = openReport(false);
        // With the server stopped, the save on Next fails, and the screen must report it and stay
        // open.
        server.stop();

        kitchen.findViewById(R.id.nextRoomButton).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Could not reach the server. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(kitchen.isFinishing());
    }

    @Test
    public void aPhotoIsTakenUploadedAndRemoved() throws Exception {
        installCamera();
        Activity kitchen = openReport(false);
        GridView photos = row(kitchen, 1).findViewById(R.id.moveInReportItemImageGridView);

        // Before any photo the grid holds one tile, and clicking it launches the camera intent
        // that takePhoto answers.
        photos.getChildAt(0).performClick();
        takePhoto(kitchen);
        waitFor(() -> item("room1", 0).getAsJsonArray("attachments").size() == 1);
        waitFor(() -> "Photo added".equals(ShadowToast.getTextOfLatestToast()));

        // The row is looked up again after the upload so the count comes from the view the list
        // now holds at position 1.
        photos = row(kitchen, 1).findViewById(R.id.moveInReportItemImageGridView);
        // Two entries: the new photo plus the add tile, with the photo at index 0, which the item
        // click below opens for deletion.
        assertEquals(2, photos.getAdapter().getCount());
        // Clicking the photo asks for confirmation; the positive button deletes it on the server
        // and from the grid, leaving only the add tile.
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Photo deleted".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(0, item("room1", 0).getAsJsonArray("attachments").size());
        assertEquals(1, row(kitchen, 1).<GridView>findViewById(R.id.moveInReportItemImageGridView).getAdapter().getCount());
    }

    @Test
    public void aPhotoTakenAcrossARecreationOrJustBeforeLeavingIsStillUploaded() throws Exception {
        installCamera();
        // A second controller is built from the first room screen's intent so the test can
        // recreate, pause, stop and destroy it.
        ActivityController<MoveInReportRoomActivity> kitchen = Robolectric.buildActivity(MoveInReportRoomActivity.class, openReport(false).getIntent()).setup();
        row(kitchen.get(), 1).<GridView>findViewById(R.id.moveInReportItemImageGridView).getChildAt(0).performClick();
        // Recreating between the camera launch and its result checks that the pending photo
        // survives into the new instance that receives the result.
        kitchen.recreate();
        takePhoto(kitchen.get());
        waitFor(() -> item("room1", 0).getAsJsonArray("attachments").size() == 1);

        CountDownLatch uploadsBefore = new CountDownLatch(1);
        // This task holds AsyncTask's serial executor until the latch opens, so the second upload
        // cannot start until after the screen is destroyed.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { uploadsBefore.await(); } catch (InterruptedException e) { } });
        // With one photo in the grid, the add tile has moved to index 1.
        row(kitchen.get(), 1).<GridView>findViewById(R.id.moveInReportItemImageGridView).getChildAt(1).performClick();
        takePhoto(kitchen.get());
        kitchen.pause().stop().destroy();
        // Releasing the latch lets the queued upload run only after destroy, which is the case the
        // test covers.
        uploadsBefore.countDown();
        waitFor(() -> item("room1", 0).getAsJsonArray("attachments").size() == 2);
        // Once both uploads are done, the move_in_report folder under the app's files directory
        // must be empty, so each temporary photo file is deleted after its upload.
        waitFor(() -> new File(kitchen.get().getFilesDir(), "move_in_report").list().length == 0);
    }

    @Test
    @Config(qualifiers = "w400dp-h500dp")
    public void scrollingToRowsWithAnIssueOpensNoKeyboard() throws Exception {
        // The server's room is changed before openReport fetches it: twelve copies of item 0 get
        // ids extra0 to extra11, and those with i from 3 to 11 (nine rows) have an issue.
        JsonArray items = room("room1").getAsJsonArray("move_in_report_items");
        for (int i = 0; i < 12; i++) {
            JsonObject item = items.get(0).getAsJsonObject().deepCopy();
            item.addProperty("id", "extra" + i);
            item.addProperty("has_issue", i > 2);
            items.add(item);
        }
        RecyclerView recycler = openReport(false).findViewById(R.id.roomItemsRecycler);
        // Ten scrolls of 300 pixels on the 500dp-high screen bring the added rows, including the
        // ones with an issue, into view one by one.
        for (int i = 0; i < 10; i++) {
            recycler.scrollBy(0, 300);
            waitFor(() -> true);
        }

        assertFalse(shadowOf((InputMethodManager) recycler.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }

    @Test
    public void theSummaryShowsTheRoomsAndATappedRoomIsEditedAndSaved() throws Exception {
        // Kitchen is completed with its second item (Cabinets) flagged and the balcony skipped;
        // the bedroom is left untouched for the tap test below.
        room("room1").addProperty("completed", true);
        item("room1", 1).addProperty("has_issue", true);
        room("room3").addProperty("skipped", true);
        Activity summary = openReport(true);

        // Summary rows are header at 0, the three rooms at 1 to 3, then the finish row that
        // openSignature reaches with -1.
        View kitchen = row(summary, 1);
        assertEquals("Kitchen", text(kitchen, R.id.roomName));
        assertEquals("Cabinets", text(kitchen, R.id.roomItemsNames));
        assertEquals(View.VISIBLE, kitchen.findViewById(R.id.roomCompleteIndicator).getVisibility());
        assertEquals("Balcony (skipped)", text(row(summary, 3), R.id.roomName));
        // The bedroom has no item with an issue, so its item list is hidden.
        assertEquals(View.GONE, row(summary, 2).findViewById(R.id.roomItemsLayout).getVisibility());

        Activity bedroom = tapAndOpen(summary, row(summary, 2));
        // A room opened from the summary hides Next; it is saved with its own button and returns
        // to the summary.
        assertEquals(View.GONE, bedroom.findViewById(R.id.nextRoomButton).getVisibility());
        bedroom.findViewById(R.id.saveRoomButton).performClick();
        waitFor(bedroom::isFinishing);

        // Saving this way starts no other screen, yet the room is marked completed on the server.
        assertNull(shadowOf(bedroom).getNextStartedActivity());
        assertTrue(room("room2").get("completed").getAsBoolean());
    }

    @Test
    public void signingFinalizesTheReportOnceSignedAndAgreed() throws Exception {
        // Every room is completed first, so the only open conditions for finalizing are the
        // agreement box and the signature.
        for (JsonObject room : rooms()) room.addProperty("completed", true);
        Activity summary = openReport(true);
        View submit = openSignature(summary);

        summary.findViewById(R.id.checkboxAgree).performClick();
        // Submit stays disabled with only the box ticked; it needs the signature too, and
        // unticking the box disables it again.
        assertFalse(submit.isEnabled());
        sign(summary);
        assertTrue(submit.isEnabled());
        summary.findViewById(R.id.checkboxAgree).performClick();
        assertFalse(submit.isEnabled());
        summary.findViewById(R.id.checkboxAgree).performClick();

        // With both in place, submit finalizes the report: the summary finishes, a toast shows,
        // the signature dialog is dismissed and finalized_at is set.
        submit.performClick();
        waitFor(summary::isFinishing);

        assertEquals("Move In checklist signed successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
        assertNotNull(server.find("move_in_reports", "mir1").get("finalized_at"));
    }

    @Test
    public void aReportWithAnUnfinishedRoomIsNotFinalized() throws Exception {
        // Rooms keep the server's unfinished state here, so submitting closes the signature dialog
        // but leaves the report unfinalized and the summary open.
        Activity summary = openReport(true);
        View submit = openSignature(summary);
        summary.findViewById(R.id.checkboxAgree).performClick();
        sign(summary);

        submit.performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        assertFalse(summary.isFinishing());
        assertNull(server.find("move_in_reports", "mir1").get("finalized_at"));
    }

    /** What HomeActivity does: fetches the report, stores it and opens the summary or the first room. */
    private Activity openReport(boolean started) throws Exception {
        // The report is fetched synchronously on the test thread, and execute().body() is
        // dereferenced at once, so a failed call surfaces as an exception here.
        MoveInReportApi.MoveInReportResponse response =
                MoveInReportApi.Companion.getApi().getMoveInReport("mir1").execute().body();
        Application.getInstance().setMoveInReport(response.getMoveInReport());
        // started picks the summary screen; otherwise the first room screen opens.
        Intent intent = started ? MoveInReportSummaryActivity.Companion.createIntent(Application.getContext())
                : MoveInReportRoomActivity.Companion.createIntent(Application.getContext());
        return start(intent);
    }

    private static Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent tap(Activity activity, int buttonId) throws Exception {
        activity.findViewById(buttonId).performClick();
        // A one-element array lets the lambda keep the intent it polled, since
        // getNextStartedActivity removes it from the queue and a second call would miss it.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static Activity tapAndOpen(Activity activity, int buttonId) throws Exception {
        return start(tap(activity, buttonId));
    }

    private static Activity tapAndOpen(Activity activity, View view) throws Exception {
        // Unlike the button variant this reads the started intent right after the click without
        // polling; a null there throws inside start.
        view.performClick();
        return start(shadowOf(activity).getNextStartedActivity());
    }

    /** The row at that position of the screen's list (0 is the top row, -1 the last). */
    private static View row(Activity activity, int position) throws Exception {
        waitFor(() -> true);
        // The summary lists rooms and the room screen lists items, so the recycler is chosen by
        // screen type.
        RecyclerView recycler = activity.findViewById(activity instanceof MoveInReportSummaryActivity ? R.id.roomsRecycler : R.id.roomItemsRecycler);
        // Negative positions count from the end: with five entries, -1 gives 4. A position with no
        // laid-out view holder gives null here and fails on itemView.
        return recycler.findViewHolderForAdapterPosition(position < 0 ? recycler.getAdapter().getItemCount() + position : position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View openSignature(Activity summary) throws Exception {
        // The finish row sits last in the summary, and its button brings up the signature form
        // that contains the submit button.
        row(summary, -1).findViewById(R.id.finishReport).performClick();
        waitFor(() -> summary.findViewById(R.id.submitSignature) != null);
        assertEquals("I confirm this report shows the condition of my unit when I moved in.",
                ((TextView) summary.findViewById(R.id.legalText)).getText().toString().trim());
        return summary.findViewById(R.id.submitSignature);
    }

    /** Draws a stroke on the signature pad, as a finger would. */
    public static void sign(Activity activity) throws Exception {
        View pad = activity.findViewById(R.id.signaturePad);
        // All events share one down time; the stroke starts at (20, 20) and ten moves of 15 by 5
        // pixels, 20 ms apart, reach (170, 70) by 200 ms, where it lifts at 240 ms.
        long time = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, 20 + i * 15, 20 + i * 5, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 240, MotionEvent.ACTION_UP, 170, 70, 0));
        waitFor(() -> true);
    }

    /**
     * A camera app to take photos with, and the camera permission granted. FileProvider keeps the
     * directories of the first test's app in a static cache, while each test's app has its own.
     */
    public static void installCamera() throws Exception {
        // sCache is private, so reflection clears it; the next lookup then reads the directories
        // of this test's app.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // An activity registered for ACTION_IMAGE_CAPTURE lets the screens find a camera app to
        // launch.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(Application.getInstance().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(Application.getInstance()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The camera app writes a photo where it was asked to and returns. */
    public static void takePhoto(Activity activity) throws Exception {
        // The capture intent is the one the screen started for a result, and its EXTRA_OUTPUT URI
        // names where the photo must go.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The URI path starts with /files/, and the rest is a path under the app's files
        // directory, so /files/move_in_report/a.jpg becomes filesDir/move_in_report/a.jpg.
        File file = new File(activity.getFilesDir(), uri.getPath().substring("/files/".length()));
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // The result carries no data intent; the screen must read the photo from the output file
        // it chose.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    private java.util.List<JsonObject> rooms() {
        java.util.List<JsonObject> rooms = new java.util.ArrayList<>();
        // The objects returned are the server's stored JSON, which the tests read after saves and
        // change with addProperty before openReport.
        server.find("move_in_reports", "mir1").getAsJsonArray("move_in_report_rooms").forEach(r -> rooms.add(r.getAsJsonObject()));
        return rooms;
    }

    private JsonObject room(String id) {
        // A missing id throws NoSuchElementException from get.
        return rooms().stream().filter(r -> r.get("id").getAsString().equals(id)).findFirst().get();
    }

    private JsonObject item(String roomId, int index) {
        // index counts from 0 in the room's move_in_report_items array.
        return room(roomId).getAsJsonArray("move_in_report_items").get(index).getAsJsonObject();
    }
}
