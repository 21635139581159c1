/*
 * Builds the body of a button-style dialog on top of the base dialog frame. onCreateView lets the
 * parent inflate the frame and title, then shows the message, adds one content layout chosen by
 * the parameters' view type, appends key/value info rows and wires up to three buttons whose
 * clicks pass this dialog to each button's action. Each content setter stores the view it adds in
 * sView, and the public getters read that view back, so they only return useful values after
 * onCreateView has run with the matching view type. For service providers, each country selection
 * rebuilds the network spinner, and each network selection records the chosen provider in
 * mSelectedServiceProvider.
 */
package com.calmetra.wmc.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dortatra.wcl.ServiceProvider;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Create a custom dialog with buttons. This class extends DialogFragment
 */
public class CustomButtonDialog extends CustomDialogFragment {

    /**
     * Holds the content view built by this CustomButtonDialog. The getters and spinner listeners
     * below all read it.
     */
    private View sView;

    /**
     * Provider last picked in the network spinner; it stays null until that spinner reports a
     * selection.
     */
    private ServiceProvider mSelectedServiceProvider;

    /**
     * Empty constructor
     */
    public CustomButtonDialog() {
        // Replaces the base class tag so that debug lines logged by the parent name this subclass.
        TAG = "CustomButtonDialog";
    }

