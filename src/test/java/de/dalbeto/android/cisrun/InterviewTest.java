/*
 * Tests the interview path. A tap on a project row starts the WebView interview screen. Links on
 * the shown page move between questions, and End writes the answers to a data file and closes the
 * screen. The JNIWrapper callbacks report whether the interview is in front. Each test starts from
 * a fresh device with one project, Umfrage, in DE and EN, and a list screen that is set up and
 * idle. The interview is built from the intent the tap recorded.
 */
package de.dalbeto.android.cisrun;

import static de.dalbeto.android.cisrun.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InterviewTest {

    private File _folder;
    /**
     * These are controllers rather than bare activities, so tests can pause and resume each screen
     * as the system would.
     */
    private ActivityController<CISdroidActivity> _list;
    private ActivityController<CISWebViewActivity> _interview;

    @Before
    public void setUp() throws Exception {
        freshDevice();
        // The header carries an upload key. The two languages give rows DE at 0 and EN at 1.
        _folder = project("Umfrage", header(1, 0, "KEY-U"), "DE", "EN");
        _list = Robolectric.buildActivity(CISdroidActivity.class).setup();
        idle();
    }

    /** A tap on the row; the interview screen it starts, started. */
    private CISWebViewActivity tapRow(int position) {
        CISdroidActivity list = _list.get();
        list(list).performItemClick(row(list, position), position, 0);
        // Under Robolectric the tap only records the intent. The list is paused before the
        // interview is built, as when a new screen covers it.
        Intent started = shadowOf(list).getNextStartedActivity();
        _list.pause();
        _interview = Robolectric.buildActivity(CISWebViewActivity.class, started).setup();
        return _interview.get();
    }

    private WebView webView() {
        // The WebView is the first child of the interview's content frame.
        return (WebView) ((ViewGroup) _interview.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private String page() {
        return shadowOf(webView()).getLastLoadDataWithBaseURL().data;
    }

    /** The person follows a link of the page, and the WebView reports the new page finished. */
    private void follow(String relativeUrl) {
        WebView webView = webView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The link is made absolute against the base URL of the last loaded page, as the WebView
        // would resolve it. onPageFinished then reports the new page as shown.
        client.shouldOverrideUrlLoading(webView, shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl + relativeUrl);
        client.onPageFinished(webView, "about:blank");
    }

    @Test
    public void aTapOnARowOpensQuestionOneInThatLanguage() {
        tapRow(1);
        assertTrue(page(), page().contains("<h1>Umfrage [EN]</h1>"));
        assertTrue(page().contains("Question 1"));
        // The base URL is the project folder with a trailing slash, so relative links on the page
        // resolve inside it.
        assertEquals("file://" + _folder.getAbsolutePath() + "/", shadowOf(webView()).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void nextLeadsOnAndAnAutoSubmitGoesNextUnlessThePageHasAnActionFilter() {
        tapRow(0);
        follow("interview?N1=ja&W=Next");
        assertTrue(page().contains("Question 2"));

        // A submit without a W or Z button, as an auto submit sends it, still moves on to the next
        // question.
        follow("interview?N1=nein");
        assertTrue(page().contains("Question 3"));

        // The callback receives the page HTML as a JSON string, with quotes and an escaped slash.
        // Once bHasActionFilter is set, the next auto submit stays on question 3.
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<html><script>var bHasActionFilter = true;<\\/script></html>\"");
        follow("interview?N1=vielleicht");
        assertTrue(page().contains("Question 3"));
    }

    @Test
    public void backLeadsToThePreviousQuestion() {
        tapRow(0);
        follow("interview?N1=ja&W=Next");
        follow("interview?Z=Back");
        assertTrue(page().contains("Question 1"));
    }

    @Test
    public void endWritesTheDataClosesTheScreenAndTheListShowsTheCautionMark() throws Exception {
        CISWebViewActivity interview = tapRow(0);
        follow("interview?N1=ja&W=Next");
        // "+" in the query stands for a space, so the stored answer is "nein danke".
        follow("interview?N1=nein+danke&E=End");

        assertTrue(interview.isFinishing());
        File[] data = new File(_folder, "Daten").listFiles();
        assertEquals(1, data.length);
        assertTrue(data[0].getName().endsWith(".ALP"));
        // The file starts with the chosen language, DE for row 0, followed by one number=answer
        // line per question.
        assertEquals("LANG=DE\n1=ja\n2=nein danke\n", FileUtils.readFileToString(data[0], StandardCharsets.UTF_8));

        // Resuming the list lets it see the new data file, so its row shows the caution mark.
        _list.resume();
        assertEquals(View.VISIBLE, row(_list.get(), 0).findViewById(R.id.caution_image).getVisibility());
    }

    @Test
    public void withoutWritableStorageATapShowsTheToastAndStartsNothing() {
        // Storage is unmounted after the list has loaded, so only the tap finds it missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        CISdroidActivity list = _list.get();
        list(list).performItemClick(row(list, 0), 0, 0);
        assertEquals(list.getString(R.string.no_external_storage), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void theEngineAsksTheScreenWhetherThePersonLeftAndStartsUploads() throws Exception {
        tapRow(0);
        // While the interview is in front, the engine gets no interrupt and an empty resume
        // string. Once the interview is paused, both interrupt and abort are true.
        assertFalse(JNIWrapper.onQueryInterrupt());
        assertEquals("", JNIWrapper.onQueryResume());
        _interview.pause();
        assertTrue(JNIWrapper.onQueryInterrupt());
        assertTrue(JNIWrapper.onQueryAbort());

        _list.resume();
        // With the list in front again, the upload request is accepted. finishTransfer waits for
        // the transfer to end before the toast is read.
        assertTrue(JNIWrapper.onUploadInterviewData());
        finishTransfer();
        assertEquals("0 interview data file(s) uploaded", ShadowToast.getTextOfLatestToast());
    }
}
