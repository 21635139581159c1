package com.calmetra.wmc.chats.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.dialogs.CustomDialogFragment;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.CustomDialogMenuItem;
import com.calmetra.wmc.dialogs.DialogManager;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** What the chat screens' tests do as the user: pick from the app's dialogs, long-press a text. */
final class ChatUi {

    private ChatUi() {
    }

    /** The app's queued dialog with this id, or null. */
    static CustomDialogFragment dialog(String dialogId) {
        List<CustomDialogFragment> queue = ReflectionHelpers.getStaticField(DialogManager.class, "mPriorityQueue");
        for (CustomDialogFragment d : new ArrayList<CustomDialogFragment>(queue)) {
            if (dialogId.equals(d.getDialogParams().getDialogId())) return d;
        }
        return null;
    }

    /** Taps the item or button with this text in the queued dialog with this id (a tapped list item closes its list). */
    static void choose(String dialogId, String text) {
        CustomDialogFragment d = dialog(dialogId);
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

    /** The list showing this adapter in the window, laid out. */
    static ListView listOf(View root, android.widget.Adapter adapter) {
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
    static TextView text(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
