/*
 * Robolectric tests for the messages inbox, a single conversation, and the new-message screen, run
 * as user u1 against the test server's message_threads records. The row helper waits until a list
 * holds an exact item count and has a row at the position, and this is the only wait used for
 * asynchronous loads. thread opens a conversation through it. Tests act through taps, long presses
 * and menu actions, then check the views, the started intent or the server records. actionMode
 * reads the inbox's private action mode by reflection to follow multi-select.
 */
package com.garberen.android.ui.messages;

import android.content.Intent;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garberen.android.Application;
import com.garberen.android.ServerTest;
import com.garberen.android.messagable.MaintenanceRequestMessagable;
import com.garberen.android.model.MaintenanceRequest;
import com.garberen.android.model.MessageThread;
import com.garberen.android.ui.home.messages.MessagesActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.niido.niidomd.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends ServerTest {

    /**
     * Every test starts signed in. The unread count checked below is read from the signed-in user.
     */
    @Before
    public void signInFirst() throws Exception {
        signIn();
    }

    @Test
    public void inboxListsTheThreadsWithTheirUnreadStateAndIcon() throws Exception {
        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        // The inbox holds eight threads for u1. Row 0 is thread m70, as the refresh and swipe
        // tests rely on.
        View row = row(activity, R.id.messageThreadRecycler, 0, 8);

        assertEquals("House rules for 2027", text(row, R.id.messageThreadRowSubjectText));
        assertEquals("Please read the updated house rules.", text(row, R.id.messageThreadLatestMessagePreviewText));
        assertFalse(text(row, R.id.messageThreadRowTimeText).isEmpty());
        assertEquals(View.VISIBLE, row.findViewById(R.id.messageThreadRowUnreadDotImage).getVisibility());
        ImageView icon = row.findViewById(R.id.messageThreadRowIconImage);
        // getCreatedFromResId tells which drawable resource the icon came from. Thread m70 is
        // about a document and shows the file icon.
        assertEquals(R.drawable.ic_file, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Five of the threads are unread for u1, and the current user's count matches that once
        // the inbox has loaded.
        assertEquals(5, Application.getInstance().getCurrentUser().getUnreadMessageCount());
    }

    @Test
    public void aReusedRowShowsNoIconOfItsEarlierThread() throws Exception {
        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.messageThreadRecycler);
        row(activity, R.id.messageThreadRecycler, 0, 8);
        // A hand-made holder is bound first to row 0, which has an icon, and then to row 7, whose
        // thread has none. The second bind must clear the earlier drawable.
        RecyclerView.ViewHolder holder = recycler.getAdapter().createViewHolder(recycler, 0);
        recycler.getAdapter().bindViewHolder(holder, 0);
        recycler.getAdapter().bindViewHolder(holder, 7);
        assertNull(((ImageView) holder.itemView.findViewById(R.id.messageThreadRowIconImage)).getDrawable());
    }

    @Test
    public void aNewMessageInAListedThreadRedrawsItsRowOnRefresh() throws Exception {
        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        row(activity, R.id.messageThreadRecycler, 0, 8);
        // Appends a message straight to m70's server record. refreshThreads must redraw row 0's
        // preview even though the list still holds eight threads.
        JsonObject message = new JsonObject();
        message.addProperty("id", "m71");
        message.addProperty("body", "The pool rules apply from January.");
        message.addProperty("created_at", "2026-12-18T09:00:00.000Z");
        messages("m70").add(message);
        activity.refreshThreads();
        waitFor(() -> text(row(activity, R.id.messageThreadRecycler, 0, 8), R.id.messageThreadLatestMessagePreviewText)
                .equals("The pool rules apply from January."));
    }

    @Test
    public void conversationShowsItsCardAndMessagesAndIsMarkedRead() throws Exception {
        // Thread m40 shows a maintenance request card and then two messages, so it has three rows.
        MessageThreadActivity activity = thread("m40", 3);

        assertEquals("Maple Court Maintenance", ((Toolbar) activity.findViewById(R.id.basicToolbar)).getTitle());
        assertEquals("Kitchen faucet drips", text(row(activity, R.id.messagesRecycler, 0, 3), R.id.messagableMaintenanceRequestSummaryText));
        assertEquals("It is getting worse overnight.", text(row(activity, R.id.messagesRecycler, 1, 3), R.id.messageFromMeText));
        assertEquals("A plumber will come by on Monday morning.", text(row(activity, R.id.messagesRecycler, 2, 3), R.id.messageFromThemText));
        // Opening the thread marks it read on the server by adding u1 to read_by; the request
        // finishes asynchronously.
        waitFor(() -> server.find("message_threads", "m40").getAsJsonArray("read_by").toString().contains("u1"));
    }

    @Test
    public void eachCardOpensWhatTheThreadIsAbout() throws Exception {
        // Thread m70's card has a link that opens the document's file URL through ACTION_VIEW.
        MessageThreadActivity document = thread("m70", 2);
        row(document, R.id.messagesRecycler, 0, 2).findViewById(R.id.messagableDocumentLinkView).performClick();
        Intent view = shadowOf(document).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://maplecourt.example/files/house-rules-2027.pdf", view.getDataString());

        // Each pair is a thread and the class-name prefix of the screen a tap on its card must
        // start. "ui." for m60 checks only that some screen of the app opened.
        String[][] cards = {{"m30", "ui.survey.SurveyActivity"}, {"m10", "ui.home.deals.DealActivity"},
                {"m20", "ui.events.EventsActivity"}, {"m60", "ui."}};
        for (String[] card : cards) {
            MessageThreadActivity activity = thread(card[0], 2);
            row(activity, R.id.messagesRecycler, 0, 2).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The thread id is the assertion message, so a failure names the card.
            assertTrue(card[0], next.getComponent().getClassName().startsWith("com.garberen.android." + card[1]));
        }
    }

    @Test
    public void replyShowsInTheThreadAndAnEmptyOneSendsNothing() throws Exception {
        MessageThreadActivity activity = thread("m1", 3);
        // An empty reply must post nothing. Idling the looper lets any request start before the
        // count, still three, is checked.
        activity.findViewById(R.id.sendButton).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(3, messages("m1").size());

        ((EditText) activity.findViewById(R.id.replyEditText)).setText("Thank you!");
        activity.findViewById(R.id.sendButton).performClick();

        // The reply becomes the fourth row and the fourth stored message, and the reply box is
        // cleared.
        assertEquals("Thank you!", text(row(activity, R.id.messagesRecycler, 3, 4), R.id.messageFromMeText));
        assertEquals("Thank you!", messages("m1").get(3).getAsJsonObject().get("body").getAsString());
        assertEquals("", ((EditText) activity.findViewById(R.id.replyEditText)).getText().toString());
    }

    @Test
    public void firstReplyAboutAMaintenanceRequestStartsItsConversation() throws Exception {
        // Finds request mr3 among the current user's requests. A local thread built from it lets
        // the first reply start its conversation.
        MaintenanceRequest request = null;
        for (MaintenanceRequest r : Application.getInstance().getCurrentUser().getMaintenanceRequests()) {
            if (r.getId().equals("mr3")) request = r;
        }
        MessageThread local = new MessageThread(MaintenanceRequestMessagable.Factory.fromMaintenanceRequest(request));
        local.setCanReply(true);
        MessageThreadActivity activity = Robolectric.buildActivity(MessageThreadActivity.class,
                MessageThreadActivity.Companion.createIntent(Application.getContext(), local)).setup().get();

        ((EditText) activity.findViewById(R.id.replyEditText)).setText("Still noisy at night.");
        activity.findViewById(R.id.sendButton).performClick();

        // Row 0 is the request's card, so the sent reply is row 1.
        assertEquals("Still noisy at night.", text(row(activity, R.id.messagesRecycler, 1, 2), R.id.messageFromMeText));
        // After the send, the server's request record holds the new thread id, and the reply is
        // that thread's first message.
        String threadId = server.find("maintenance_requests", "mr3").get("message_thread_id").getAsString();
        assertEquals("Still noisy at night.", messages(threadId).get(0).getAsJsonObject().get("body").getAsString());
    }

    @Test
    public void aThreadThatCannotBeLoadedOffersARetry() throws Exception {
        // Thread m999 does not exist on the server, so loading fails and a snackbar offers to
        // retry.
        MessageThreadActivity activity = Robolectric.buildActivity(MessageThreadActivity.class,
                MessageThreadActivity.Companion.createIntent(Application.getContext(), "m999")).setup().get();
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("The conversation could not be loaded.", text(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
    }

    @Test
    public void swipeActionsMarkAThreadReadAndArchiveIt() throws Exception {
        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        // On the unread thread m70, this button marks the thread read on the server.
        row(activity, R.id.messageThreadRecycler, 0, 8).findViewById(R.id.messageThreadMarkUnreadButtonContainer).performClick();
        waitFor(() -> server.find("message_threads", "m70").getAsJsonArray("read_by").toString().contains("u1"));

        // Archiving removes m70 from the list. The list drops to seven rows and the next thread
        // moves to row 0.
        row(activity, R.id.messageThreadRecycler, 0, 8).findViewById(R.id.messageThreadDeleteButtonContainer).performClick();
        waitFor(() -> server.find("message_threads", "m70").getAsJsonArray("archived_by").toString().contains("u1"));
        assertEquals("Tell us how we are doing", text(row(activity, R.id.messageThreadRecycler, 0, 7), R.id.messageThreadRowSubjectText));
    }

    @Test
    public void selectedThreadsAreMarkedReadAndArchivedTogether() throws Exception {
        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        // A long press starts multi-select with one thread. Select-all then raises the title count
        // to eight.
        row(activity, R.id.messageThreadRecycler, 0, 8).findViewById(R.id.messageThreadRowCard).performLongClick();
        ActionMode mode = actionMode(activity);
        assertEquals("1", mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.messagesMultiSelectSelectAll, 0);
        assertEquals("8", mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.messagesMultiSelectMarkAsRead, 0);
        // The action mode field is cleared when the bulk action ends. This is awaited before every
        // thread on the server is checked.
        waitFor(() -> actionMode(activity) == null);
        for (JsonElement thread : server.all("message_threads")) {
            assertTrue(thread.getAsJsonObject().getAsJsonArray("read_by").toString().contains("u1"));
        }

        // Row 1 is thread m30. A fresh selection of just that row is archived, which leaves seven
        // rows.
        row(activity, R.id.messageThreadRecycler, 1, 8).findViewById(R.id.messageThreadRowCard).performLongClick();
        actionMode(activity).getMenu().performIdentifierAction(R.id.messagesMultiSelectArchiveAll, 0);
        waitFor(() -> activity.<RecyclerView>findViewById(R.id.messageThreadRecycler).getAdapter().getItemCount() == 7);
        assertTrue(server.find("message_threads", "m30").getAsJsonArray("archived_by").toString().contains("u1"));
    }

    @Test
    public void newMessageGoesToManagementOnceSubjectAndBodyAreFilled() throws Exception {
        NewMessageActivity activity = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        ((EditText) activity.findViewById(R.id.subject_edittext)).setText("Parking");
        // With only a subject filled in, submit stays disabled.
        assertFalse(menu.findItem(R.id.action_submit).isEnabled());

        ((EditText) activity.findViewById(R.id.message_edittext)).setText("May I get a second pass?");
        menu.performIdentifierAction(R.id.action_submit, 0);

        waitFor(activity::isFinishing);
        // The last thread on the server is the one just created.
        JsonObject thread = server.all("message_threads").get(server.all("message_threads").size() - 1).getAsJsonObject();
        assertEquals("Parking", thread.get("subject").getAsString());
        assertEquals("May I get a second pass?", thread.getAsJsonArray("messages").get(0).getAsJsonObject().get("body").getAsString());
        // The intent the screen started is launched, to check that the inbox shows the sent
        // snackbar.
        MessagesActivity inbox = Robolectric.buildActivity(MessagesActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor(() -> inbox.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("Message sent", text(inbox.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
    }

    /**
     * Opens a conversation by id and waits until it shows the expected number of rows.
     */
    private MessageThreadActivity thread(String id, int items) throws Exception {
        MessageThreadActivity activity = Robolectric.buildActivity(MessageThreadActivity.class,
                MessageThreadActivity.Companion.createIntent(Application.getContext(), id)).setup().get();
        row(activity, R.id.messagesRecycler, 0, items);
        return activity;
    }

    private com.google.gson.JsonArray messages(String threadId) {
        return server.find("message_threads", threadId).getAsJsonArray("messages");
    }

    /** The row at that position once the list holds that many items. */
    private static View row(android.app.Activity activity, int recyclerId, int position, int count) throws Exception {
        RecyclerView recycler = activity.findViewById(recyclerId);
        // The exact count shows loading has finished, and the non-null holder shows the row is
        // laid out. Both are needed before the row can be read.
        waitFor(() -> recycler.getAdapter().getItemCount() == count && recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static ActionMode actionMode(MessagesActivity activity) throws Exception {
        // actionMode is a private field of MessagesActivity, so it is read by reflection. The
        // tests treat null as multi-select having ended.
        Field field = MessagesActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(activity);
    }
}
