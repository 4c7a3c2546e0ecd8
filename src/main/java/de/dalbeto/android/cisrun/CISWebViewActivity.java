package de.dalbeto.android.cisrun;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import de.dalbeto.android.xmlrpc.CISXmlRpcManager;

/**
 * The interview: shows the engine's pages and sends each request back to the engine.
 */
public class CISWebViewActivity extends Activity implements JNIWrapper.JNIInterruptHandler {

    private WebView _webView;
    private CrnViewInfo _info;
    private boolean _leftScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _info = getIntent().getParcelableExtra("info");

        _webView = new WebView(this);
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.setWebViewClient(new CISWebviewClient(this));
        setContentView(_webView);

        // the first request names the project and the language
        processRequest(_info.getCrnInfo().getCrnFile().getAbsolutePath() + "?LANG=" + _info.getLanguage(), "");
    }

    /**
     * Sends the request, with postData as further query parameters, and shows the engine's answer.
     * The pages' relative links resolve against the project folder.
     */
    public void processRequest(String url, String postData) {
        String request = postData.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + postData;
        String page = JNIWrapper.processRequest(request, null, this);
        _webView.loadDataWithBaseURL("file://" + _info.getCrnInfo().getProjectFolder().getAbsolutePath() + "/", page, "text/html", "UTF-8", null);
    }

    /**
     * Closes the screen once the engine runs no interview any more.
     */
    public void onPageFinished() {
        if (JNIWrapper.getInterviewStatus() == JNIWrapper.InterviewStatus.INVALID) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        _leftScreen = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        _leftScreen = true;
    }

    @Override
    public boolean onUploadInterviewData() {
        CrnInfoVec crnInfoVec = new CrnInfoVec();
        crnInfoVec.add(_info.getCrnInfo());
        return CISXmlRpcManager.getInstance().startUploadInterviewData(CISdroidActivity.getHandler(), crnInfoVec);
    }

    @Override
    public boolean onQueryInterrupt() {
        return _leftScreen;
    }

    @Override
    public boolean onQueryAbort() {
        return _leftScreen;
    }

    /**
     * The app keeps nothing to resume an interview with.
     */
    @Override
    public String onQueryResume() {
        return "";
    }
}
