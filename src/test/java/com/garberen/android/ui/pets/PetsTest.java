/*
 * Drives the pet list and the registration form in Robolectric against the test server's pets and
 * tokens, with a user signed in before each test. The photo and signature steps use
 * MoveInReportTest's installCamera, takePhoto and sign, and outcomes are checked on screen and in
 * the JSON the server stored. selectType and pickDate work the type spinner and the date picker
 * dialog, which setText cannot fill.
 */
package com.garberen.android.ui.pets;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garberen.android.Application;
import com.garberen.android.ServerTest;
import com.garberen.android.ui.moveinreport.MoveInReportTest;
import com.google.gson.JsonObject;
import com.niido.niidomd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The resident's pets: the list and the registration form with its signature, against the API
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class PetsTest extends ServerTest {

    @Before
    public void signInFirst() throws Exception {
        signIn();
    }

    @Test
    public void theListShowsMyPetsAndItsFooterOpensTheForm() throws Exception {
        Activity list = Robolectric.buildActivity(PetListActivity.class).setup().get();
        RecyclerView recycler = list.findViewById(R.id.petsListRecycler);
        // Two entries: the one pet on the server and the footer row; the count check waits for
        // both the adapter data and the laid-out children.
        waitFor(() -> recycler.getAdapter().getItemCount() == 2 && recycler.getChildCount() == 2);

        View biscuit = recycler.getChildAt(0);
        assertEquals("Biscuit", text(biscuit, R.id.petsListItemName));
        assertEquals("May 4, 2021", text(biscuit, R.id.petsListItemBirthday));
        assertEquals("Approved", text(biscuit, R.id.petsListItemRegistrationStatus));

        recycler.getChildAt(1).findViewById(R.id.petsListFooterButton).performClick();
        assertEquals(RegisterPetActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNoPetsTheListGoesStraightToTheForm() throws Exception {
        // Removing the only stored pet leaves the list empty, and then the list finishes and
        // starts the form.
        server.all("pets").remove(0);
        Activity list = Robolectric.buildActivity(PetListActivity.class).setup().get();
        waitFor(list::isFinishing);

        assertEquals(RegisterPetActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aListTheServerRefusesShowsItsMessage() throws Exception {
        // With the stored token removed, the list request is refused, and the toast shows the
        // session message.
        server.all("tokens").remove(0);
        Robolectric.buildActivity(PetListActivity.class).setup();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Your session has expired. Please sign in again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRegisteredPetIsSignedForSentAndListed() throws Exception {
        MoveInReportTest.installCamera();
        // The camera feature is reported in addition to installCamera's camera app and permission.
        shadowOf(Application.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Activity form = Robolectric.buildActivity(RegisterPetActivity.class).setup().get();
        assertTrue(text(form.getWindow().getDecorView(), R.id.registerPetHeaderText).startsWith("All pets living at Maple Court must be registered."));

        form.findViewById(R.id.registerPetPhoto).performClick();
        MoveInReportTest.takePhoto(form);
        ((EditText) form.findViewById(R.id.registerPetName)).setText("Mochi");
        // Position 2 is sent below as species cat and brings up the license number field.
        selectType(form, 2);
        assertEquals(View.VISIBLE, form.findViewById(R.id.registerPetLicenseNumber).getVisibility());
        ((EditText) form.findViewById(R.id.registerPetLicenseNumber)).setText("C-1207");
        // Month counts from 0, so 4 is May: shown as 5/4/2021 and sent as 2021-05-04.
        pickDate(form, R.id.registerPetBirthday, 2021, 4, 4);
        assertEquals("5/4/2021", text(form.findViewById(R.id.registerPetBirthday), R.id.datePickerViewDateText));
        form.findViewById(R.id.registerPetHasEmergencyMedicalContactText).performClick();
        ((EditText) form.findViewById(R.id.registerPetVeterinarian)).setText("Dr. Lane");
        form.findViewById(R.id.registerPetHouseTrainedText).performClick();
        // Ticking the terms is required before finish can be used, as the validation test shows.
        form.findViewById(R.id.registerPetTermsAndConditionsAcceptedText).performClick();

        // Finish shows the signature form inside the same screen; the test waits until its submit
        // button exists.
        form.findViewById(R.id.registerPetFinishAndSubmit).performClick();
        waitFor(() -> form.findViewById(R.id.submitSignature) != null);
        assertTrue(text(form.getWindow().getDecorView(), R.id.legalText).startsWith("I confirm the information about my pet is true"));
        form.findViewById(R.id.checkboxAgree).performClick();
        MoveInReportTest.sign(form);
        form.findViewById(R.id.submitSignature).performClick();
        waitFor(form::isFinishing);

        assertEquals("Your pet has been registered", ShadowToast.getTextOfLatestToast());
        // The new pet is stored after the existing one, at index 1.
        JsonObject mochi = server.all("pets").get(1).getAsJsonObject();
        assertEquals("Mochi", mochi.get("name").getAsString());
        assertEquals("cat", mochi.get("species").getAsString());
        assertEquals("C-1207", mochi.get("license_number").getAsString());
        assertEquals("2021-05-04", mochi.get("birthday").getAsString());
        assertEquals("Dr. Lane", mochi.get("vet").getAsString());
        assertTrue(mochi.get("house_trained").getAsBoolean());
        assertNotNull(mochi.get("photo_url"));
        assertNotNull(mochi.get("signature_url"));

        // After sending, the form starts the list, built here from that intent to check it now
        // shows two pets plus the footer.
        Intent next = shadowOf(form).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(PetListActivity.class, next).setup().get();
        RecyclerView recycler = list.findViewById(R.id.petsListRecycler);
        waitFor(() -> recycler.getAdapter().getItemCount() == 3 && recycler.getChildCount() == 3);
        assertEquals("Mochi", text(recycler.getChildAt(1), R.id.petsListItemName));
    }

    @Test
    public void aFullSizePhotoIsPreparedWhileTheScreenStaysFree() throws Exception {
        MoveInReportTest.installCamera();
        shadowOf(Application.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        RegisterPetActivity form = Robolectric.buildActivity(RegisterPetActivity.class).setup().get();
        form.findViewById(R.id.registerPetPhoto).performClick();
        // The form creates one output file under add_photo before launching the camera, and a 4000
        // by 3000 image is written into it to make preparation slow.
        ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "jpg", new File(form.getFilesDir(), "add_photo").listFiles()[0]);

        // The result is delivered directly with the request code of the camera launch.
        form.onActivityResult(shadowOf(form).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        View loading = form.findViewById(R.id.addPhotoViewPreviewLoading);
        // After the main looper idles, the loading view is still visible, so the photo is prepared
        // off the main thread and the screen stays usable.
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitFor(() -> loading.getVisibility() == View.GONE);
    }

    @Test
    public void anInterruptedCameraPermissionRequestIsIgnored() throws Exception {
        shadowOf(Application.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Activity form = Robolectric.buildActivity(RegisterPetActivity.class).setup().get();
        form.findViewById(R.id.registerPetPhoto).performClick();

        // Empty permission and result arrays, as when the request is interrupted, must not lead to
        // a dialog.
        form.onRequestPermissionsResult(shadowOf(form).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void finishMarksEachMissingFieldAndSendsNothing() throws Exception {
        Activity form = Robolectric.buildActivity(RegisterPetActivity.class).setup().get();
        Button finish = form.findViewById(R.id.registerPetFinishAndSubmit);
        // Finish is disabled until the terms are ticked.
        assertFalse(finish.isEnabled());
        form.findViewById(R.id.registerPetTermsAndConditionsAcceptedText).performClick();

        finish.performClick();
        Spinner type = form.findViewById(R.id.registerPetType);
        // The missing type is marked on the spinner's selected view, since a spinner has no error
        // of its own.
        assertEquals("This field is required", ((TextView) type.getSelectedView()).getError().toString());
        assertEquals("This field is required", ((EditText) form.findViewById(R.id.registerPetName)).getError().toString());

        // Position 4 brings up the field for another type, which then becomes required.
        selectType(form, 4);
        assertEquals(View.VISIBLE, form.findViewById(R.id.registerPetTypeOther).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        finish.performClick();
        assertEquals("This field is required", ((EditText) form.findViewById(R.id.registerPetTypeOther)).getError().toString());

        // Missing fields give a toast, no signature form and no new pet, so the server still holds
        // only the original one.
        assertEquals("Please fill in the required fields.", ShadowToast.getTextOfLatestToast());
        waitFor(() -> true);
        assertNull(form.findViewById(R.id.submitSignature));
        assertEquals(1, server.all("pets").size());
    }

    @Test
    public void backAsksBeforeDiscardingTheForm() throws Exception {
        Activity form = Robolectric.buildActivity(RegisterPetActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.registerPetName)).setText("Mochi");

        // With a name typed in, back does not leave at once but asks first; the positive action
        // discards and finishes.
        form.onBackPressed();
        assertFalse(form.isFinishing());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(form.isFinishing());
    }

    private static void selectType(Activity form, int position) throws Exception {
        ((Spinner) form.findViewById(R.id.registerPetType)).setSelection(position);
        waitFor(() -> true);
    }

    /** Taps the date field and picks the day (month from 0) in the picker that opens. */
    private static void pickDate(Activity form, int fieldId, int year, int month, int day) throws Exception {
        // The clickable part inside the date field opens the picker.
        form.findViewById(fieldId).findViewById(R.id.datePickerViewClickablePart).performClick();
        waitFor(() -> true);
        // The picker is a platform fragment found by its tag; setting the day and pressing OK goes
        // through the same path as a user's choice.
        DatePickerDialog picker = (DatePickerDialog) form.getFragmentManager().findFragmentByTag("DatePickerView - DatePickerDialog");
        picker.onDayOfMonthSelected(year, month, day);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        waitFor(() -> true);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