    /**
     * Constructor
     *
     * @param dialogParams Dialog set of parameters
     */
    public CustomButtonDialog(DialogParams dialogParams) {
        // The parent stores the parameters in mDialogParams, which the style check below reads, so
        // this call must come first.
        super(dialogParams);
        TAG = "CustomButtonDialog";

        // Custom styled dialogs are set here
        // changing the style to 2 removes title and frame margin
        if (mDialogParams.hasStyleFrame()) {

            // Only frame-styled dialogs switch to the frameless style with the application's theme
            // id; setStyle takes effect only if it runs before the dialog is created, which is why
            // it sits in the constructor.
            setStyle(STYLE_NO_FRAME, Utils.getApplicationThemeId(WmcApplication.getContext()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates custom_dialog and applies the title and window settings; everything
        // below adds to the view it returns.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (mDialogParams != null) {
            // TextUtils.isEmpty treats null and "" alike, so the message line stays hidden in both
            // cases.
            if (!TextUtils.isEmpty(mDialogParams.getMessage())) {
                TextView tvMessage = (TextView) v.findViewById(R.id.tv_custom_dialog_message);
                tvMessage.setVisibility(View.VISIBLE);
                tvMessage.setText(mDialogParams.getMessage());
            }
            // Always shows the separator of the dialog buttons
            v.findViewById(R.id.v_custom_dialog_separator_buttons).setVisibility(View.VISIBLE);

            // Exactly one content layout goes into ll_view; NONE adds nothing, and types not
            // listed go to setGenericLayout, which adds nothing unless the type is an input type.
            switch (mDialogParams.getViewType()) {
                case CHECKBOX:
                    setCheckboxLayout(inflater, container, v);
                    break;
                case SERVICE_PROVIDERS:
                    setServiceProvidersLayout(inflater, container, v);
                    break;
                case PROGRESS:
                    setProgressLayout(inflater, container, v);
                    break;
                case PROGRESS_MESSAGE:
                    setProgressMessage(inflater, container, v);
                    break;
                // Both input types share one setter, which picks the numeric or text input layout
                // from the view type.
                case INPUT_NUMBER:
                case INPUT_TEXT:
                    setInputTextLayout(inflater, container, v);
                    break;
                case CUSTOM:
                    setCustomLayout(v);
                    break;
                case NONE:
                    break;
                default:
                    setGenericLayout(inflater, container, v);
            }

            // Rows are only shown for a non-empty list; the separator is revealed once, then one
            // row per pair is appended in list order, key on the left of value.
            if (!mDialogParams.getInfoRows().isEmpty()) {
                LinearLayout infoContainer = (LinearLayout) v.findViewById(R.id.ll_custom_dialog_info_container);
                v.findViewById(R.id.v_custom_dialog_info_separator).setVisibility(View.VISIBLE);
                for (Pair<String, String> infoRow : mDialogParams.getInfoRows()) {
                    // Each row is inflated without a parent and is only attached by addView at the
                    // end of the loop.
                    LinearLayout llInfoRow = (LinearLayout) inflater.inflate(R.layout.custom_dialog_info_row, null);

                    TextView tvKey = (TextView) llInfoRow.findViewById(R.id.ll_custom_dialog_info_key);
                    tvKey.setText(infoRow.first);

                    TextView tvValue = (TextView) llInfoRow.findViewById(R.id.ll_custom_dialog_info_value);
                    tvValue.setText(infoRow.second);

                    infoContainer.addView(llInfoRow);
                }
            }

            // Iterate the list of buttons and show each, according to its type
            if (mDialogParams.getButtons() != null) {
                // Each button type maps to one fixed view in the layout, so two buttons of the
                // same type write to the same view and the later one wins.
                for (final CustomDialogMenuButton button : mDialogParams.getButtons()) {
                    TextView textButton = null;
                    ImageView divider = null;

                    // Positive has no divider of its own; negative and neutral each reveal one
                    // splitter, and only when more than one button is configured.
                    switch (button.getButtonType()) {
                        case BUTTON_POSITIVE:
                            textButton = (TextView) v.findViewById(R.id.inc_custom_dialog_button_positive);
                            break;
                        case BUTTON_NEGATIVE:
                            textButton = (TextView) v.findViewById(R.id.inc_custom_dialog_button_negative);
                            divider = (ImageView) v.findViewById(R.id.tv_button_positive_splitter);
                            break;
                        case BUTTON_NEUTRAL:
                            textButton = (TextView) v.findViewById(R.id.inc_custom_dialog_button_neutral);
                            divider = (ImageView) v.findViewById(R.id.tv_button_neutral_splitter);
                            break;
                    }

                    textButton.setVisibility(View.VISIBLE);
                    textButton.setText(button.getText());
                    textButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The action receives this dialog rather than the clicked view, so it
                            // can read input through the getters below.
                            button.getAction().onSelection(CustomButtonDialog.this);
                        }
                    });

                    // Example: a lone negative button gives size 1 and its splitter stays hidden;
                    // positive plus negative gives size 2 and the negative's splitter is shown.
                    if (mDialogParams.getButtons().size() > 1) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

        }

        return v;
    }

    /**
     * Only the CHECKBOX type reads sView, where it is the inflated CheckBox; every other type
     * returns false without touching sView.
     */
    public boolean getSelectedValue() {
        boolean ok = false;

        if (mDialogParams.getViewType() == DialogParams.ViewType.CHECKBOX) {
            ok = ((CheckBox) sView).isChecked();
        }

        return ok;
    }

    /**
     * For SERVICE_PROVIDERS, sView is the whole provider layout, so the number is read from its
     * et_input_number child; for every other type, sView itself is cast to EditText, as the input
     * setters create it.
     */
    public String getEditTextValue() {
        return mDialogParams.getViewType() == DialogParams.ViewType.SERVICE_PROVIDERS ?
                ((TextView) sView.findViewById(R.id.et_input_number)).getText().toString() :
                ((EditText) sView).getText().toString();
    }

    /**
     * Null until a network item has been selected.
     */
    public ServiceProvider getSelectedServiceProvider() {
        return mSelectedServiceProvider;
    }

    /**
     * Fills the country spinner with one provider per key of the provider map, taking element 0 of
     * each key's list, so every list in the map needs at least one entry.
     */
    private void setServiceProviderUIComponents(final LayoutInflater inflater) {
        Spinner countrySpinner = (Spinner) sView.findViewById(R.id.sp_country);

        // Get the first service provider of each list (key)
        List<ServiceProvider> countries = new ArrayList<>();
        // Keys are copied to an array once, and countries is built in the same loop order, so
        // spinner position i always matches keys[i] in the listener.
        String[] keys = mDialogParams.getListProviders().keySet().toArray(new String[mDialogParams
                .getListProviders().size()]);
        for (int i = 0; i < keys.length; i++) {
            countries.add(mDialogParams.getListProviders().get(keys[i]).get(0));
        }
        countrySpinner.setAdapter(new CustomSpinnerAdapter(inflater, R.layout.custom_dialog_spinner_list,
                countries, true));
        // A spinner reports its initial selection once laid out, so the network spinner and the
        // country code are filled without a user tap.
        countrySpinner.setOnItemSelectedListener(countrySpinnerOnItemSelectedListener(inflater, keys));
    }

    private AdapterView.OnItemSelectedListener countrySpinnerOnItemSelectedListener(final LayoutInflater inflater,
                                                                                    final String[] keys) {
        return new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each country selection replaces the network spinner's adapter and listener with
                // ones built from that country's provider list.
                Spinner networkSpinner = (Spinner) sView.findViewById(R.id.sp_network);
                List<ServiceProvider> services = mDialogParams.getListProviders().get(keys[position]);
                networkSpinner.setAdapter(new CustomSpinnerAdapter(inflater, R.layout.custom_dialog_spinner_list,
                        services, false));
                // The listener keeps this same list so a network position indexes straight into
                // it; the country code label then shows the first provider's prefix, e.g. 351
                // becomes "+351".
                networkSpinner.setOnItemSelectedListener(networkSpinnerOnItemSelectedListener((ArrayList)
                        services));

                ((TextView) sView.findViewById(R.id.tv_country_code)).setText("+"
                        + services.get(0).getInternationalPrefix());
            }

            // Clearing the selection leaves the network spinner and the chosen provider as they
            // were.
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    private AdapterView.OnItemSelectedListener networkSpinnerOnItemSelectedListener(final ArrayList<ServiceProvider>
                                                                                            services) {
        return new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Overwritten on every network selection, including the automatic first one after
                // a new adapter is set, so switching country also switches the chosen provider.
                mSelectedServiceProvider = services.get(position);
            }

            // The previous provider is kept when nothing is selected.
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }
    /**
     * Set the layout with a checkbox
     *
     * @param inflater Inflater to be used to set the checkbox
     * @param container Container to set the checkbox layout
     * @param dialogView The dialog View
     */
    private void setCheckboxLayout(LayoutInflater inflater, ViewGroup container, View dialogView) {
        LinearLayout layoutView = (LinearLayout) dialogView.findViewById(R.id.ll_view);
        // sView becomes the CheckBox itself, which getSelectedValue casts back.
        sView = (CheckBox) inflater.inflate(R.layout.custom_dialog_checkbox, container, false);
        if (!TextUtils.isEmpty(mDialogParams.getComponentMessage())) {
            ((CheckBox) sView).setText(mDialogParams.getComponentMessage());
        }

        // Checkbox content gets only a 15 pixel left inset, unlike the 20, 25, 25, 15 padding of
        // the other layouts.
        layoutView.setPadding(15, 0, 0, 0);
        layoutView.addView(sView);
        layoutView.setVisibility(View.VISIBLE);
    }

