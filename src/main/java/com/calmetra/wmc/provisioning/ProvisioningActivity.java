/*
 * Drives the phone-number (MSISDN) and one-time-password steps of provisioning, handing user input
 * to the callbacks that JoynService.UserInput exposes. One screen is reused: setMsisdnLayout and
 * setOtpLayout both fill it through setUiLayout, and mPreviousLayoutMsisdn records which one is
 * showing. onNewIntent and onResume read the pending callbacks and the retry flag to pick the
 * layout or show the retry dialog. Confirming a number calls sendMSISDN and submitting a password
 * calls sendOTP, each then showing a persistent registering dialog. Several fields are static, so
 * cancelProvisioning and the dialogs act on the most recently created activity.
 */
package com.calmetra.wmc.provisioning;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.UserInputInterface;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;

import pt.vodafone.ephoneonenet.R;

/**
 * Provisioning activity
 * 
 */
public class ProvisioningActivity extends AbstractFragActivity {

    // global activity reference
    private static FragmentActivity mActivity;
    
    // Otp Callback
    private static UserInputInterface.OTPCallback mOTPCallback;
    
    // MNSISDN Callback
    private static UserInputInterface.MSISDNCallback mMSISDNCallback;

    // Provisioning Phone String
    private static String mPhoneNumber;
    
    // Minimum size of number
    private int MIN_MSISDN_NUMBERS = 7;
    
    // Activity ActionBar
    private static ActionBar mActionBar;
    
    /**
     * True while the phone-number layout is on screen; setMsisdnLayout sets it and setOtpLayout
     * clears it, and onResume and onNewIntent use it to decide whether a switch to the password
     * layout is allowed.
     */
    private boolean mPreviousLayoutMsisdn = false;
    
    /**
     * Set once onNewIntent has handled a provisioning extra, so the onResume that follows skips
     * its own checks once instead of switching layouts or showing the dialog a second time.
     */
    private boolean mOnNewIntent = false;
   
    /**
     * Whether the retry message is already shown for the current retry; it stops onNewIntent from
     * showing it twice and makes showVerificationDialog pick the retry title and text.
     */
    private boolean mRetryShown = false;
    
    // Watcher currently attached to the input field
    private TextChangeObserver mTextObserver;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before addActionBar and setMsisdnLayout look up their views.
        setContentView(R.layout.provisioning_layout);

        TAG = "ProvisioningActivity";

