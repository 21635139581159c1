/*
 * Base dialer screen that builds a keypad, shows the typed number and looks up a contact name for
 * it. Subclasses inflate or locate the layout in setUIComponents, which calls setUIDialer to bind
 * the number field and the twelve keys. Each key press appends text through addNumber, and the
 * resulting text change fires afterTextChanged. That stores the number and starts a background
 * contact lookup, whose result setContactName shows and uses to swap the number and name colours.
 * The number is kept in a field so it survives the UI being rebuilt on configuration changes.
 */
package com.calmetra.wmc.calls.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.utils.ContactUtils;

import pt.vodafone.ephoneonenet.R;

public abstract class CallsBaseDialerFragment extends BaseFragment implements TextWatcher {

    protected EditText mPhoneNumber;
    /**
     * Last text seen in the number field; starts empty so the first key press yields just that
     * key's value, and it is copied back into the rebuilt field by setUIDialer.
     */
    protected String mCurrentPhoneNumber = "";
    private HorizontalScrollView mPhoneNumberScroll;
    protected TextView mPhoneNumberContactName;
    protected String mContactName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Entered onCreateView...");

        final View root = inflater.inflate(R.layout.call_dialer, container, false);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Entered onActivityCreated");
        // TAG is reassigned only after the first log line here, so earlier log lines use whatever
        // value BaseFragment gave it.
        TAG="CallsDialer";
        // true marks the first build; onConfigurationChanged passes false when rebuilding.
        setUIComponents(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Entered onResume");
        // Keeps the end of a long number visible when returning to the screen.
        scrollToEnd();
    }

    /**
     * Set the UI components
     */
    protected abstract void setUIComponents(boolean init);

    /**
     * Binds the number field and keys inside container; must run before addNumber or
     * setContactName can act on the views.
     */
    protected void setUIDialer(final View container, final boolean isLandscape) {
        mPhoneNumberScroll = (HorizontalScrollView) container.findViewById(R.id.sv_phone_number);
        mPhoneNumber = (EditText) container.findViewById(R.id.iv_phone_number);
        // Restores the stored number before the watcher is attached, so the restore does not start
        // a contact lookup.
        mPhoneNumber.setText(mCurrentPhoneNumber);
        mPhoneNumber.addTextChangedListener(this);
        // With TYPE_NULL the field is not edited through the soft keyboard, so digits arrive
        // through the key views.
        mPhoneNumber.setInputType(InputType.TYPE_NULL);

        setKeyView(container.findViewById(R.id.iv_key_one), isLandscape, R.string.call_key_one);
        setKeyView(container.findViewById(R.id.iv_key_two), isLandscape, R.string.call_key_two);
        setKeyView(container.findViewById(R.id.iv_key_three), isLandscape, R.string.call_key_three);
        setKeyView(container.findViewById(R.id.iv_key_four), isLandscape, R.string.call_key_four);
        setKeyView(container.findViewById(R.id.iv_key_five), isLandscape, R.string.call_key_five);
        setKeyView(container.findViewById(R.id.iv_key_six), isLandscape, R.string.call_key_six);
        setKeyView(container.findViewById(R.id.iv_key_seven), isLandscape, R.string.call_key_seven);
        setKeyView(container.findViewById(R.id.iv_key_eight), isLandscape, R.string.call_key_eight);
        setKeyView(container.findViewById(R.id.iv_key_nine), isLandscape, R.string.call_key_nine);
        setKeyView(container.findViewById(R.id.iv_key_zero), isLandscape, R.string.call_key_zero);
        setKeyView(container.findViewById(R.id.iv_key_star), isLandscape, R.string.call_key_star);
        setKeyView(container.findViewById(R.id.iv_key_hash), isLandscape, R.string.call_key_hash);

        mPhoneNumberContactName = (TextView) container.findViewById(R.id.tv_contact_name_dialer);
    }

