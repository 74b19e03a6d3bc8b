// Stand-in for androidx.webkit, which no registry reached here serves: only the members that
// MainActivity calls. Profiles live in the WebView provider, a renderer that is not rebuilt, so
// setting one does nothing here.
package androidx.webkit;

import android.webkit.WebView;

public final class WebViewCompat {
    private WebViewCompat() {}

    public static void setProfile(WebView webView, String profileName) {}
}
