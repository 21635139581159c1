/*
 * Dialer fragment with two modes, chosen by whether its arguments carry a URI under
 * "calls_dialer_uri". With a URI, each key pressed is sent straight to that URI as DTMF. Without
 * one, digits build up in mNumber, and the transfer controls (a vertical and a horizontal set,
 * whichever the layout has) return the number or a cancel. On phones the result goes to the host
 * activity, which then finishes; on tablets the fragment is a sized dialog that reports to its
 * target fragment and dismisses itself. onCreateView reads the URI, so it must run before
 * onActivityCreated decides which mode to wire.
 */
package com.calmetra.wmc.calls.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.utils.IntentCreator;

import pt.vodafone.ephoneonenet.R;

public class CallsOngoingCallDialerFragment extends CallsBaseDialerFragment {
    /**
     * Tag passed to every ReportManagerAPI.log call in this class.
     */
    private static final String TAG = "CallsOngoingCallDialerFragment";

    /**
     * Read from the arguments in onCreateView. When null, the fragment is in transfer mode rather
     * than DTMF mode.
     */
    private URI mURi;
    /**
     * Starts empty so the erase guards and number validation see no digits until a key is pressed.
     */
    private String mNumber = "";

    /**
     * Get a new instance of the fragment
     *
     * @param intent Incoming intent to show the fragment with some parameters
     *
     * @return the fragment
     */
    public static CallsOngoingCallDialerFragment newInstance(Intent intent) {
        // newInstance passes the intent to the base class's setArguments(Intent) overload, where
        // onCreateView later reads "calls_dialer_uri".
        CallsOngoingCallDialerFragment fragment = new CallsOngoingCallDialerFragment();
        fragment.setArguments(intent);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView has already run by this point, so this check reflects the argument value.
        if (mURi == null) {
            ViewGroup wrapper = (ViewGroup) getView().findViewById(R.id.ll_transfer_wrapper);
            ViewGroup wrapperHorizontal = (ViewGroup) getView().findViewById(R.id.ll_transfer_wrapper_horizontal);
            // Each wrapper is set up only if the inflated layout contains it, so either set, both
            // or neither may be wired.
            if (wrapper != null) {
                wrapper.setVisibility(View.VISIBLE);

                Button cancel = (Button) wrapper.findViewById(R.id.transferCancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On a phone the dialer lives in its own activity, so cancelling sets
                        // RESULT_CANCELED on that activity and closes it. On a tablet it is a
                        // dialog, so the target fragment is told directly and the dialog is
                        // dismissed.
                        if (!ControlManager.getInstance().isTablet()) {
                            getActivity().setResult(Activity.RESULT_CANCELED, null);
                            getActivity().finish();
                        } else {
                            if (getTargetFragment() != null) {
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                            }
                            dismiss();
                        }
                    }
                });

                Button transfer = (Button) wrapper.findViewById(R.id.transfer);
                transfer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An invalid number is reported as a cancel, the same as the cancel
                        // button, not as an error.
                        if (!PhoneNumberUtils.isValidNumber(mNumber)) {
                            if (!ControlManager.getInstance().isTablet()) {
                                getActivity().setResult(Activity.RESULT_CANCELED, null);
                                getActivity().finish();
                            } else {
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                                dismiss();
                            }
                        } else {
                            if (!ControlManager.getInstance().isTablet()) {
                                // A valid number is wrapped in a URI and sent back as a
                                // phone-number-picker result intent.
                                getActivity().setResult(Activity.RESULT_OK, IntentCreator.Contacts.phoneNumberPickerResult(new URI(mNumber)));
                                getActivity().finish();
                            } else {
                                if (getTargetFragment() != null) {
                                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, IntentCreator.Contacts.phoneNumberPickerResult(new URI(mNumber)));
                                }
                                dismiss();
                            }
                        }
                    }
                });

                // Looked up from the whole fragment view, not from the wrapper.
                View erase = getView().findViewById(R.id.iv_erase_last);
                if (erase != null) {
                    erase.setVisibility(View.VISIBLE);
                    erase.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The emptiness check keeps substring from being called with an end
                            // index of -1.
                            if (mPhoneNumber != null && !TextUtils.isEmpty(mNumber)) {
                                // Drops the last character, so "1234" becomes "123".
                                mNumber = mNumber.substring(0, mNumber.length() - 1);
                                mPhoneNumber.setText(mNumber);
                            }
                        }
                    });
                    erase.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (mPhoneNumber != null && !TextUtils.isEmpty(mNumber)) {
                                // A long press clears the whole number at once.
                                mNumber = "";
                                mPhoneNumber.setText(mNumber);
                            }
                            // Returning false leaves the long click unconsumed, so the click
                            // listener also fires on release. It then finds mNumber empty and does
                            // nothing.
                            return false;
                        }
                    });
                }
            }
            // Mirrors the vertical set, but with the horizontal layout's own view ids.
            if (wrapperHorizontal != null) {
                wrapperHorizontal.setVisibility(View.VISIBLE);

                Button cancelHorizontal = (Button) wrapperHorizontal.findViewById(R.id.transferCancel_horizontal);
                cancelHorizontal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!ControlManager.getInstance().isTablet()) {
                            getActivity().setResult(Activity.RESULT_CANCELED, null);
                            getActivity().finish();
                        } else {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                            dismiss();
                        }
                    }
                });

                Button transferHorizontal = (Button) wrapperHorizontal.findViewById(R.id.transfer_horizontal);
                transferHorizontal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!PhoneNumberUtils.isValidNumber(mNumber)) {
                            if (!ControlManager.getInstance().isTablet()) {
                                getActivity().setResult(Activity.RESULT_CANCELED, null);
                                getActivity().finish();
                            } else {
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                                dismiss();
                            }
                        } else {
                            if (!ControlManager.getInstance().isTablet()) {
                                getActivity().setResult(Activity.RESULT_OK, IntentCreator.Contacts.phoneNumberPickerResult(new URI(mNumber)));
                                getActivity().finish();
                            } else {
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, IntentCreator.Contacts.phoneNumberPickerResult(new URI(mNumber)));
                                dismiss();
                            }
                        }
                    }
                });

                // A separate erase control with the same single-character and clear-all behaviour,
                // working on the same mNumber.
                View erase = getView().findViewById(R.id.iv_erase_last_horizontal);
                if (erase != null) {
                    erase.setVisibility(View.VISIBLE);
                    erase.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mPhoneNumber != null && !TextUtils.isEmpty(mNumber)) {
                                mNumber = mNumber.substring(0, mNumber.length() - 1);
                                mPhoneNumber.setText(mNumber);
                            }
                        }
                    });
                    erase.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (mPhoneNumber != null && !TextUtils.isEmpty(mNumber)) {
                                mNumber = "";
                                mPhoneNumber.setText(mNumber);
                            }
                            return false;
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only on tablets is the fragment shown as a dialog. Sizing is done in onStart because by
        // then the dialog's window exists.
        if (ControlManager.getInstance().isTablet()) {
            int width = (int) getResources().getDimension(R.dimen.onenet_my_calls_ongoingcall_dialer_width);
            int height = (int) getResources().getDimension(R.dimen.onenet_my_calls_ongoingcall_dialer_height);

            // set custom size for the dialog on the parent activity
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
            lp.width = width;
            lp.height = height;
            lp.gravity = Gravity.CENTER;
            // The edited attributes only take effect once they are written back to the window.
            getDialog().getWindow().setAttributes(lp);
            // A tap outside the dialog cancels it without going through the cancel button's result
            // path.
            getDialog().setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Entered onCreateView");

        // get uri from the fragment arguments
        mURi = (URI) getArguments().getSerializable("calls_dialer_uri");

        if (ControlManager.getInstance().isTablet()) {
            // requestFeature must come before the dialog's content is set, which is why it is done
            // here during view creation.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.call_incall_dialer, container, false);
    }

    @Override
    protected void setUIComponents(boolean openSlidePane) {
        // Both orientation containers are in the layout. Only the one matching the current
        // orientation is shown and handed to setUIDialer.
        int rlDialerContainerPort = R.id.rl_dialer_container_port;
        int rlDialerContainerLand = R.id.rl_dialer_container_land;

        // check current device orientation
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // The container for the other orientation is hidden. In landscape, for example, the
        // portrait container becomes GONE.
        getView().findViewById(isLandscape ? rlDialerContainerPort : rlDialerContainerLand).setVisibility(View.GONE);
        View container = getView().findViewById(isLandscape ? rlDialerContainerLand : rlDialerContainerPort);
        container.setVisibility(View.VISIBLE);
        setUIDialer(container, isLandscape);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Keeps mCurrentPhoneNumber equal to the text after every edit.
        mCurrentPhoneNumber = s.toString();
    }

    @Override
    protected void addNumber(String number) {
        // The base class handles the key press first; this override then decides where the digit
        // goes.
        super.addNumber(number);

        if (mURi != null && number != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "dialing: " + number + " to: " + mURi);
            // In DTMF mode each digit is sent as soon as it is pressed and never collected into
            // mNumber.
            CallUtils.GeneralUtils.dialDTMF(mURi, number);
        } else {
            // In transfer mode digits are appended, so "12" plus "3" gives "123", ready for
            // validation when transfer is pressed.
            mNumber += number;
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "create transfer number: " + mNumber);
        }
    }
}
