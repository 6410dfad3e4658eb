/*
 * Exercises the community bulletin board against the test server, with a session started before
 * each test. It covers both tabs, pull to refresh, posting with a photo, a refused post, deleting,
 * replying and the full-screen photo. Most checks read list rows through row(), which waits until
 * the RecyclerView adapter holds an exact item count and the asked position has a bound view
 * holder. The expected counts therefore follow the server's seeded data, and tests that change
 * rows before opening the activity make the first load see the change.
 */
package com.garberen.android.ui.home.bulletin;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garberen.android.ServerTest;
import com.garberen.android.model.MessageThread;
import com.garberen.android.ui.messages.MessageThreadActivity;
import com.google.gson.JsonObject;
import com.niido.niidomd.R;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static apistandin.ApiServerKt.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BulletinTest extends ServerTest {

    @Before
    public void signInFirst() throws Exception {
        // Runs before each test, so every screen opens with a signed-in user.
        signIn();
    }

    @Test
    public void tabsListMyPostsAndAllPostsAndPullToRefreshSkipsTheCache() throws Exception {
        BulletinActivity activity = Robolectric.buildActivity(BulletinActivity.class).setup().get();
        // The first tab lists the user's own posts: one row, whose options button is visible.
        View mine = row(activity, 0, 1);
        assertEquals("Jordan R.", text(mine, R.id.communityPostFrom));
        assertEquals("Running buddy wanted", text(mine, R.id.communityPostSubject));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.communityPostOptionsButton).getVisibility());

        TabLayout tabs = activity.findViewById(R.id.navDrawerTabLayout);
        // The second tab lists all posts: three rows, with Reply on a post by someone else.
        tabs.getTabAt(1).select();
        View newest = row(activity, 0, 3);
        assertEquals("Found: keys in the lobby", text(newest, R.id.communityPostSubject));
        assertEquals("Reply", text(newest, R.id.communityPostReplyButton));

        // A post added after the first load can appear only if the refresh asks the server again;
        // the count rising from 3 to 4 with the new subject at row 0 shows the cache was skipped.
        server.insert("community_posts", obj(new kotlin.Pair<>("user_id", "u2"), new kotlin.Pair<>("subject", "Free couch"),
                new kotlin.Pair<>("description", "Pick it up in 7A."), new kotlin.Pair<>("created_at", "2026-12-19T10:00:00.000Z")));
        // The listener is called directly because no swipe gesture is simulated.
        refreshListener(activity).onRefresh();
        assertEquals("Free couch", text(row(activity, 0, 4), R.id.communityPostSubject));
    }

    @Test
    public void anEmptyTabShowsItsEmptyText() throws Exception {
        // Archiving cp1 before the board opens leaves the user's tab with no posts.
        server.find("community_posts", "cp1").addProperty("archived", true);
        BulletinActivity activity = Robolectric.buildActivity(BulletinActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.bulletinNoPostsLayout).getVisibility() == View.VISIBLE);
        assertEquals("You haven't posted anything yet.", text(activity.getWindow().getDecorView(), R.id.bulletinNoPostsText));
    }

    @Test
    public void postIsSentOnceSubjectAndTextAreFilledAndThenListed() throws Exception {
        // Opens the board once and waits for its single post before the new post is written.
        row(Robolectric.buildActivity(BulletinActivity.class).setup().get(), 0, 1);
        CreateCommunityPostActivity activity = Robolectric.buildActivity(CreateCommunityPostActivity.class).setup().get();
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        ((EditText) activity.findViewById(R.id.post_subject_edittext)).setText("Book swap");
        // With only the subject filled, the post action stays disabled.
        assertFalse(menu.findItem(R.id.action_post).isEnabled());

        ((EditText) activity.findViewById(R.id.post_description_edittext)).setText("Leave a book, take a book, lobby shelf.");
        // The granted permissions let the add-photo click open the source chooser, whose item 1
        // starts a picker activity.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.add_photo_view).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Uri photo = Uri.parse("content://photos/shelf.jpg");
        // The picked Uri is backed by three registered bytes so the screen can read it, and the
        // result is delivered as if the picker had returned it.
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));
        menu.performIdentifierAction(R.id.action_post, 0);
        waitFor(activity::isFinishing);

        // The new post is taken as the last element of the server's list.
        JsonObject post = server.all("community_posts").get(server.all("community_posts").size() - 1).getAsJsonObject();
        assertEquals("Book swap", post.get("subject").getAsString());
        // A photo_url starting with the server base URL shows that the bytes were uploaded rather
        // than kept as the local content Uri.
        assertTrue(post.get("photo_url").getAsString().startsWith(server.getBaseUrl()));
        // The board is opened with the Intent the post screen started, and the confirmation
        // snackbar appears on that board.
        BulletinActivity board = Robolectric.buildActivity(BulletinActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Book swap", text(row(board, 0, 2), R.id.communityPostSubject));
        waitFor(() -> board.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("Your post is up", text(board.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
    }

    @Test
    public void aPostTheServerRefusesSaysWhyAndCanBeSentAgain() throws Exception {
        CreateCommunityPostActivity activity = Robolectric.buildActivity(CreateCommunityPostActivity.class).setup().get();
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        ((EditText) activity.findViewById(R.id.post_subject_edittext)).setText("Book swap");
        ((EditText) activity.findViewById(R.id.post_description_edittext)).setText("   ");
        // A description of only spaces still lets the action run; the message shown is the
        // refusal, and the action is enabled again so the user can retry.
        menu.performIdentifierAction(R.id.action_post, 0);

        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("Please enter a description.", text(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
        assertTrue(menu.findItem(R.id.action_post).isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deletingMyPostRemovesItFromTheListAndTheServer() throws Exception {
        BulletinActivity activity = Robolectric.buildActivity(BulletinActivity.class).setup().get();
        // The options button on the user's own post opens a confirm dialog, and its positive
        // button deletes.
        row(activity, 0, 1).findViewById(R.id.communityPostOptionsButton).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // Deleting sets archived on the server row instead of removing it; the list then drops to
        // zero items and a toast confirms.
        waitFor(() -> server.find("community_posts", "cp1").get("archived").getAsBoolean());
        waitFor(() -> activity.<RecyclerView>findViewById(R.id.bulletinRecycler).getAdapter().getItemCount() == 0);
        assertEquals("Post deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyStartsAConversationAndConversationOpensTheExistingOne() throws Exception {
        BulletinActivity activity = Robolectric.buildActivity(BulletinActivity.class).setup().get();
        activity.<TabLayout>findViewById(R.id.navDrawerTabLayout).getTabAt(1).select();
        // Reply on cp3 starts the conversation screen with a MessageThread bound to that post.
        row(activity, 0, 3).findViewById(R.id.communityPostReplyButton).performClick();
        Intent reply = shadowOf(activity).getNextStartedActivity();
        MessageThread thread = (MessageThread) reply.getSerializableExtra("messageThread");
        assertEquals("cp3", thread.getMessagable().getMessagableId());
        MessageThreadActivity conversation = Robolectric.buildActivity(MessageThreadActivity.class, reply).setup().get();
        ((EditText) conversation.findViewById(R.id.replyEditText)).setText("They are mine, thanks!");
        conversation.findViewById(R.id.sendButton).performClick();
        // Waits until the sent text shows up in the server's stored threads.
        waitFor(() -> server.all("message_threads").toString().contains("They are mine, thanks!"));

        // This row's post already has a thread, so its button reads Conversation and opens that
        // thread, main message m50.
        View bike = row(activity, 1, 3);
        assertEquals("Conversation", text(bike, R.id.communityPostReplyButton));
        bike.findViewById(R.id.communityPostReplyButton).performClick();
        assertEquals("m50", ((MessageThread) shadowOf(activity).getNextStartedActivity().getSerializableExtra("messageThread")).getMainMessageId());
    }

    @Test
    public void aPostsPhotoOpensFullScreenAndATapClosesIt() throws Exception {
        // storeUpload returns a URL for three stored bytes, set as cp1's photo before the board
        // loads.
        server.find("community_posts", "cp1").addProperty("photo_url", server.storeUpload(new byte[] {1, 2, 3}, "image/png"));
        BulletinActivity activity = Robolectric.buildActivity(BulletinActivity.class).setup().get();
        row(activity, 0, 1).findViewById(R.id.communityPostImage).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A tap on the full-screen photo dismisses the dialog.
        dialog.findViewById(R.id.fullscreenPhoto).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aPostWithoutAPhotoShowsNoImage() throws Exception {
        BulletinActivity activity = Robolectric.buildActivity(BulletinActivity.class).setup().get();
        // Without a photo_url the image view is GONE, not just left empty.
        assertEquals(View.GONE, row(activity, 0, 1).findViewById(R.id.communityPostImage).getVisibility());
    }

    private static View row(BulletinActivity activity, int position, int count) throws Exception {
        RecyclerView recycler = activity.findViewById(R.id.bulletinRecycler);
        // Requiring both the exact count and a bound holder keeps a list that has not finished
        // loading from passing; returns that row's view.
        waitFor(() -> recycler.getAdapter().getItemCount() == count && recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        // Throws NullPointerException when the id is absent from parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** What a pull on the list runs. */
    private static SwipeRefreshLayout.OnRefreshListener refreshListener(BulletinActivity activity) throws Exception {
        // SwipeRefreshLayout has no getter for the listener the activity set, so its private
        // mListener field is read by reflection; a different field name throws
        // NoSuchFieldException.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) field.get(activity.findViewById(R.id.bulletinSwipeLayout));
    }
}
