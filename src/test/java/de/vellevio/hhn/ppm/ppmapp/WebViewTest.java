package de.vellevio.hhn.ppm.ppmapp;

import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.startApp;
import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import de.vellevio.hhn.ppm.ppmapp.ppm.WebViewActivity;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    private static final String PAGE = "https://www.college.example/ppm/studierende";
    private static final String PDF = "https://www.hs-heilbronn.de/files/studienordnung.pdf";

    private WebViewActivity web;
    private WebView view;

    /**
     * FileProvider keeps the folders of its first use in a static cache, and each test here has
     * a cache folder of its own.
     */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Opens the page as MainActivity.startBrowsing does. */
    private void browse(String url) {
        MainActivity activity = startApp();
        activity.startBrowsing(url);
        web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        view = web.findViewById(R.id.webview);
    }

    @Test
    public void loadsTheUrlAndBackWalksItsHistory() {
        browse(PAGE);
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, PAGE + "/termine");
        assertEquals(PAGE + "/termine", shadowOf(view).getLastLoadedUrl());
        // the pages that the real WebView keeps in its history
        shadowOf(view).pushEntryToHistory(PAGE);
        shadowOf(view).pushEntryToHistory(PAGE + "/termine");

        web.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals(PAGE, view.getUrl());
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void aPdfLinkIsDownloadedAndHandedToAViewer() throws Exception {
        browse(PAGE);
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.ViewerActivity");
        shadowOf(web.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/pdf");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(web.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, PDF);
        waitFor("the viewer", () -> shadowOf(web).peekNextStartedActivity() != null);
        Intent intent = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        Uri uri = intent.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("de.vellevio.hhn.ppm.ppmapp.GenericFileProvider", uri.getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the provider's path "pdf" is the external cache folder pdf/
        File pdf = new File(web.getExternalCacheDir(), uri.getPath());
        assertTrue(uri.getPath(), uri.getPath().startsWith("/pdf/"));
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), "US-ASCII").substring(0, 4));

        PackageInfo reader = new PackageInfo();
        reader.packageName = "com.adobe.reader";
        shadowOf(web.getPackageManager()).installPackage(reader);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, PDF);
        waitFor("the reader", () -> shadowOf(web).peekNextStartedActivity() != null);
        intent = shadowOf(web).getNextStartedActivity();
        assertEquals("com.adobe.reader", intent.getPackage());
        assertEquals("content", intent.getData().getScheme());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aFailedDownloadIsNotShownAsAPdf() {
        browse(PAGE);
        String missing = "https://www.hs-heilbronn.de/files/fehlt.pdf";
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, missing);
        waitFor("the toast", () -> "PDF download failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(missing, shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void withoutAViewerThePdfOpensInTheOnlineViewer() {
        browse(PAGE);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, PDF);
        waitFor("the online viewer", () -> shadowOf(view).getLastLoadedUrl().startsWith("https://docs.google.com/"));
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(PDF), shadowOf(view).getLastLoadedUrl());
        assertEquals("No PDF Reader found, opening in google.docs", ShadowToast.getTextOfLatestToast());
    }
}
