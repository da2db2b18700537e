/*
 * Shows the page named by the URL extra in a WebView with JavaScript, zoom and wide-viewport
 * layout, and Back walks its history before leaving. Any link whose URL contains .pdf also goes to
 * OpenPDFAsync. That task downloads the file with downloadFile into a pdf folder of the external
 * cache under a random name. The file is then offered through a FileProvider content URI, first to
 * one reader package, then to any app that views PDFs. If no such app exists, the WebView loads
 * the document in an online viewer.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.vellevio.hhn.ppm.ppmapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

public class WebViewActivity extends FragmentActivity {

    WebView myWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        FloatingActionButton fab = findViewById(R.id.fab);
        if( fab != null )
        {
            fab.hide();
        }

        myWebView = findViewById(R.id.webview);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setJavaScriptEnabled(true);

        myWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // The link opens in this same view rather than in an outside app; returning false
                // lets the WebView carry on with the navigation as well.
                view.loadUrl(url);
                if(url.contains(".pdf")) {
                    new OpenPDFAsync(url).execute();
                }
                return false;
            }

        });

        // The starting URL must come as the string extra URL; an intent without extras makes this
        // line throw.
        myWebView.loadUrl(getIntent().getExtras().getString("URL"));
        setTitle(getBaseContext().getResources().getString(R.string.app_name));


    }

    @Override
    public void onBackPressed() {
        if(myWebView.canGoBack()) {
            myWebView.goBack();
        } else {
            // Let the system handle the back button
            super.onBackPressed();
        }
    }

    /**
     * Errors are printed and thrown on as an IOException.
     */
    public static void downloadFile(String fileURL, File file) throws IOException {
        try {
            // The target file is opened before connecting, so it exists even when the download
            // then fails.
            FileOutputStream f = new FileOutputStream(file);
            URL u = new URL(fileURL);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.setDoInput(true);
            c.connect();
            InputStream in = c.getInputStream();
            // Copies the response in 1024-byte chunks until read signals the end, writing only the
            // bytes read each time.
            byte[] buffer = new byte[1024];
            int len1 = 0;
            while ( (len1 = in.read(buffer)) > 0 ) {
                f.write(buffer,0, len1);
            }
            f.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }
    /**
     * The path field stays null unless the download completed, which is how onPostExecute tells
     * success from failure.
     */
    public class OpenPDFAsync extends AsyncTask {
        String url;
        Uri path;
        Uri safePath;
        public OpenPDFAsync(String url){
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            String extStorageDirectory = getApplicationContext().getExternalCacheDir().toString();
            File folder = new File(extStorageDirectory, "pdf");
            // The result of mkdir is ignored, so a folder that already exists is fine.
            folder.mkdir();
            // A random name keeps each download apart from earlier ones in the same folder.
            File file = new File(folder, UUID.randomUUID().toString()+".pdf");
            try{
                file.createNewFile();
                downloadFile(url,file);
                path = Uri.fromFile(file);
            }catch (IOException e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // A failed download leaves no file to show.
            if (path == null) {
                Toast.makeText(myWebView.getContext(), "PDF download failed", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // A content URI under the package's .GenericFileProvider authority lets other apps
                // read the file; if the provider rejects the file, the plain file URI is used
                // instead.
                safePath = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".GenericFileProvider", new File(path.getPath()));
            } catch ( Exception e) {
                safePath = path;
            }


            try{
                Intent intent = new Intent();
                intent.setPackage("com.adobe.reader");
                intent.setDataAndType(safePath, "application/pdf");
                // Grants the receiving app read access to the content URI for this one intent.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // wirft eine Exception, wenn der Adobe Reader nicht installiert ist
                getPackageManager().getPackageInfo("com.adobe.reader", PackageManager.GET_ACTIVITIES);
                startActivity(intent);
            }catch(Exception e){
                e.printStackTrace();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(intent.getFlags() | (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    intent.setDataAndType (safePath, "application/pdf");

                    PackageManager pkManager = getPackageManager();
                    // Checks that some app can handle the view intent before starting it. With
                    // none, the online viewer is loaded in this WebView, with the original URL
                    // encoded as a parameter.
                    List<ResolveInfo> list = pkManager.queryIntentActivities(intent, 0);
                    if (list != null && list.size() > 0)
                        startActivity(intent);
                    else {
                        Toast.makeText(myWebView.getContext(), "No PDF Reader found, opening in google.docs", Toast.LENGTH_SHORT).show();
                        myWebView.loadUrl(  "https://docs.google.com/gview?embedded=true&url="+Uri.encode(url) );
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Toast.makeText(myWebView.getContext(), "No PDF Reader found, opening in google.docs", Toast.LENGTH_SHORT).show();
                    // Same online-viewer fallback when building or starting the view intent fails.
                    myWebView.loadUrl(  "https://docs.google.com/gview?embedded=true&url="+Uri.encode(url) );
                }
            }

        }
    }
}
