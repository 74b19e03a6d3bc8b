// Stand-in for androidx.webkit, which no registry reached here serves: only the members that
// MainActivity calls. The WebView provider is a renderer that is not rebuilt; here it reports
// per-account profiles as supported.
package androidx.webkit;

public final class WebViewFeature {
    public static final String MULTI_PROFILE = "MULTI_PROFILE";

    private WebViewFeature() {}

    /**
     * Any other feature reads as unsupported here, whatever the provider supports, unlike
     * androidx.webkit, which asks the installed WebView provider.
     */
    public static boolean isFeatureSupported(String feature) { return MULTI_PROFILE.equals(feature); }
}
