package de.vellevio.hhn.ppm.ppmapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** Starts the app as its launcher does and waits for the work that its screens hand off. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /**
     * Starts MainActivity and waits until its first screen, the timetable, has loaded from the
     * campus server: the screens expect to stay attached while their work runs.
     */
    public static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lectures = activity.findViewById(R.id.listView);
        waitFor("the timetable", () -> lectures.getAdapter() != null);
        return activity;
    }

    /**
     * Opens a screen through the options menu, once the AsyncTasks of the screen shown have
     * finished, and returns what content_main then shows.
     */
    public static Fragment openScreen(MainActivity activity, int menuItemId) {
        finishTasks();
        shadowOf(activity).clickMenuItem(menuItemId);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /** Waits until the AsyncTasks have finished and their results have been handed on. */
    public static void finishTasks() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the AsyncTasks", () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: background tasks post their results there. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the shown TextViews under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Runs action while every HTTPS connection fails as if the campus servers were down. */
    public static void withServerDown(Runnable action) {
        SSLSocketFactory normal = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new DownSocketFactory());
        try {
            action.run();
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(normal);
        }
    }

    private static class DownSocketFactory extends SSLSocketFactory {
        private static Socket down() throws IOException {
            throw new IOException("server down");
        }

        @Override public Socket createSocket() throws IOException { return down(); }
        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return down(); }
        @Override public Socket createSocket(String host, int port) throws IOException { return down(); }
        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return down(); }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException { return down(); }
        @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { return down(); }
        @Override public String[] getDefaultCipherSuites() { return new String[0]; }
        @Override public String[] getSupportedCipherSuites() { return new String[0]; }
    }

    /**
     * A Monday at midnight of the term that today lies in (summer: March to August, winter:
     * September to February), with another Monday of that term a week later: one to two weeks
     * ahead, or two to three weeks back in a term's last month.
     */
    public static Calendar mondayInTerm() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        int month = day.get(Calendar.MONTH);
        int step = month == Calendar.FEBRUARY || month == Calendar.AUGUST ? -1 : 1;
        day.add(Calendar.DAY_OF_MONTH, step < 0 ? -14 : 7);
        while (day.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) day.add(Calendar.DAY_OF_MONTH, step);
        return day;
    }

    /** dd.MM.yyyy of the day plus days, as the screens write dates. */
    public static String date(Calendar day, int days) {
        Calendar other = (Calendar) day.clone();
        other.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("dd.MM.yyyy").format(other.getTime());
    }
}
