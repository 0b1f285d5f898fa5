/*
 * Exercises the export dialog reached from a selection on the favourites page. Sharing as text
 * starts a chooser that carries the words, while sharing as a file first asks for external storage
 * and writes a file into the app's temp folder. exportDialog() builds the selection and returns
 * the dialog, and shared() reads what the chooser was given. answer() plays the system's reply to
 * the storage request back into the activity, which hands it to the dialog.
 */
package com.bravolor.mainmodel.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;

import com.bravolor.mainmodel.AppDriver;
import com.bravolor.model.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** DialogExport: the selected words shared as text or as a text file. */
public class DialogExportTest extends ListPageTest {

    /**
     * The one permission that the file share asks for.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The export dialog for bread and milk, selected on the favourites page. */
    private Dialog exportDialog() throws InterruptedException {
        favourite("bread", "milk");
        page(R.string.nav_favorite_title);
        select(R.id.checkbox_favorite_layout, "bread", "milk");
        action(R.id.action_mode_export);
        // The dialog fragment is found by its export_dialog tag.
        return shown("export_dialog").getDialog();
    }

    /** What the share chooser started last carries, or null when nothing was started. */
    private Intent shared() throws InterruptedException {
        // Gives the share time to be started before the started activities are read.
        AppDriver.idle(1000);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The storage request goes out as a started activity too.
        if (chooser != null && chooser.getAction().endsWith("REQUEST_PERMISSIONS")) chooser = shadowOf(main).getNextStartedActivity();
        if (chooser == null) return null;
        // The share always goes through a chooser, and the real intent travels in its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The system's answer to the storage request, which the screen hands to the dialog. */
    private void answer(int result) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The answer goes back with the same request code and permission that were asked for.
        assertEquals(1990, request.requestCode);
        assertEquals(STORAGE[0], request.requestedPermissions[0]);
        // A grant is also recorded in the shadow application, so a later permission check sees it.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(main.getApplication()).grantPermissions(STORAGE);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void sharesTheWordsAsTextWithOrWithoutTheirDescriptionsAndNotes() throws Exception {
        note("bread", "fresh every morning");
        Dialog dialog = exportDialog();
        CheckBox descriptions = (CheckBox) dialog.findViewById(R.id.export_dialog_checkbox);
        CheckBox notes = (CheckBox) dialog.findViewById(R.id.export_dialog_include_notes_checkbox);
        // Notes are switched on, so bread's note appears in the text.
        click(notes);
        click(dialog.findViewById(R.id.export_dialog_button_share_text));
        String text = shared().getStringExtra(Intent.EXTRA_TEXT);
        // With descriptions, each word is followed by a dashed rule, and entries are set apart by
        // blank lines.
        assertTrue(text, text.startsWith("bread\n----------\n"));
        assertTrue(text, text.contains("\n\n\nmilk\n----------\n"));
        assertTrue(text, text.contains("fresh every morning"));

        // Turning descriptions off clears and disables the notes box, and the text becomes one
        // word per line followed by the app name.
        click(descriptions);
        assertFalse(notes.isChecked());
        assertFalse(notes.isEnabled());
        click(dialog.findViewById(R.id.export_dialog_button_share_text));
        text = shared().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("bread\nmilk\n\n\n" + main.getString(R.string.app_name)));
    }

    @Test
    public void sharesATextFileOnlyOnceStorageIsAllowed() throws Exception {
        // Storage starts out denied, so the first file share must ask for it.
        shadowOf(main.getApplication()).denyPermissions(STORAGE);
        Dialog dialog = exportDialog();
        click(dialog.findViewById(R.id.export_dialog_button_share_file));
        answer(PackageManager.PERMISSION_DENIED);
        // After a denial nothing is shared and the temp folder is never made.
        assertNull(shared());
        File folder = new File(Environment.getExternalStorageDirectory(), main.getPackageName() + "/temp");
        assertFalse(folder.exists());

        click(dialog.findViewById(R.id.export_dialog_button_share_file));
        // Granted on the second try, a text/plain stream is shared from a file in that temp
        // folder.
        answer(PackageManager.PERMISSION_GRANTED);
        Intent share = shared();
        assertEquals("text/plain", share.getType());
        File file = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(folder, file.getParentFile());
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(text, text.startsWith("bread\n----------\n"));
        assertTrue(text, text.contains(main.getString(R.string.app_name) + "\nhttps://play.google.com/store/apps/details?id=" + main.getPackageName()));
    }

    @Test
    public void tellsWhyTheFileCouldNotBeWritten() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(STORAGE);
        // A file where the export folder should go, so the folder cannot be made.
        File blocker = new File(Environment.getExternalStorageDirectory(), main.getPackageName());
        blocker.getParentFile().mkdirs();
        assertTrue(blocker.createNewFile());
        Dialog dialog = exportDialog();
        // The count is taken before the share, so exactly one new toast is expected.
        int toasts = ShadowToast.shownToastCount();
        click(dialog.findViewById(R.id.export_dialog_button_share_file));
        assertNull(shared());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
    }
}
