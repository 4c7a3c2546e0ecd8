package de.dalbeto.android.cisrun;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

/**
 * Hands every navigation to the activity's processRequest instead of loading it. It also tracks
 * page completion and whether the page declares an action filter.
 */
public class CISWebviewClient extends WebViewClient {
    private static final String LOG_TAG = "CISWebviewClient";
    
    /**
     * Held weakly so the client does not keep the activity alive.
     */
    WeakReference<CISWebViewActivity> _activity = null;
    // set when the page defines an action filter ("bHasActionFilter")
    private boolean _hasActionFilter = false;
    private boolean _pageFinished = false;
    
    public CISWebviewClient(CISWebViewActivity activity) {
        _activity = new WeakReference<CISWebViewActivity>(activity);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i(LOG_TAG, "shouldOverrideUrlLoading: " + url);
        CISWebViewActivity act = _activity.get();
        if (act != null) {
            // If this is an auto-submit query (no explicit button pressed),
            // always add the Next button parameter W=1
            if (shouldAutoSubmit(url)) {
                Log.i(LOG_TAG, "Auto-submit detected, adding Next button parameter");
                String modifiedUrl = addNextButtonParameter(url);
                Log.i(LOG_TAG, "Modified query: " + modifiedUrl);
                act.processRequest(modifiedUrl, "");
            } else {
                // Regular submission with explicit button or direct filter
                act.processRequest(url, "");
            }
        }
        // This returns true even when the activity is gone, so the WebView never loads any URL
        // itself.
        return true; // Indicates that this URL should NOT be loaded into the WebView
    }

    /**
     * An auto-submit carries "N1=" but none of "W=", "E=", "T=", "Z=". These are plain substring
     * checks, so any text containing "W=" counts as a button parameter.
     */
    private boolean shouldAutoSubmit(String url) {
        if (_hasActionFilter) {
            // Don't modify auto-submits if the page has an action filter
            Log.i(LOG_TAG, "Skipping auto-submit because direct filter is active");
            return false;
        }
        return url != null 
            && url.contains("N1=") 
            && !url.contains("W=") 
            && !url.contains("E=") 
            && !url.contains("T=") 
            && !url.contains("Z=");
    }

    /**
     * For example "page?N1=3" becomes "page?N1=3&W=1", and "page" becomes "page?W=1".
     */
    private String addNextButtonParameter(String url) {
        if (url == null) return url;
        
        // Always append W=1 for auto-submits, as if the "Next" button was clicked
        if (url.contains("?")) {
            return url + "&W=1";
        } else {
            return url + "?W=1";
        }
    }
    
    public boolean isPageFinished() {
        return _pageFinished;
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.i(LOG_TAG, "onPageStarted");

        super.onPageStarted(view, url, favicon);
        // The reset keeps the previous page's filter flag from applying here. It is set again only
        // when the callback in onPageFinished runs.
        _pageFinished = false;
        _hasActionFilter = false; // Reset
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
        Log.i(LOG_TAG, "onPageFinished");
        super.onPageFinished(view, url);
        _pageFinished = true;
        
        // Check for direct filter (ActionFilter)
        view.evaluateJavascript("(function() { return document.documentElement.outerHTML; })();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (value != null) {
                    // evaluateJavascript returns a JSON string (e.g. "\"<html>...\"")
                    // We need to strip the surrounding quotes and unescape the content
                    String html = value;
                    // The JSON result arrives wrapped in double quotes.
                    if (html.startsWith("\"") && html.endsWith("\"")) {
                        html = html.substring(1, html.length() - 1);
                    }
                    
                    // Unescape common JS/JSON sequences
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < html.length(); i++) {
                        char c = html.charAt(i);
                        if (c == '\\' && i + 1 < html.length()) {
                            char next = html.charAt(i + 1);
                            switch (next) {
                                case '\\': sb.append('\\'); i++; break;
                                case '/': sb.append('/'); i++; break;
                                case '"': sb.append('"'); i++; break;
                                case 'r': sb.append('\r'); i++; break;
                                case 'n': sb.append('\n'); i++; break;
                                case 't': sb.append('\t'); i++; break;
                                case 'u':
                                    // Handle unicode escape sequences (e.g. \u003c)
                                    if (i + 5 < html.length()) {
                                        try {
                                            String hex = html.substring(i + 2, i + 6);
                                            sb.append((char) Integer.parseInt(hex, 16));
                                            i += 5;
                                        } catch (NumberFormatException e) {
                                            // If parsing fails, fall back to adding the backslash
                                            sb.append(c);
                                        }
                                    } else {
                                        sb.append(c);
                                    }
                                    break;
                                // Only the backslash is appended here. The following character is
                                // copied on the next loop pass.
                                default:
                                    // Unknown escape sequence, keep backslash and next char
                                    sb.append(c);
                                    break;
                            }
                        } else {
                            sb.append(c);
                        }
                    }
                    html = sb.toString();
                    
                    // Disable auto-next if an action filter (like ActionFilter) is present
                    if (html.contains("bHasActionFilter = true") || html.contains("bHasActionFilter=true")) {
                        _hasActionFilter = true;
                        Log.i(LOG_TAG, "Direct filter (ActionFilter) detected on this page - auto-submit disabled");
                    } else {
                        _hasActionFilter = false;
                    }
                }
            }
        });

        CISWebViewActivity act = _activity.get();
        if (act != null) {
            // The activity is notified immediately, without waiting for the filter check above.
            act.onPageFinished();
        }
    }
}
