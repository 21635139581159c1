package com.calmetra.wmc.chats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.EmoticonGridPageFragment;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.control.ControlManagerImpl;
import com.calmetra.wmc.dialogs.CustomDialogFragment;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.CustomDialogMenuItem;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.EmoticonManager;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.standin.Network;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the chat jobs: the phone as the app's service and the system leave it before a
 * chat opens; what the user does in the app's dialogs and conversations, and what they show.
 */
public final class ChatsTestSupport {

    private ChatsTestSupport() {
    }

    /**
     * The client up on the stand-in network (as the app's service starts it) and the card mounted,
     * told to the app's storage receiver as the system tells it (under Robolectric the broadcast
     * with its file: data reaches no receiver, and the storage manager may be older than the test).
     */
    public static void clientUpWithStorage() {
        clientUp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new StorageManager().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        Network.settle();
    }

    /** The client up and registered on the stand-in network, as the app's service starts it. */
    public static void clientUp() {
        // a fresh network's native layer is not started yet: the app's control, kept from an earlier test, starts it
        if (ServiceManagerAPI.getState() == ServiceManagerData.State.STATE_NOT_INITIALIZED) {
            ReflectionHelpers.setField(ControlManager.getInstance(), "mState", ControlManagerImpl.ControlState.COMLIB_IDLE);
        }
        ControlManager.getInstance().initialize();
        Network.settle();
        if (ServiceManagerAPI.getState() != ServiceManagerData.State.STATE_ENABLED) {
            ServiceManagerAPI.reload();
            Network.settle();
        }
    }

    /** The client up, its chat manager started afresh and no screen of the app up (an earlier test's are kept in statics). */
    public static void clientUpWithNewChatManager() {
        clientUp();
        ReflectionHelpers.setStaticField(ChatManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AbstractFragActivity.class, "mActivity", null);
        ChatManager.getInstance();
        Network.settle();
    }

    /** The capabilities manager subscribes only once: each test starts its own on its own network. */
    public static void dropCapabilitiesManager() {
        ReflectionHelpers.setStaticField(CapabilitiesManager.class, "sInstance", null);
    }

    /** Closes the opened screens, the latest first (those not closed already), and lets the app settle. */
    public static void closeAll(List<ActivityController<?>> opened) {
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).get().isDestroyed()) opened.get(i).pause().stop().destroy();
        }
        Network.settle();
    }

    /** The app dialog with that id waiting in the app's dialog queue, or null. */
    public static CustomDialogFragment queued(String dialogId) {
        List<CustomDialogFragment> queue = ReflectionHelpers.getStaticField(DialogManager.class, "mPriorityQueue");
        for (CustomDialogFragment d : new ArrayList<CustomDialogFragment>(queue)) {
            if (dialogId.equals(d.getDialogParams().getDialogId())) return d;
        }
        return null;
    }

    /** Taps the item or button with this text in the queued dialog with this id (a tapped list item closes its list). */
    public static void choose(String dialogId, String text) {
        CustomDialogFragment d = queued(dialogId);
        if (d == null) throw new AssertionError("no dialog " + dialogId);
        for (CustomDialogMenuItem item : d.getDialogParams().getItems()) {
            if (text.equals(item.getMainText())) {
                DialogManager.dismissDialog(d);
                item.getAction().onSelection(d);
                return;
            }
        }
        for (CustomDialogMenuButton button : d.getDialogParams().getButtons()) {
            if (text.equals(button.getText())) {
                button.getAction().onSelection(d);
                return;
            }
        }
        throw new AssertionError("no " + text + " in dialog " + dialogId);
    }

    /** The file browser's answer: this file picked. */
    public static Intent pickedFile(File file) {
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(file.getAbsolutePath());
        return new Intent().putExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_FILE_PATHS", paths);
    }

    /** Sends what waits in the chat's composer, once it shows there. */
    public static void sendComposed(Activity chat) {
        final View composed = chat.findViewById(R.id.ll_file_transfer_preview_wrapper);
        waitFor("the file in the composer", () -> composed.getVisibility() == View.VISIBLE);
        chat.findViewById(R.id.btn_chat_send_button).performClick();
        Network.settle();
    }

    /** What the conversation's chat page shows of a kind. */
    public static <T> List<T> shownOnChatPage(BaseChatFragment fragment, Class<T> type) {
        List<T> found = new ArrayList<T>();
        addShown(found, fragment.getPageAdapterFiltered(false), type);
        return found;
    }

    /** What the conversation shows of a kind, on its chat page and then its SMS page (when that is another page). */
    public static <T> List<T> shown(BaseChatFragment fragment, Class<T> type) {
        List<T> found = shownOnChatPage(fragment, type);
        ChatAdapter sms = fragment.getPageAdapterFiltered(true);
        if (sms != fragment.getPageAdapterFiltered(false)) addShown(found, sms, type);
        return found;
    }

    private static <T> void addShown(List<T> found, ChatAdapter adapter, Class<T> type) {
        for (int i = 0; i < adapter.getCount(); i++) {
            MessageEntry item = adapter.getItem(i);
            if (item == null || item.getMessages() == null) continue;
            for (Entry e : item.getMessages()) {
                if (type.isInstance(e.getData())) found.add(type.cast(e.getData()));
            }
        }
    }

    /** The list showing this adapter in the window, laid out. */
    public static ListView listOf(View root, android.widget.Adapter adapter) {
        if (root instanceof ListView && ((ListView) root).getAdapter() == adapter) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            return (ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = listOf(((ViewGroup) root).getChildAt(i), adapter);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view under root showing exactly this text. */
    public static TextView text(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The app copies the shipped stickers into its files when its control manager starts and lists them
     * once: both are kept in statics, and each test has files of its own, so both run again here.
     */
    public static void stickersCopiedAgain() throws Exception {
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callConstructor(
                Class.forName("com.calmetra.wmc.control.ControlManagerImpl$LoadOnBackground"),
                ClassParameter.from(ControlManagerImpl.class, ControlManager.getInstance()),
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication())),
                "doInBackground", ClassParameter.from(Void[].class, new Void[0]));
        ReflectionHelpers.setStaticField(EmoticonManager.class, "mInstance", null);
    }

    /** The stickers' grid, as the user opens it: the emoticon button, then the sticker tab (the last). */
    public static GridView stickerGrid(FragmentActivity chat) {
        chat.findViewById(R.id.btn_chat_emoticons_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) chat.findViewById(R.id.emoticons_scrollview_bullets)).getChildAt(0);
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView stickers = null;
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (f instanceof EmoticonGridPageFragment && ((EmoticonGridPageFragment) f).getPosition() == tabs.getChildCount() - 1) {
                stickers = (GridView) f.getView();
            }
        }
        return stickers;
    }
}
