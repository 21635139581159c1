/*
 * Binds a list of setting entities to the rows of a settings screen, choosing a row layout for
 * each setting type and filling it from the setting's action object. getView dispatches on the
 * setting type to a binder for that type. Each binder gets its row from initConvertView, most call
 * setBaseView for the title, subtitle, icon and separators, and then they attach listeners.
 * Listeners hand user input back to the setting's action together with the owning fragment and
 * this adapter, and list and text settings open dialogs through DialogManager. The owning
 * fragment's arguments decide top-level or nested styling, and lastIv is shared across rows so
 * only one collection arrow stays shown.
 */
package com.calmetra.wmc.settings.ui;

import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.entities.FAC;
import com.calmetra.wmc.components.CustomSeekBar;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.DialogParams.CustomDialogType;
import com.calmetra.wmc.dialogs.DialogParams.PriorityLevel;
import com.calmetra.wmc.dialogs.DialogParams.ViewType;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.ButtonSetting;
import com.calmetra.wmc.settings.entities.CollectionSetting;
import com.calmetra.wmc.settings.entities.CustomSetting;
import com.calmetra.wmc.settings.entities.DividerSetting;
import com.calmetra.wmc.settings.entities.HeaderSetting;
import com.calmetra.wmc.settings.entities.ListNotificationSetting;
import com.calmetra.wmc.settings.entities.ListSetting;
import com.calmetra.wmc.settings.entities.SeekBarSetting;
import com.calmetra.wmc.settings.entities.SpinnerAddSetting;
import com.calmetra.wmc.settings.entities.SpinnerSetting;
import com.calmetra.wmc.settings.entities.SwitchSetting;
import com.calmetra.wmc.settings.entities.TextSetting;
import com.calmetra.wmc.settings.entities.ToggleBackgroundSetting;
import com.calmetra.wmc.settings.entities.ToggleSetting;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.ViewHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

public class SettingsListAdapter extends BaseAdapter {

    /**
     * Backing list, held by reference as passed to setData; positions in the list are also the
     * item ids.
     */
    private List<BaseSetting> mSettings;

    /**
     * Built from the fragment's activity in the constructor, so the fragment must be attached to
     * an activity when the adapter is created.
     */
    private LayoutInflater mInflater;

    /**
     * Owning fragment: it gives access to strings, resources and arguments, and is passed to every
     * action callback.
     */
    private Fragment mFragment;

    /**
     * Radio-style icons resolved once from theme attributes; showListDialog marks the current
     * choice with mIconOn and every other entry with mIconOff.
     */
    private int mIconOn, mIconOff;

    /**
     * Arrow view of the collection row tapped last, kept across clicks so the next tap can hide
     * it.
     */
    private View lastIv;

    /**
     * Resolves the radio icons and starts with an empty list, so getCount returns 0 until setData
     * supplies settings.
     */
    public SettingsListAdapter(Fragment fragment) {
        mFragment = fragment;
        mInflater = LayoutInflater.from(mFragment.getActivity());

        mIconOn = AbstractFragActivity.getAttributeId(R.attr.radioButtonOn);
        mIconOff = AbstractFragActivity.getAttributeId(R.attr.radioButtonOff);

        setData(new ArrayList<BaseSetting>());
    }

    public SettingsListAdapter(Fragment fragment, List<BaseSetting> settings) {
        this(fragment);
        setData(settings);
    }

    /**
     * Only swaps the reference; the list view does not redraw until notifyDataSetChanged is
     * called.
     */
    public void setData(List<BaseSetting> settings) {
        mSettings = settings;
    }

    @Override
    public int getCount() {
        return mSettings.size();
    }

    @Override
    public BaseSetting getItem(int position) {
        return mSettings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable if the list is reordered or replaced.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per SettingType ordinal, matching getViewTypeCount below, so the list only
        // passes in a recycled row inflated for the same type.
        return getItem(position).getType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of enum constants, because getItemViewType returns ordinals in the
        // range 0 to count minus 1.
        return BaseSetting.SettingType.values().length;
    }