    /**
     * Set the layout with service providers
     *
     * @param inflater Inflater to be used to set the editText
     * @param container Container to set the editText layout
     * @param dialogView The dialog View
     */
    private void setServiceProvidersLayout(LayoutInflater inflater, ViewGroup container, View dialogView) {
        // Asks for the soft keyboard to be visible, since this layout holds the number field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        LinearLayout layoutView = (LinearLayout) dialogView.findViewById(R.id.ll_view);
        // sView is the whole provider layout here, which is why getEditTextValue looks up the
        // number field inside it.
        sView = (LinearLayout) inflater.inflate(R.layout.custom_dialog_service_providers, container, false);
        layoutView.setPadding(20, 25, 25, 15);
        layoutView.addView(sView);
        layoutView.setVisibility(View.VISIBLE);

        // Must run after sView is set, because both spinners are found inside it.
        setServiceProviderUIComponents(inflater);
    }

    /**
     * Set the layout with a progress bar
     *
     * @param inflater Inflater to be used to set the editText
     * @param container Container to set the editText layout
     * @param dialogView The dialog View
     */
    private void setProgressLayout(LayoutInflater inflater, ViewGroup container, View dialogView) {
        LinearLayout layoutView = (LinearLayout) dialogView.findViewById(R.id.ll_view);
        // sView is the ProgressBar; nothing in this class updates it after it is added.
        sView = (ProgressBar) inflater.inflate(R.layout.custom_dialog_progress, container, false);
        layoutView.setPadding(20, 25, 25, 15);
        layoutView.addView(sView);
        layoutView.setVisibility(View.VISIBLE);
    }

