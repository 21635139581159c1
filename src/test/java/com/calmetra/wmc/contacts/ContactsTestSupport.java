package com.calmetra.wmc.contacts;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatra.wcl.standin.Network;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the contacts jobs: runs the app (main looper and its worker threads) until a
 * condition holds, and reads or clicks views by their texts.
 */
public final class ContactsTestSupport {

    private ContactsTestSupport() {
    }

    /**
     * Runs the app until the condition holds (30 s at most): the main looper (the clock moving on 100 ms a
     * round, for the app's delayed work) and, in real time, the app's worker threads.
     */
    public static void waitFor(String what, Callable<Boolean> condition) {
        waitFor(what, condition, null);
    }

    /** As waitFor, telling what was seen last when it times out. */
    public static void waitFor(String what, Callable<Boolean> condition, Callable<?> seen) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                Network.settle();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        String last = "";
        try {
            last = seen == null ? "" : "; seen: " + seen.call();
        } catch (Exception e) {
            last = "; " + e;
        }
        fail("Timed out waiting for: " + what + last);
    }

    /**
     * Lets the app's background loopers (the address book's delayed change checks among them)
     * finish their work while the test's application is still up, so none of it runs on into the
     * next test.
     */
    public static void drainBackgroundLoopers() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts of a view and its children, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.addAll(texts(g.getChildAt(i)));
            }
        }
        return out;
    }

    /** The texts of every row the list's adapter makes, one list of texts per row. */
    public static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            List<String> row = texts(adapter.getView(i, null, list));
            if (!row.isEmpty()) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The views with this id under root, in layout order. */
    public static <T extends View> List<T> findAll(View root, int id, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (root.getId() == id && type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.addAll(findAll(g.getChildAt(i), id, type));
            }
        }
        return out;
    }

    /** The first visible view showing this text under root, or null. */
    public static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the list entry showing this text: the entry's own clickable cell (grids) or the list
     * item (lists).
     */
    public static void clickRow(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            View v = findText(row, text);
            if (v != null) {
                while (v != row && !v.hasOnClickListeners()) {
                    v = (View) v.getParent();
                }
                if (v.hasOnClickListeners()) {
                    v.performClick();
                } else {
                    list.performItemClick(row, i, adapter.getItemId(i));
                }
                return;
            }
        }
        fail("No entry shows \"" + text + "\" in " + rows(list));
    }

    /** Clicks the view showing this text, or the nearest parent that listens for clicks. */
    public static void clickText(View root, String text) {
        View v = findText(root, text);
        if (v == null) {
            fail("No view shows \"" + text + "\" in " + texts(root));
        }
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }
}
