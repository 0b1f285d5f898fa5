/*
 * Checks spoken output through Robolectric's TextToSpeech shadow. Each test clears the static
 * engines, launches on the search page, and then opens a word's description or builds the words
 * player from an action mode. Speech waits for an engine to report ready, which engineReady()
 * triggers on the newest instance before returning its shadow, so the test can read what was said
 * and in which language. The description is checked on the engine created after the word's engine,
 * so engineReady() is called again for it.
 */
package com.bravolor.mainmodel.pages;

import static com.bravolor.mainmodel.AppDriver.currentPage;
import static com.bravolor.mainmodel.AppDriver.idle;
import static com.bravolor.mainmodel.AppDriver.launch;
import static com.bravolor.mainmodel.AppDriver.textsOf;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ActionMode;
import android.widget.TextView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DescriptionToolbarHelper;
import com.bravolor.mainmodel.helper.DescriptionToolbarItem;
import com.bravolor.mainmodel.tts.SpeechEngine;
import com.bravolor.model.R;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Speech through the platform's text-to-speech: a word and its description from the description
 * toolbar, and the player for a list of words chosen on the search page.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogTextToSpeechTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The search page the app opens on, where words are found and chosen.
     */
    private PageSearch search;

    @Before
    public void start() throws Exception {
        // The engines are static and keep what they learnt about the voices: a new process has none.
        ReflectionHelpers.setStaticField(SpeechEngine.class, "instance", null);
        ReflectionHelpers.setStaticField(DialogTextToSpeech.class, "speechEngine", null);
        // US English is available in every test; Russian is available only where a test adds it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        controller = launch();
        main = controller.get();
        DescriptionToolbarHelper.update(main);
        search = (PageSearch) currentPage(main);
    }

    @After
    public void finish() {
        // Clearing the statics again once the activity is gone keeps an engine tied to it out of
        // the next test.
        controller.pause().stop().destroy();
        ReflectionHelpers.setStaticField(SpeechEngine.class, "instance", null);
        ReflectionHelpers.setStaticField(DialogTextToSpeech.class, "speechEngine", null);
    }

    @Test
    public void theWordAndItsDescriptionAreSpokenInTheirLanguages() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));
        PageDescription page = open("cat");
        // The word's button shows as running until the engine is ready and has finished speaking.
        tool(page, 5);
        assertTrue(page.ttsTitleToolbarItem.isRunning());
        ShadowTextToSpeech english = engineReady();
        assertEquals("cat", english.getLastSpokenText());
        // Done speaking: the button is back.
        assertFalse(page.ttsTitleToolbarItem.isRunning());
        // The word is read with the plain English locale.
        assertEquals(Locale.ENGLISH, english.getCurrentLanguage());

        // The English word's description is read by the Russian voice.
        tool(page, 7);
        ShadowTextToSpeech russian = engineReady();
        // The spoken text is the description view's whole text.
        assertEquals(page.descriptionView.getText().toString(), russian.getLastSpokenText());
        assertEquals("ru", russian.getCurrentLanguage().getLanguage());
    }

    @Test
    public void aLanguageWithoutVoiceIsReported() throws Exception {
        // Russian was not made available here, so the description has no voice to be read with.
        PageDescription page = open("cat");
        tool(page, 7);
        ShadowTextToSpeech russian = engineReady();
        assertEquals(null, russian.getLastSpokenText());
        // The message names the second language's label and must appear somewhere among the
        // window's texts.
        String message = main.getString(R.string.activity_tts_not_supported_for_language, main.getString(R.string.second_lang_desc));
        assertTrue(textsOf(main.getWindow().getDecorView()).contains(message));
    }

    @Test
    public void thePlayerReadsTheChosenWords() throws Exception {
        // "ca" matches cat and catfish, which become the first two rows.
        search.searchView.setText("ca");
        idle(500);
        // Long clicks start the action mode and choose both rows.
        search.recyclerView.getChildAt(0).performLongClick();
        search.recyclerView.getChildAt(1).performLongClick();
        // The action mode is read from the page's private field to reach its menu.
        ActionMode mode = ReflectionHelpers.getField(search, "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.action_mode_tts, 0);
        idle(500);
        Dialog player = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("tts_dialog")).getDialog();
        // Nothing has played yet: position 0 of 2.
        assertEquals("0/2", text(player, R.id.loading_bar_text));

        // One tap moves the speed to 2x and stores HIGH in the configuration.
        click(player, R.id.speed_button);
        assertEquals("2x", text(player, R.id.speed_button_text));
        assertEquals(DialogTextToSpeech.Speed.HIGH, Configuration.getTtsSpeed(main));

        // Play, then pause at once: the first word is read and the player waits.
        player.findViewById(R.id.play_button).performClick();
        // The tap above was not followed by an idle, so this one lands while playback is still
        // starting.
        click(player, R.id.play_button);
        ShadowTextToSpeech voice = engineReady();
        assertEquals(asList("cat"), voice.getSpokenTextList());
        assertEquals("1/2", text(player, R.id.loading_bar_text));
        // Next and previous move between the words while paused, updating the title and the
        // position.
        click(player, R.id.next_button);
        assertEquals("catfish", text(player, R.id.item_title));
        assertEquals("2/2", text(player, R.id.loading_bar_text));
        click(player, R.id.previous_button);
        assertEquals("cat", text(player, R.id.item_title));

        click(player, R.id.stop_button);
        assertEquals("0/2", text(player, R.id.loading_bar_text));
        // From the start, to the end.
        click(player, R.id.play_button);
        idle(1000);
        // The earlier cat, then cat and catfish from this full run.
        assertEquals(asList("cat", "cat", "catfish"), voice.getSpokenTextList());
        assertEquals(main.getString(R.string.messages_finished), ShadowToast.getTextOfLatestToast());

        click(player, R.id.close_btn);
        assertFalse(player.isShowing());
    }

    // ---------------------------------------------------------------------------------------

    private PageDescription open(String word) throws Exception {
        search.searchView.setText(word);
        idle(500);
        search.recyclerView.getChildAt(0).performClick();
        idle(1500);
        // A clicked row opens its description fragment in description_frame.
        return (PageDescription) main.getSupportFragmentManager().findFragmentById(R.id.description_frame);
    }

    /** Taps the toolbar button, or picks it from the options popup when it is not on the toolbar. */
    private void tool(PageDescription page, int id) throws Exception {
        // Finds the button's position among the toolbar items by its id; a negative index means it
        // sits in the options popup.
        int index = page.toolbarItems.indexOf(new DescriptionToolbarItem(id));
        if (index < 0) {
            page.optionsIcon.performClick();
            page.optionsMenu.getMenu().performIdentifierAction(id, 0);
        } else {
            // Scrolls first because a RecyclerView has view holders only for laid-out positions;
            // without it, the lookup below can return null.
            page.toolbarRecyclerView.scrollToPosition(index);
            idle(300);
            page.toolbarRecyclerView.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.image_view).performClick();
        }
        idle(300);
    }

    /** The platform's side: the engine just created reports it is ready. */
    private ShadowTextToSpeech engineReady() throws Exception {
        // The newest TextToSpeech instance is the engine that the last action created.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Lets the speech that follows the ready report and its callbacks run before the caller
        // reads them.
        idle(500);
        return engine;
    }

    private static void click(Dialog dialog, int id) throws Exception {
        dialog.findViewById(id).performClick();
        idle(300);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
