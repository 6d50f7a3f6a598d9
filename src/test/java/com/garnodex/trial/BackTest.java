/*
 * Checks how system back is decided: the activity asks the page by evaluating a script, and each
 * test answers by passing a JSON reply to the callback of the last evaluated script. The
 * integration tests start the app, push entries into the shadow WebView's history, then check the
 * URL, the toast and whether the activity finishes. The rest call MainActivity's static decision
 * helpers directly with hand-built history lists and URLs.
 */
package com.garnodex.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class BackTest extends AppTest {

    /**
     * Every URL in these tests is built as UI plus a path such as /g/chat/42.
     */
    private static final String UI = BuildConfig.API_BASE + "/ui";

    /** System back, answered by the page's __nolloraBackDecide with the given JSON. */
    private void back(String pageAnswer) {
        // The press makes the activity evaluate the page's decision script, so the answer must
        // come after it: the callback read on the next line is the one this press registered.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void pageConsumesBack() {
        startApp(null);
        // A bare true means the page handled back itself, so there is no toast and the activity
        // stays open.
        back("true");
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void historyBackSkipsLoginEntries() {
        startApp(null);
        shadowOf(web).pushEntryToHistory(UI + "/g/chat/42");
        // The login entry sits between the chat and the profile, so a plain one-step back would
        // land on it.
        shadowOf(web).pushEntryToHistory(UI + "/login");
        shadowOf(web).pushEntryToHistory(UI + "/g/chat/42/profile");
        // A JSON string holding JSON, the form evaluateJavascript returns a string in; c=false and
        // r=false mean not consumed and not a root tab.
        back("\"{\\\"c\\\":false,\\\"r\\\":false,\\\"l\\\":\\\"en\\\"}\"");
        assertEquals(UI + "/g/chat/42", web.getUrl());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void chevronUsedWhenPreviousEntryIsNotItsTarget() {
        startApp(null);
        shadowOf(web).pushEntryToHistory(UI + "/g/discover");
        shadowOf(web).pushEntryToHistory(UI + "/g/chat/42");
        // The chevron target /ui/g/chat is not the previous entry /ui/g/discover, so the app asks
        // the page to run its internal back instead of moving the WebView history.
        back("{\"c\":false,\"r\":false,\"l\":\"en\",\"ch\":\"/ui/g/chat\"}");
        assertTrue(lastJs().contains("__nolloraInternalBack"));
        // Answering that second script with chevron leaves the WebView on its current entry.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"chevron\"");
        assertEquals(UI + "/g/chat/42", web.getUrl());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void rootTabToastsInPageLanguageThenExitsOnSecondPress() {
        startApp(null);
        // r=true with l=fr-FR: the first press only shows the French press-again toast, and the
        // second identical press finishes.
        back("{\"c\":false,\"r\":true,\"l\":\"fr-FR\"}");
        assertEquals("Appuyez à nouveau sur Retour pour quitter", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back("{\"c\":false,\"r\":true,\"l\":\"fr-FR\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void parseReadsPlainAndDoubleEncodedAnswers() {
        // The plain form carries all four keys: c is consumed, r is root, l is the language and ch
        // is the chevron path.
        MainActivity.BackDecision plain = MainActivity.BackDecision.parse(
                "{\"c\":false,\"r\":true,\"l\":\"pt_BR\",\"ch\":\"/ui/g/chat\"}");
        assertFalse(plain.consumed);
        assertTrue(plain.root);
        assertEquals("pt_BR", plain.lang);
        assertEquals("/ui/g/chat", plain.chevron);
        // The double-encoded form is unwrapped first, and an empty l comes back as null.
        MainActivity.BackDecision encoded = MainActivity.BackDecision.parse("\"{\\\"c\\\":true,\\\"l\\\":\\\"\\\"}\"");
        assertTrue(encoded.consumed);
        assertNull("an empty language is none", encoded.lang);
        // Surrounding spaces and a quoted true still count as consumed.
        assertTrue(MainActivity.BackDecision.parse(" \"true\" ").consumed);
        // A null answer gives a decision with consumed and root both false, not an exception.
        MainActivity.BackDecision none = MainActivity.BackDecision.parse(null);
        assertFalse(none.consumed || none.root);
    }

    @Test
    public void decideBackRootChevronAndHistory() {
        List<String> history = Arrays.asList(UI + "/g/discover", UI + "/g/chat/42", UI + "/g/chat/42/profile");
        String current = history.get(2);
        // Arguments are root flag, current URL, history, current index and chevron; a root answer
        // gives 0 steps.
        assertEquals(0, MainActivity.decideBack(true, current, history, 2, null));
        // A root-tab URL also gives 0, even with history behind it and a query after the trailing
        // slash.
        assertEquals(0, MainActivity.decideBack(false, UI + "/g/likes/?tab=1", history, 2, null));
        assertEquals(1, MainActivity.decideBack(false, current, history, 2, null));
        // The chevron path still matches /ui/g/chat/42 once its trailing slash and fragment are
        // dropped, so one history step is taken.
        assertEquals("chevron matches the entry", 1,
                MainActivity.decideBack(false, current, history, 2, "/ui/g/chat/42/#top"));
        assertEquals(MainActivity.BACK_CLICK_CHEVRON,
                MainActivity.decideBack(false, current, history, 2, "/ui/g/chat"));
        // The only entry behind is login, which is not a real entry, so the chevron is used.
        assertEquals("no real entry behind: chevron", MainActivity.BACK_CLICK_CHEVRON,
                MainActivity.decideBack(false, UI + "/g/x", Arrays.asList(UI + "/login", UI + "/g/x"), 1, "/ui/g"));
    }

    @Test
    public void backStepsSkipAuthLanguageApiAndSamePageEntries() {
        List<String> history = Arrays.asList(UI + "/g/chat/7", UI + "/login?next=x", "about:blank",
                BuildConfig.API_BASE + "/api/me", UI + "/g/lang/fr", UI + "/g/settings/language",
                UI + "/g/chat/9#a", UI + "/g/chat/9#b");
        // From index 7, entry 6 is the same page with another fragment, 5 and 4 are language
        // pages, 3 is an API URL, 2 is about:blank and 1 is login; all are skipped, so 7 steps
        // reach the chat at index 0.
        assertEquals(7, MainActivity.backStepsToRealEntry(history, 7, history.get(7)));
        assertEquals(0, MainActivity.backStepsToRealEntry(history, 0, history.get(0)));
        // The welcome entry is skipped like login, leaving nothing to go back to.
        assertEquals(0, MainActivity.backStepsToRealEntry(Arrays.asList(UI + "/welcome", UI + "/g/x"), 1, UI + "/g/x"));
        assertEquals(0, MainActivity.backStepsToRealEntry(null, 3, UI));
    }

    @Test
    public void rootTabsAndPressAgainLanguages() {
        // A root tab is a top-level UI path; query and fragment are ignored, and a deeper path
        // such as /g/chat/42 is not a root.
        assertTrue(MainActivity.isRootTabUrl(UI + "/"));
        assertTrue(MainActivity.isRootTabUrl(UI + "/g/chat/?x=1#y"));
        assertFalse(MainActivity.isRootTabUrl(UI + "/g/chat/42"));
        assertFalse(MainActivity.isRootTabUrl(null));
        // The language is matched on its first subtag, case and whitespace aside, and pt_BR with
        // an underscore still matches; an unsupported or null language gives null.
        assertEquals("再按一次退出应用", MainActivity.pressAgainText("zh-Hans-CN"));
        assertEquals("Pressione voltar novamente para sair", MainActivity.pressAgainText(" PT_br "));
        assertNull(MainActivity.pressAgainText("nl"));
        assertNull(MainActivity.pressAgainText(null));
    }
}
