/*
 * Opens a logged-in web session in an embedded WebView using the user name and password saved in
 * the app preferences. onCreateView hides the host activity's floating button and sets the view up
 * for zoom, wide pages and JavaScript. It then posts the form-encoded credentials to ILIAS_URL, so
 * the first page shown is the server's reply to that login. AsyncLoading posts the same two fields
 * over its own HTTP connection.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.vellevio.hhn.ppm.ppmapp.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class IliasFragment extends Fragment {

    /**
     * The login endpoint that both the web view and AsyncLoading post credentials to.
     */
    private static final String ILIAS_URL =
            "https://ilias.campus.example/ilias.php?lang=de&client_id=campus&cmd=post&cmdClass=ilstartupgui&cmdNode=vv&baseClass=ilStartUpGUI&rtoken=";
    WebView webView;

    public IliasFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.content_ilias_fragment, container, false);
        // The button belongs to the host activity's layout, not this fragment's, so it is looked
        // up through getActivity() and may be absent.
        FloatingActionButton fab =
                getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.hide();
        }

        webView = v.findViewById(R.id.ilias);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        // This client replaces the plain one set above. Returning false lets the web view load
        // every URL itself, goto.php targets included, instead of handing links to another app.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                if (url.contains("goto.php?target=")) {
                    super.shouldOverrideUrlLoading(view, url);
                } else {
                    super.shouldOverrideUrlLoading(view, url);
                }
                return false;
            }
        });

        // Both preferences default to an empty string when nothing has been saved.
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        String username = prefs.getString("pref_iliasuser", "");
        String passwd =
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                                 .getString("pref_iliaspwd", "");
        // Uri.encode percent-encodes each value so characters such as & or = in a password stay
        // inside their field. The last field names the form's submit command.
        String data = "username=" + Uri.encode(username) + "&password=" + Uri.encode(passwd) +
                "&cmd[doStandardAuthentication]=Anmelden";
        try {
            // The body is sent as bytes in the platform default charset, and any exception here
            // appears as a toast with its message.
            webView.postUrl(ILIAS_URL, data.getBytes());
        } catch (Exception e) {
            Toast.makeText(getContext().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT)
                 .show();
        }

        return v;
    }

    /**
     * Posts the credentials over its own connection and shows the whole response body as a toast.
     * After a failure the result is null and no toast appears.
     */
    class AsyncLoading extends AsyncTask<Void, Object, Object> {
        @Override
        protected Object doInBackground(Void... voids) {
            // Collects the reply body, one line at a time with "\n" endings.
            StringBuilder response = new StringBuilder();

            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
            String strUsername = prefs.getString("pref_iliasuser", "");
            String strPasswd =
                    PreferenceManager.getDefaultSharedPreferences(getContext()
                                                                          .getApplicationContext())
                                     .getString("pref_iliaspwd", "");
            try {
                URL url = new URL(ILIAS_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // The read timeout is 10 seconds and the connect timeout is 15 seconds, so a
                // stalled server makes the task fail with an exception rather than hang.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // Unlike the web view login, this body has only the user name and password fields,
                // without the submit command.
                String data = "username=" + Uri.encode(strUsername) + "&password=" + Uri.encode(strPasswd);
                writer.write(data);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String inputLine;
                while ((inputLine = reader.readLine()) != null)
                    response.append(inputLine + "\n");
                conn.disconnect();
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return null;
            }

            return response.toString();
        }

        @Override
        protected void onPostExecute(Object inputValue) {
            if (inputValue != null) {
                Toast.makeText(getActivity(), (String) inputValue, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * doInBackground returns null for every input.
     */
    class DownloadFileAsync extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return null;
        }
    }

}