    /**
     * Set up a dialer key view
     */
    private void setKeyView(final View container, final boolean isLandscape, final int number) {
        // Show only the key layout matching the orientation
        container.findViewById(!isLandscape ? R.id.ll_key_container_land : R.id.ll_key_container_port).setVisibility(View.GONE);
        // Each key view holds a portrait and a landscape container; the one not matching
        // isLandscape is hidden on the line above and this one is shown.
        final View keyContainer = container.findViewById(!isLandscape ? R.id.ll_key_container_port : R.id.ll_key_container_land);
        keyContainer.setVisibility(View.VISIBLE);

        // number is a string resource id, not a digit: its string is the appended value, and
        // getDialerKeyText maps it to the secondary text id.
        final String keyValue = getString(number);
        final String keyText = getString(getDialerKeyText(number));

        ((TextView) keyContainer.findViewById(R.id.tv_key_number)).setText(number);
        ((TextView) keyContainer.findViewById(R.id.tv_key_letters)).setText(keyText);

        keyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends the key's main value; the field update then drives afterTextChanged.
                addNumber(keyValue);
            }
        });

        // Only the zero key gets a long press, which appends its secondary text instead of the
        // digit.
        if (number == R.string.call_key_zero) {
            keyContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    addNumber(keyText);
                    return true;
                }
            });
        }
    }

    /**
     * Retrieve the text of a key.
     */
    private int getDialerKeyText(final int number) {
        // Maps a key's string id to its secondary text id; any id not listed falls through to an
        // empty string resource.
        switch (number) {
            case R.string.call_key_one:
                return R.string.call_key_one_text;
            case R.string.call_key_two:
                return R.string.call_key_two_text;
            case R.string.call_key_three:
                return R.string.call_key_three_text;
            case R.string.call_key_four:
                return R.string.call_key_four_text;
            case R.string.call_key_five:
                return R.string.call_key_five_text;
            case R.string.call_key_six:
                return R.string.call_key_six_text;
            case R.string.call_key_seven:
                return R.string.call_key_seven_text;
            case R.string.call_key_eight:
                return R.string.call_key_eight_text;
            case R.string.call_key_nine:
                return R.string.call_key_nine_text;
            case R.string.call_key_star:
                return R.string.call_key_star_text;
            case R.string.call_key_zero:
                return R.string.call_key_zero_text;
            case R.string.call_key_hash:
                return R.string.call_key_hash_text;
        }

        return R.string.empty_string;
    }

    /**
     * Builds from mCurrentPhoneNumber rather than the field, e.g. stored "12" plus "3" sets "123";
     * the setText call updates mCurrentPhoneNumber again via afterTextChanged.
     */
    protected void addNumber(final String text) {
        mPhoneNumber.setText(mCurrentPhoneNumber + text);
        scrollToEnd();
    }

    /**
     * Does nothing before setUIDialer has bound the scroll view.
     */
    protected void scrollToEnd() {
        if (mPhoneNumberScroll != null) {
            // Posted so the scroll runs after the field has laid out its new text; scrolling at
            // once would use the old width.
            mPhoneNumberScroll.post(new Runnable() {
                @Override
                public void run() {
                    mPhoneNumberScroll.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the UI for the new configuration, and setUIDialer restores the kept number.
        setUIComponents(false);
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Every change, including a cleared field, stores the text and starts its own lookup task.
        mCurrentPhoneNumber = s.toString();
        new PhoneNumberNameTask().execute(mCurrentPhoneNumber);
    }

    /**
     * Runs the contact lookup off the main thread and delivers the display name, or null, to
     * setContactName on the main thread.
     */
    private class PhoneNumberNameTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // Stays null when no number is passed or no cached contact matches it.
            String name = null;
            if (params != null && params.length > 0) {
                String number = params[0];
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Starting name lookup for number: " + number);
                Contact contact = ContactUtils.getCachedContact(number);
                if (contact != null) {
                    name = contact.getDisplayName();
                }
            }
            return name;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "lookup result: " + result);
            setContactName(result);
        }
    }

    /**
     * Shows the looked-up name, which is cleared when null, and picks colours from theme
     * attributes so that whichever of the number or name is in focus gets the dialerNumberColor.
     */
    private synchronized void setContactName(String name) {
        if (mPhoneNumberContactName != null) {
            mPhoneNumberContactName.setText(name);

            TypedValue tv = new TypedValue();

            // Both colours default to white when the fragment is detached and the theme cannot be
            // read.
            int colorBlue = Color.WHITE;
            int colorWhite = Color.WHITE;

            FragmentActivity mActivity = this.getActivity();

            if (mActivity != null) {
                mActivity.getTheme().resolveAttribute(R.attr.dialerNumberColor, tv, true);
                colorBlue = mActivity.getResources().getColor(tv.resourceId);

                mActivity.getTheme().resolveAttribute(R.attr.dialerNameColor, tv, true);
                colorWhite = mActivity.getResources().getColor(tv.resourceId);

            }

            // No name: the number takes colorBlue (dialerNumberColor) and the name line
            // colorWhite; with a name the two are swapped.
            if (TextUtils.isEmpty(name)) {
                if (mPhoneNumber != null && mPhoneNumberContactName != null) {
                    mPhoneNumber.setTextColor(colorBlue);
                    mPhoneNumberContactName.setTextColor(colorWhite);
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Name not found...");
                }
            } else {
                if (mPhoneNumber != null && mPhoneNumberContactName != null) {
                    mPhoneNumber.setTextColor(colorWhite);
                    mPhoneNumberContactName.setTextColor(colorBlue);
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Setting name: " + name);
                }
            }
        }
    }

}
