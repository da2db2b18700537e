/*
 * Shows a news feed as a list. onCreate starts a background task that reads three filter
 * preferences, builds the feed URL, downloads it with getRssFeed and turns it into RssMessage
 * objects through parseRss, readRss and readItem; onPostExecute then installs an
 * RssMessageListAdapter. Read state is kept per link under "rss.visited." plus the link: readItem
 * loads it while parsing, and onListItemClick sets it before asking MainActivity to open the link.
 * The activity's floating action button is hidden on this screen.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.vellevio.hhn.ppm.ppmapp.MainActivity;
import de.vellevio.hhn.ppm.ppmapp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RssFragment extends ListFragment {
    /**
     * Fetching and parsing run off the main thread; context must be set before execute.
     */
    private class GetPpmRssFeedTask extends AsyncTask<Void, Void, List<RssMessage>> {
        private int orientation;
        public Context context;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();


        }

        @Override
        protected List<RssMessage> doInBackground(Void... arg0) {


            List<RssMessage> messages = null;

            try {

                // context, not the fragment: the user may have left the screen by now.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                // When unset, news is on and jobs and dates are off.
                boolean showJobs = prefs.getBoolean("pref_checkJobs", false);
                boolean showNews = prefs.getBoolean("pref_checkNews", true);
                boolean showDates = prefs.getBoolean("pref_checkDates", false);


                // Each filter is "1" or "0" from its preference; with the defaults the query ends
                // jobs]=0, neuigkeit]=1, termine]=0.
                String rssString = "https://www.hs-heilbronn.de/newsroom/" +
                        "807837" +
                        "/rss?filter[jobs]=" + (showJobs ? "1" : "0") +
                        "&filter[neuigkeit]=" + (showNews ? "1" : "0") +
                        "&filter[termine]=" + (showDates ? "1" : "0");

                String content = getRssFeed(rssString);

                messages = parseRss(content);


            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }  catch (NullPointerException e) {
                e.printStackTrace();
            }

            // messages is null only when fetching or parsing threw, and then the list shows a single
            // "No results found" item. A feed that parses with zero items stays an empty list.
            if(messages == null){
                messages = new ArrayList<>();
                RssMessage newMessage = new RssMessage();
                newMessage.description = "";
                newMessage.title = "No results found";
                newMessage.link = "https://www.google.de";
                messages.add(newMessage);
            }

            return messages;
        }



        @Override
        protected void onPostExecute(List<RssMessage> result) {


            // Runs on the main thread and replaces the list contents with the result.
            RssMessageListAdapter adapter = new RssMessageListAdapter(
                    context, R.layout.rsslistview,
                    result
            );

            setListAdapter(adapter);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GetPpmRssFeedTask getFeed = new GetPpmRssFeedTask();
        // Must be set before execute, because the adapter casts it to Activity when inflating
        // rows, and the preferences are read through it.
        getFeed.context = requireActivity();
        getFeed.execute();

        // The button belongs to the activity and may be absent; this screen has no action for it.
        FloatingActionButton fab = requireActivity().findViewById(R.id.fab);
        if(fab!=null){
            fab.hide();
        }



    }



    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter's array is in list order, so the clicked position indexes it directly.
        RssMessage message = ((RssMessageListAdapter) l.getAdapter()).data[position];
        // Marking the item read in memory and refreshing switches its row to the read icon and
        // normal typeface at once; the preference written next keeps that for the next parse.
        message.read=true;
        ((RssMessageListAdapter)l.getAdapter()).notifyDataSetChanged();

        PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext()).edit().putBoolean("rss.visited." + message.link, true).apply();

        ((MainActivity)requireActivity()).startBrowsing(message.link);
    }

    /**
     * Namespace processing is off so tags are matched by plain names such as "rss" and "item". The
     * first next() must land on the rss start tag, otherwise readRss throws.
     */
    public List<RssMessage> parseRss(String rssString) throws XmlPullParserException, IOException {


        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(rssString));
        parser.next();
        return readRss(parser);

    }

    private List<RssMessage> readRss(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<RssMessage> messages = new ArrayList<RssMessage>();

        // A document without rss as its root fails here with XmlPullParserException.
        parser.require(XmlPullParser.START_TAG, null, "rss");

        int eventType = parser.next();

        // Scans every event up to END_DOCUMENT; items at any depth are collected and channel-level
        // elements are skipped.
        while (true) //this "fixes" reaching the END_DOCUMENT when parsing data
        {
            // The name is null for text events, which is why the event type is tested first.
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (eventType == XmlPullParser.START_TAG
                    && name.equals("item")) {
                messages.add(readItem(parser));
            }

            eventType = parser.next();

            if(eventType == XmlPullParser.END_DOCUMENT)
                break;
        }
        return messages;
    }

    /**
     * Called right after the item start tag, so depth starts at 1; start tags add one, end tags
     * remove one, and the loop ends at the end tag that brings depth to 0, the closing item tag.
     */
    private RssMessage readItem(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        RssMessage message = new RssMessage();

        int eventType;
        int depth = 1;
        do
        {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG)
            {
                depth++;
                String tag = parser.getName();
                if (tag != null)
                {
                    // Each test calls next() only when the tag matches, consuming the text event.
                    // Text that starts with a newline counts as no value and the field stays null;
                    // title text "[N] Foo" becomes "[N] Foo".
                    if (tag.equals("title") && parser.next() == XmlPullParser.TEXT
                            && parser.getText().charAt(0) != '\n')
                    {
                        message.title = parser.getText();
                    }
                    if (tag.equals("description") && parser.next() == XmlPullParser.TEXT
                            && parser.getText().charAt(0) != '\n')
                    {
                        message.description = parser.getText();
                    }
                    if (tag.equals("link") && parser.next() == XmlPullParser.TEXT
                            && parser.getText().charAt(0) != '\n')
                    {
                        message.link = parser.getText();
                        // getActivity is null once detached; then getContext is tried, and if that
                        // is null too the item stays unread.
                        Context context;
                        if( getActivity() != null)
                            context = getActivity().getApplicationContext();
                        else
                            context = getContext();

                        if(context != null)
                            message.read = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("rss.visited." + message.link, false);
                    }
                    // Skips to the next end tag, for a text-only element its own; the decrement
                    // below then offsets this tag's increment.
                    while (eventType != XmlPullParser.END_TAG) //Ignore other tags
                        eventType = parser.next();
                }
            }
            if (eventType == XmlPullParser.END_TAG)
                depth--;
        } while (eventType != XmlPullParser.END_TAG || depth > 0); //until </item> is reached
        return message;
    }

    /**
     * Reads the whole response into memory in 1024-byte chunks and decodes it as UTF-8 whatever
     * charset the server declares. IOExceptions are printed and rethrown, and the stream is closed
     * in finally.
     */
    public String getRssFeed(String feed) throws IOException {
        InputStream in = null;
        try {
            URL url = new URL(feed);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buf[] = new byte[1024];
            int count;
            while ((count = in.read(buf)) != -1) {
                out.write(buf, 0, count);
            }
            byte[] allBytes = out.toByteArray();
            return new String(allBytes, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
