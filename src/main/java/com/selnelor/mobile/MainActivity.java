/*
 * Signs a user in against a license server, then hosts one game page per account slot, each
 * WebView in its own profile so cookies and storage stay apart. Every server call goes through
 * request(), which runs the work on one background thread and hands the JSON result back to the
 * main thread, while a shared busy flag lets only one call run at a time. Sign-in runs login or
 * restoreSession, then parseSites, prepareWorkspace, buildWorkspace and selectSlot. After that,
 * renderSection redraws the drawer and updateAutomation drives per-slot key pulses on the
 * main-thread handler. Roles, leader and gold settings live in AccountManager, which gets one
 * entry per slot and is disposed when the workspace is torn down.
 */
package com.selnelor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.selnelor.mobile.core.AccountManager;
import com.selnelor.mobile.core.AccountRole;
import com.selnelor.mobile.core.AndroidGameWebViewBridge;
import com.selnelor.mobile.core.GoldSpeedMode;
import com.selnelor.mobile.core.LeaderManager;
import com.selnelor.mobile.core.NetworkGroupManager;
import com.selnelor.mobile.core.PlayerState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Deprecation warnings are silenced because the system inset getters, setSystemUiVisibility flags
 * and onBackPressed used below are deprecated on newer Android API levels.
 */
@SuppressWarnings("deprecation")
public final class MainActivity extends Activity {
    /**
     * Opaque ARGB colours; BG also serves as the text colour on primary buttons and as the WebView
     * background, so it must stay dark against ACCENT.
     */
    private static final int BG = 0xFF07111F, PANEL = 0xFF0B1726, SECTION = 0xFF0E1D2E;
    private static final int TEXT = 0xFFEFF6FF, MUTED = 0xFF93A8C0, GOLD = 0xFFF59E0B, ACCENT = 0xFF56DCC5;

    /**
     * Runs on the network thread inside request() and may throw; a thrown exception is reported on
     * the main thread and done is then not called.
     */
    interface Work { JSONObject run() throws Exception; }

    /**
     * Runs on the main thread with the Work result; request() catches anything thrown here and
     * shows its message through message().
     */
    interface Done { void accept(JSONObject result) throws Exception; }

    /**
     * One permitted entry from the server's site list; parseSites keeps only entries whose url
     * passes webUrl, and toString returns the name so ArrayAdapter-backed spinners show it.
     */
    static final class Site {
        int id; String name; String url;
        @Override
        public String toString() { return name; }
    }

    /**
     * Mutable state of one account tab; its position in slots is the same index passed to
     * AccountManager, the bridge and the WebView profile name. The WebView is created lazily on
     * first selection, so web stays null for slots never opened.
     */
    static final class Slot {
        WebView web;
        /**
         * state is the display text shown in the toolbar; the page callbacks in selectSlot move it
         * between loading, connected and error.
         */
        String label = "", email = "", state = "Hazırlanıyor", nick = "", skin = "";
        /**
         * The permitted site URL this slot was opened on; empty means none, and parseSites clears
         * it when that site disappears from the list.
         */
        String catalogUrl = "";
        boolean space, gold, loading;
        boolean follower;
        /**
         * spaceInterval and macroInterval are milliseconds between Space pulses and gold pulses,
         * so the default 25 ms equals 40 TPS; interval is only set to mirror spaceInterval when
         * settings are applied.
         */
        int spaceInterval = 200, macroInterval = 25, interval = 200;
        /**
         * Incremented by every updateAutomation call; a posted loop that sees a newer value stops
         * rescheduling, so only the latest loop keeps running.
         */
        int automationGeneration;
        boolean zHeld, xHeld;
        /**
         * zDown and xDown keep the press time of held keys so releaseKeys can send a matching
         * key-up; lastGold and lastKey are the pulse loop's clocks, and 0 means restart timing.
         */
        long zDown, xDown, lastGold, lastKey;
        /**
         * nickRotator is the pending 8 s rotation runnable for this slot and nickRotIndex its
         * position in the colon-separated nick list.
         */
        Runnable nickRotator; int nickRotIndex;
        Runnable automation;

        // Sistem alanları
        AccountRole role = AccountRole.MANUAL;
        String gameIp = "198.51.100.21";
        String gameNetworkToken = "";
        /**
         * Set to DIRECT by the NetworkGroupManager callbacks wired in onCreate and
         * prepareWorkspace.
         */
        String networkGroup = "AUTO";
    }

    /**
     * The automation, nick rotation, heartbeat and announcement loops and all request completions
     * are posted to this main-looper handler, so they share slot fields on one thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs every request() body in submission order; onDestroy stops it with
     * shutdownNow.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private ApiClient api; private TokenStore tokens; private SharedPreferences prefs;
    private FrameLayout root, workspace, gameHost, drawer, floating;
    private LinearLayout appColumn, toolbar, header, drawerBody, loginLayout, loginCard, loginHero;
    private ImageView loginLogo; private TextView loginTagline;
    private HorizontalScrollView accountStripScroll;
    private LinearLayout accountStrip;
    private Button loginButton; private CheckBox termsBox;
    private TextView loginStatus;
    private EditText usernameBox, passwordBox;
    private TextView gameTitle, address, status;
    private String gameBridge;
    private String token = "", username = "", expiry = "";
    /**
     * workspaceReady is true between buildWorkspace and destroyWorkspace or showLogin; busy guards
     * request(); resumed gates automation and polling to the foreground; destroyed makes every
     * late callback return.
     */
    private boolean workspaceReady, busy, destroyed, sidebarOpen, focusMode, fullscreen, resumed;
    /**
     * profilePrefix is built in prepareWorkspace and starts every slot's WebView profile name;
     * section is the drawer page that renderSection switches on.
     */
    private String profilePrefix; private String section = "Hesaplar";
    /**
     * catalogBase records the API base the current site list came from; selectedSite indexes sites
     * for the spinner and the site dialogs.
     */
    private String catalogBase = ""; private int selectedSite;
    private final ArrayList<Site> sites = new ArrayList<>();
    private final ArrayList<Slot> slots = new ArrayList<>();
    /**
     * maxTabs is the licensed slot count, clamped to 1..30 wherever it is read from the server;
     * active is the index of the visible slot.
     */
    private Button compactPanelButton; private int active, maxTabs = 5;
    private final HashMap<String, Button> sectionButtons = new HashMap<>();
    private Runnable heartbeat, announcementPoll;
    private AlertDialog announcementDialog; private LinearLayout announcementContent;
    /**
     * Holds the JSON text of the last shown first announcement so an identical poll result does
     * not reopen the dialog.
     */
    private String announcementRevision = "";
    private JSONArray profiles = new JSONArray(), announcements = new JSONArray();
    private NetworkGroupManager networkManager;

    private final AccountManager accountManager = new AccountManager();

