/*
 * Binds a list of mixed notification objects to list rows, formatting calls and chat messages as
 * styled one-line text. getView inflates or recycles a row, caching its child views in a holder
 * kept as the view tag, then setupExpandedNotificationData fills that holder from the item. A call
 * or chat item gets a bold name, a formatted time, a contact photo or themed default avatar, and a
 * GO button that starts the matching screen. The expand image and dismiss button are hidden on
 * every bound row. setNotifications swaps the backing list, which is held by reference.
 */
package com.calmetra.wmc.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.notifications.ChatNotification;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

import pt.vodafone.ephoneonenet.R;

/**
 * Rows are built from WmcCall and ChatNotification items; any other object yields a row with no
 * text and no action.
 */
public class CustomNotificationExpandedListAdapter extends BaseAdapter {

    private static final String TAG = "CustomNotificationExpandedListAdapter";

    /**
     * May be null, in which case the adapter reports zero rows.
     */
    private ArrayList<Object> mNotificationList;
    private LayoutInflater mInflater;
    /**
     * Used for strings, the theme, starting activities and, when it is an Activity, loading
     * contact photos.
     */
    private Context mContext;

    public CustomNotificationExpandedListAdapter(ArrayList<Object> notificationList, Context context) {
        mNotificationList = notificationList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public int getCount() {
        return mNotificationList != null ? mNotificationList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // A null list returns null, which the setup method only logs; a position outside the list
        // throws from ArrayList.get.
        return mNotificationList != null ? mNotificationList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the element's hashCode rather than its position, so they follow the item's
        // own hashing.
        return mNotificationList != null ? mNotificationList.get(position).hashCode() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Object obj = getItem(position);
        ExpandedListNotificationHolder viewHolder;

        // A recycled row already carries its holder, so findViewById runs only once per inflated
        // view.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.notification_custom_list_item, parent, false);
            viewHolder = new ExpandedListNotificationHolder();
            viewHolder.notificationExpandedTopExpandView = (ImageView) convertView.findViewById(R.id.iv_notification_list_expand);
            viewHolder.notificationExpandedTopAvatarView = (ImageView) convertView.findViewById(R.id.iv_notification_list_avatar);
            viewHolder.notificationExpandedTopMessageView = (TextView) convertView.findViewById(R.id.tv_notification_message_info);
            viewHolder.notificationExpandedTopGoButtonView = (Button) convertView.findViewById(R.id.btn_notification_list_go);
            viewHolder.mNotificationExpandedTopDismissButtonView = (ImageButton) convertView.findViewById(R.id.btn_notification_list_dismiss);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ExpandedListNotificationHolder) convertView.getTag();
        }

        // Every bind rewrites text, avatar and listener, because a recycled row still holds the
        // previous item's values.
        setupExpandedNotificationData(obj, viewHolder);

