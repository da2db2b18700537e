/*
 * Robolectric tests of the news screen. Each test starts the app through the shared test support,
 * opens the news fragment from the menu and waits for its list adapter, then reads each row's
 * text, icon and typeface back through that adapter. The first test turns jobs on in the default
 * shared preferences and clicks the first item. It then checks that a visited flag keyed by the
 * item's link is stored, that a WebViewActivity intent carries the link, and that the row shows as
 * read when the screen is opened again. The other tests cover a server that is down and the title
 * prefix rules of RssMessageListAdapter on a hand-made list.
 */
package de.vellevio.hhn.ppm.ppmapp;

import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.openScreen;
import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.startApp;
import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.vellevio.hhn.ppm.ppmapp.ppm.RssFragment;
import de.vellevio.hhn.ppm.ppmapp.ppm.RssMessage;
import de.vellevio.hhn.ppm.ppmapp.ppm.RssMessageListAdapter;
import de.vellevio.hhn.ppm.ppmapp.ppm.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Test
    public void listsTheFilteredFeedAndOpensAnItemAsRead() {
        MainActivity activity = startApp();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // commit writes the flag at once, before the news screen is opened, so the fragment sees
        // jobs switched on when it filters the feed.
        prefs.edit().putBoolean("pref_checkJobs", true).commit();
        ListView list = openNews(activity);

        // jobs on, news on by default, dates off by default: no [T] item
        assertEquals(List.of("Werkstudent im Projektcontrolling\n ", "Neue Öffnungszeiten der Bibliothek\n ",
                "Hinweis des Prüfungsamts\n ", "Abschlussarbeit im Qualitätsmanagement\n "), titles(list));
        // Unread rows use a *_new icon and a bold italic title; row 0 is a job item, rows 1 and 2
        // are news items.
        assertRow(list, 0, R.drawable.job_new, Typeface.BOLD_ITALIC);
        assertRow(list, 1, R.drawable.news_new, Typeface.BOLD_ITALIC);
        assertRow(list, 2, R.drawable.news_new, Typeface.BOLD_ITALIC);

        shadowOf(list).performItemClick(0);
        String link = "https://www.hs-heilbronn.de/news/job-controlling";
        // The click stores true under "rss.visited." plus the item's link; that key is what shows
        // the row as read on a later load.
        assertTrue(prefs.getBoolean("rss.visited." + link, false));
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(link, browse.getStringExtra("URL"));

        // Opening the screen again builds new rows, so the read look must come from the stored
        // flag; row 3, a job item that was never clicked, stays unread.
        ListView reloaded = openNews(activity);
        assertRow(reloaded, 0, R.drawable.job, Typeface.NORMAL);
        assertRow(reloaded, 3, R.drawable.job_new, Typeface.BOLD_ITALIC);
    }

    @Test
    public void withTheServerDownItShowsNoResults() {
        MainActivity activity = startApp();
        // With the server unreachable the adapter holds a single placeholder row, so titles()
        // returns exactly that one text.
        AppTestSupport.withServerDown(() -> assertEquals(List.of("No results found"), titles(openNews(activity))));
    }

    @Test
    public void theTitlePrefixChoosesTheIcon() {
        MainActivity activity = startApp();
        List<RssMessage> messages = new ArrayList<>();
        // A "[T] " prefix marks a date item; it is stripped from the shown title and "\n " is
        // appended, while an unprefixed title is shown unchanged.
        messages.add(message("[T] Infotag", true));
        messages.add(message("Ohne Kennung", false));
        ListView list = new ListView(activity);
        list.setAdapter(new RssMessageListAdapter(activity, R.layout.rsslistview, messages));
        assertEquals(List.of("Infotag\n ", "Ohne Kennung"), titles(list));
        // A read date item gets the cal icon and a normal style; the unread title without a prefix
        // falls back to news_new in bold italic.
        assertRow(list, 0, R.drawable.cal, Typeface.NORMAL);
        assertRow(list, 1, R.drawable.news_new, Typeface.BOLD_ITALIC);
    }

    private static RssMessage message(String title, boolean read) {
        RssMessage message = new RssMessage();
        message.title = title;
        // The link only has to differ between messages: "[T] Infotag" gives 11 and "Ohne Kennung"
        // gives 12.
        message.link = "https://www.hs-heilbronn.de/news/" + title.length();
        message.read = read;
        return message;
    }

    private static ListView openNews(MainActivity activity) {
        RssFragment news = (RssFragment) openScreen(activity, R.id.nav_news);
        // Waits until the fragment has a list adapter, so the returned list has rows to read.
        waitFor("the news", () -> news.getListAdapter() != null);
        return news.getListView();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated anew with a null convertView, so the text is what the adapter
            // produces for that position, not what a recycled view kept.
            titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.textViewForList)).getText().toString());
        }
        return titles;
    }

    private static void assertRow(ListView list, int row, int icon, int style) {
        View view = list.getAdapter().getView(row, null, list);
        ImageView image = view.findViewById(R.id.imageViewForList);
        // Robolectric's drawable shadow reports the resource id the image was created from, which
        // is compared with the expected icon.
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
        Typeface typeface = ((TextView) view.findViewById(R.id.textViewForList)).getTypeface();
        // A TextView with no typeface set returns null; this counts as NORMAL, so a plain row is
        // asserted the same way as a styled one.
        assertEquals(style, typeface == null ? Typeface.NORMAL : typeface.getStyle());
    }
}
