package com.calmetra.wmc.calls.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.main.ui.CallsListFragment;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.Network;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Test host: the Calls tab's CallsListFragment in an activity, as MainFragment holds it, with its
 * pages (dialer pager, My Calls, queues) built by the pager.
 */
final class CallsTab {

    final FragmentActivity activity;
    final CallsListFragment callsList;

    CallsTab() {
        // logged in, with an account provisioned for VoIP calls: the service is initialised and the
        // session registered on the stand-in network
        Network.config("/application/services/rcsipvoicecallauth", "1");
        ControlManager.getInstance().initialize();
        settle();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        callsList = CallsListFragment.newInstance(new Intent());
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, callsList, "CallsList").commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        settle();
    }

    private static final int[] KEYS = {R.id.iv_key_zero, R.id.iv_key_one, R.id.iv_key_two, R.id.iv_key_three, R.id.iv_key_four,
            R.id.iv_key_five, R.id.iv_key_six, R.id.iv_key_seven, R.id.iv_key_eight, R.id.iv_key_nine};

    /** Types the number on the Calls tab keypad and presses Call. */
    void dial(String number) {
        View dialer = find(callsList.getChildFragmentManager(), CallsDialerFragment.class).getView();
        for (char c : number.toCharArray()) {
            dialer.findViewById(KEYS[c - '0']).findViewById(R.id.ll_key_container_port).performClick();
        }
        dialer.findViewById(R.id.tv_dialer_button_call).performClick();
        deliverStartedCall();
    }

    /** The contact picker the tab started answers with this number. */
    void pickNumber(String number) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        HashSet<URI> picked = new HashSet<>();
        picked.add(new URI("tel:" + number));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS", picked));
    }

    /** Lets the network and the app run for 10 s of clock: every event the stand-in scheduled is delivered. */
    static void settle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
    }

    /** Runs the main looper until the condition holds (30 s at most): for work the app does on threads of its own. */
    static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        throw new AssertionError("Timed out waiting for: " + what);
    }

    /** Delivers what the app started, as TabNavActivity hands ACTION_START_CALL_FROM_DIALER down to the calls list. */
    void deliverStartedCall() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        callsList.handleExternalActions(started.getAction(), started.getExtras());
    }

    <T extends Fragment> T find(Class<T> type) {
        return find(callsList.getChildFragmentManager(), type);
    }

    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        if (fm.getFragments() == null) return null;
        for (Fragment f : fm.getFragments()) {
            if (f == null) continue;
            if (type.isInstance(f)) return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /** Picks an item of a queued app dialog, as the user taps it (the dialog is shown first, as the app's service shows it). */
    void choose(String dialogId, int itemText) throws Exception {
        choose(dialogId, activity.getString(itemText));
    }

    void choose(String dialogId, String itemText) throws Exception {
        java.lang.reflect.Field q = com.calmetra.wmc.dialogs.DialogManager.class.getDeclaredField("mPriorityQueue");
        q.setAccessible(true);
        for (Object o : (List<?>) q.get(null)) {
            com.calmetra.wmc.dialogs.CustomDialogFragment d = (com.calmetra.wmc.dialogs.CustomDialogFragment) o;
            if (!dialogId.equals(d.getDialogParams().getDialogId())) continue;
            if (!d.isAdded()) {
                d.show(activity.getSupportFragmentManager(), dialogId);
                activity.getSupportFragmentManager().executePendingTransactions();
            }
            for (com.calmetra.wmc.dialogs.CustomDialogMenuItem item : d.getDialogParams().getItems()) {
                if (itemText.equals(item.getMainText())) {
                    item.getAction().onSelection(d);
                    return;
                }
            }
        }
        throw new AssertionError("no dialog " + dialogId + " with " + itemText);
    }

    /** Clicks the action bar action (an IAction kept as the view's tag) that shows the given drawable. */
    static void clickAction(View bar, int drawable) {
        View v = actionView(bar, drawable);
        if (v == null) throw new AssertionError("no action with drawable " + drawable);
        v.performClick();
    }

    private static View actionView(View v, int drawable) {
        if (v.getTag() instanceof com.calmetra.wmc.components.IAction && ((com.calmetra.wmc.components.IAction) v.getTag()).getDrawable() == drawable && v.hasOnClickListeners()) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = actionView(((android.view.ViewGroup) v).getChildAt(i), drawable);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The rows of My Calls, as the list shows them. */
    List<MyCallEntry> myCalls() {
        MyCallsFragment f = find(MyCallsFragment.class);
        ListView lv = (ListView) f.getView().findViewById(R.id.lv_my_calls);
        List<MyCallEntry> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) rows.add((MyCallEntry) lv.getAdapter().getItem(i));
        return rows;
    }

    /** The view of row i of My Calls. */
    View myCallRow(int i) {
        MyCallsFragment f = find(MyCallsFragment.class);
        ListView lv = (ListView) f.getView().findViewById(R.id.lv_my_calls);
        return lv.getAdapter().getView(i, null, lv);
    }
}