        return convertView;
    }

    /**
     * For an item of another type, message and action stay null. The row's text and GO listener
     * are then cleared, while the avatar is reset to the default.
     */
    private void setupExpandedNotificationData(final Object obj, ExpandedListNotificationHolder viewHolder) {

        SpannableStringBuilder message = null;
        Contact contact = null;
        IAction action = null;

        if (obj != null) {
            if (obj instanceof WmcCall) {
                // The peer's username is the key for the contact cache; the same username is the
                // fallback display name.
                URI contactURI = ((WmcCall)obj).getPeer();

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "load contact for uri: " + contactURI);

                contact = ContactUtils.getCachedContact(contactURI.getUsername());

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setup go to mycalls action...");

                // Clicking GO for a call opens the call list; getDrawable's 0 is not read anywhere
                // in this class.
                action = new IAction() {
                    @Override
                    public void performAction(View view) {
                        mContext.startActivity(IntentCreator.Calls.goToMyCalls(mContext));
                    }

                    @Override
                    public int getDrawable() {
                        return 0;
                    }
                };

                // The message reads as bold name, a space and the active-call string, then a space
                // and the call time in green, e.g. "<name> <active call text> <time>", with only
                // the name bold.
                if (contact != null) {

                    SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();

                    SpannableString displayName = new SpannableString(contact.getDisplayName());
                    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                    displayName.setSpan(boldSpan, 0, displayName.length(), 0);

                    spannableBuilder.append(displayName);
                    spannableBuilder.append(" " + mContext.getString(R.string.notification_custom_active_call));

                    SpannableString time = new SpannableString(" " + Utils.getFormatedTime(((WmcCall)obj).getCall().getTimestamp()));
                    ForegroundColorSpan fcsGreen = new ForegroundColorSpan(Color.GREEN);
                    time.setSpan(fcsGreen, 0, time.length(), 0);

                    spannableBuilder.append(time);

                    message = spannableBuilder;
                } else {
                    // Without a cached contact the raw username is shown in place of the display
                    // name, formatted the same way.
                    String displayName = ((WmcCall)obj).getPeer().getUsername();

                    SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();

                    SpannableString displayNameSpan = new SpannableString(displayName);
                    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                    displayNameSpan.setSpan(boldSpan, 0, displayNameSpan.length(), 0);

                    spannableBuilder.append(displayNameSpan);
                    spannableBuilder.append(" " + mContext.getString(R.string.notification_custom_active_call));

                    SpannableString time = new SpannableString(" " + Utils.getFormatedTime(((WmcCall) obj).getCall().getTimestamp()));
                    ForegroundColorSpan fcsGreen = new ForegroundColorSpan(Color.GREEN);
                    time.setSpan(fcsGreen, 0, time.length(), 0);

                    spannableBuilder.append(time);

                    message = spannableBuilder;
                }
            } else if (obj instanceof ChatNotification) {
                // The logged value is the notification text; the contact lookup uses the peer
                // username instead.
                String number = ((ChatNotification)obj).getText();

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "load contact for number: " + number);

                contact = ContactUtils.getCachedContact(((ChatNotification)obj).getPeer().getUsername());

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setup start chat action to uri: " + ((ChatNotification)obj).getPeer().getUsername());

                action = new IAction() {
                    @Override
                    public void performAction(View view) {
                        // The final obj is captured, so the click always opens the chat for the
                        // peer of the item bound when the listener was made.
                        mContext.startActivity(IntentCreator.Chat.openChat(mContext, ((ChatNotification)obj).getPeer(), false, false));
                    }

                    @Override
                    public int getDrawable() {
                        return 0;
                    }
                };

                // The timestamp is treated as epoch milliseconds when wrapped in a Date for
                // formatting.
                long timeStamp = ((ChatNotification) obj).getTimeStamp();

                if (contact != null) {
                    SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
                    spannableBuilder.append(mContext.getString(R.string.notification_custom_message_from));
                    // The parts are joined with no added separators: the from-string, the name in
                    // angle brackets (bold, brackets included), then the quoted text, a space and
                    // the time.
                    SpannableString displayName = new SpannableString("<" + contact.getDisplayName() + ">");
                    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                    displayName.setSpan(boldSpan, 0, displayName.length(), 0);
                    spannableBuilder.append(displayName);
                    spannableBuilder.append("\"" + ((ChatNotification) obj).getText() + "\" " + Utils.getFormatedTime(new Date(timeStamp)));
                    message = spannableBuilder;
                } else {
                    SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
                    spannableBuilder.append(mContext.getString(R.string.notification_custom_message_from));
                    SpannableString displayName = new SpannableString("<" + ((ChatNotification) obj).getPeer().getUsername() + ">");
                    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                    displayName.setSpan(boldSpan, 0, displayName.length(), 0);
                    spannableBuilder.append(displayName);
                    spannableBuilder.append("\"" + ((ChatNotification) obj).getText() + "\" " + Utils.getFormatedTime(new Date(timeStamp)));
                    message = spannableBuilder;
                }
            }

            // A photo is loaded only when a contact was found and the context is an Activity;
            // otherwise the themed default avatar is set, even for a known contact.
            if (contact != null && mContext instanceof Activity) {
                ContactUtils.loadContactPhoto((Activity)mContext, contact.getId(), viewHolder.notificationExpandedTopAvatarView);
            } else if (viewHolder.notificationExpandedTopAvatarView != null) {
                // The default avatar is a theme attribute, so resolve it to its drawable resource
                TypedValue defaultAvatar = new TypedValue();
                mContext.getTheme().resolveAttribute(R.attr.drawableDefaultContactAvatar, defaultAvatar, true);
                viewHolder.notificationExpandedTopAvatarView.setImageResource(defaultAvatar.resourceId);
            }

            if (viewHolder.notificationExpandedTopMessageView != null) {
                // For an item that is neither type, message is null and the text is cleared.
                viewHolder.notificationExpandedTopMessageView.setText(message);
            }

            if (viewHolder.notificationExpandedTopGoButtonView != null && action != null) {
                final IAction goAction = action;
                // A new listener is attached on each bind, so the button always runs the action of
                // the item now shown.
                viewHolder.notificationExpandedTopGoButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goAction.performAction(v);
                    }
                });
            } else if (viewHolder.notificationExpandedTopGoButtonView != null) {
                // Clearing the listener stops a recycled row from running the previous item's
                // action.
                viewHolder.notificationExpandedTopGoButtonView.setOnClickListener(null);
            }

            if (viewHolder.notificationExpandedTopExpandView != null) {
                // INVISIBLE keeps the expand image's space in the layout, while GONE below removes
                // the dismiss button's space entirely.
                viewHolder.notificationExpandedTopExpandView.setVisibility(View.INVISIBLE);
            }

            if (viewHolder.mNotificationExpandedTopDismissButtonView != null) {
                viewHolder.mNotificationExpandedTopDismissButtonView.setVisibility(View.GONE);
            }
        } else {
            // For a null item nothing is reset, so a recycled row keeps whatever the last bind
            // left in it.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "error... null notification...");
        }
    }

    /**
     * Only the reference changes; the list is shared with the caller, and rows reflect it on the
     * next getCount and getView calls.
     */
    public synchronized void setNotifications(ArrayList<Object> notifications) {
        mNotificationList = notifications;
    }

    /**
     * Each field may be null if the inflated layout lacks the matching id, which is why every use
     * is null-checked.
     */
    public class ExpandedListNotificationHolder {
        /** expanded top avatar view */
        ImageView notificationExpandedTopAvatarView;
        /** expanded top message view */
        TextView notificationExpandedTopMessageView;
        /** expanded top expand image view */
        ImageView notificationExpandedTopExpandView;
        /** expanded top GO button view */
        Button notificationExpandedTopGoButtonView;
        /** expanded top dismiss button view */
        ImageButton mNotificationExpandedTopDismissButtonView;
    }
}//end CustomNotificationExpandedListAdapter