    /**
     * Every case follows the same order: first get a row of the right layout, then bind the
     * setting's current values and listeners into it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseSetting setting = getItem(position);

        switch (setting.getType()) {
        case HEADER:
            convertView =
                    initConvertView(setting, convertView, parent, R.layout.settings_header_row);
            setHeaderView((HeaderSetting) setting, convertView);
            break;
        case COLLECTION:
            convertView =
                    initConvertView(setting, convertView, parent, R.layout.settings_base_row);
            setCollectionView((CollectionSetting) setting, convertView);
            break;
        case TOGGLE:
            convertView = initConvertView(setting, convertView, parent, R.layout.settings_toggle_row);
            setToggleView((ToggleSetting) setting, convertView);
            break;
        case TOGGLEBACKGROUND:
            convertView = initConvertView(setting, convertView, parent, R.layout.settings_toggle_background_row);
            setToggleBackgroundView((ToggleBackgroundSetting) setting, convertView);
            break;
        case SWITCHSETTING:
            convertView = initConvertView(setting, convertView, parent, R.layout.settings_switch_background_row);
            setSwitchView((SwitchSetting) setting, convertView);
            break;
        case LIST:
            convertView =
                    initConvertView(setting, convertView, parent, R.layout.settings_base_row);
            setListView((ListSetting) setting, convertView);
            break;

        case TEXT:
            convertView = initConvertView(setting, convertView, parent, R.layout.settings_base_row);
            setTextView((TextSetting) setting, convertView);
            break;

        case SEEKBAR:
            convertView =
                    initConvertView(setting, convertView, parent, R.layout.settings_seekbar_row);
            setSeekBarView((SeekBarSetting) setting, convertView);
            break;
        case BUTTON:
            convertView = initConvertView(setting, convertView, parent, R.layout.settings_button);
            setButtonView((ButtonSetting) setting, convertView);
            break;
        case CUSTOM:
            convertView = initConvertView(setting, convertView, parent, R.layout.settings_base_row);
            setCustomView((CustomSetting) setting, convertView);
            break;
        case DIVIDER:
            convertView = initConvertView(setting, convertView, parent, R.layout.settings_dividir);
            setDividerView((DividerSetting) setting, convertView);
            break;
        case SPINNERSETTING:
            convertView = initConvertView(setting, convertView, parent, R.layout.settings_spinner);
            setSpinnerView((SpinnerSetting) setting, convertView);
            break;
        case SPINNERADDSETTING:
            convertView = initConvertView(setting, convertView, parent, R.layout.settings_spinner_add);
            setSpinnerAddView((SpinnerAddSetting) setting, convertView);
            break;
        case LISTNOTIFICATION:
            convertView = initConvertView(setting, convertView, parent, R.layout.settings_selected_notification);
            setListNotificationAddView((ListNotificationSetting) setting, convertView);
            break;
        }
        return convertView;
    }

    /**
     * Binds the button label, an optional description block, an optional top background and an
     * optional external title. Each view is looked up by id and skipped when that id is missing
     * from the layout.
     */
    private void setButtonView(ButtonSetting setting, View convertView) {
        Button btnSettings = (Button) ViewHolder.get(convertView, R.id.btn_setting);

        if (btnSettings != null) {
            btnSettings.setText(setting.getAction().getTitle(setting));
            btnSettings.setBackgroundResource(AbstractFragActivity.getAttributeId(setting.getButtonResBg()));
        }

        TextView tvDes = (TextView) ViewHolder.get(convertView, R.id.tv_sound_test_number);
        // A non-empty text description works only as a switch here: the text shown is a
        // connectivity summary rather than the description itself.
        if (!TextUtils.isEmpty(setting.getTextDescription()) && tvDes != null) {

            // An empty stored result falls back to the "no test" string; otherwise the result is
            // placed after the "last connectivity test" label.
            String desc = Preferences.getLastConnectivityTest();
            if (TextUtils.isEmpty(desc)) {
                desc = mFragment.getString(R.string.setting_sound_connectivity_test_no_test);
            } else {
                desc = mFragment.getString(R.string.setting_sound_connectivity_last_connectivity_test)
                        + " "
                        + desc;
            }
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(desc);
            ssb.append("\n");

            String connection =
                    mFragment.getString(R.string.setting_connection_established);
            Drawable d;
            // The icon reflects the current registration state of ControlManager, read each time
            // the row is bound.
            if (ControlManager.getInstance().isRegistered()) {
                d = mFragment.getResources().getDrawable(R.drawable.joyn_black_ic_accept_transfer);
            } else {
                d = mFragment.getResources().getDrawable(R.drawable.joyn_black_ic_cancel_transfer);
            }
            // An ImageSpan draws nothing useful without bounds, so the drawable's intrinsic size
            // is used.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(d,
                    ImageSpan.ALIGN_BASELINE);
            ssb.append(connection);
            ssb.append(": ");
            // The span covers only the final character, the space after the colon, so the icon is
            // drawn in its place. If the text so far has length 30, the span is the range 29 to
            // 30.
            ssb.setSpan(span, ssb.length() - 1, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tvDes.setText(ssb);
            tvDes.setVisibility(View.VISIBLE);

        } else if (!TextUtils.isEmpty(setting.getAction().getDescription(setting)) && tvDes != null) {
            tvDes.setText(setting.getAction().getDescription(setting));
            tvDes.setVisibility(View.VISIBLE);
        } else {
            if (tvDes != null) {
                tvDes.setVisibility(View.GONE);
            }
        }

        View rlTop = ViewHolder.get(convertView, R.id.rl_top_button);
        if (rlTop != null) {
            rlTop.setBackgroundResource(AbstractFragActivity.getAttributeId(setting.getExternalBackground()));
        }

        TextView tv = (TextView) ViewHolder.get(convertView, R.id.tvExternalTitle);
        if (tv != null) {
            if (!TextUtils.isEmpty(setting.getAction().getExternalString(setting))) {
                tv.setText(setting.getAction().getExternalString(setting));
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }

        // we want the callback set also
        setClickListener(btnSettings, getRowClickListener(setting));
    }

    /**
     * Reuses the recycled row only when its type tag matches this setting's ordinal. A null view,
     * an untagged view or a view of another type gets a fresh layout, which is then tagged so the
     * check works on later binds.
     */
    private View initConvertView(BaseSetting setting, View convertView, ViewGroup parent, int layout) {
        if (convertView == null
                || (convertView.getTag(R.id.tag_key_list_row_type) == null || (int) convertView
                        .getTag(R.id.tag_key_list_row_type) != setting.getType().ordinal())) {
            // Inflating with attachToRoot false lets the list add the row itself while still using
            // the parent's layout params.
            convertView = mInflater.inflate(layout, parent, false);
            convertView.setTag(R.id.tag_key_list_row_type, setting.getType().ordinal());
        }

        return convertView;
    }

    /**
     * Header rows show the action's title and an optional subtitle, and both get links made
     * clickable through Linkify.
     */
    private void setHeaderView(HeaderSetting setting, View convertView) {
        TextView tvTitle = (TextView) ViewHolder.get(convertView, R.id.tv_title);
        tvTitle.setText(setting.getTitle());
        tvTitle.setText(setting.getAction().getTitle(setting));
        Linkify.addLinks(tvTitle, Linkify.ALL);

        TextView tvSubTitle = (TextView) ViewHolder.get(convertView, R.id.tv_subtitle);
        // An empty subtitle hides the view, so a recycled header never shows a stale subtitle.
        if (!TextUtils.isEmpty(setting.getAction().getSubTitle(setting))) {
            tvSubTitle.setVisibility(View.VISIBLE);
            tvSubTitle.setText(setting.getAction().getSubTitle(setting));
            Linkify.addLinks(tvSubTitle, Linkify.ALL);
        } else {
            tvSubTitle.setVisibility(View.GONE);
        }

        // Header and collection rows both get their row listener this way; for a header type
        // getRowClickListener finds no case, so the row ends up with a null listener and is not
        // clickable.
        setClickListener(convertView, getRowClickListener(setting));
    }

    /**
     * Shows the drill-down arrow only when not on a tablet. At the top level, where no parent id
     * argument is set, it also adds 12 dp of right padding to the arrow.
     */
    private void setCollectionView(CollectionSetting setting, View convertView) {
        setBaseView(setting, convertView);
        if (!ControlManager.getInstance().isTablet()) {
            View ivArrow = ViewHolder.get(convertView, R.id.iv_arrow);
            if (ivArrow != null) {
                ivArrow.setVisibility(View.VISIBLE);
                if (mFragment != null && mFragment.getArguments() != null) {
                    String hasParent =
                            mFragment.getArguments()
                                    .getString("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SETTINGS_PARENT_ID");
                    if (TextUtils.isEmpty(hasParent)) {
                        ivArrow.setPadding(0, 0, (int) Utils.convertDpToPixel(mFragment.getActivity(), 12), 0);
                    }
                }
            }
        }
    }

    /**
     * The checkbox gets its own listener. setBaseView gives the row a null listener for this type,
     * so only the box reacts to taps. The whole row, children included, is enabled or disabled
     * from the action's isActive.
     */
    private void setToggleView(ToggleSetting toggleSetting, View convertView) {
        setBaseView(toggleSetting, convertView);

        CheckBox cbCheck = (CheckBox) ViewHolder.get(convertView, R.id.cb_toggle);
        // Sets the stored state before attaching the listener, so the programmatic change does not
        // reach the action.
        cbCheck.setChecked(toggleSetting.getAction().getState());
        setClickListener(cbCheck, getCheckboxClickListener(toggleSetting));
        setEnabled(convertView, toggleSetting.getAction().isActive());
    }

    /**
     * Same as a toggle row, plus a background taken from the setting's attribute on the top
     * container.
     */
    private void setToggleBackgroundView(ToggleBackgroundSetting setting, View convertView) {
        setBaseView(setting, convertView);
        CheckBox cbCheck = (CheckBox) ViewHolder.get(convertView, R.id.cb_toggle);
        cbCheck.setChecked(setting.getAction().getState());
        setClickListener(cbCheck, getToggleBackgroundCheckboxClickListener(setting));
        setEnabled(convertView, setting.getAction().isActive());

        View top = ViewHolder.get(convertView, R.id.rl_top);
        top.setBackgroundResource(AbstractFragActivity.getAttributeId(setting.getBackground()));
    }

    /**
     * Switch rows get only the base bindings and an optional background; no click or state
     * listener is attached here.
     */
    private void setSwitchView(SwitchSetting setting, View convertView) {
        setBaseView(setting, convertView);
        View top = ViewHolder.get(convertView, R.id.rl_top);
        if (top != null) {
            top.setBackgroundResource(AbstractFragActivity.getAttributeId(setting.getBackground()));
        }
    }

    /**
     * Binds a spinner-style row: enabled state, background, drop icon and external title. The drop
     * icon is always reset to visible or gone, so recycled rows stay correct.
     */
    private void setSpinnerView(SpinnerSetting setting, View convertView) {
        setBaseView(setting, convertView);
        setEnabled(convertView, setting.getAction().isActive());

        View top = ViewHolder.get(convertView, R.id.rl_top);
        top.setBackgroundResource(AbstractFragActivity.getAttributeId(setting.getBackground()));

        View dropIcon = ViewHolder.get(convertView, R.id.iv_drop_icon);

        if (setting.isShowDropIcon()) {
            dropIcon.setVisibility(View.VISIBLE);
        } else {
            dropIcon.setVisibility(View.GONE);
        }

        TextView tvExternaltitle = (TextView) ViewHolder.get(convertView, R.id.tvExternalTitle);
        if (tvExternaltitle != null) {
            String extTitle = setting.getAction().getExternalTitle(setting);
            if (!TextUtils.isEmpty(extTitle)) {
                tvExternaltitle.setText(extTitle);
                tvExternaltitle.setVisibility(View.VISIBLE);
            } else {
                tvExternaltitle.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Builds the most involved row. It fills a spinner from the setting's list of strings, wires
     * an add icon, and rebuilds the list of selected entries that CallsManager reports, one
     * inflated row per entry.
     */
    private void setSpinnerAddView(final SpinnerAddSetting setting, View convertView) {
        setBaseView(setting, convertView);
        setEnabled(convertView, setting.getAction().isActive());

        View top = ViewHolder.get(convertView, R.id.rl_top);
        top.setBackgroundResource(AbstractFragActivity.getAttributeId(setting.getBackground()));

        View dropIcon = ViewHolder.get(convertView, R.id.iv_drop_icon);

        if (setting.isShowDropIcon()) {
            dropIcon.setVisibility(View.VISIBLE);
        } else {
            dropIcon.setVisibility(View.GONE);
        }

        TextView tvExternaltitle = (TextView) ViewHolder.get(convertView, R.id.tvExternalTitle);
        if (tvExternaltitle != null) {
            String extTitle = setting.getAction().getExternalTitle(setting);
            if (!TextUtils.isEmpty(extTitle)) {
                tvExternaltitle.setText(extTitle);
                tvExternaltitle.setVisibility(View.VISIBLE);
            } else {
                tvExternaltitle.setVisibility(View.GONE);
            }
        }

        Spinner spinner = (Spinner) convertView.findViewById(R.id.spinner_add_fac);
        if (spinner != null) {
            // A new adapter is created on every bind, so the spinner always shows the setting's
            // current list.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mFragment.getActivity(),
                    R.layout.onenet_white_call_dialer_spinner);
            ArrayList<String> numbers = setting.getAdapter();
            for (int i = 0; i < numbers.size(); i++) {
                String value = numbers.get(i);
                adapter.add(value);
            }
            spinner.setAdapter(adapter);

            spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The selected position is passed as is; the action maps it back to an entry
                    // of setting.getAdapter().
                    setting.getAction().executeOnClick(mFragment, SettingsListAdapter.this, setting, position);

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        View addIcon = convertView.findViewById(R.id.iv_add_icon);
        if (addIcon != null) {
            addIcon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    setting.getAction().executeAddOnClick(mFragment, SettingsListAdapter.this, setting);
                }
            });
        }

        LinearLayout llFacWrapper = (LinearLayout) convertView.findViewById(R.id.ll_fac_list_wrapper);
        if (llFacWrapper != null) {
            // Clears rows added on an earlier bind, since a recycled view would otherwise pile up
            // duplicates.
            llFacWrapper.removeAllViews();
        }

        ArrayList<FAC> mFacList = CallsManager.getInstance().getSelectedFACs();

        if (mFacList != null && !mFacList.isEmpty()) {

            LayoutInflater inflator = mFragment.getActivity().getLayoutInflater();

            if (inflator != null) {
                Iterator<FAC> it = mFacList.iterator();
                while (it.hasNext()) {
                    final FAC fac = it.next();
                    // Inflated against the wrapper for layout params but not attached; addView
                    // below attaches it.
                    View v = inflator.inflate(R.layout.settings_selected_fac, llFacWrapper, false);
                    if (v != null) {
                        TextView tvFac = (TextView) v.findViewById(R.id.tv_fac);
                        if (tvFac != null) {
                            tvFac.setText(fac.getFeatureDescription());
                        }
                    }
                    v.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Each row captures its own entry, so a tap reports that entry's code
                            // and not the last one in the loop.
                            setting.getAction().executeOnFACClick(mFragment, SettingsListAdapter.this, setting,
                                    fac.getFacCode());
                        }
                    });
                    // Hides the divider of the final entry only. INVISIBLE rather than GONE keeps
                    // that row the same height as the others.
                    if (!it.hasNext()) {
                        View divider = v.findViewById(R.id.v_divider);
                        if (divider != null) {
                            divider.setVisibility(View.INVISIBLE);
                        }
                    }

                    llFacWrapper.addView(v);
                }
            }
        }
    }

    /**
     * Notification list rows use only the base bindings.
     */
    private void setListNotificationAddView(ListNotificationSetting setting, View convertView) {
        setBaseView(setting, convertView);
    }

    private void setListView(ListSetting listSetting, View convertView) {
        setBaseView(listSetting, convertView);
        setEnabled(convertView, listSetting.getAction().isActive());
    }

    private void setTextView(TextSetting textSetting, View convertView) {
        setBaseView(textSetting, convertView);
        setEnabled(convertView, textSetting.getAction().isActive());
    }

    /**
     * The label text and the bar both start from the action's current value. Min and max are set
     * before the progress, so the progress is applied within the new range.
     */
    private void setSeekBarView(SeekBarSetting seekBarSetting, View convertView) {
        setBaseView(seekBarSetting, convertView);

        TextView tvAmount = (TextView) ViewHolder.get(convertView, R.id.tv_amount);
        int value = seekBarSetting.getAction().getValue();
        String amountText = seekBarSetting.getAction().getValueText(mFragment, value);
        tvAmount.setText(amountText);

        CustomSeekBar sbAmount = (CustomSeekBar) ViewHolder.get(convertView, R.id.sb_amount);
        sbAmount.setMin(seekBarSetting.getMin());
        sbAmount.setMax(seekBarSetting.getMax());
        sbAmount.setProgress(seekBarSetting.getAction().getValue());
        // The listener updates the label while dragging and reports the value to the action only
        // when the drag ends.
        sbAmount.setOnSeekBarChangeListener(getSeekBarListener(seekBarSetting, tvAmount));

        setEnabled(convertView, seekBarSetting.getAction().isActive());
    }

    private void setCustomView(CustomSetting customSetting, View convertView) {
        setBaseView(customSetting, convertView);
        setEnabled(convertView, customSetting.getAction().isActive());
    }

    /**
     * A divider only gets its background from the setting's attribute; no text or click handling.
     */
    private void setDividerView(DividerSetting dividerSetting, View convertView) {
        View v = ViewHolder.get(convertView, R.id.vSettingDivider);
        v.setBackgroundResource(AbstractFragActivity.getAttributeId(dividerSetting.getBackground()));
    }

    /**
     * Shared binder for title, subtitle, icon, separators and row click. Views missing from a
     * layout are skipped, so this works for every row layout that calls it.
     */
    private void setBaseView(final BaseSetting setting, View convertView) {
        TextView tvTitle = (TextView) ViewHolder.get(convertView, R.id.tv_title);
        TextView tvSubtitle = (TextView) ViewHolder.get(convertView, R.id.tv_subtitle);
        ImageView ivIcon = (ImageView) ViewHolder.get(convertView, R.id.iv_icon);

        if (tvTitle != null) {
            tvTitle.setText(setting.getAction().getTitle(setting));
            Linkify.addLinks(tvTitle, Linkify.ALL);
            // A custom text color of 0 means none is set, and the layout's default color is kept.
            if (setting.getCustomTextColor() != 0) {
                tvTitle.setTextColor(setting.getCustomTextColor());
            }
        }

        if (tvSubtitle != null) {
            if (!TextUtils.isEmpty(setting.getAction().getSubTitle(setting))) {
                tvSubtitle.setVisibility(View.VISIBLE);
                tvSubtitle.setText(setting.getAction().getSubTitle(setting));
                Linkify.addLinks(tvSubtitle, Linkify.ALL);
            } else {
                tvSubtitle.setVisibility(View.GONE);
            }
        }

        if (ivIcon != null) {
            // Only a positive resource id shows the icon; 0 or less hides it.
            if (setting.getIcon() > 0) {
                ivIcon.setImageResource(setting.getIcon());
                ivIcon.setVisibility(View.VISIBLE);
            } else {
                ivIcon.setVisibility(View.GONE);
            }
        }
        // An empty parent id argument means this is the top-level list: the row gets 12 dp of left
        // padding and both separators are shown. Nested lists hide them. Nothing changes when the
        // fragment has no arguments.
        if (mFragment != null && mFragment.getArguments() != null) {
            String hasParent =
                    mFragment.getArguments().getString("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SETTINGS_PARENT_ID");
            View vShadowSeparator = ViewHolder.get(convertView, R.id.vShadowSeparator);
            View vLineSeparator = ViewHolder.get(convertView, R.id.vLineSeparator);
            if (TextUtils.isEmpty(hasParent)) {
                if (vShadowSeparator != null) {
                    convertView.setPadding((int) Utils.convertDpToPixel(mFragment.getActivity(), 12), 0, 0, 0);
                    vShadowSeparator.setVisibility(View.VISIBLE);
                    vLineSeparator.setVisibility(View.VISIBLE);
                }
            } else if (vShadowSeparator != null) {
                vShadowSeparator.setVisibility(View.GONE);
                vLineSeparator.setVisibility(View.GONE);
            }
        }

        // Always called last, so a row type with no row listener ends up non-clickable through
        // setClickListener.
        setClickListener(convertView, getRowClickListener(setting));
    }

    /**
     * Ties clickability to whether there is a listener, so passing null also stops the view from
     * taking tap feedback.
     */
    private void setClickListener(View view, OnClickListener listener) {
        view.setOnClickListener(listener);
        view.setClickable(listener != null);
    }

    /**
     * Picks the tap behaviour from the setting type: open a nested list, show a list dialog, show
     * a text dialog, or pass the tap to a button or custom action. Any other type gets null.
     */
    private OnClickListener getRowClickListener(final BaseSetting setting) {
        OnClickListener listener = null;

        switch (setting.getType()) {
        case COLLECTION:
            // opens the next level of settings
            listener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the child level for this setting's id inside the owning fragment
                    // through SettingsFragment.
                    Fragment fragment = SettingsListFragment.newInstance(setting.getId());
                    SettingsFragment.setSettingsFragment(mFragment, fragment);

                    // manually setting the "arrow" to be visible
                    View iv = v.findViewById(R.id.iv_arrow);
                    if (iv != null) {
                        iv.setVisibility(View.VISIBLE);

                        // hiding the last arrow so that we can only
                        // show the current arrow
                        if (lastIv != null) {
                            // Hides the arrow of the previous tapped row, so at most one row
                            // tracked here shows its arrow after a tap.
                            lastIv.setVisibility(View.GONE);
                        }

                        lastIv = iv;
                    }
                }
            };

            break;
        case LIST:
            listener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showListDialog((ListSetting) setting);
                }
            };
            break;

        case TEXT:
            listener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showTextDialog((TextSetting) setting);
                }
            };
            break;
        case BUTTON:
            listener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ButtonSetting btnSetting = ((ButtonSetting) setting);
                    btnSetting.getAction().executeOnButtonClick(mFragment, SettingsListAdapter.this,
                            (ButtonSetting) setting);
                }
            };
            break;

        case CUSTOM:
            listener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((CustomSetting) setting).getAction().executeOnPress(mFragment, SettingsListAdapter.this,
                            (CustomSetting) setting);
                }
            };
            break;
        }

        return listener;
    }

    private OnClickListener getCheckboxClickListener(final ToggleSetting setting) {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                // When onClick runs, the checkbox has already changed state, so isChecked is the
                // new value sent to the action.
                boolean isChecked = ((CheckBox) v).isChecked();
                setting.getAction().executeOnStateChanged(mFragment, SettingsListAdapter.this,
                        setting, isChecked);
            }
        };
    }

    private OnClickListener getToggleBackgroundCheckboxClickListener(final ToggleBackgroundSetting setting) {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isChecked = ((CheckBox) v).isChecked();
                setting.getAction().executeOnStateChanged(mFragment, SettingsListAdapter.this,
                        setting, isChecked);
            }
        };
    }

    private SeekBar.OnSeekBarChangeListener getSeekBarListener(final SeekBarSetting setting, final TextView tvAmount) {
        return new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The progress is read back from the bar at release, so the action gets the final
                // value once per drag.
                int value = ((CustomSeekBar) seekBar).getProgress();
                setting.getAction().executeOnValueChanged(mFragment, SettingsListAdapter.this, setting, value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only refreshes the label during a drag; the action is not told until
                // onStopTrackingTouch.
                int value = ((CustomSeekBar) seekBar).getProgress();
                String text = setting.getAction().getValueText(mFragment, value);
                tvAmount.setText(text);
            }
        };
    }

    /**
     * Recurses through every child, so all nested views inside a row take the same enabled state.
     */
    private void setEnabled(View view, boolean b) {
        view.setEnabled(b);

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); ++i) {
                setEnabled(group.getChildAt(i), b);
            }
        }
    }

    /**
     * Displays a list of items to be selected by user.
     *
     * @param setting The settings entity
     */
    private void showListDialog(final ListSetting setting) {
        DialogParams.Builder builder =
                new DialogParams.Builder(CustomDialogType.DIALOG_LIST, PriorityLevel.PRIORITY_LOW).dialogId(setting
                        .getId())
                        .title(setting.getAction().getTitle(setting))
                        .icon(setting.getIcon());

        // The state is read as an index into getListItems. With state 1 and three items, the
        // second item gets mIconOn and the other two get mIconOff.
        int selectedIndex = setting.getAction().getState();

        int i = 0;

        for (String mSetting : setting.getListItems()) {
            // Each item keeps its own final index, so tapping the third item sends 2 to
            // executeOnStateChanged.
            final int index = i++;
            builder.addItem(mSetting, (selectedIndex == index ? mIconOn : mIconOff),
                    new ICustomDialogAction() {

                        @Override
                        public void onSelection(DialogFragment dialog) {
                            setting.getAction().executeOnStateChanged(mFragment, SettingsListAdapter.this, setting, index);
                        }
                    });
        }

        // The dialog is built and shown through DialogManager; no reference to it is kept here.
        DialogManager.createDialog(builder.build());
    }

    /**
     * Displays a text input dialog to edit the value of a setting.
     *
     * @param setting The TextSetting object
     */
    private void showTextDialog(final TextSetting setting) {
        DialogParams.Builder builder =
                new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW).dialogId(setting
                        .getId())
                        .title(setting.getAction().getTitle(setting))
                        .icon(setting.getIcon())
                        .viewType(setting.isNumeric() ? ViewType.INPUT_NUMBER : ViewType.INPUT_TEXT)
                        .componentMessage(setting.getAction().getState())
                        .addButton(
                                mFragment.getString(R.string.dialog_save),
                                CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                                new ICustomDialogAction() {

                                    @Override
                                    public void onSelection(DialogFragment dialog) {
                                        // The dialog is dismissed before its field is read, and
                                        // the value is still read through the dialog object passed
                                        // in.
                                        DialogManager.dismissDialog(dialog);

                                        // Leading and trailing blanks are dropped, so "  42 "
                                        // reaches the action as "42".
                                        String inputText = ((CustomButtonDialog) dialog).getEditTextValue().trim();
                                        setting.getAction().executeOnTextChanged(mFragment, SettingsListAdapter.this, setting, inputText);
                                    }
                                }).setCancelAction(new ICustomDialogAction() {

                            @Override
                            public void onSelection(DialogFragment dialog) {
                                // Cancelling only closes the dialog; the setting's action is not
                                // called.
                                DialogManager.dismissDialog(dialog);
                            }
                        });

        DialogManager.createDialog(builder.build());
    }
}
