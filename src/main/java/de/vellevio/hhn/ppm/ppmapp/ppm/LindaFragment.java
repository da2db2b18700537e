/*
 * Shows a campus portal login page inside a WebView by posting the user's stored credentials as
 * form data. onCreateView inflates the layout, hides the activity's floating action button and
 * sets the web view up for zoom, wide viewport and JavaScript. It then reads user name, password
 * and account type from the default shared preferences and posts to one of two login addresses
 * chosen by the account type. The inner AsyncLoading task sends the same POST off the main thread
 * with HttpURLConnection and shows the response body as a toast.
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

/**
 * LindaFragment logs into the LINDA portal and shows it in a web view
 */

public class LindaFragment extends Fragment
{
    

    /**
     * Login address used for every account type other than "S", compared case-insensitively.
     */
    private static final String DOZ_URL = "https://staff.campus.example/qispos/rds?state=user&type=1&category=auth.login&startpage=portal.vm&breadCrumbSource=portal";
    /**
     * Login address for account type "S", and the only address AsyncLoading posts to.
     */
    private static final String LINDA_URL = "https://students.campus.example/qisstudent/rds?state=user&type=1&category=auth.login&re=last&startpage=portal.vm&breadCrumbSource=portal";
	/**
	 * Assigned in onCreateView from the inflated layout, so it is null before that method runs.
	 */
	WebView webView;

	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
		View linda = inflater.inflate( R.layout.content_linda, container, false );
		
		// Hide the fab
        FloatingActionButton fab = getActivity().findViewById( R.id.fab );
        // The fab belongs to the hosting activity, whose layout may have none, so a null lookup is
        // skipped.
        if( fab != null )
            fab.hide();

        // allocate webview
        webView = linda.findViewById( R.id.linda );
        webView.setWebViewClient( new WebViewClient() );
        webView.getSettings().setBuiltInZoomControls( true );
        webView.getSettings().setLayoutAlgorithm( WebSettings.LayoutAlgorithm.NORMAL );
		// Wide viewport together with overview mode lays the page out at its own width and zooms
		// out until it fits the screen.
		webView.getSettings().setLoadWithOverviewMode( true );
		webView.getSettings().setUseWideViewPort( true );
		webView.getSettings().setJavaScriptEnabled( true );
        webView.setWebChromeClient( new WebChromeClient() );
        // Returning false lets the WebView load each link itself, so navigation stays inside this
        // fragment and is not handed to a browser.
        webView.setWebViewClient( new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading( WebView view, String url ) {

				if( url.contains( "goto.php?target=" ) ) {
					super.shouldOverrideUrlLoading( view, url );
				} else {
					super.shouldOverrideUrlLoading( view, url );
				}
				return false;
			}
		} );

        // retrieve user and pwd from preference manager
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext().getApplicationContext());
        String user = prefs.getString("pref_iliasuser", "");
        String pwd = prefs.getString("pref_iliaspwd", "");
		// Defaults to "S", so without a stored type the LINDA_URL login is used.
		String accountType = prefs.getString( "pref_accounttype", "S");

		// Build the login form data; Uri.encode keeps an "&" or "=" in them from splitting fields
		String credentials = "asdf=" + Uri.encode(user) + "&fdsa=" + Uri.encode(pwd);

		// postUrl loads the page with a POST whose body is these bytes; getBytes uses the platform
		// default charset, which is UTF-8 on Android.
		try {
			if( accountType.equalsIgnoreCase( "S" ) )
				webView.postUrl(LINDA_URL, credentials.getBytes());
			else
				webView.postUrl(DOZ_URL, credentials.getBytes());
		} catch (Exception ex) {
			// Failures reach the user only as a short toast with the exception message.
			Toast.makeText( this.getContext().getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT ).show();
		}

        return linda;
    }

    /**
     * Non-static inner class, so it reaches the fragment's context through LindaFragment.this; its
     * result is the response body as a String, or null on failure.
     */
    class AsyncLoading extends AsyncTask<Void,Object,Object>
    {
        @Override
        protected Object doInBackground( Void... params )
        {
            // Reads the same preference keys as onCreateView but ignores the account type.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LindaFragment.this.getContext().getApplicationContext());
            String user = prefs.getString("pref_iliasuser", "");
            String pwd = prefs.getString("pref_iliaspwd", "");
            StringBuilder sb = new StringBuilder();
            try {
                URL url = new URL(LINDA_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Read timeout is 10 s and connect timeout is 15 s. On a timeout the exception
                // message is printed and null is returned.
                urlConnection.setReadTimeout( 10000 /* milliseconds */ );
                urlConnection.setConnectTimeout( 15000 /* milliseconds */ );
                urlConnection.setRequestMethod( "POST" );
                urlConnection.setDoInput( true );
                // Output must be enabled before getOutputStream, so the form body can be written
                // ahead of reading the response.
                urlConnection.setDoOutput( true );
                OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write("asdf=" + Uri.encode(user) + "&fdsa=" + Uri.encode(pwd) );
                writer.flush();
                // Closing the writer also closes the wrapped os stream, which sends the body.
                writer.close();
                os.close();
                // getOutputStream has already opened the connection, so this call has no further
                // effect.
                urlConnection.connect();
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so each line is re-terminated with a newline.
                    sb.append(line + "\n");
                }
                urlConnection.disconnect();
			} catch ( Exception e ) {
                System.out.println( e.getMessage() );
                return null;
            }

			return sb.toString();
		}

        @Override
        protected void onPostExecute( Object result )
        {
            // doInBackground returns null when the request failed.
            if( result != null )
				Toast.makeText( getActivity(), (String)result, Toast.LENGTH_LONG ).show();
        }
    }

}