        // Stored statically so toasts, dialog strings and cancelProvisioning can reach the
        // activity; a later onCreate replaces it.
        mActivity = this;
        // Add ActionBar customization
        addActionBar();
        // Set new layout
        setMsisdnLayout();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Consumes the flag left by onNewIntent. The callback fields are assigned inside the
        // conditions, and only while the phone layout is showing, because && stops evaluation when
        // mPreviousLayoutMsisdn is false.
        if (mOnNewIntent) {
            mOnNewIntent = false;
        } else if (mPreviousLayoutMsisdn && (mOTPCallback = JoynService.UserInput.getOTPCallback()) != null) {
            //Dismiss Dialog and set OTP
            dismissRegisterDialog();
            // A pending password callback means the number step is over, so the registering dialog
            // is closed and the password layout shown.
            setOtpLayout();
        } else if (mPreviousLayoutMsisdn && ((mMSISDNCallback = JoynService.UserInput.getMSISDNCallback()) != null) && JoynService.UserInput.isMSISDNRetry()) {
            //Dismiss Dialog and show retry message
            mRetryShown = true;
            // Rebuilding the phone layout puts the last entered number back before the retry
            // dialog asks the user to change or resend it.
            setMsisdnLayout();
            showVerificationDialog();
        }
    }
 
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents carrying a non-empty provisioning extra are handled; any other intent
        // leaves the screen and mOnNewIntent unchanged.
        if (intent.getExtras() != null) {
            String extraData = intent.getExtras().getString("pt.vodafone.ephoneonenet.intent.extra.PROVISIONING");
               if (!TextUtils.isEmpty(extraData)){ 
                   ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onNewIntent | mPreviusLayoutMsisdn=" + mPreviousLayoutMsisdn + " | mRetryShown=" + mRetryShown + " | isMSISDNRetry=" + JoynService.UserInput.isMSISDNRetry() + " | extraData=" + extraData);
                   if (extraData.equalsIgnoreCase("pt.vodafone.ephoneonenet.intent.extra.USER_INPUT_MSISDN")) {
                       // Switches back only from the password layout; when the phone layout is
                       // already showing, the typed number is kept.
                       if (!mPreviousLayoutMsisdn) {
                           //Change to previous layout and dismiss Dialog
                           dismissRegisterDialog();
                           setMsisdnLayout();
                       }
                       // Shows the retry dialog at most once per retry, since mRetryShown stays
                       // true while the flag does.
                       if (JoynService.UserInput.isMSISDNRetry() && !mRetryShown) {
                           //Dismiss Dialog and show retry message
                           dismissRegisterDialog();
                           mRetryShown = true;
                           showVerificationDialog();
                       }
                       // Copying the flag means that once the retry ends mRetryShown returns to
                       // false, so a later retry shows the message again.
                       mRetryShown = JoynService.UserInput.isMSISDNRetry();
                   } else if (extraData
                           .equalsIgnoreCase("pt.vodafone.ephoneonenet.intent.extra.USER_INPUT.OTP")
                           && mPreviousLayoutMsisdn) {
                       //Set OTP layout
                       dismissRegisterDialog();
                       // A password request is honoured only from the phone layout; if the
                       // password layout is already up it is ignored, though mOnNewIntent is still
                       // set below.
                       mOTPCallback = JoynService.UserInput.getOTPCallback();
                       setOtpLayout();
                   }
                   // Set for any non-empty extra, including values that match neither branch.
                   mOnNewIntent = true;
               }
            }
    }
    
    private void addActionBar() {
        // Get the action bar
        mActionBar = (ActionBar) findViewById(R.id.ab_actionbar);

        // findViewById returns null when the layout lacks the view, so the bar is configured only
        // when found; both layout methods try again while it stays null.
        if (mActionBar != null) {
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowBackEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setDisplayShowTitleIconEnabled(false);
            // Hide subtitle
            mActionBar.setDisplayShowSubtitleEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        // Both provisioning dialogs are created persistent, so they are closed by id here before
        // the activity goes away.
        dismissDialogs();
        super.onDestroy();
    }

    /**
     * Fills the shared screen for number entry: themed texts, the country header, "+" with the
     * default country code, and a send button that checks the number before asking for
     * confirmation.
     */
    private void setMsisdnLayout(){
        
        // Get Provisioning Text for Phone
        TypedValue tv = new TypedValue();
        // Resolving the theme attribute yields the resource id of the themed text, which getString
        // then loads.
        getTheme().resolveAttribute(  R.attr.textProvisioningPhone, tv, true);
        
        // Get Provisioning Button Text for Phone
        TypedValue btnText = new TypedValue();
        getTheme().resolveAttribute( R.attr.buttonProvisioningTextPhone, btnText, true);
        
        final FontEditText inputMessage = (FontEditText) findViewById(R.id.et_number);
        
        setUiLayout( getString(R.string.provisioning_phone_header), 
                getString(tv.resourceId),
                getString(R.string.provisioning_phone_country_header),
                getString(R.string.provisioning_phone_country_text), 
                "+" + PhoneNumberUtils.getDefaultCountryCode(), 
                getString(btnText.resourceId), 
                new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        mPhoneNumber = inputMessage.getText().toString();
                        // MIN_MSISDN_NUMBERS is 7 and the test is strictly greater, so at least 8
                        // characters are needed: "1234567" shows the warning toast, "12345678"
                        // opens the confirmation dialog, whose text uses the mPhoneNumber stored
                        // just above.
                        if( !TextUtils.isEmpty(mPhoneNumber) && (mPhoneNumber.length() > MIN_MSISDN_NUMBERS)){
                          //Show Verification Dialog
                            showVerificationDialog();
                        } else {
                            Toast.makeText( mActivity, getString(R.string.dialog_msisdn_warn), Toast.LENGTH_SHORT).show();
                        }
                        
                    }
                });
        
        // Set after setUiLayout because the field is shared with the password layout, so the
        // keyboard goes back to digits after a password step.
        inputMessage.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputMessage.setHint(getString(R.string.provisioning_phone_hint));

        // setUiLayout has just cleared the field, so the last number is put back; the new text
        // watcher is already attached, so this also gives the button its enabled style.
        if (!TextUtils.isEmpty(mPhoneNumber)) {
            inputMessage.setText(mPhoneNumber);
        } else {
            inputMessage.setText(JoynService.UserInput.isMSISDNRetry() ? mPhoneNumber : "");
        }
        
        if(mActionBar == null){
            addActionBar();
        }
       
        
        if(mActionBar != null){
            // The phone screen has no back button and pads the title 11 to the left; setOtpLayout
            // reverses both.
            mActionBar.setTitlePadding(11, 0, 0, 0);
            mActionBar.setDisplayShowBackEnabled(false);
        }
        
        mPreviousLayoutMsisdn = true;
        
    }
    
    /**
     * Fills the same screen for the password: the null country arguments make setUiLayout hide the
     * three country views, and the send button calls sendOTP. mPhoneNumber is left as it is, so a
     * later return to the phone layout restores the number.
     */
    private void setOtpLayout(){
      
        
        // Get Provisioning Text for Password
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(  R.attr.textProvisioningPassword, tv, true);
        
        // Get Provisioning Button Text for Password
        TypedValue btnText = new TypedValue();
        getTheme().resolveAttribute( R.attr.buttonProvisioningTextPassword, btnText, true);
        
        setUiLayout(getString(R.string.provisioning_password_header), 
                getString(tv.resourceId),
                null, 
                null, 
                null, 
                getString(btnText.resourceId), 
                new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                       sendOTP();
                    }
                });
        
        final FontEditText inputMessage = (FontEditText) findViewById(R.id.et_number);
        // The password variation masks typed characters; setMsisdnLayout switches the field back
        // to digits.
        inputMessage.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inputMessage.setHint(getString(R.string.provisioning_password_hint));
        
        if(mActionBar == null){
            addActionBar();
        }
       
        if(mActionBar != null){

            mActionBar.setTitlePadding(0, 0, 0, 0);
            mActionBar.setDisplayShowBackEnabled(true);
            
            // In this step the back button cancels the password step through
            // cancelOTPProvisioning.
            mActionBar.setBackAction(new IAction() {
                
                @Override
                public void performAction(View view) {
                    cancelOTPProvisioning();
                }
                
                @Override
                public int getDrawable() {
                    return getAttributeId( R.attr.actionBarBackIcon);
                }
            });
            
            mActionBar.setBackIcon(getAttributeId(R.attr.actionBarBackIcon));
        
        }
        
        mPreviousLayoutMsisdn = false;
    }
    
    /**
     * Reports a refusal with an empty value to any pending password callback, clears both the
     * shared and the local reference, then closes the activity.
     */
    private void cancelOTPProvisioning(){
        if (mOTPCallback != null) {
            mOTPCallback.doOTPCallback(false, "");
        }
        JoynService.UserInput.resetOTPCallback();
        mOTPCallback = null;
        finish();
    }
    
    
    /**
     * Set Provisioning layout
     * 
     * @param title
     * @param info
     * @param countryInfo
     * @param countryHeader
     * @param countryCode
     * @param btnText
     * @param action
     */
    private void setUiLayout(String title, 
            final String info, 
            final String countryHeader,
            final String countryInfo, 
            String countryCode, 
            final String btnText,
            final View.OnClickListener action
            ) {

        // Top title information
        ActionBar mActionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        // A local variable shadows the static mActionBar here, so this lookup leaves the field
        // unchanged.
        if( mActionBar != null){
            mActionBar.setTitle(title == null? "" : title);
        }
        
        // Main text information
        FontTextView provisioningInfo = (FontTextView) findViewById(R.id.tv_provisioning_info);
        provisioningInfo.setText(info == null? "" : info );
        // Visibility rule used for all four text views: a view that is INVISIBLE stays so;
        // otherwise a null argument gives GONE and a non-null one VISIBLE. For example,
        // setOtpLayout passes a null country header, so that view goes GONE, and the next
        // setMsisdnLayout makes it VISIBLE again.
        provisioningInfo.setVisibility(provisioningInfo.getVisibility() != View.INVISIBLE ? info == null  ? View.GONE : View.VISIBLE :  View.INVISIBLE );

        // Country header
        FontTextView provisioningCountryHeader = (FontTextView) findViewById(R.id.tv_country_header);
        provisioningCountryHeader.setText(countryHeader == null? "" : countryHeader );
        provisioningCountryHeader.setVisibility(provisioningCountryHeader.getVisibility() != View.INVISIBLE ? countryHeader == null ? View.GONE : View.VISIBLE :  View.INVISIBLE); 
        
        // Country info
        FontTextView provisioningCountryInfo = (FontTextView) findViewById(R.id.tv_country_text);
        provisioningCountryInfo.setText(countryInfo == null? "" : countryInfo );
        provisioningCountryInfo.setVisibility(provisioningCountryInfo.getVisibility() != View.INVISIBLE ? countryInfo == null  ? View.GONE : View.VISIBLE :  View.INVISIBLE ); 

        // Country code phone
        FontTextView provisioningCountryCode = (FontTextView) findViewById(R.id.tv_country_code);
        provisioningCountryCode.setText(countryCode == null? "" : countryCode );
        provisioningCountryCode.setVisibility(provisioningCountryCode.getVisibility() != View.INVISIBLE ? countryCode == null  ? View.GONE : View.VISIBLE :  View.INVISIBLE );
        
        // Message
        final FontEditText inputMessage = (FontEditText) findViewById(R.id.et_number);
        FontButton btnSend = (FontButton) findViewById(R.id.bt_send_msisdn);
        btnSend.setText(btnText );
        // Clearing the field before swapping watchers lets the old watcher restyle the button as
        // disabled, matching the new watcher, which starts out assuming the disabled style.
        inputMessage.setText("");
        // Replaces the watcher added by the previous call, so only one is attached to the field.
        if (mTextObserver != null) {
            inputMessage.removeTextChangedListener(mTextObserver);
        }
        mTextObserver = new TextChangeObserver(inputMessage, btnSend);
        inputMessage.addTextChangedListener( mTextObserver );
        // Each call replaces the button's click handler, so only the current step's action runs.
        btnSend.setOnClickListener(action);
    }
   
    /**
     * Restyles the send button from theme attributes as the field moves between empty and
     * non-empty; it changes only the look, and the click handlers make their own checks.
     */
    class TextChangeObserver implements TextWatcher {
        private FontEditText mInputMessage;
        /**
         * Tracks the last applied style so attributes are resolved only when the field changes
         * between empty and non-empty, not on every keystroke.
         */
        private boolean mPreviousStateDisabled;
        private Button mSendButton;
        /**
         * One TypedValue is reused for all four attribute lookups.
         */
        private TypedValue tv;
        
        
        public TextChangeObserver(FontEditText inputMessage, Button sendButton) {
            mInputMessage = inputMessage;
            mSendButton = sendButton;
            mPreviousStateDisabled = true;
            tv = new TypedValue();
        }

        public void afterTextChanged(Editable s) { 
            
            
            // For example, typing the first digit into an empty field applies the enabled
            // background and text colour once; further digits change nothing until the field is
            // emptied again.
            if( !TextUtils.isEmpty(mInputMessage.getText()) && mPreviousStateDisabled ){
                getTheme().resolveAttribute( R.attr.buttonProvisioningEnableState, tv, true);
                mSendButton.setBackgroundResource(tv.resourceId);
                getTheme().resolveAttribute( R.attr.buttonProvisioningEnableColor, tv, true);
                mSendButton.setTextColor(getResources().getColor(tv.resourceId));
                mPreviousStateDisabled = false;
                
            } else if( TextUtils.isEmpty(mInputMessage.getText()) && !mPreviousStateDisabled){
                
                getTheme().resolveAttribute( R.attr.buttonProvisioningDisableState, tv, true);
                mSendButton.setBackgroundResource(tv.resourceId);
                getTheme().resolveAttribute( R.attr.buttonProvisioningDisableColor, tv, true);
                mSendButton.setTextColor(getResources().getColor(tv.resourceId));
                mPreviousStateDisabled = true;
         
            }
        }
        /**
         * Only the state after an edit matters, so these two callbacks do nothing.
         */
        public void  beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void  onTextChanged(CharSequence s, int start, int before, int count) { }
        
    }

    /**
     * Send MSISDN to WCL
     */
    private void sendMSISDN() {
        // Takes the callback fresh from JoynService and the number from the field, rather than
        // copies held earlier.
        mMSISDNCallback = JoynService.UserInput.getMSISDNCallback();
    	mPhoneNumber = ((FontEditText) findViewById(R.id.et_number)).getText().toString();
        // Send MSISDN to WCL, successfully
        if (mMSISDNCallback != null) {
            // With no pending callback the number is not delivered, yet the registering dialog is
            // still shown and the callback reset.
            mMSISDNCallback.doMSISDNCallback(true, mPhoneNumber);
        }
        // Show Register Dialog
        showRegisterDialog();
        // Reset MSISDN callback
        JoynService.UserInput.resetMSISDNCallback();
        // reset local callback
        mMSISDNCallback = null;
    }

    /**
     * Send Password to Wcl
     */
    private void sendOTP() {
        // Get OTP callback
        mOTPCallback = JoynService.UserInput.getOTPCallback();
        // Get Password from EditText
        final String password = ((FontEditText) findViewById(R.id.et_number)).getText()
                .toString();
        // An empty password shows a warning and leaves the callback pending, so the user can try
        // again.
        if (!TextUtils.isEmpty(password)) {
            // Send Password to WCL, successfully
            if (mOTPCallback != null) {
                mOTPCallback.doOTPCallback(true, password);
            }
            // Reset OTP callback
            JoynService.UserInput.resetOTPCallback();
            // Show Register Dialog
            showRegisterDialog();
            // reset local callback
            mOTPCallback = null;
        } else {
            Toast.makeText(mActivity, getString(R.string.dialog_otp_warn), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Show Register Dialog
     */
    private void showRegisterDialog() {
        // Built persistent and with the id that dismissRegisterDialog uses to close it.
        DialogParams dialog = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,DialogParams.PriorityLevel.PRIORITY_LOW)
        .dialogId("Register provisioning")
        .viewType(DialogParams.ViewType.PROGRESS_MESSAGE)
        .componentMessage(mActivity.getString(R.string.dialog_registering))
        .persistent(true)
        .build();
        
        DialogManager.createDialog(dialog);
        
    }
    
    /**
     * Show Verification Dialog
     */
    public void showVerificationDialog() {   
        
        // Dismissing both provisioning dialogs first keeps only this one on screen.
        dismissDialogs();  
        
        // The retry title and text are chosen only when both the retry flag and mRetryShown are
        // true; with the flag true but mRetryShown false, the normal "+<country code><number>"
        // confirmation shows, while the positive button still reads retry because it checks the
        // flag alone.
        DialogParams dialog = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
        .dialogId("Verifying provisioning")
        .title(JoynService.UserInput.isMSISDNRetry() && mRetryShown ? mActivity.getString(R.string.dialog_provisioning_unable_register_title) : mActivity.getString(R.string.dialog_provisioning_title))
        .message(JoynService.UserInput.isMSISDNRetry() && mRetryShown ? mActivity.getString(R.string.dialog_provisioning_unable_register_text, ("+" + PhoneNumberUtils.getDefaultCountryCode()) + mPhoneNumber) : ("+" + PhoneNumberUtils.getDefaultCountryCode()) + mPhoneNumber + "\n\n" + mActivity.getString(R.string.dialog_provisioning_text))
        .componentMessage(mActivity.getString(R.string.dialog_registering))
        .persistent(true)
        .addButton(
                mActivity.getString(R.string.dialog_change),
                CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                new ICustomDialogAction() {

                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // Change only closes the dialog, leaving the number on screen for editing.
                        mRetryShown = false;
                        dismissVerificationDialog();
                    }
                    })
                    .addButton(
                            JoynService.UserInput.isMSISDNRetry() ? mActivity.getString(R.string.dialog_retry) : mActivity.getString(R.string.dialog_yes),
                            CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                            new ICustomDialogAction() {

                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    mRetryShown = false;
                                    dismissVerificationDialog();
                                    // The confirmation is closed first, then the number is
                                    // delivered and the registering dialog opened.
                                    sendMSISDN();
                                }
                            })
                            .build();
        DialogManager.createDialog(dialog);    
                    }
    /**Dismiss all provisioning dialogs*/
    public void dismissDialogs(){
        dismissRegisterDialog();
        dismissVerificationDialog();
    }
    
    /**
     * Cancel provisioning.
     *
     */
    public void cancelProvisioning() {
        // Uses the static activity and runs on its UI thread, so it can be called from another
        // thread; before any onCreate it does nothing.
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Dismiss all dialogs
                    dismissDialogs();

                    // check if MSISDN callback is valid
                    if (mMSISDNCallback != null) {
                        // Only one callback is refused: a pending number callback takes
                        // precedence, and a password callback is refused only when there is none.
                        UserInputInterface.MSISDNCallback callback = mMSISDNCallback;
                        callback.doMSISDNCallback(false, "");
                        JoynService.UserInput.resetMSISDNCallback();
                        mMSISDNCallback = null;
                    // check if OTP callback is valid
                    } else if (mOTPCallback != null) {
                        UserInputInterface.OTPCallback callback = mOTPCallback;
                        callback.doOTPCallback(false, "");
                        JoynService.UserInput.resetOTPCallback();
                        mOTPCallback = null;
                    }
                    
                    // Start the main activity in a new task
                    Intent intent = new Intent(mActivity, TabNavActivity.class);
                    // Opens the main tab screen in a new task and then closes this activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mActivity.startActivity(intent);
                    mActivity.finish();
                    
                }
            });
        }
    }
    
    /**
     * Dismiss Register remoteRequest dialog
     */
    private static void dismissRegisterDialog() {
        // The id must match dialogId in showRegisterDialog, or that dialog stays open.
        DialogManager.dismissDialog("Register provisioning");
    }
    
    /**
     * Dismiss Verifying Provisioning Dialog
     */
    private static void dismissVerificationDialog() {
        // Matches the id set in showVerificationDialog.
        DialogManager.dismissDialog("Verifying provisioning");
    }

}