    /**
     * Set the layout with a progress bar with a message
     *
     * @param inflater Inflater to be used to set the editText
     * @param container Container to set the editText layout
     * @param dialogView The dialog View
     */
    private void setProgressMessage(LayoutInflater inflater, ViewGroup container, View dialogView) {
        // Strips the title and all three separators so that only the progress content shows.
        FontTextView title = (FontTextView) dialogView.findViewById(R.id.tv_custom_dialog_title);
        title.setVisibility(View.GONE);
        dialogView.findViewById(R.id.v_custom_dialog_separator).setVisibility(View.GONE);
        dialogView.findViewById(R.id.v_custom_dialog_separator_buttons).setVisibility(View.GONE);
        dialogView.findViewById(R.id.v_custom_dialog_info_separator).setVisibility(View.GONE);
        // The buttons separator also gets a transparent background, so it draws nothing even if it
        // is made visible again.
        View separator = dialogView.findViewById(R.id.v_custom_dialog_separator_buttons);
        separator.setBackgroundColor(getResources().getColor(R.color.transparent));
        LinearLayout layoutView = (LinearLayout) dialogView.findViewById(R.id.ll_view);
        sView = (LinearLayout) inflater.inflate(R.layout.custom_dialog_register, container, false);
        // A non-empty component message replaces the text of tv_registering; otherwise the
        // layout's own text remains.
        if (!TextUtils.isEmpty(mDialogParams.getComponentMessage())) {
            ((TextView) sView.findViewById(R.id.tv_registering)).setText(mDialogParams.getComponentMessage());
        }

        layoutView.addView(sView);
        layoutView.setVisibility(View.VISIBLE);
    }

    /**
     * Set the layout with a custom view
     *
     * @param dialogView The dialog View
     */
    private void setCustomLayout(View dialogView) {
        // The caller's view is used as is; when there is none, the content area stays hidden and
        // sView stays null.
        sView = mDialogParams.getExternalView();
        if (sView != null) {
            LinearLayout layoutView = (LinearLayout) dialogView.findViewById(R.id.ll_view);
            layoutView.addView(sView);
            layoutView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the layout with one line of text
     *
     * @param inflater Inflater to be used to set the editText
     * @param container Container to set the editText layout
     * @param dialogView The dialog View
     */
    private void setInputTextLayout(LayoutInflater inflater, ViewGroup container, View dialogView) {
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        LinearLayout layoutView = (LinearLayout) dialogView.findViewById(R.id.ll_view);
        // An external view takes priority; only without one is a numeric or text input inflated
        // according to the view type.
        sView = mDialogParams.getExternalView();
        if (sView == null) {
            if (mDialogParams.getViewType() == DialogParams.ViewType.INPUT_NUMBER) {
                sView = (EditText) inflater.inflate(R.layout.custom_dialog_input, container, false);
            } else {
                sView = (EditText) inflater.inflate(R.layout.custom_dialog_input_text, container, false);
            }
        }
        // The input asks for focus so that typing on the soft keyboard requested above goes into
        // it.
        sView.requestFocus();
        // A non-empty component message pre-fills the field and selects all of it, e.g. "abc"
        // selects 0 to 3 so typing replaces it; an external view given here must therefore be an
        // EditText.
        if (!TextUtils.isEmpty(mDialogParams.getComponentMessage())) {
            ((EditText) sView).setText(mDialogParams.getComponentMessage());
            ((EditText) sView).setSelection(0, mDialogParams.getComponentMessage().length());
        }

        layoutView.setPadding(20, 25, 25, 15);
        layoutView.addView(sView);
        layoutView.setVisibility(View.VISIBLE);
    }

    /**
     * Set a generic layout
     *
     * @param inflater  Inflater to be used to set the editText
     * @param container Container to set the editText layout
     * @param dialogView The dialog View
     */
    private void setGenericLayout(LayoutInflater inflater, ViewGroup container, View dialogView) {
        LinearLayout layoutView = (LinearLayout) dialogView.findViewById(R.id.ll_view);
        // Only the two input types produce content; any other type returns before ll_view is
        // touched, so it stays hidden.
        if (mDialogParams.getViewType() == DialogParams.ViewType.INPUT_NUMBER) {
            sView = (EditText) inflater.inflate(R.layout.custom_dialog_input, container, false);
        } else if (mDialogParams.getViewType() == DialogParams.ViewType.INPUT_TEXT) {
            sView = (EditText) inflater.inflate(R.layout.custom_dialog_input_text, container, false);
        } else {
            return;
        }

        sView.requestFocus();
        // Unlike setInputTextLayout, the pre-fill comes from the dialog message and is only
        // checked for null, so an empty message sets empty text with the selection at 0 to 0.
        String text = mDialogParams.getMessage();
        if (text != null) {
            ((EditText) sView).setText(text);
            ((EditText) sView).setSelection(0, text.length());
        }

        layoutView.setPadding(20, 25, 25, 15);
        layoutView.addView(sView);
        layoutView.setVisibility(View.VISIBLE);
    }
}
