/*
 * Shows one tab's web content in a single WebView keyed "leyat1" and lets the app's event system
 * follow and steer its navigation. onCreateView inflates the layout and hands the view to
 * prepareWebView. prepareWebView asks PropertyManager to resolve the source name; when the value
 * arrives it loads the page, records the current location in componentsURL and any base file URL
 * in relativeURL, then installs a WebViewClient. That client sends link clicks down one of three
 * paths: event strings, external links, or the location-changed event. getElementProperty exposes
 * the recorded location as "leyat1.url", and onBackPressed walks the page history first.
 */
package com.ralrorio.baseproject.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.metta.elsecretodelaleydeatraccion.CustomApplication;
import com.metta.elsecretodelaleydeatraccion.R;

import java.util.HashMap;

/**
 * @brief Fragment que muestra el contenido web de la pestaña
 * @ingroup GUI
 */
public class Tab1Fragment extends BaseFragment {
    View element;
    HashMap<String, String> relativeURL = new HashMap<>();
    /**
     * Current location per WebView key; it is written when the source loads and again before each
     * intercepted navigation, and is read back through getElementProperty.
     */
    HashMap<String, String> componentsURL = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_tab1, container, false);
        
	// onlocationchanged event
	Event onLocationChanged = new Event(Event.getEvent("leyat1.onlocationchanged", v.getContext()), CustomApplication.instance.currentActivity, v.getContext());
	// "tab1.html" does not start with "@asset", so it is resolved with PropertyManager.get; zoom
	// is off and no ready or error events are given.
	prepareWebView("leyat1", (WebView)v.findViewById(R.id.leyat1), "LeyAtraccion.zip", "tab1.html", false, null, null, onLocationChanged);
	                        

	loadFromSource();
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            default:
                break;
        }

    }

    @Override
    public void refresh(String data) {
        loadFromSource();
    }

    @Override
    public boolean onBackPressed() {
        if (((WebView)v.findViewById(R.id.leyat1)).canGoBack()) {
            ((WebView)v.findViewById(R.id.leyat1)).goBack();
            return true;
        }
        return super.onBackPressed();
    }
    @Override
    public Object getElementProperty(String property) {
        if (property == null) {
            return null;
        }
        // Removes every "@element." occurrence, so "@element.leyat1.url" becomes "leyat1.url";
        // other names reach the base class already stripped.
        property = property.replace("@element.", "");
        switch (property) {
            case "leyat1.url":
                return componentsURL.get("leyat1");
            default:
                return super.getElementProperty(property);
        }
    }

    @Override
    public void setElementProperty(String property, String value) {
        switch(property) {
            default:
                super.setElementProperty(property, value);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * key names the entry in both maps, and filename is the folder under cdz/web used for .html
     * sources. Any of the three events may be null to skip that hook. Nothing loads until
     * PropertyManager calls the listener back, so the WebView stays empty until then.
     */
    private void prepareWebView(final String key, final WebView webView, final String filename, String source, boolean zoom, final Event onReady, final Event onError, final Event onLocationChanged) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        PropertyManager.PropertyListener listener = new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String name, Object value) {
                String sourceStr = value.toString();
                if (sourceStr.startsWith("http")) {
                    webView.loadUrl(sourceStr);
                    componentsURL.put(key, sourceStr);
                } else if (sourceStr.startsWith("@assets")) {
                    // Drops the 7-character "@assets" prefix plus the separator after it, so
                    // "@assets/cdz/web/x/page.html" gives "cdz/web/x/page.html".
                    String assetSource = sourceStr.substring(8);
                    webView.loadUrl("file:///android_asset/" + assetSource);
                    componentsURL.put(key, assetSource);
                    // Keeps everything up to the first '/' at or after index 8. For
                    // "cdz/web/x/page.html" that '/' is at 9, giving "cdz/web/x/". If none is
                    // found, indexOf returns -1 and the base is the asset root alone.
                    String relative = assetSource.substring(0, assetSource.indexOf('/', 8) + 1);
                    relativeURL.put(key, "file:///android_asset/" + relative);
                } else if(sourceStr.endsWith(".html")) {
                    webView.loadUrl("file:///android_asset/cdz/web/" + filename + "/" + sourceStr);
                    componentsURL.put(key, sourceStr);
                    relativeURL.put(key, "file:///android_asset/cdz/web/" + filename + "/");
                } else {
                    webView.loadData(sourceStr, "text/html; charset=utf-8", "UTF-8");
                    componentsURL.put(key, sourceStr);
                }
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (onReady != null) {
                            onReady.execute(null);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        if(onError != null) {
                            onError.execute(null);
                        }
                    }

                    // Older platform versions report errors only through this signature and newer
                    // ones through the request-based one above; both forward to onError.
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        if(onError != null) {
                            onError.execute(null);
                        }
                    }

                    // Returning true stops the WebView from loading the URL itself, while false
                    // lets it load normally. Ordinary links reach false only when no
                    // location-changed event is given.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                        // URLs starting with "{" or "[" are run as events and never loaded.
                        if (url.startsWith("{") || url.startsWith("[")) {
                            new Event(url, null, view.getContext()).execute(null);
                            return true;
                        } else if (url.startsWith("external://")) {
                            CustomApplication.instance.openBrowser(url.substring(11));
                            return true;
                        } else {
                            if (onLocationChanged != null) {
                                String location = url;
                                if (url.startsWith("file:")) {
                                    location = url.substring(relativeURL.get(key).length());
                                }
                                componentsURL.put(key, location);
                                onLocationChanged.execute(new Event.EventListener() {
                                    @Override
                                    public void onSuccess() {
                                        // The page loads only if the event succeeds and does not
                                        // ask to block navigation; onFailed loads nothing.
                                        if(!onLocationChanged.shouldPreventWebNavigation()) {
                                            webView.loadUrl(url);
                                        }
                                    }

                                    @Override
                                    public void onFailed() {

                                    }
                                });
                                // The click is always consumed here, so the real load happens only
                                // inside onSuccess.
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }
        };
        if (source.startsWith("@asset")) {
            PropertyManager.getKey(source, webView.getContext(), listener, "componentweb");
        } else {
            PropertyManager.get(source, webView.getContext(), listener, "componentweb");
        }

        if (zoom) {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
        }
    }

    private void loadFromSource() {
    }

}