    /**
     * Loads the bridge script, wires preferences, token store and network callbacks, shows the
     * login form and, when a token is stored, tries to resume the session without asking for
     * credentials.
     */
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The bridge script is read whole from assets once and injected into every finished page;
        // without it no page can be driven, so a missing asset aborts creation.
        try (InputStream source = getAssets().open("game-bridge.js")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096]; int count;
            while ((count = source.read(buffer)) != -1) bytes.write(buffer, 0, count);
            gameBridge = bytes.toString("UTF-8");
        } catch (IOException error) { throw new IllegalStateException("Oyun bağlantı dosyası eksik", error); }
        prefs = getSharedPreferences("workspace", MODE_PRIVATE);
        tokens = new TokenStore(this);

        networkManager = new NetworkGroupManager(this);
        // An assignment only relabels the slot's network group; ids outside the current slots are
        // ignored because slots are filled later, in prepareWorkspace.
        networkManager.accountAssignedListener = (accountId, ip, gameNetworkToken) -> {
            if (accountId >= 0 && accountId < slots.size()) {
                slots.get(accountId).networkGroup = "DIRECT";
            }
        };
        // The state and kill-switch events are given no-op lambdas, so they cause no UI change in
        // this activity.
        networkManager.stateListener = () -> {};
        networkManager.killSwitchListener = () -> {};

        // Drawer and focus-mode choices survive restarts through saveViewPreferences.
        sidebarOpen = prefs.getBoolean("sidebarOpen", false);
        focusMode = prefs.getBoolean("focusMode", false);
        // The login form is shown first even with a stored token; restoreSession replaces it with
        // the workspace only after the server accepts that token.
        showLogin();
        try {
            api = new ApiClient("https://license.example/api/v1/");
            // A stored token belongs to the server base it was saved with; if the saved base
            // differs from the current one, the token is cleared before loading so it is not sent
            // to another server.
            if (!api.base.equals(prefs.getString("server", ""))) tokens.clear();
            token = tokens.load(); username = prefs.getString("username", "");
        } catch (Exception error) { message("Sunucu bağlantısı hazırlanamadı."); return; }
        if (!token.isEmpty()) restoreSession();
    }

    /**
     * Converts dp to pixels with rounding, e.g. 48 dp at density 2.75 gives 132 px.
     */
    private int dp(float value) { return Math.round(getResources().getDisplayMetrics().density * value); }

    /**
     * Converts a pulse interval in ms to actions per second for display: intervals under 10 ms
     * count as 10 and the result is kept within 1..100, so 25 ms gives 40, 200 ms gives 5 and 3000
     * ms gives round(0.33) = 0, raised to 1.
     */
    private static int intervalToTps(int interval) {
        long tps = Math.round(1000.0 / Math.max(10, interval));
        return Math.max(1, Math.min(100, (int) tps));
    }

    /**
     * Inverse of intervalToTps: TPS is clamped to 1..100, then 1000/TPS is rounded with a 10 ms
     * floor, so 50 gives 20 ms, 3 gives 333 ms, 0 gives 1000 ms and 250 gives 10 ms.
     */
    private static int tpsToInterval(int tps) {
        int safe = Math.max(1, Math.min(100, tps));
        return Math.max(10, (int) Math.round(1000.0 / safe));
    }

    /**
     * Rounded-rectangle background with 12 dp corners, shared by buttons, cards and input fields.
     */
    private GradientDrawable surface(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(12)); return d; }

    private TextView text(String value, int sp, int color) { TextView t = new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setGravity(Gravity.CENTER_VERTICAL); return t; }

    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }

    private LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setGravity(Gravity.CENTER_VERTICAL); return l; }

    private void gap(LinearLayout parent, int height) { View v = new View(this); parent.addView(v, new LinearLayout.LayoutParams(1, dp(height))); }

    /**
     * Primary buttons get the accent fill with dark text; both minimum heights are zeroed so the
     * layout params the caller passes decide the button height.
     */
    private Button button(String label, Runnable click, boolean primary) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextSize(13);
        b.setTextColor(primary ? BG : TEXT); b.setBackground(surface(primary ? ACCENT : SECTION));
        b.setMinHeight(0); b.setMinimumHeight(0);
        b.setPadding(dp(12), dp(6), dp(12), dp(6));
        b.setOnClickListener(v -> click.run()); return b;
    }

    /**
     * Full-width 48 dp button with 8 dp below it, used for the drawer's vertical action lists.
     */
    private void action(LinearLayout parent, String label, Runnable click, boolean primary) {
        Button b = button(label, click, primary); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)); lp.bottomMargin = dp(8); parent.addView(b, lp);
    }

    /**
     * Square 48 dp button whose label is a symbol, so the description is what accessibility
     * services read.
     */
    private Button icon(LinearLayout parent, String label, String description, Runnable click) {
        Button b = button(label, click, false); b.setTextSize(20); b.setContentDescription(description);
        parent.addView(b, new LinearLayout.LayoutParams(dp(48), dp(48))); return b;
    }

    /**
     * Adds a muted caption and a 48 dp single-line field under it, and returns the field so the
     * caller can read and fill it later.
     */
    private EditText input(LinearLayout parent, String label, int type) {
        parent.addView(text(label, 12, MUTED));
        EditText edit = new EditText(this); edit.setSingleLine(true); edit.setTextSize(16);
        edit.setTextColor(TEXT); edit.setHintTextColor(MUTED); edit.setInputType(type);
        GradientDrawable fieldSurface = surface(0xFF13273B);
        fieldSurface.setStroke(dp(1), 0xFF36516C);
        edit.setBackground(fieldSurface);
        edit.setPadding(dp(12), 0, dp(12), 0); edit.setContentDescription(label);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)); lp.topMargin = dp(6); lp.bottomMargin = dp(10);
        parent.addView(edit, lp); return edit;
    }

    /**
     * Makes the frame the whole content view and pads it by the system window insets so status and
     * navigation bars do not cover it; requestApplyInsets asks for the first inset pass right
     * away.
     */
    private void installRoot(FrameLayout next) {
        root = next; setContentView(root);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        root.requestApplyInsets();
    }

    /**
     * Rebuilds the login screen from scratch and replaces the content view; workspaceReady is
     * cleared first so message() and layoutLogin address this screen.
     */
    private void showLogin() {
        workspaceReady = false;
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(BG);
        ImageView background = new ImageView(this);
        background.setImageResource(R.drawable.login_background);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(background, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        frame.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        loginLayout = row();
        loginLayout.setGravity(Gravity.CENTER);
        scroll.addView(loginLayout, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        loginHero = column(); loginHero.setGravity(Gravity.CENTER);
        loginLayout.addView(loginHero);
        loginLogo = new ImageView(this);
        loginLogo.setImageResource(R.drawable.selnelor_logo);
        loginLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        loginLogo.setContentDescription("SelneLor logosu");
        loginHero.addView(loginLogo);
        loginTagline = text("Tüm hesapların.\nTek bir oyun alanı.", 28, TEXT);
        loginTagline.setTypeface(null, Typeface.BOLD);
        loginTagline.setGravity(Gravity.CENTER);
        loginHero.addView(loginTagline);

        loginCard = column(); loginCard.setBackground(surface(0xF20B1726));
        loginLayout.addView(loginCard);
        loginCard.addView(text("OYUNCU GİRİŞİ", 11, ACCENT));
        gap(loginCard, 12); TextView title = text("Kaldığın yerden devam.", 24, TEXT);
        title.setTypeface(null, Typeface.BOLD); loginCard.addView(title);
        loginCard.addView(text("Hesabına giriş yap. Oyun alanın seni bekliyor.", 13, MUTED));
        gap(loginCard, 12); usernameBox = input(loginCard, "Kullanıcı adı", InputType.TYPE_CLASS_TEXT);
        // The last accepted username is prefilled; the password field always starts empty.
        usernameBox.setText(prefs.getString("username", ""));
        passwordBox = input(loginCard, "Lisans şifresi", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        loginCard.addView(text("Lisansına tanımlı siteler giriş yaptıktan sonra açılır.", 12, MUTED));
        
        // KULLANICI SÖZLEŞMESİ ONAY KUTUSU
        termsBox = new CheckBox(this);
        termsBox.setText("Kullanıcı Sözleşmesini okudum, kabul ediyorum.");
        termsBox.setTextColor(0xFF94A3B8);
        termsBox.setTextSize(11);
        loginCard.addView(termsBox);
        
        TextView viewTerms = text("Sözleşme Maddelerini Oku ➔", 11, ACCENT);
        viewTerms.setOnClickListener(v -> showTermsDialog());
        loginCard.addView(viewTerms);

        gap(loginCard, 8); gap(loginCard, 16);
        loginButton = button("Çalışma alanını aç →", this::login, true);
        loginCard.addView(loginButton, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));

        // Lisansı olmayanlar için "Lisans Al" bağlantısı
        gap(loginCard, 10);
        LinearLayout buyBanner = row();
        buyBanner.setBackground(surface(0xFF13273B));
        buyBanner.setPadding(dp(12), dp(8), dp(12), dp(8));

        TextView buyTxt = text("Hesabınız yok mu? ", 11, MUTED);
        TextView buyLink = text("Lisans Al (license.example) ➔", 11, ACCENT);
        buyLink.setTypeface(null, Typeface.BOLD);
        buyLink.setOnClickListener(v -> openWebsite("https://license.example"));

        buyBanner.addView(buyTxt);
        buyBanner.addView(buyLink);
        loginCard.addView(buyBanner, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        gap(loginCard, 6);
        // message() writes to this line for as long as the workspace is not built.
        loginStatus = text("Kullanıcı adı ve lisans şifrenle giriş yap.", 12, MUTED); gap(loginCard, 12);
        loginCard.addView(loginStatus); installRoot(frame);
        // The form is laid out again only when the frame's size changes, such as on rotation, not
        // on every layout pass.
        frame.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) layoutLogin();
        });
        layoutLogin();
    }

    /**
     * Chooses a side-by-side or stacked login layout from the usable width. At 1000 dp the layout
     * is wide, with 32 dp padding, a card of min(1000-64, 440) = 440 dp and a hero of min(400,
     * 1000-440-96) = 400 dp with a 280 dp logo. Below 840 dp the parts stack, the logo shrinks to
     * 72 dp and the tagline is hidden.
     */
    private void layoutLogin() {
        if (workspaceReady || loginLayout == null) return;
        // Before the first layout the root width is 0, so the display width is used instead.
        int available = root.getWidth() > 0 ? root.getWidth() - root.getPaddingLeft() - root.getPaddingRight()
                : getResources().getDisplayMetrics().widthPixels;
        boolean wide = available >= dp(840);
        int pad = dp(wide ? 32 : 16), cardWidth = Math.min(available - pad * 2, dp(440));
        loginLayout.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        loginLayout.setPadding(pad, dp(wide ? 24 : 12), pad, dp(24));
        loginCard.setPadding(dp(wide ? 28 : 20), dp(wide ? 22 : 16), dp(wide ? 28 : 20), dp(wide ? 22 : 16));
        loginCard.setLayoutParams(new LinearLayout.LayoutParams(cardWidth, WRAP_CONTENT));
        LinearLayout.LayoutParams hero = new LinearLayout.LayoutParams(
                wide ? Math.min(dp(400), available - cardWidth - pad * 3) : MATCH_PARENT, WRAP_CONTENT);
        hero.rightMargin = wide ? dp(24) : 0; hero.bottomMargin = wide ? 0 : dp(12);
        loginHero.setLayoutParams(hero);
        int logo = dp(wide ? 280 : 72);
        loginLogo.setLayoutParams(new LinearLayout.LayoutParams(logo, logo));
        loginTagline.setVisibility(wide ? View.VISIBLE : View.GONE);
    }

    /**
     * Binds the spinner directly to the sites list and restores the stored choice, clamped in case
     * the list has shrunk.
     */
    private void updateSiteSpinner(Spinner spinner) {
        ArrayAdapter<Site> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, sites);
        spinner.setAdapter(adapter);
        if (!sites.isEmpty()) spinner.setSelection(Math.min(selectedSite, sites.size() - 1));
    }

    /**
     * Accepts only absolute http or https URLs that have a host, and returns false for anything
     * URI.create rejects; it both filters the site list and decides which links a game page may
     * follow.
     */
    static boolean webUrl(String value) {
        try {
            URI uri = URI.create(value);
            return ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) && uri.getHost() != null;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Replaces sites with the valid entries of result.sites. The user's choice is kept by URL
     * rather than by index, so a reordered list keeps the same site selected. If the old URL is
     * gone, the choice falls back to the first site.
     */
    private void parseSites(JSONObject result) throws Exception {
        ArrayList<Site> next = new ArrayList<>(); JSONArray list = result.getJSONArray("sites");
        for (int i = 0; i < list.length(); i++) {
            JSONObject j = list.getJSONObject(i); String url = j.optString("url");
            if (webUrl(url)) {
                Site s = new Site(); s.id = j.optInt("id"); s.name = j.optString("name"); s.url = url; next.add(s);
            }
        }
        // The previous URL has to be read before sites is cleared below.
        String previous = sites.isEmpty() ? "" : sites.get(Math.min(selectedSite, sites.size() - 1)).url;
        sites.clear(); sites.addAll(next); selectedSite = 0;
        for (int i=0;i<sites.size();i++) if (sites.get(i).url.equals(previous)) selectedSite=i;
        catalogBase = api.base;
        // In a running workspace, any open slot whose site left the list has its keys released and
        // automation stopped, and a notice page replaces the game.
        if (workspaceReady) {
            for (Slot slot : slots) {
                if (slot.web != null && !slot.catalogUrl.isEmpty() &&
                        sites.stream().noneMatch(site -> site.url.equals(slot.catalogUrl))) {
                    releaseKeys(slot); slot.gold = false; slot.space = false; updateAutomation(slot);
                    slot.catalogUrl = "";
                    slot.web.loadDataWithBaseURL(null, "<html><body style='background:#07111f;color:white;font:18px sans-serif;padding:24px'>Bu siteye erişim kaldırıldı. Site bölümünden izin verilen bir site seç.</body></html>", "text/html", "UTF-8", null);
                }
            }
        }
        // Before the workspace exists an empty list is an error; request() shows the thrown text
        // as the status, so login or session restore stops here.
        if (sites.isEmpty() && !workspaceReady) {
            throw new Exception("Lisansına atanmış aktif site yok. Yöneticinle iletişime geç.");
        }
    }

    /**
     * Does nothing before the workspace is ready or while another request runs, and a dropped
     * refresh is not retried.
     */
    private void loadSites() {
        if (busy || token.isEmpty() || !workspaceReady) return;
        request(() -> api.request("sites/list.php", null, token), r -> { parseSites(r); renderSection(); });
    }

    /**
     * The API client is rebuilt on every attempt. The name must be at least 3 characters after
     * trimming and the password at least 4 characters untrimmed.
     */
    private void login() {
        if (busy) return;
        try { api = new ApiClient("https://license.example/api/v1/"); }
        catch (Exception error) { message(error.getMessage()); return; }

        // SÖZLEŞME KONTROLÜ
        if (termsBox != null && !termsBox.isChecked()) {
            message("Giriş yapabilmek için Kullanıcı Sözleşmesini onaylamanız zorunludur.");
            return;
        }

        String name = usernameBox.getText().toString().trim();
        String password = passwordBox.getText().toString();
        if (name.length() < 3 || password.length() < 4) { message("Kullanıcı adı ve şifreni gir."); return; }
        // Login and the site list are fetched in one worker run with the freshly issued token, so
        // parseSites can still fail the login before anything is stored.
        request(() -> {
            JSONObject device = new JSONObject().put("device_id", deviceId()).put("device_name", Build.MANUFACTURER + " " + Build.MODEL).put("os", "Android " + Build.VERSION.RELEASE).put("app_version", "1.1.7");
            JSONObject result = api.request("auth/login.php", new JSONObject().put("username", name).put("password", password).put("device", device), null);
            result.put("sites", api.request("sites/list.php", null, result.getString("token")).getJSONArray("sites"));
            return result;
        }, r -> {
            // parseSites runs first, so if the license has no permitted sites it throws and the
            // token is neither kept in memory nor saved.
            parseSites(r); token = r.getString("token"); username = r.optString("username", name);
            // maxTabs falls back to 5 when missing and is clamped to 1..30, so 50 becomes 30 and 0
            // becomes 1.
            maxTabs = Math.max(1, Math.min(30, r.optInt("maxTabs", 5))); expiry = r.optString("expiresAt");
            tokens.save(token); prefs.edit().putString("server", api.base).putString("username", username).apply();
            passwordBox.setText("");

            // Giriş başarılı olduktan sonra sunucu seçim penceresi
            showServerSelectionModal();
        });
    }

    /**
     * Random UUID created on first use and stored in preferences, so the device id stays the same
     * across launches until app data is cleared.
     */
    private String deviceId() {
        String id = prefs.getString("deviceId", "");
        if (id.isEmpty()) { id = UUID.randomUUID().toString(); prefs.edit().putString("deviceId", id).apply(); }
        return id;
    }

    /**
     * Sends a heartbeat, then fetches the license, which must be active and expire after now,
     * reading the expiry as yyyy-MM-dd HH:mm:ss in a fixed zone. A second request then loads the
     * sites and opens the workspace. That nested request can start because request() clears busy
     * before calling done.
     */
    private void restoreSession() {
        request(() -> { api.request("device/heartbeat.php", new JSONObject().put("device_id", deviceId()).put("app_version", "1.1.7"), token); return api.request("license/me.php", null, token); }, r -> {
            JSONObject l = r.getJSONObject("license"); expiry = l.optString("expires_at");
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); f.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));
            // A failed check shows the expired-license dialog and throws, so the app stays on the
            // login form with the message; an unparsable expiry also throws here.
            if (!"active".equals(l.optString("status")) || f.parse(expiry).getTime() <= System.currentTimeMillis()) {
                showExpiredLicenseDialog("Lisans süreniz sona ermiştir."); throw new Exception("Lisans süresi dolmuş. Yeniden giriş yap."); 
            }
            maxTabs = Math.max(1, Math.min(30, l.optInt("max_tabs", 5)));
            request(() -> api.request("sites/list.php", null, token), catalog -> {
                parseSites(catalog);
                // parseSites has already thrown on an empty list, so sites.get(0) is evaluated
                // only when at least one site exists.
                prepareWorkspace(prefs.getString("startUrl", sites.get(0).url));
            });
        });
    }

    /**
     * Falls back to the first site if the requested URL is no longer permitted. Each slot needs
     * its own cookie store, so the workspace is built only when multi-profile WebView is
     * supported.
     */
    private void prepareWorkspace(String requestedUrl) {
        String startUrl = sites.stream().anyMatch(site -> site.url.equals(requestedUrl)) ? requestedUrl : sites.get(0).url;
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
            message("Ayrı hesap oturumları için Android System WebView ve Chrome'u güncelleyin."); return;
        }
        request(() -> api.request("game_profiles/list.php", null, token), r -> {
            profiles = r.optJSONArray("profiles"); if (profiles==null) profiles=new JSONArray();
            // The prefix is the first 12 bytes of SHA-256 over server base and username, written
            // as 24 hex digits, so the same user on the same server reopens the same WebView
            // profiles with their stored logins, while another user gets separate ones.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((api.base + "|" + username).getBytes(StandardCharsets.UTF_8));
            StringBuilder prefix = new StringBuilder("selnelor_");
            for (int i=0;i<12;i++) prefix.append(String.format(Locale.US, "%02x", hash[i]));
            profilePrefix = prefix.toString(); buildWorkspace();
            // One slot per licensed tab, labelled Hesap 01, Hesap 02 and so on; a server profile
            // whose 1-based slotNo matches replaces the label and sets the email.
            for (int i=0;i<maxTabs;i++) { Slot slot = new Slot(); slot.label = "Hesap " + String.format(Locale.US, "%02d", i+1);
                for(int j=0;j<profiles.length();j++){JSONObject p=profiles.optJSONObject(j); if(p.optInt("slotNo")==i+1){slot.label=p.optString("label", slot.label); slot.email=p.optString("email");}}
                slots.add(slot); }
            
            // The manager gets a function that forwards its calls to api.request, plus a
            // completion callback that marks every slot DIRECT and redraws the drawer when the
            // workspace is up.
            networkManager.initialize(
                    (ep, body, tok) -> api.request(ep, body, tok),
                    token,
                    deviceId(),
                    maxTabs,
                    () -> {
                        for (int i = 0; i < slots.size(); i++) {
                            slots.get(i).networkGroup = "DIRECT";
                        }
                        if (workspaceReady) renderSection();
                    }
            );
            
            // Role changes are posted to ui so slot fields and views change on the main thread;
            // follower is kept true exactly when the new role is FOLLOWER.
            accountManager.setRoleChangeListener((idx, role) -> {
                ui.post(() -> {
                    if (idx >= 0 && idx < slots.size()) {
                        slots.get(idx).role = role;
                        slots.get(idx).follower = (role == AccountRole.FOLLOWER);
                    }
                    renderSection();
                });
            });
            // A leader change redraws the drawer, death and respawn show a status message, and
            // state updates are ignored.
            accountManager.getLeaderManager().setListener(new LeaderManager.Listener() {
                @Override public void onLeaderChanged(Integer newLeaderSlot) {
                    ui.post(() -> renderSection());
                }
                @Override public void onLeaderStateUpdated(PlayerState state) {}
                @Override public void onLeaderDied() {
                    ui.post(() -> message("★ Lider öldü! Follower'lar beklemede."));
                }
                @Override public void onLeaderRespawned() {
                    ui.post(() -> message("★ Lider yeniden doğdu! Takip devam ediyor."));
                }
            });
            
            // Slot 0 is opened on the start URL only after the listeners are in place; then the
            // polling loops start.
            selectSlot(0, startUrl); renderSection(); startHeartbeat();
        });
    }

    /**
     * Hides the keyboard left from the login form, then builds the header, toolbar, account strip,
     * game host with the overlaid drawer and floating buttons, and the status bar. The drawer sits
     * above gameHost in the same FrameLayout, so it covers the game unless layoutWorkspace
     * reserves a margin.
     */
    private void buildWorkspace() {
        View focused = getCurrentFocus();
        if (focused != null) {
            InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            focused.clearFocus();
        }
        // Set before installRoot and the first layoutWorkspace, which return early while it is
        // false.
        workspaceReady = true;
        FrameLayout frame = new FrameLayout(this); frame.setBackgroundColor(BG);
        appColumn = column(); frame.addView(appColumn, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));

        header = row(); header.setPadding(dp(12),0,dp(8),0); header.setBackgroundColor(PANEL);
        ImageView headerLogo = new ImageView(this);
        headerLogo.setImageResource(R.drawable.selnelor_logo);
        header.addView(headerLogo, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout title = column(); title.addView(text("SelneLor", 18, TEXT)); title.addView(text("WORKSPACE", 9, MUTED));
        header.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        
        // Toplu sekme değiştirme butonu (başlığın sağında)
        icon(header, "⚡", "Tüm Sekmeleri Değiştir", this::showSwitchAllTabsDialog);

        icon(header, "☰", "Sağ paneli aç / kapat", this::toggleSidebar);
        icon(header, "⋮", "Profil ve çıkış", () -> { openSection("Profil"); });
        
        appColumn.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(60)));

        toolbar = row(); toolbar.setPadding(dp(8),0,dp(8),0); toolbar.setBackgroundColor(PANEL);
        LinearLayout info = column(); gameTitle = text("Hesap 01", 13, TEXT); gameTitle.setSingleLine(true); gameTitle.setEllipsize(TextUtils.TruncateAt.END);
        address = text("", 10, MUTED); address.setSingleLine(); info.addView(gameTitle); info.addView(address);
        toolbar.addView(info, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        compactPanelButton = icon(toolbar, "☰", "Kontrol panelini aç", this::toggleSidebar);
        icon(toolbar, "‹", "Önceki hesap", () -> selectRelative(-1));
        icon(toolbar, "›", "Sonraki hesap", () -> selectRelative(1));
        icon(toolbar, "↻", "Yenile", () -> { if (current() != null) current().web.reload(); });
        icon(toolbar, "⛶", "Odak modu", () -> { focusMode = !focusMode; sidebarOpen = false; saveViewPreferences(); layoutWorkspace(); });
        appColumn.addView(toolbar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));

        accountStripScroll = new HorizontalScrollView(this);
        accountStripScroll.setHorizontalScrollBarEnabled(true);
        accountStripScroll.setScrollbarFadingEnabled(true);
        accountStripScroll.setFillViewport(false);
        accountStripScroll.setBackgroundColor(0xFF091523);
        accountStrip = row(); accountStrip.setPadding(dp(8),dp(5),dp(8),dp(5));
        accountStripScroll.addView(accountStrip, new FrameLayout.LayoutParams(WRAP_CONTENT, dp(44)));
        appColumn.addView(accountStripScroll, new LinearLayout.LayoutParams(MATCH_PARENT, dp(46)));
        refreshAccountStrip();

        workspace = new FrameLayout(this); appColumn.addView(workspace, new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        gameHost = new FrameLayout(this); workspace.addView(gameHost, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));

        drawer = new FrameLayout(this); drawer.setBackgroundColor(PANEL);
        FrameLayout.LayoutParams dl = new FrameLayout.LayoutParams(dp(320), MATCH_PARENT, Gravity.RIGHT); workspace.addView(drawer, dl);
        LinearLayout drawerColumn = column(); drawerColumn.setPadding(dp(16),dp(12),dp(16),dp(12));
        drawer.addView(drawerColumn, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        LinearLayout panelTop = row(); panelTop.addView(text("KONTROL PANELİ", 12, MUTED), new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        icon(panelTop, "→", "Paneli kapat", this::toggleSidebar); drawerColumn.addView(panelTop);
        // Each name is both the drawer tab label and the key renderSection switches on, so
        // renaming one means changing both places.
        String[] names = {"Hesaplar","Oyun","Otomasyon","Profil","Site","Kısayollar"};
        HorizontalScrollView navigation = new HorizontalScrollView(this); navigation.setHorizontalScrollBarEnabled(false);
        LinearLayout nav = row(); navigation.addView(nav); drawerColumn.addView(navigation, new LinearLayout.LayoutParams(MATCH_PARENT,dp(52)));
        for (String name : names) { Button b = button(name, () -> openSection(name), false); b.setTextSize(12);
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(WRAP_CONTENT,dp(48)); lp.rightMargin=dp(6); nav.addView(b,lp); sectionButtons.put(name,b); }
        ScrollView scroll = new ScrollView(this); drawerColumn.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        drawerBody = column(); drawerBody.setPadding(0,dp(18),0,0); scroll.addView(drawerBody);

        floating = new FrameLayout(this); LinearLayout floatRow = row();
        floatRow.setPadding(dp(4),dp(4),dp(4),dp(4)); floatRow.setBackground(surface(PANEL));
        icon(floatRow, "‹", "Önceki hesap", () -> selectRelative(-1)); icon(floatRow, "›", "Sonraki hesap", () -> selectRelative(1));
        icon(floatRow, "👥", "Hesaplar", () -> openSection("Hesaplar")); icon(floatRow, "☰", "Sağ panel", this::toggleSidebar);
        icon(floatRow, "↙", "Odak modundan çık", this::exitFocus); floating.addView(floatRow);
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT, Gravity.TOP|Gravity.RIGHT); fp.setMargins(0,dp(6),dp(6),0);
        workspace.addView(floating, fp);

        status = text("● Çalışma alanı hazır", 10, MUTED); status.setPadding(dp(12),0,dp(12),0); status.setBackgroundColor(PANEL);
        appColumn.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, dp(26))); installRoot(frame);
        // Relayout only when the workspace size actually changes.
        workspace.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)->{if(right-left!=oldRight-oldLeft||bottom-top!=oldBottom-oldTop)layoutWorkspace();});
        layoutWorkspace();
    }


    /**
     * Focus mode or fullscreen hides the header, toolbar and strip, and shows the floating buttons
     * while the drawer is closed. A screen under 480 dp tall also hides the header and status and
     * shows a drawer button in the toolbar. The drawer is 160..320 dp and otherwise 16 dp narrower
     * than the workspace. Only from 840 dp is the game pushed left by the drawer width: at 1000 dp
     * the drawer and margin are 320 dp; at 300 dp a 284 dp drawer overlays the game.
     */
    private void layoutWorkspace() {
        if (!workspaceReady) return; boolean exclusive = focusMode || fullscreen; boolean compact = getResources().getConfiguration().screenHeightDp < 480;
        compactPanelButton.setVisibility(compact ? View.VISIBLE : View.GONE);
        header.setVisibility(exclusive || compact ? View.GONE : View.VISIBLE);
        toolbar.setVisibility(exclusive ? View.GONE : View.VISIBLE);
        if (accountStripScroll != null) accountStripScroll.setVisibility(exclusive ? View.GONE : View.VISIBLE);
        status.setVisibility(exclusive || compact ? View.GONE : View.VISIBLE);
        drawer.setVisibility(sidebarOpen ? View.VISIBLE : View.GONE);
        floating.setVisibility(exclusive && !sidebarOpen ? View.VISIBLE : View.GONE);
        int workspaceWidth = workspace.getWidth();
        int drawerWidth = Math.min(dp(320), Math.max(dp(160), workspaceWidth - dp(16)));
        FrameLayout.LayoutParams drawerLayout = (FrameLayout.LayoutParams) drawer.getLayoutParams();
        // Layout params are reassigned only when the value changes, which avoids a layout request
        // on every pass.
        if (drawerLayout.width != drawerWidth) { drawerLayout.width = drawerWidth; drawer.setLayoutParams(drawerLayout); }
        FrameLayout.LayoutParams hostLayout = (FrameLayout.LayoutParams) gameHost.getLayoutParams();
        int rightReserve = sidebarOpen && !exclusive && workspaceWidth >= dp(840) ? drawerWidth : 0;
        if (hostLayout.rightMargin != rightReserve) { hostLayout.rightMargin = rightReserve; gameHost.setLayoutParams(hostLayout); }
        // Fullscreen uses sticky immersive flags; otherwise only LAYOUT_STABLE remains, which also
        // undoes an earlier fullscreen.
        getWindow().getDecorView().setSystemUiVisibility(fullscreen ? (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE) : View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    private void saveViewPreferences() { prefs.edit().putBoolean("sidebarOpen", sidebarOpen).putBoolean("focusMode", focusMode).apply(); }
    /**
     * Opening slides the drawer in from 320 dp to the right over 200 ms; closing returns focus to
     * the active game page so physical keys reach it.
     */
    private void toggleSidebar() { sidebarOpen = !sidebarOpen; layoutWorkspace(); saveViewPreferences();
        if (sidebarOpen) { drawer.setTranslationX(dp(320)); drawer.animate().translationX(0).setDuration(200).start(); }
        else if (current() != null) current().web.requestFocus(); }
    /**
     * Opening a section also opens the drawer and saves that choice.
     */
    private void openSection(String next) { section = next; sidebarOpen = true; renderSection(); layoutWorkspace(); saveViewPreferences(); }
    private void exitFocus() { focusMode = false; fullscreen = false; sidebarOpen = false; layoutWorkspace(); saveViewPreferences(); }
    /**
     * Null while slots is empty; otherwise active is a valid index because selectSlot sets it only
     * after a bounds check.
     */
    private Slot current() { return slots.isEmpty() ? null : slots.get(active); }
    /**
     * Wraps both ways: with 5 slots and active 0, a step of -1 gives (0-1+5)%5 = 4.
     */
    private void selectRelative(int step) { if (!slots.isEmpty()) selectSlot((active + step + slots.size()) % slots.size(), null); }

    /**
     * Shows a slot, creating its WebView on first use under the profile prefix_slot_N, with N
     * 1-based. startUrl only matters for a newly created page; an existing page keeps whatever it
     * shows. Out-of-range indexes are ignored.
     */
    private void selectSlot(int index, String startUrl) {
        if (index < 0 || index >= slots.size()) return; active = index; Slot slot = slots.get(index);
        if (slot.web == null) {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
                message("Ayrı hesap oturumları için Android System WebView'u güncelleyin."); return;
            }
            slot.web = new WebView(this); WebViewCompat.setProfile(slot.web, profilePrefix + "_slot_" + (index+1));
            // JavaScript must be on for the injected bridge; file and content access are disabled
            // and zoom controls hidden.
            WebSettings settings = slot.web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
            settings.setBuiltInZoomControls(false); settings.setDisplayZoomControls(false);
            settings.setMediaPlaybackRequiresUserGesture(true); slot.web.setBackgroundColor(BG);
            slot.web.setWebChromeClient(new WebChromeClient());
            slot.web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return !webUrl(request.getUrl().toString());
                }
                @Override
                public void onPageStarted(WebView view, String url, Bitmap icon) {
                    // Held gold keys are released as a new page starts, because the old page would
                    // never see the key-up.
                    slot.loading = true; releaseKeys(slot); slot.state = "Yükleniyor"; updateActiveInfo();
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    // A main-frame error recorded during the load keeps its state; otherwise the
                    // slot reads as connected.
                    slot.loading = false; if (!slot.state.equals("Bağlantı hatası")) slot.state = "Bağlı";
                    // The slot index is set before the bridge script on every finished load, so
                    // the script can tell which slot it runs in.
                    slot.web.evaluateJavascript("window.__selnelor_slot="+index+";"+gameBridge, null);
                    // Restarting the loop resets its clocks for the new page.
                    updateAutomation(slot);
                    updateActiveInfo(); if (section.equals("Hesaplar")) renderSection();
                }
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (request.isForMainFrame()) { slot.state = "Bağlantı hatası"; updateActiveInfo(); }
                }
            });
            gameHost.addView(slot.web, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
            
            // Each new page is registered with AccountManager under the same index it has in
            // slots.
            AndroidGameWebViewBridge bridge = new AndroidGameWebViewBridge(slot.web, index, gameBridge);
            accountManager.registerAccount(index, bridge);
            String saved = startUrl != null ? startUrl : prefs.getString("startUrl", "");
            // The URL must be in the permitted list, otherwise the first site is used; with no
            // sites the page stays blank.
            slot.catalogUrl = sites.stream().anyMatch(s -> s.url.equals(saved)) ? saved : (sites.isEmpty() ? "" : sites.get(0).url);
            if (!slot.catalogUrl.isEmpty()) slot.web.loadUrl(slot.catalogUrl);
        }
        // Other pages are made INVISIBLE rather than GONE, so they keep their size and stay loaded
        // while hidden.
        for (Slot candidate : slots) if (candidate.web != null) candidate.web.setVisibility(candidate == slot ? View.VISIBLE : View.INVISIBLE);
        slot.web.requestFocus(); updateActiveInfo(); refreshAccountStrip(); renderSection();
    }

    /**
     * Rebuilds one button per slot, starred for the MAIN role and drawn as primary for the active
     * slot, then scrolls the strip so the active button sits 16 dp from the left edge.
     */
    private void refreshAccountStrip() {
        if (accountStrip == null) return;
        accountStrip.removeAllViews();
        for (int i = 0; i < slots.size(); i++) {
            int index = i;
            AccountRole role = accountManager.getRole(i);
            String roleTag = role == AccountRole.MAIN ? "★ " : "";
            Button account = button(roleTag + "Hesap " + (i + 1), () -> selectSlot(index, null), i == active);
            account.setTextSize(11);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(34));
            params.rightMargin = dp(6);
            accountStrip.addView(account, params);
        }
        if (accountStripScroll != null) {
            // Posted so the scroll runs after the new buttons are laid out; before that getLeft
            // would still be 0.
            accountStripScroll.post(() -> {
                if (active >= accountStrip.getChildCount()) return;
                int target = Math.max(0, accountStrip.getChildAt(active).getLeft() - dp(16));
                accountStripScroll.smoothScrollTo(target, 0);
            });
        }
    }

    /**
     * The toolbar shows label · state and the host of the current page; with no slots it does
     * nothing.
     */
    private void updateActiveInfo() {
        if (current()==null)return; Slot s=current(); gameTitle.setText(label(active)+" · "+s.state);
        String url=s.web.getUrl(); address.setText(url==null?"":Uri.parse(url).getHost());
    }

    /**
     * A blank or whitespace-only label falls back to Hesap NN, e.g. index 2 gives Hesap 03.
     */
    private String label(int index) { return slots.get(index).label.trim().isEmpty()?"Hesap "+String.format(Locale.US,"%02d",index+1):slots.get(index).label; }

    /**
     * Clears and redraws the drawer for the current section and highlights its tab. It runs after
     * most state changes, so the views built here are disposable, and their listeners hold the
     * slot that was active at draw time.
     */
    private void renderSection() {
        if(drawerBody==null||slots.isEmpty())return;
        for(Map.Entry<String,Button>e:sectionButtons.entrySet()){boolean active=e.getKey().equals(section);e.getValue().setBackground(surface(active?ACCENT:SECTION));e.getValue().setTextColor(active?BG:TEXT);}
        drawerBody.removeAllViews(); TextView title=text(section,22,TEXT); title.setTypeface(null, Typeface.BOLD); drawerBody.addView(title); gap(drawerBody,16);
        Slot s=current();

        switch(section){

            case "Hesaplar":
                // Bot kontrol paneli
                LinearLayout botCard = column();
                botCard.setBackground(surface(SECTION));
                botCard.setPadding(dp(12), dp(10), dp(12), dp(10));

                LinearLayout botHeader = row();
                botHeader.addView(text("BOT KONTROLÜ", 11, ACCENT), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                
                // Aktif/pasif durum göstergesi
                int followerCount = accountManager.getFollowerManager().getActiveFollowerCount();
                // The header shows the follower count and whether the global bot switch is on.
                boolean botActive = accountManager.getBotSettings().globalBotEnabled;
                String statusText = botActive ? followerCount + " aktif" : followerCount + " (DURDU)";
                TextView botStatusText = text(statusText, 11, botActive ? ACCENT : MUTED);
                botHeader.addView(botStatusText);
                botCard.addView(botHeader);
                gap(botCard, 8);

                // Leader seçimi
                botCard.addView(text("Ana Hesap (Leader):", 11, MUTED));
                Spinner leaderSpinner = new Spinner(this);
                ArrayList<String> slotLabels = new ArrayList<>();
                for (int i = 0; i < slots.size(); i++) slotLabels.add(label(i));
                ArrayAdapter<String> leaderAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, slotLabels);
                leaderSpinner.setAdapter(leaderAdapter);
                // The spinner starts on the current leader when that index is a valid slot.
                Integer currentLeader = accountManager.getLeaderManager().getActiveLeaderSlotIndex();
                if (currentLeader != null && currentLeader < slots.size()) leaderSpinner.setSelection(currentLeader);
                leaderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                        // Picking an entry makes that slot MAIN through AccountManager.
                        accountManager.setRole(pos, AccountRole.MAIN);
                    }
                    @Override public void onNothingSelected(AdapterView<?> p) {}
                });
                botCard.addView(leaderSpinner, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));
                gap(botCard, 6);

                // Global Bot toggle
                Switch globalSwitch = new Switch(this);
                globalSwitch.setText("Global Bot");
                globalSwitch.setTextColor(TEXT);
                globalSwitch.setChecked(accountManager.getBotSettings().globalBotEnabled);
                // Redraws so the status text next to the card title matches the new value.
                globalSwitch.setOnCheckedChangeListener((b, on) -> {
                    accountManager.getBotSettings().globalBotEnabled = on;
                    renderSection(); // UI'ı yenile
                });
                botCard.addView(globalSwitch, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));

                // Oto Gold hız seçimi
                botCard.addView(text("Hazır Gold TPS:", 11, MUTED));
                Spinner speedSpinner = new Spinner(this);
                String[] speeds = {"Normal (10 TPS)", "Hızlı (20 TPS)", "Turbo (40 TPS)", "Özel TPS"};
                ArrayAdapter<String> speedAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, speeds);
                speedSpinner.setAdapter(speedAdapter);
                // NORMAL, FAST and TURBO map to positions 0..2, and any other mode to the custom
                // entry.
                speedSpinner.setSelection(accountManager.getBotSettings().goldMode == GoldSpeedMode.NORMAL ? 0 : 
                                          accountManager.getBotSettings().goldMode == GoldSpeedMode.FAST ? 1 : accountManager.getBotSettings().goldMode == GoldSpeedMode.TURBO ? 2 : 3);
                speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                        GoldSpeedMode mode = pos == 0 ? GoldSpeedMode.NORMAL :
                                             pos == 1 ? GoldSpeedMode.FAST :
                                             pos == 2 ? GoldSpeedMode.TURBO :
                                             GoldSpeedMode.CUSTOM;
                        accountManager.getBotSettings().goldMode = mode;
                    }
                    @Override public void onNothingSelected(AdapterView<?> p) {}
                });
                botCard.addView(speedSpinner, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));
                gap(botCard, 6);

                // Tüm hesaplarda Oto Gold açma – tek dokunuş
                EditText allGoldTps = new EditText(this);
                allGoldTps.setSingleLine(true);
                allGoldTps.setInputType(InputType.TYPE_CLASS_NUMBER);
                allGoldTps.setText("50");
                allGoldTps.setTextColor(TEXT);
                allGoldTps.setHintTextColor(MUTED);
                allGoldTps.setHint("Tüm hesaplar için Gold TPS (1-100)");
                allGoldTps.setBackground(surface(0xFF13273B));
                allGoldTps.setPadding(dp(12), 0, dp(12), 0);
                botCard.addView(allGoldTps, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));

                LinearLayout goldActions = row();
                Button allOn = button("Tümünde Oto Gold Aç", () -> {
                    int tps;
                    // The chosen preset's TPS applies unless it is Özel TPS. Typed input is clamped
                    // to 1–100 TPS, and unparsable input falls back to 50. 50 TPS gives a 20 ms
                    // interval for every slot.
                    try { tps = Math.max(1, Math.min(100, Integer.parseInt(allGoldTps.getText().toString()))); }
                    catch (Exception ignored) { tps = 50; }
                    if (accountManager.getBotSettings().goldMode != GoldSpeedMode.CUSTOM) tps = accountManager.getBotSettings().goldMode.tps;
                    int interval = tpsToInterval(tps);
                    // Every slot gets the same interval and gold flag; AccountManager is told per
                    // index and each slot's loop is restarted.
                    for (Slot target : slots) {
                        target.gold = true;
                        target.macroInterval = interval;
                        // indexOf gives the slot's position, which is the index AccountManager
                        // uses for it.
                        int slotIndex = slots.indexOf(target);
                        accountManager.setAutoGold(slotIndex, true, interval);
                        updateAutomation(target);
                    }
                    refreshAccountStrip();
                    renderSection();
                    message("Oto Gold tüm hesaplarda açıldı · " + tps + " TPS");
                }, true);
                // Switching off keeps each slot's interval, so turning gold on again reuses it.
                Button allOff = button("Tümünde Kapat", () -> {
                    for (Slot target : slots) {
                        target.gold = false;
                        int slotIndex = slots.indexOf(target);
                        accountManager.setAutoGold(slotIndex, false, target.macroInterval);
                        updateAutomation(target);
                    }
                    renderSection();
                    message("Oto Gold tüm hesaplarda kapatıldı.");
                }, false);
                goldActions.addView(allOn, new LinearLayout.LayoutParams(0, dp(44), 1));
                LinearLayout.LayoutParams offLp = new LinearLayout.LayoutParams(0, dp(44), 1);
                offLp.leftMargin = dp(6);
                goldActions.addView(allOff, offLp);
                botCard.addView(goldActions);

                drawerBody.addView(botCard);
                gap(drawerBody, 14);

                drawerBody.addView(text(slots.size()+" hesap · ayrı oturumlar",12,MUTED)); gap(drawerBody,10);
                // MAIN shows ★ ANA, FOLLOWER shows TAKİP plus +GOLD when gold is on, and any other
                // role MANUEL; the active entry is marked and drawn as primary.
                for(int i=0;i<slots.size();i++){int index=i;Slot account=slots.get(i); String roleLabel=""; AccountRole r = accountManager.getRole(index); if(r==AccountRole.MAIN) roleLabel=" ★ ANA"; else if(r==AccountRole.FOLLOWER) roleLabel=" [TAKİP"+(account.gold?"+GOLD":"")+"]"; else roleLabel=" [MANUEL]"; action(drawerBody,String.format(Locale.US,"%02d",i+1)+"  "+label(i) + roleLabel +(active==i?"  ●":""),()->selectSlot(index,null),active==i);} break;
            // These actions act on s, the slot that was active when the section was drawn.
            case "Oyun": drawerBody.addView(text(label(active),16,ACCENT)); gap(drawerBody,14); action(drawerBody,"Başlangıç sitesi seç",()->openSection("Site"),false); action(drawerBody,"Yenile",()->s.web.reload(),false); action(drawerBody,"Geri",()->{if(s.web.canGoBack())s.web.goBack();},false); action(drawerBody,"İleri",()->{if(s.web.canGoForward())s.web.goForward();},false); action(drawerBody,"Sonraki hesap oturumu",()->selectRelative(1),false); action(drawerBody,"Odak modu",()->{focusMode=true;sidebarOpen=false;layoutWorkspace();saveViewPreferences();},true); action(drawerBody,"Tam ekran",()->{fullscreen=true;sidebarOpen=false;layoutWorkspace();},false); break;
            case "Otomasyon": automationEditor(s); break;
            // Saving validates before any network call: label up to 100 characters, email up to
            // 190 and, when not empty, matching the platform email pattern. The slot fields change
            // only after the server accepts the update.
            case "Profil": drawerBody.addView(text(username,18,ACCENT)); drawerBody.addView(text(maxTabs+" hesap · Lisans bitişi: "+expiry,11,MUTED)); gap(drawerBody,20); EditText label=input(drawerBody,"Hesap etiketi",InputType.TYPE_CLASS_TEXT); label.setText(s.label); EditText email=input(drawerBody,"Oyun e-postası",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); email.setText(s.email); int slotNumber=active+1; action(drawerBody,"Bilgileri kaydet",()->{String newLabel=label.getText().toString().trim(),newEmail=email.getText().toString().trim(); if(newLabel.length()>100||newEmail.length()>190||(!newEmail.isEmpty()&&!Patterns.EMAIL_ADDRESS.matcher(newEmail).matches())){message("Hesap etiketi veya e-postayı kontrol edin.");return;} request(()->api.request("game_profiles/update.php",new JSONObject().put("slot_no",slotNumber).put("label",newLabel).put("email",newEmail),token),r->{s.label=newLabel;s.email=newEmail;updateActiveInfo();message("Bilgilerin kaydedildi.");});},true); gap(drawerBody,12); action(drawerBody,"🌐 license.example'dan Lisansı Yenile",()->openWebsite("https://license.example"),false); gap(drawerBody,16); action(drawerBody,"Çıkış yap",this::logout,false); break;
            case "Site": {
                drawerBody.addView(text("Başlangıç sitesi",12,MUTED));
                Spinner spinner=new Spinner(this); updateSiteSpinner(spinner);
                drawerBody.addView(spinner,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48))); gap(drawerBody,16);
                // Opening a site in the active slot also saves it as the start URL for slots
                // opened later.
                action(drawerBody,"Seçili hesapta aç ↗",()->{Site site=(Site)spinner.getSelectedItem();if(site!=null){selectedSite=spinner.getSelectedItemPosition();s.catalogUrl=site.url;s.web.loadUrl(site.url);prefs.edit().putString("startUrl",site.url).apply();}},true);
                action(drawerBody,"⚡ Tüm sekmelerde aç (Toplu Değiştir)",()->{Site site=(Site)spinner.getSelectedItem(); if(site!=null) switchAllTabs(site.url, site.name);},true);
                action(drawerBody,"Site listesini yenile",this::loadSites,false);
                // Announcements from the latest poll are listed under the site actions.
                for(int i=0;i<announcements.length();i++){JSONObject a=announcements.optJSONObject(i);gap(drawerBody,16);drawerBody.addView(text(a.optString("title"),15,ACCENT));drawerBody.addView(text(a.optString("message"),12,MUTED));} break;
            }
            case "Kısayollar": String[] shortcuts={"‹ / ›   Önceki / sonraki hesap","Y   Sonraki hesap","Shift + Y   Önceki hesap","F11   Tam ekran","Geri / Esc   Odak modundan çık"}; for(String item:shortcuts){drawerBody.addView(text(item,13,TEXT));gap(drawerBody,18);} drawerBody.addView(text("Klavye kısayolları fiziksel klavyede kullanılabilir. Yazı yazarken Y kısayolu devreye girmez.",12,MUTED)); break;
        }
    }

    /**
     * Per-slot settings page. The switches take effect at once, but the text fields apply only on
     * Ayarları uygula, which rereads the switches, clamps the numbers and pushes role and gold
     * state to AccountManager. A MAIN slot keeps its role, so its follower switch is disabled.
     */
    private void automationEditor(Slot slot) {
        drawerBody.addView(text(label(active)+" — Özel ayarlar",13,ACCENT)); gap(drawerBody,12);

        AccountRole role = accountManager.getRole(active);
        if (role != AccountRole.MAIN) {
            action(drawerBody, "★ BU HESABI ANA HESAP YAP", () -> {
                accountManager.setRole(active, AccountRole.MAIN);
                renderSection();
            }, false);
            gap(drawerBody, 8);
        }

        Switch followerSwitch = new Switch(this);
        followerSwitch.setText("Follower (Ana hesabı takip et)");
        followerSwitch.setTextColor(TEXT);
        followerSwitch.setChecked(role == AccountRole.FOLLOWER);
        followerSwitch.setEnabled(role != AccountRole.MAIN);
        drawerBody.addView(followerSwitch, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));

        Switch spaceSwitch=new Switch(this); spaceSwitch.setText("Oto Space"); spaceSwitch.setTextColor(TEXT); spaceSwitch.setChecked(slot.space); drawerBody.addView(spaceSwitch,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48))); Switch goldSwitch=new Switch(this); goldSwitch.setText("Oto Gold (Z + X)"); goldSwitch.setTextColor(TEXT); goldSwitch.setChecked(slot.gold); drawerBody.addView(goldSwitch,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48))); gap(drawerBody,12);
        
        spaceSwitch.setOnCheckedChangeListener((b,on)->{slot.space=on;updateAutomation(slot);}); 
        goldSwitch.setOnCheckedChangeListener((b,on)->{
            slot.gold=on; 
            accountManager.setAutoGold(active, on, slot.macroInterval);
            updateAutomation(slot);
        });
        followerSwitch.setOnCheckedChangeListener((b,on)->{
            slot.follower=on;
            if (accountManager.getRole(active) != AccountRole.MAIN) {
                accountManager.setRole(active, on ? AccountRole.FOLLOWER : AccountRole.MANUAL);
            }
            updateAutomation(slot);
        });

        drawerBody.addView(text("Space ve ZX/Gold hızları bağımsızdır. TPS değeri saniyedeki hedef aksiyon sayısıdır; hesap başına 1–100 TPS seçebilirsiniz.",12,MUTED)); gap(drawerBody,12);
        EditText spaceInterval=input(drawerBody,"Space aralığı (ms)",InputType.TYPE_CLASS_NUMBER); spaceInterval.setText(String.valueOf(slot.spaceInterval));
        EditText macroInterval=input(drawerBody,"Gold / ZX TPS (1 - 100)",InputType.TYPE_CLASS_NUMBER); macroInterval.setText(String.valueOf(intervalToTps(slot.macroInterval)));
        EditText nick=input(drawerBody,"Oyundaki nick kutusu (8sn döngü için: nick1:nick2)",InputType.TYPE_CLASS_TEXT); nick.setText(slot.nick);
        EditText skin=input(drawerBody,"Oyundaki skin kutusu",InputType.TYPE_CLASS_TEXT); skin.setText(slot.skin);
        // Fills the nick and skin fields from the game page's current inputs when the bridge is
        // present.
        readGameFields(slot,nick,skin);
        action(drawerBody,"Ayarları uygula",()->{
            slot.space=spaceSwitch.isChecked(); slot.gold=goldSwitch.isChecked(); slot.follower=followerSwitch.isChecked();
            // The Space interval is clamped to 30..2000 ms, and non-numeric input resets it to 200
            // ms.
            try{slot.spaceInterval=Math.max(30,Math.min(2000,Integer.parseInt(spaceInterval.getText().toString())));}catch(Exception ignored){slot.spaceInterval=200;}
            // Gold input is TPS and goes through tpsToInterval; non-numeric input means 40 TPS,
            // i.e. 25 ms.
            try{slot.macroInterval=tpsToInterval(Integer.parseInt(macroInterval.getText().toString()));}catch(Exception ignored){slot.macroInterval=tpsToInterval(40);}
            slot.interval=slot.spaceInterval;
            slot.nick=nick.getText().toString(); slot.skin=skin.getText().toString(); 
            if(accountManager.getRole(active) != AccountRole.MAIN) {
                accountManager.setRole(active, slot.follower ? AccountRole.FOLLOWER : AccountRole.MANUAL);
            }
            accountManager.setAutoGold(active, slot.gold, slot.macroInterval);
            // The loop restarts with the new intervals before nick and skin are pushed to the
            // page.
            updateAutomation(slot); applyGameFields(slot,nick,skin);
        },true);
    }

    private void renderNetworkSection() {}

    /**
     * Builds a synthetic keyboard event and dispatches it to the slot's page; for a key-up,
     * downTime must be the original press time so it pairs with its key-down.
     */
    private void sendKey(Slot slot, int code, boolean down, long downTime) {
        long now = SystemClock.uptimeMillis();
        KeyEvent event = new KeyEvent(downTime,now,down?KeyEvent.ACTION_DOWN:KeyEvent.ACTION_UP,code,0,0,KeyCharacterMap.VIRTUAL_KEYBOARD,0,0,InputDevice.SOURCE_KEYBOARD);
        slot.web.dispatchKeyEvent(event);
    }

    /**
     * Sends key-up for Z and X only if they are marked held, then clears the flags so a second
     * call does nothing.
     */
    private void releaseKeys(Slot slot) {
        if(slot.web==null)return;
        if(slot.zHeld){sendKey(slot,KeyEvent.KEYCODE_Z,false,slot.zDown);slot.zHeld=false;}
        if(slot.xHeld){sendKey(slot,KeyEvent.KEYCODE_X,false,slot.xDown);slot.xHeld=false;}
    }

    /**
     * The page answers asynchronously, so a value is applied only if the same slot is still
     * active, the field is unfocused and its text is unchanged since the read began. A
     * colon-separated nick list is never overwritten by the page's single nick.
     */
    private void readGameFields(Slot slot,EditText nick,EditText skin){
        if(slot.web==null)return; String nickBefore=nick.getText().toString(), skinBefore=skin.getText().toString();
        slot.web.evaluateJavascript("window.selnelorBridge?window.selnelorBridge.read():{nick:null,skin:null}",result->{
            if(destroyed||!workspaceReady||slot!=current())return;
            // evaluateJavascript returns JSON text, and anything that does not parse is ignored.
            try{JSONObject value=new JSONObject(result); if(!value.isNull("nick")&&!nick.hasFocus()&&!slot.nick.contains(":")&&nick.getText().toString().equals(nickBefore)){slot.nick=value.getString("nick");nick.setText(slot.nick);} if(!value.isNull("skin")&&!skin.hasFocus()&&skin.getText().toString().equals(skinBefore)){slot.skin=value.getString("skin");skin.setText(slot.skin);}}catch(JSONException ignored){}
        });
    }

    /**
     * Sends the first nick and the skin to the page, and starts rotation when the nick holds
     * several colon-separated names; any earlier rotator for the slot is cancelled first. For
     * a:b:c, a is sent now, b after 8 s, c after 16 s and a again after 24 s. If the first part is
     * blank, the whole raw text is sent.
     */
    private void applyGameFields(Slot slot,EditText nick,EditText skin){
        if(slot.web==null||slot.loading){message("Oyun yüklendikten sonra tekrar uygula.");return;}
        if(slot.nickRotator!=null){ui.removeCallbacks(slot.nickRotator);slot.nickRotator=null;}
        String raw=slot.nick; String[] nicks=raw.split(":"); String first=nicks.length>0&&!nicks[0].trim().isEmpty()?nicks[0].trim():raw;
        // Values are embedded with JSONObject.quote so quotes or backslashes in a nick cannot
        // break the script.
        String script="(()=>{const bridge=window.selnelorBridge;if(!bridge)return {nick:false,skin:{found:false}};return {nick:bridge.sendNickAndPlay("+JSONObject.quote(first)+"),skin:bridge.set('skin',"+JSONObject.quote(slot.skin)+")};})()";
        // Success needs the nick call to return true and, when a skin is set, the bridge to report
        // the skin field found; a result that is not a JSON object, such as after navigation, ends
        // in the catch.
        slot.web.evaluateJavascript(script,result->{if(destroyed||!workspaceReady||slot!=current())return;try{JSONObject value=new JSONObject(result);boolean nickOk=value.optBoolean("nick",false);JSONObject skinResult=value.optJSONObject("skin");boolean skinOk=slot.skin==null||slot.skin.trim().isEmpty()||(skinResult!=null&&skinResult.optBoolean("found",false)); if(nickOk&&skinOk){nick.setText(slot.nick);skin.setText(slot.skin); if(nicks.length>1){message("Nick rotatörü devrede (8 sn döngü: "+nicks.length+" isim · nick + otomatik Oyna).");
        slot.nickRotIndex=0; slot.nickRotator=new Runnable(){@Override public void run(){
            // The rotator stops rescheduling once the activity is destroyed, the workspace is gone
            // or the page is cleared; blank names are skipped but still use up their 8 s turn.
            if(destroyed||!workspaceReady||slot.web==null) return;
            slot.nickRotIndex=(slot.nickRotIndex+1)%nicks.length; String target=nicks[slot.nickRotIndex].trim();
            if(!target.isEmpty()) slot.web.evaluateJavascript("window.selnelorBridge?window.selnelorBridge.sendNickAndPlay("+JSONObject.quote(target)+"):false",null);
            ui.postDelayed(this,8000);}}; ui.postDelayed(slot.nickRotator,8000);} else message("Nick ve skin oyun kutularına aktarıldı. Oyuna girişte bu değerler kullanılır.");}else message("Oyun nick/skin alanı bulunamadı. Oyunun giriş ekranını açıp tekrar uygula.");}catch(JSONException error){message("Sayfa değişti. Oyun yüklendikten sonra tekrar uygula.");}});
    }

    /**
     * Restarts the slot's pulse loop; the generation counter together with removeCallbacks ends
     * any older loop, and with Space and gold both off no loop is made. Each run counts the pulses
     * due from lastGold and lastKey and sends them in one automationPulse call. It then runs again
     * after 20 ms, or after 80 ms while paused, loading or without a page.
     */
    private void updateAutomation(Slot slot) {
        int generation = ++slot.automationGeneration;
        if (slot.automation != null) ui.removeCallbacks(slot.automation);
        
        int slotIdx = slots.indexOf(slot);
        // isGoldEnabled is captured here, so a later change to slot.gold needs another
        // updateAutomation call; space is read fresh on every run.
        boolean isGoldEnabled = slot.gold && slotIdx != -1;
        
        if(!slot.space && !isGoldEnabled){
            slot.automation=null; return;
        }
        // Zero clocks make the first run treat one full interval as already elapsed, so a pulse
        // goes out at once.
        slot.lastGold=0; slot.lastKey=0;

        slot.automation = new Runnable() {
            @Override
            public void run() {
                if (destroyed || !workspaceReady || generation != slot.automationGeneration) return;
                if (!resumed || slot.loading || slot.web == null) {
                    ui.postDelayed(this, 80);
                    return;
                }
                long now=SystemClock.uptimeMillis(); int macros=0,jumps=0;
                // Catch-up is capped at 8 gold pulses and 2 jumps per run. With a 10 ms interval
                // and 20 ms runs, 2 gold pulses go out each run. After a 1 s stall 100 are due,
                // but only 8 are sent and the clock moves 80 ms, so the backlog drains over later
                // runs.
                if(isGoldEnabled){if(slot.lastGold<=0)slot.lastGold=now-slot.macroInterval; while(now-slot.lastGold>=slot.macroInterval&&macros<8){macros++;slot.lastGold+=slot.macroInterval;}}
                if(slot.space){if(slot.lastKey<=0)slot.lastKey=now-slot.spaceInterval; while(now-slot.lastKey>=slot.spaceInterval&&jumps<2){jumps++;slot.lastKey+=slot.spaceInterval;} }
                // Nothing is sent when no pulse is due, and on a page without the bridge the call
                // evaluates to false.
                if(macros>0||jumps>0)slot.web.evaluateJavascript("window.selnelorBridge?window.selnelorBridge.automationPulse("+macros+","+jumps+"):false",null);
                ui.postDelayed(this,20);
            }
        };
        ui.post(slot.automation);
    }

    /**
     * Only the first announcement counts, and its JSON text is the revision, so any change to it
     * reopens or refreshes the dialog while an identical poll does nothing. An empty list resets
     * the revision and closes the dialog. Opening the dialog releases held keys in every slot.
     */
    private void showAnnouncements(){
        if(!resumed||!workspaceReady||destroyed)return;
        if(announcements.length()==0){announcementRevision="";if(announcementDialog!=null)announcementDialog.dismiss();return;}
        String revision=announcements.optJSONObject(0).toString();
        if(revision.equals(announcementRevision))return;
        announcementRevision=revision;
        // An open dialog is refilled in place instead of stacking a second one.
        if(announcementDialog!=null&&announcementContent!=null){populateAnnouncement(announcementContent);return;}
        LinearLayout content=column();content.setPadding(dp(24),dp(12),dp(24),dp(12)); announcementContent=content; populateAnnouncement(content);
        // The scroll area is capped at 360 dp and at screen height minus 240 dp, but never below
        // 64 dp; a 500 dp tall screen gives min(360, 260) = 260 dp.
        ScrollView scroll=new ScrollView(this){@Override protected void onMeasure(int widthSpec,int heightSpec){super.onMeasure(widthSpec,MeasureSpec.makeMeasureSpec(Math.max(dp(64),Math.min(dp(360),getResources().getDisplayMetrics().heightPixels-dp(240))),MeasureSpec.AT_MOST));}};
        scroll.addView(content); scroll.setBackgroundColor(PANEL);
        announcementDialog=new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("Son duyuru").setView(scroll).setPositiveButton("Okudum, oyuna geç",(d,w)->{}).create();
        // Clearing both references on dismiss lets the next new revision build a fresh dialog.
        announcementDialog.setOnDismissListener(d->{announcementDialog=null;announcementContent=null;});
        announcementDialog.show(); resizeAnnouncementDialog();
        for(Slot slot:slots)releaseKeys(slot);
    }
    private void populateAnnouncement(LinearLayout content){
        content.removeAllViews();
        JSONObject item=announcements.optJSONObject(0); if(item==null)return;
        content.addView(text("SELNELOR / DUYURU",11,ACCENT));gap(content,16);
        content.addView(text(item.optString("title"),22,TEXT));gap(content,12);
        content.addView(text(item.optString("message"),15,TEXT));gap(content,16);
    }
    /**
     * Width is at most 560 dp and on small screens 32 dp narrower than the display.
     */
    private void resizeAnnouncementDialog(){if(announcementDialog!=null)announcementDialog.getWindow().setLayout(Math.min(dp(560),getResources().getDisplayMetrics().widthPixels-dp(32)),WRAP_CONTENT);} 

    /**
     * Starts two loops on the ui handler: an announcement poll every 5 s, first after 5 s, and a
     * heartbeat that runs at once and then every 60 s. Both skip their call while another request
     * is busy or the activity is paused, but keep rescheduling until the workspace is torn down; a
     * skipped call is not made up.
     */
    private void startHeartbeat() {
        announcementPoll=new Runnable(){@Override public void run(){if(destroyed||!workspaceReady)return; if(!busy&&resumed){request(()->api.request("announcements/latest.php",null,token),r->{announcements=r.optJSONArray("announcements");if(announcements==null)announcements=new JSONArray();showAnnouncements();});} ui.postDelayed(this,5000);}};
        ui.postDelayed(announcementPoll,5000);
        // The heartbeat sends the device heartbeat, fetches announcements and adds the site list
        // to that same result, so parseSites and the announcement code both read one object.
        heartbeat=new Runnable() { @Override public void run() { if (destroyed || !workspaceReady) return; if (!busy && resumed) request(() -> { api.request("device/heartbeat.php", new JSONObject().put("device_id", deviceId()).put("app_version", "1.1.7"), token); return api.request("announcements/latest.php", null, token).put("sites", api.request("sites/list.php", null, token).getJSONArray("sites")); }, r -> { parseSites(r); announcements=r.optJSONArray("announcements");if(announcements==null)announcements=new JSONArray();showAnnouncements();status.setText("● Sunucuya bağlı · SelneLor 1.1.7"); if(section.equals("Site"))renderSection(); }); ui.postDelayed(this, 60000); } };
        ui.post(heartbeat);
    }

    /**
     * A call made while another is in flight, or after destroy, is dropped rather than queued.
     * busy is cleared before done runs, so done may start the next request. A failure in work
     * becomes handleApiException for API errors or a generic connection message otherwise, and
     * errors thrown by done are shown as their message.
     */
    private void request(Work work, Done done) {
        // On the login form the button is disabled until the call ends.
        if (busy || destroyed) return; busy=true; if (!workspaceReady && loginButton!=null){loginButton.setEnabled(false);message("Bağlantı kuruluyor…");}
        network.execute(() -> {
            try { JSONObject result = work.run(); ui.post(() -> { if (destroyed) return; busy=false; if(loginButton!=null)loginButton.setEnabled(true); try{done.accept(result);}catch(Exception error){message(error.getMessage());} }); }
            catch (Exception error) { ui.post(() -> { if(destroyed)return; busy=false; if(loginButton!=null)loginButton.setEnabled(true); if(error instanceof ApiClient.ApiException)handleApiException((ApiClient.ApiException)error); else message("Sunucuya bağlanılamadı. İnternet bağlantını kontrol edip tekrar dene."); }); }
        });
    }

    /**
     * DEVICE_LIMIT shows the allowed and active device counts. A session held on another device
     * clears the stored token, so the next launch asks for login. Any other error is shown, and
     * also opens the license dialog when its text mentions expiry or the license.
     */
    private void handleApiException(ApiClient.ApiException e) {
        String code = e.code == null ? "" : e.code;
        if ("DEVICE_LIMIT".equals(code)) { new AlertDialog.Builder(this).setTitle("Cihaz sınırına ulaşıldı").setMessage("Bu lisans için izin verilen cihaz sayısı: "+e.maxDevices+"\nAktif cihaz: "+e.activeDevices+"\n\nEski cihazı yönetim panelinden kaldırıp tekrar deneyin.").setPositiveButton("Tamam", null).show(); message(e.getMessage()); return; }
        if ("ACTIVE_SESSION_OTHER_DEVICE".equals(code) || "SESSION_CONFLICT".equals(code)) { 
            tokens.clear(); token=""; 
            new AlertDialog.Builder(this).setTitle("Başka bilgisayarda oturum açık").setMessage("Bu hesap aynı anda yalnızca bir cihazda kullanılabilir. Diğer oturumu kapattıktan sonra tekrar giriş yapın.").setPositiveButton("Tamam", null).show(); 
            message(e.getMessage()); return; 
        }
        String error=e.getMessage(); message(error); if (error!=null&&(error.contains("süresi")||error.contains("lisans"))) showExpiredLicenseDialog(error);
    }

    /**
     * Before the workspace exists text goes to the login status line; afterwards it goes to the
     * status bar plus a short toast.
     */
    private void message(String messageText) { if (!workspaceReady && loginStatus != null) loginStatus.setText(messageText); else if (status != null) { status.setText(messageText); Toast.makeText(this, messageText, Toast.LENGTH_SHORT).show(); } }

    /**
     * Local state is cleared only after the server accepts the logout; if the call fails, the
     * workspace stays open.
     */
    private void logout() { request(()->api.request("auth/logout.php",new JSONObject(),token),r->{accountManager.dispose();tokens.clear();token="";destroyWorkspace();sites.clear();showLogin();}); }

    /**
     * Disposes AccountManager, closes the announcement dialog and cancels polling. Then, for each
     * slot, it releases keys, stops its timers and destroys its page, and finally clears slots and
     * view modes. The views from buildWorkspace stay on screen until showLogin replaces the
     * content.
     */
    private void destroyWorkspace() {
        workspaceReady=false; accountManager.dispose();
        if(announcementDialog!=null){announcementDialog.dismiss();announcementDialog=null;}
        announcementRevision="";if(announcementPoll!=null)ui.removeCallbacks(announcementPoll);announcements=new JSONArray();
        if(heartbeat!=null)ui.removeCallbacks(heartbeat); for(Slot slot:slots){releaseKeys(slot);if(slot.automation!=null)ui.removeCallbacks(slot.automation);if(slot.nickRotator!=null)ui.removeCallbacks(slot.nickRotator);
            if(slot.web!=null){gameHost.removeView(slot.web);slot.web.destroy();}} slots.clear(); focusMode=false;fullscreen=false;getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * A relayout is also posted so the root is measured again once the new configuration has
     * applied.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); resizeAnnouncementDialog(); if(workspaceReady)layoutWorkspace();else layoutLogin(); root.post(()->{root.requestLayout();root.invalidate();}); }
    /**
     * Resuming restarts every slot's loop and shows any announcement that arrived while paused.
     */
    @Override protected void onResume() { super.onResume(); resumed=true; accountManager.resume(); for(Slot slot:slots)updateAutomation(slot); showAnnouncements(); }
    /**
     * Held keys are released before the pages go to the background.
     */
    @Override protected void onPause() { resumed=false; accountManager.suspend(); for(Slot slot:slots)releaseKeys(slot); super.onPause(); }
    /**
     * destroyed is set first so pending callbacks return early; then every handler message is
     * dropped and the worker thread is interrupted.
     */
    @Override protected void onDestroy() { destroyed=true; accountManager.dispose(); destroyWorkspace(); ui.removeCallbacksAndMessages(null); network.shutdownNow(); super.onDestroy(); }

    /**
     * Back closes one layer at a time: drawer, then focus or fullscreen, then page history, and
     * finally asks before moving the task to the background rather than finishing it.
     */
    @Override public void onBackPressed() {
        if(!workspaceReady){super.onBackPressed();return;} if(sidebarOpen)toggleSidebar(); else if(focusMode||fullscreen)exitFocus(); else if(current()!=null&&current().web.canGoBack())current().web.goBack();
        else new AlertDialog.Builder(this).setMessage("Çalışma alanını arka plana al?").setPositiveButton("Arka plana al",(d,w)->moveTaskToBack(true)).setNegativeButton("Vazgeç",null).show();
    }

    /**
     * Only first key-down events in the workspace are handled; repeats and key-ups pass straight
     * through, and only F11 and Escape are consumed here.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if(!workspaceReady||event.getAction()!=KeyEvent.ACTION_DOWN||event.getRepeatCount()!=0)return super.dispatchKeyEvent(event);
        if(event.getKeyCode()==KeyEvent.KEYCODE_F11){fullscreen=!fullscreen;sidebarOpen=false;layoutWorkspace();return true;}
        if(event.getKeyCode()==KeyEvent.KEYCODE_ESCAPE&&(focusMode||fullscreen)){exitFocus();return true;}
        // Y switches slots only when a game page has focus and its focused element is not a text
        // input, which a script checks. The answer is asynchronous, so the switch is dropped if
        // the active slot changed meanwhile, and the key still reaches the page.
        if(event.getKeyCode()==KeyEvent.KEYCODE_Y&&!event.isCtrlPressed()&&!event.isAltPressed()&&!event.isMetaPressed()&&getCurrentFocus() instanceof WebView){int expected=active;int step=event.isShiftPressed()?-1:1;
            current().web.evaluateJavascript("(()=>{const e=document.activeElement;return !!(e&&(e.matches('input,textarea,select,[contenteditable],[role=textbox]')||e.closest('[contenteditable],[role=textbox]')));})()",value->{if(expected==active&&!"true".equals(value))selectRelative(step);});}
        return super.dispatchKeyEvent(event);
    }

    /**
     * Shown after login and cannot be dismissed; İptal logs out, so the user either picks a site
     * or leaves. Bağlan saves the pick as the start URL and builds the workspace.
     */
    private void showServerSelectionModal() {
        if (sites.isEmpty()) { message("Lisansınıza tanımlı oyun sitesi bulunamadı."); return; }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("🌐 Sunucu Seçimi");
        String[] siteNames = new String[sites.size()];
        for (int i = 0; i < sites.size(); i++) siteNames[i] = sites.get(i).name + " (" + sites.get(i).url + ")";
        final int[] selected = {Math.max(0, Math.min(selectedSite, sites.size() - 1))};
        builder.setSingleChoiceItems(siteNames, selected[0], (dialog, which) -> selected[0] = which);
        builder.setPositiveButton("Bağlan", (dialog, which) -> {
            selectedSite = selected[0];
            String url = sites.get(selectedSite).url; prefs.edit().putString("startUrl", url).apply();
            prepareWorkspace(url);
        });
        builder.setNegativeButton("İptal", (dialog, which) -> logout());
        builder.setCancelable(false); builder.show();
    }

    /**
     * Tapping a site makes it the selected site and opens it in every slot at once.
     */
    private void showSwitchAllTabsDialog() {
        if (sites.isEmpty()) { message("Kullanılabilir site bulunamadı."); return; }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("⚡ Toplu Sekme Değiştir");
        String[] siteNames = new String[sites.size()];
        for (int i = 0; i < sites.size(); i++) siteNames[i] = sites.get(i).name + " (" + sites.get(i).url + ")";
        builder.setItems(siteNames, (dialog, which) -> { selectedSite = which; Site site = sites.get(which); switchAllTabs(site.url, site.name); });
        builder.setNegativeButton("Kapat", null); builder.show();
    }

    /**
     * Points every slot at url and reloads those that have pages. Slots without pages get the same
     * URL when first opened, because it is also saved as the start URL. The url is not checked
     * against the site list here.
     */
    private void switchAllTabs(String url, String siteName) {
        if (url == null || url.isEmpty()) return;
        for (Slot slot : slots) {
            slot.catalogUrl = url;
            if (slot.web != null) slot.web.loadUrl(url);
        }
        prefs.edit().putString("startUrl", url).apply();
        if (address != null) { try { address.setText(Uri.parse(url).getHost()); } catch (Exception ignored) {} }
        Toast.makeText(this, "Tüm sekmeler " + siteName + " sunucusuna aktarıldı.", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Shows the terms text only; it does not tick the checkbox.
     */
    private void showTermsDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        b.setTitle("Kullanıcı ve Lisans Sözleşmesi");
        String terms = "1. VERİLEN HESAPLAR BAŞKASIYLA PAYLAŞILMASI YASAKTIR.\n" +
                       "Her lisans tek bir kullanıcı ve cihaz için geçerlidir. Tespit edilen çoklu kullanımlarda lisans anında iptal edilir.\n\n" +
                       "2. UYGULAMAYI CRACKLEME, HACKLEME, SALDIRI YAPMA VB. TÜM İŞLEMLER TESPİT EDİLİRSE HUKUKİ SÜREÇ BAŞLATILIR.\n" +
                       "Yazılımın kaynak kodunu kopyalamak, tersine mühendislik uygulamak ve sisteme izinsiz müdahale etmek suç teşkil eder.\n\n" +
                       "3. IP VE DONANIM GÜVENLİK KAYDI:\n" +
                       "Güvenlik amacıyla istemci IP adresiniz ve donanım kimliğiniz şifreli olarak kayıt altına alınır.";
        b.setMessage(terms);
        b.setPositiveButton("Anladım", null);
        b.show();
    }
    
    /**
     * Falls back to a default line when message is null or empty.
     */
    private void showExpiredLicenseDialog(String message) {
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("⚠️ Lisans Süreniz Doldu")
                .setMessage((message != null && !message.isEmpty() ? message : "Lisans süreniz sona ermiştir.") +
                            "\n\nOyun alanına kesintisiz erişim sağlamak ve yeni bir lisans anahtarı almak için lütfen web sitemizi ziyaret edin:\n\nlicense.example")
                .setPositiveButton("🌐 Lisans Satın Al (license.example)", (dialog, which) -> openWebsite("https://license.example"))
                .setNegativeButton("Kapat", null)
                .show();
    }

    /**
     * Opens the link in another app; any exception, such as no app to handle it, is swallowed and
     * nothing is shown.
     */
    private void openWebsite(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
        }
    }
}
