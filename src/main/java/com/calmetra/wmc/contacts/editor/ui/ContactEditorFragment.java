/*
 * Builds one editor screen that creates a contact, edits a stored contact, edits the user's own
 * profile or imports a contact from a vCard, depending on the action string in the fragment
 * arguments. onActivityCreated turns the arguments into mContact. For a stored contact it instead
 * asks ContactsController to load it and waits for refreshContact. setUIComponents then inflates
 * the header, an optional profile alias section, the phone and e-mail sections and a favourite
 * toggle. Name, organization and star edits go straight into mContact, while phone and e-mail rows
 * write into skeleton lists that saveContact turns back into PhoneNumber and Email objects only
 * when the save button is pressed. Photo choices pass from the picker dialog through
 * onActivityResult, an optional download, then decoding and cropping into mContactPhoto, which
 * saveContact hands on with the contact.
 */
package com.calmetra.wmc.contacts.editor.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.Profile;
import com.dortatra.wcl.ProfileAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.vcard.VCard;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.IContactsControllerCallback;
import com.calmetra.wmc.contacts.editor.ContactEditorUtils;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.MyContact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.help.HelpCircularTip;
import com.calmetra.wmc.help.HelpDialog;
import com.calmetra.wmc.help.HelpTip;
import com.calmetra.wmc.myprofile.MyProfileManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.BitmapUtilities;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.VCardUtils;
import com.calmetra.wmc.utils.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pt.vodafone.ephoneonenet.R;

/**
 * Implements IContactsControllerCallback so the controller can deliver a loaded or changed contact
 * through refreshContact and a deletion through onContactDeleted; the selection callbacks at the
 * end have no role in this screen and do nothing or return false.
 */
public class ContactEditorFragment extends BaseFragment implements IContactsControllerCallback {
    /**
     * Built lazily by the help action and set back to null when it is dismissed, so the next press
     * rebuilds the tips against the current layout.
     */
    private HelpDialog mHelpDialog;

    /**
     * Mutable copy of one phone row's type, label and text, so typing never touches mContact's
     * numbers until saveContact rebuilds them from these holders.
     */
    private static class PhoneNumberSkeleton {

        /**
         * A null number gives an empty row with the default type, which is how the add link and
         * the empty-section fallback create blank rows.
         */
        public static PhoneNumberSkeleton make(PhoneNumber number) {
            return number != null ? new PhoneNumberSkeleton(number) : new PhoneNumberSkeleton();
        }

        private PhoneNumberSkeleton(PhoneNumber number) {
            // A negative type counts as unset and is replaced, so a number stored with type -1
            // opens with the default type label.
            this.type = number.getType() >= 0 ? number.getType() : PhoneNumber.getDefaultType();
            this.label = number.getLabel();
            this.value = number.getValue();
        }

        private PhoneNumberSkeleton() {
            this.type = PhoneNumber.getDefaultType();
            // Empty strings rather than null, so the EditText starts blank and saveContact's
            // isEmpty check drops the row if the user never types in it.
            this.label = "";
            this.value = "";
        }

        public int type;
        public String label;
        public String value;
    }

    /**
     * Same role as PhoneNumberSkeleton for one e-mail row, collected into mCurrentEmails.
     */
    private static class EmailSkeleton {

        public static EmailSkeleton make(Email email) {
            return email != null ? new EmailSkeleton(email) : new EmailSkeleton();
        }

        private EmailSkeleton(Email email) {
            // A negative e-mail type is replaced by the default type, exactly as for phone
            // numbers.
            this.type = email.getType() >= 0 ? email.getType() : Email.getDefaultType();
            this.label = email.getLabel();
            this.value = email.getValue();
        }

        private EmailSkeleton() {
            this.type = Email.getDefaultType();
            this.label = "";
            this.value = "";
        }

        public int type;
        public String label;
        public String value;
    }

    /**
     * Receives this fragment as its callback. It is used to load, resume and pause the
     * edit-contact mode and to show the delete confirmation.
     */
    private ContactsController mContactsController = new ContactsController(this);

    /**
     * The entity being edited. It is set in onActivityCreated or refreshContact. Its names,
     * organization and star flag change in place as the user edits, while numbers and e-mails are
     * replaced only in saveContact.
     */
    private Contact mContact;

    /**
     * Null means no custom photo: loadContactPhoto then shows the placeholder, and the picker
     * hides its reset option.
     */
    private Bitmap mContactPhoto;

    /**
     * One entry per phone row currently on screen, in insertion order; each row's remove handler
     * takes its own entry out again.
     */
    private List<PhoneNumberSkeleton> mCurrentNumbers = new ArrayList<PhoneNumberSkeleton>();

    private List<EmailSkeleton> mCurrentEmails = new ArrayList<EmailSkeleton>();

    /**
     * A single watcher shared by every phone row. setPhoneSectionHeader creates it, and it must
     * run before addNumberRow attaches it to the rows.
     */
    private TextWatcher mNumbersTextWatcher;

    private TextWatcher mEmailsTextWatcher;

    private LayoutInflater mInflater;

    private Button mDeleteContactButton;

    private ScrollView mScrollView;

    /**
     * One of the four action strings from the arguments; title, buttons, lifecycle hooks and save
     * behaviour all branch on it.
     */
    private String mAction;

    /**
     * Cleared before each download prompt and set by the progress dialog's cancel button. The
     * download thread reads it after the fetch returns to decide whether to use the file.
     */
    private boolean mIsDownloadCancelled = false;

    public ContactEditorFragment() {
        // Sets the logging tag used by every ReportManagerAPI call in this class.
        this.TAG = "ContactEditorFragment";
    }

    /**
     * Create a new instance of this fragment
     */
    public static ContactEditorFragment newInstance(Intent intent) {
        // The intent's extras become the arguments that onActivityCreated validates.
        ContactEditorFragment fragment = new ContactEditorFragment();
        fragment.setArguments(intent);
        return fragment;
    }

    /**
     * Create a new instance of this fragment
     */
    public static ContactEditorFragment newInstance(Bundle bundle) {
        // Same as the intent overload, but the caller supplies the argument bundle directly.
        ContactEditorFragment fragment = new ContactEditorFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onCreateView");
        // Only inflates the empty layout; content is filled in onActivityCreated once the contact
        // is known.
        return inflater.inflate(R.layout.contact_editor, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Kept for the rows and sections that are inflated later, including those created by click
        // handlers.
        mInflater = LayoutInflater.from(getActivity());

        //verify if bundle has all necessary info
        Bundle args = getArguments();
        // Without arguments there is no action, so the screen closes at once.
        if (args == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "Failed to open contact editor: Bundle does not exist");
            finish();
            return;
        }

        mAction = args.getString("pt.vodafone.ephoneonenet.intent.extra.ACTION");
        // An empty or missing action also closes the screen, because no branch below could build a
        // contact.
        if (TextUtils.isEmpty(mAction)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "Failed to open contact editor: Action does not exist");
            finish();
            return;
        }

        // New contact: optional name and phone extras prefill the form, so a phone extra appears
        // as the single initial number row.
        if ("pt.vodafone.ephoneonenet.intent.action.NEW_CONTACT".equals(mAction)) {
            // creating new contact
            mContact = new Contact();
            if (args.containsKey("name")) {
                mContact.setFirstName(args.getString("name"));
            }
            if (args.containsKey("phone")) {
                mContact.addNumber(new PhoneNumber(args.getString("phone")));
            }

        } else if ("pt.vodafone.ephoneonenet.intent.action.EDIT_CONTACT".equals(mAction)) {
            // editing existing contact
            long contactId = args
                    .getLong("pt.vodafone.ephoneonenet.intent.extra.CONTACT_ID");
            String lookupKey = args
                    .getString("pt.vodafone.ephoneonenet.intent.extra.CONTACT_LOOKUP_KEY");
            // Loading is asynchronous. The return skips setUIComponents, which runs later from
            // refreshContact when the controller delivers the contact.
            mContactsController.loadContact(contactId, lookupKey);
            return;

        } else if ("pt.vodafone.ephoneonenet.intent.action.EDIT_PROFILE".equals(mAction)) {
            // editing profile
            mContact = MyProfileManager.getInstance().getProfile();
            // With no stored profile a blank MyContact is edited; otherwise the profile's own
            // photo is used, so the header needs no cache lookup.
            if (mContact == null) {
                mContact = new MyContact();
            } else {
                mContactPhoto = ((MyContact) mContact).getPhoto();
            }

        } else if ("pt.vodafone.ephoneonenet.intent.action.OPEN_VCARD".equals(mAction)) {
            // add vcard as new contact
            VCard vCard = VCard
                    .fromByteArray(
                            args.getByteArray("pt.vodafone.ephoneonenet.intent.extra.EXTRA_VCARD")).get(
                            0);
            // Only the first card in the byte array is imported, and its embedded photo becomes
            // the initial mContactPhoto.
            mContact = new Contact(vCard);
            mContactPhoto = VCardUtils.getPhotoBitmap(vCard);
        }

        // If the action matched no branch, mContact is still null and setUIComponents closes the
        // screen.
        setUIComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the edit-contact mode is watched by the controller, so only it is resumed here and
        // paused in onPause.
        if ("pt.vodafone.ephoneonenet.intent.action.EDIT_CONTACT".equals(mAction)) {
            mContactsController.resume(mContact);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if ("pt.vodafone.ephoneonenet.intent.action.EDIT_CONTACT".equals(mAction)) {
            mContactsController.pause();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The help balloons are anchored to view positions that change on rotation, so an open
        // help dialog is closed rather than left pointing at stale spots.
        if (mHelpDialog != null && mHelpDialog.isShowing()) {
            mHelpDialog.dismiss();
        }
    }

    /**
     * Inside a DialogFragment parent the parent dialog is dismissed; otherwise the hosting
     * activity finishes. A detached fragment with no parent does nothing.
     */
    private void finish() {
        if (isDialog()) {
            ((DialogFragment) getParentFragment()).dismiss();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private boolean isDialog() {
        return getParentFragment() != null && getParentFragment() instanceof DialogFragment;
    }

    /**
     * Setup UI components
     */
    private void setUIComponents() {

        // Guards against an unknown action, and against a refreshContact that delivers no contact.
        if (mContact == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "Contact does not exist. This screen will close");
            finish();
            return;
        }

        mScrollView = (ScrollView) getView().findViewById(R.id.sv_top_container);

        setActionBar();
        setHeaderUIComponents();

        // Sections are appended to this container in a fixed order: the profile alias section
        // (profile only), then phone, e-mail and the favourite toggle (not for the profile).
        ViewGroup container = (ViewGroup) getView().findViewById(R.id.ll_container);
        setMyProfileUIComponents(container);
        setPhoneUIComponents(container);
        setEmailUIComponents(container);
        setFavourite(container);

        mDeleteContactButton = (Button) getView().findViewById(R.id.btn_delete_contact);
        // Deleting is offered only for a contact that already exists, that is, in the edit-contact
        // mode.
        if (mDeleteContactButton != null
                && "pt.vodafone.ephoneonenet.intent.action.EDIT_CONTACT".equals(mAction)) {
            mDeleteContactButton.setVisibility(View.VISIBLE);
            mDeleteContactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        mContactsController.showDeleteContactDialog(new Runnable() {
                            @Override
                            public void run() {
                                // After the confirmed delete the screen closes with a 300 ms delay
                                // rather than at once.
                                ContactManager.getInstance().deleteContact(mContact);
                                getView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 300);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Get the action bar layout and set his settings.
     */
    private void setActionBar() {
        ActionBar actionBar = (ActionBar) getView().findViewById(R.id.ab_actionbar);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowBackEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowSubtitleEnabled(false);
        actionBar.setDisplayShowTitleIconEnabled(false);
        // The title icon is set even though the title-icon display was just disabled above.
        actionBar.setTitleIcon(AbstractFragActivity.getAttributeId(R.attr.actionBarDoneIcon));

        // The vCard import has no matching branch, so its title stays empty.
        String title = "";
        if ("pt.vodafone.ephoneonenet.intent.action.NEW_CONTACT".equals(mAction)) {
            title = getString(R.string.contacts_new_contact);
        } else if ("pt.vodafone.ephoneonenet.intent.action.EDIT_CONTACT".equals(mAction)) {
            title = getString(R.string.contacts_edit_contact);
        } else if ("pt.vodafone.ephoneonenet.intent.action.EDIT_PROFILE".equals(mAction)) {
            title = getString(R.string.contacts_edit_profile);
        }

        actionBar.setTitleCenter(title);

        //cancel action
        actionBar.addActionButtonLeft(new ITextAction() {
            // Cancel closes without calling saveContact, so the skeleton rows are discarded. Name,
            // organization and star edits were already written into the in-memory mContact.
            @Override
            public void performAction(View view) {

                finish();
            }

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.actionBarButton);
            }

            @Override
            public String getActionText() {
                return getString(R.string.cancel);
            }
        });

        // The help icon sits between the cancel button on the left and the save button on the
        // right.
        actionBar.addAction(getHelpAction());

        //add contact action
        actionBar.addActionButton(new ITextAction() {
            @Override
            public void performAction(View view) {

                // Saving happens first, so the screen only closes after the contact or profile has
                // been handed to its manager.
                saveContact();

                // On tablets the profile editor stays open after saving and only shows a
                // confirmation toast; every other case closes.
                if (ControlManager.getInstance()
                        .isTablet() && "pt.vodafone.ephoneonenet.intent.action.EDIT_PROFILE".equals(mAction)) {
                    //Only Tablets treatment. In this screen if the user tries to edit my profile we don't close the modale, we only show a toast message.
                    Toast.makeText(getActivity(), R.string.myprofile_saved,
                                   Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                }
            }

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.actionBarButton);
            }

            @Override
            public String getActionText() {
                // The four actions map to add (new contact and vCard), done (edit contact) and
                // save (profile).
                int res = 0;

                if ("pt.vodafone.ephoneonenet.intent.action.NEW_CONTACT".equals(mAction)
                        || "pt.vodafone.ephoneonenet.intent.action.OPEN_VCARD".equals(mAction)) {
                    res = R.string.contacts_add;
                } else if ("pt.vodafone.ephoneonenet.intent.action.EDIT_CONTACT".equals(mAction)) {
                    res = R.string.done;
                } else if ("pt.vodafone.ephoneonenet.intent.action.EDIT_PROFILE".equals(mAction)) {
                    res = R.string.save;
                }

                return getString(res);
            }
        });
    }

    private IAction getHelpAction() {
        return new IAction() {
            @Override
            public void performAction(View view) {
                // Scrolls to the top first so the anchored views are at the positions the balloons
                // are measured against.
                mScrollView.scrollTo(0, 0);

                // An existing dialog is reused; a new one is built only after the last was
                // dismissed.
                if (mHelpDialog == null) {
                    List<HelpTip> balloons = getHelpBallons();

                    mHelpDialog = new HelpDialog(getActivity(), balloons);
                    mHelpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mHelpDialog = null;
                        }
                    });
                }

                mHelpDialog.show();
            }

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.iconMoreHelp);
            }
        };
    }

    /**
     * Method used to insert the balloons in the list
     */
    protected List<HelpTip> getHelpBallons() {
        // Anchored tips are added in a fixed order (picture, header details, row type, number
        // field, remove icon, add link), each skipped when its view is missing, and the centred
        // options-bar tip is always added last.
        List<HelpTip> balloons = new ArrayList<HelpTip>();

        HelpTip pictureHelp = getHelpPicture();
        if (pictureHelp != null) {
            balloons.add(pictureHelp);
        }

        HelpTip detailsHelp = getHelpDetails();
        if (detailsHelp != null) {
            balloons.add(detailsHelp);
        }

        HelpTip typeHelp = getHelpType();
        if (typeHelp != null) {
            balloons.add(typeHelp);
        }

        HelpTip numberHelp = getHelpNumber();
        if (numberHelp != null) {
            balloons.add(numberHelp);
        }

        HelpTip deleteHelp = getHelpDelete();
        if (deleteHelp != null) {
            balloons.add(deleteHelp);
        }

        HelpTip addFieldHelp = getHelpAddField();
        if (addFieldHelp != null) {
            balloons.add(addFieldHelp);
        }

        HelpTip mBottomTip = new HelpTip(getString(R.string.help_options_bar), HelpTip.FONT_TYPE.REGULAR, HelpTip.HELP_RELATIVE_POSITION.CENTER);
        balloons.add(mBottomTip);

        return balloons;
    }
    /**
     * Needs more than two sections, then looks in the section at index 1. Its add link is offered
     * only while visible, and it is hidden whenever a row in that section is empty.
     */
    private HelpTip getHelpAddField() {
        ViewGroup container = (ViewGroup) getView().findViewById(R.id.ll_container);
        if (container != null && container.getChildCount() > 2) {
            View v = container.getChildAt(1);
            if (v != null) {
                View add = v.findViewById(R.id.tv_add);
                if (add != null && add.getVisibility() == View.VISIBLE) {
                    String text = getString(R.string.help_add_field);
                    return new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text,
                            5, add, HelpTip.HELP_RELATIVE_POSITION.LEFT,
                            HelpTip.HELP_ALIGNMENT.BOTTOM, R.drawable.onenet_white_arrow_help_top_right);
                }
            }
        }

        return null;
    }

    /**
     * Anchors to the first remove icon found among the rows of the section at index 1, placing the
     * balloon below it.
     */
    private HelpTip getHelpDelete() {
        ViewGroup container = (ViewGroup) getView().findViewById(R.id.ll_container);
        if (container != null && container.getChildCount() > 2) {
            View v = container.getChildAt(1);
            if (v != null) {
                View rows = v.findViewById(R.id.tv_rows);
                if (rows != null) {
                    View type = rows.findViewById(R.id.iv_remove);

                    if (type != null) {
                        String text = getString(R.string.help_delete);
                        return new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text,
                                           5, type, HelpTip.HELP_RELATIVE_POSITION.BELLOW,
                                           HelpTip.HELP_ALIGNMENT.RIGHT,
                                           R.drawable.onenet_white_arrow_help_top_rect);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Anchors to the first value field among the rows of the section at index 1.
     */
    private HelpTip getHelpNumber() {
        ViewGroup container = (ViewGroup) getView().findViewById(R.id.ll_container);
        if (container != null && container.getChildCount() > 2) {
            View v = container.getChildAt(1);
            if (v != null) {
                View rows = v.findViewById(R.id.tv_rows);
                if (rows != null) {
                    View type = rows.findViewById(R.id.et_value);

                    if (type != null) {
                        String text = getString(R.string.help_number);
                        return new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text,
                                           5, type, HelpTip.HELP_RELATIVE_POSITION.BELLOW,
                                           HelpTip.HELP_ALIGNMENT.RIGHT,
                                           R.drawable.onenet_white_arrow_help_top_right);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Anchors to the first row's type label in the section at index 1, with a left-aligned
     * balloon.
     */
    private HelpTip getHelpType() {
        ViewGroup container = (ViewGroup) getView().findViewById(R.id.ll_container);
        if (container != null && container.getChildCount() > 2) {
            View v = container.getChildAt(1);
            if (v != null) {
                View rows = v.findViewById(R.id.tv_rows);
                if (rows != null) {
                    View type = rows.findViewById(R.id.tv_label);

                    if (type != null) {
                        String text = getString(R.string.help_type);

                        return new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text,
                                           3, type, HelpTip.HELP_RELATIVE_POSITION.BELLOW,
                                           HelpTip.HELP_ALIGNMENT.LEFT,
                                           R.drawable.onenet_white_arrow_help_top_rect);
                    }
                }
            }
        }
        return null;
    }

    /**
     * A circular tip centred on the whole header block rather than an arrow balloon.
     */
    private HelpTip getHelpDetails() {
        View view = getView().findViewById(R.id.ll_top_header_container);
        String text = getString(R.string.help_edit_contact_details);

        return view == null ? null : new HelpCircularTip(getActivity(), text, Gravity.CENTER, view);
    }

    /**
     * Returns null when the photo view is absent, so getHelpBallons just leaves the picture tip
     * out.
     */
    private HelpTip getHelpPicture() {
        View view = getView().findViewById(R.id.iv_photo);
        String text = getString(R.string.help_edit_contact_picture);

        return view == null ? null : new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text,
                                                 3, view, HelpTip.HELP_RELATIVE_POSITION.BELLOW,
                                                 HelpTip.HELP_ALIGNMENT.LEFT,
                                                 R.drawable.onenet_white_arrow_help_top_rect);
    }

    /**
     * Configure header UI components
     */
    private void setHeaderUIComponents() {

        ImageView ivPhoto = (ImageView) getView().findViewById(R.id.iv_photo);
        // The profile already holds its photo; other modes load the stored avatar asynchronously
        // by contact id.
        if ("pt.vodafone.ephoneonenet.intent.action.EDIT_PROFILE".equals(mAction)) {
            // editing profile, just load the photo already set
            loadContactPhoto(ivPhoto);
        } else {
            // editing contact. Try to get photo from cache or storage
            ContactUtils.loadContactPhoto(getActivity(), mContact.getId(),
                                          ivPhoto, -1, false, false, false, null, new Runnable() {
                        @Override
                        public void run() {
                            // get the current contact photo, ignoring default ones
                            ContactPhotoBitmap avatar = ContactManager.getInstanceInternal()
                                    .getContactPhoto(mContact.getId(), false, null);
                            // A generated default avatar is treated as no photo, so the picker's
                            // reset option appears only for a real picture and saveContact does
                            // not store the default as a custom photo.
                            mContactPhoto = avatar.isDefault() ? null : avatar.getAvatar();
                            loadContactPhoto(ivPhoto);
                        }
                    });
        }
        // Tapping the photo opens the picker; its result arrives through onActivityResult.
        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoPickerDialog();
            }
        });

        //first name
        EditText etFirstName = (EditText) getView().findViewById(R.id.et_firstname);
        // The text is set before the watcher is attached, so filling the field does not write back
        // into mContact.
        etFirstName.setText(mContact.getFirstName());
        etFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke writes the full current text, so mContact always holds the latest
                // first name even if the user cancels later.
                mContact.setFirstName(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        EditText etSurname = (EditText)getView().findViewById(R.id.et_surname);
        // Same pattern as the first name: fill first, then attach the watcher that copies every
        // change into mContact.
        etSurname.setText(mContact.getSurname());
        etSurname.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mContact.setSurname(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //organization
        EditText etOrganization = (EditText) getView().findViewById(R.id.et_organization);
        // Unlike the name fields, the watcher is attached before the field is filled, so the
        // initial setText also calls setOrganization and writes the existing first organization
        // back unchanged.
        etOrganization.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setOrganization(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Only the first organization is shown; others are kept untouched by setOrganization.
        if (mContact.getOrganizationsCount() > 0) {
            etOrganization.setText(mContact.getOrganizations().get(0));
        }
    }

    /**
     * Set the new contact photo
     */
    private void setContactPhoto(final Bitmap photo) {
        // The field is updated on the calling thread, while the ImageView refresh is posted to the
        // UI thread. The refresh is skipped if the fragment has no activity.
        mContactPhoto = photo;

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ImageView ivPhoto = (ImageView) getView().findViewById(R.id.iv_photo);
                    // always just load contact photo
                    loadContactPhoto(ivPhoto);
                }
            });
        }
    }

    /**
     * Load contact photo in the image view. If no photo available, load a default one
     */
    private void loadContactPhoto(ImageView ivPhoto) {
        // always just load contact photo
        if (mContactPhoto != null) {
            // A non-null photo is shown as is; otherwise the shared placeholder is loaded.
            ivPhoto.setImageBitmap(mContactPhoto);
        } else {
            ContactUtils.loadVolatilePhoto(ivPhoto);
        }
    }

    /**
     * Edits only index 0. For example, ["A", "B"] becomes ["C", "B"] when the user types C, and an
     * empty list gains one entry; clearing the field stores an empty string rather than removing
     * it.
     */
    private void setOrganization(String organization) {
        List<String> organizations = mContact.getOrganizations();
        if (organizations.isEmpty()) {
            organizations.add(organization);
        } else {
            organizations.set(0, organization);
        }
        mContact.setOrganizations(organizations);
    }

    /**
     * Setup the my profile field. Will only display if current user is editing myprofile
     */
    private void setMyProfileUIComponents(ViewGroup container) {
        // Only a profile gets the alias section, and it is inserted before the phone section.
        if (mContact.isMyProfile()) {
            View section = mInflater
                    .inflate(R.layout.contact_editor_data_section, container, false);
            setMyProfileSectionHeader(section, R.string.app_name);

            ViewGroup rowsContainer = (ViewGroup) section.findViewById(R.id.tv_rows);
            addAliasRow(rowsContainer);
            container.addView(section);
        }
    }

    /**
     * Setup section UI components
     */
    private void setMyProfileSectionHeader(View section, int title) {
        TextView tvLabel = (TextView) section.findViewById(R.id.tv_label);
        tvLabel.setText(title);
    }

    /**
     * Add the row of My Profile
     */
    private void addAliasRow(ViewGroup container) {
        View row = mInflater.inflate(R.layout.contact_editor_data_row_myprofile, container, false);

        final EditText etValue = ((EditText) row.findViewById(R.id.et_value));
        // The alias is read from and written to ProfileAPI, not mContact, so it is independent of
        // the save and cancel buttons.
        etValue.setText(ProfileAPI.getProfile().getAlias());
        etValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke sends a full profile update immediately, and the callback's
                // success flag is ignored.
                Profile profile = ProfileAPI.getProfile();
                profile.setAlias(s.toString());
                ProfileAPI.updateProfile(new ProfileAPI.ProfileUpdatedCallback() {
                    @Override
                    public void onProfileUpdated(boolean success, Profile cbProfile) {
                    }
                }, profile);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        container.addView(row);
    }

    /**
     * Setup the phone number fields
     */
    private void setPhoneUIComponents(ViewGroup container) {
        // A section always has at least one row: a contact without numbers gets one empty row to
        // type into.
        View section = mInflater.inflate(R.layout.contact_editor_data_section, container, false);

        setPhoneSectionHeader(section, R.string.myprofile_phone);
        ViewGroup rowsContainer = (ViewGroup) section.findViewById(R.id.tv_rows);

        if (mContact.getNumbersCount() > 0) {
            for (PhoneNumber number : mContact.getNumbers()) {
                addNumberRow(rowsContainer, number);
            }
        } else {
            addEmptyNumberRow(rowsContainer);
        }

        container.addView(section);
    }

    /**
     * Method for configure the UI header block Phone Number.
     */
    private void setPhoneSectionHeader(final View section, int title) {
        // The add link starts visible; the watcher and hierarchy listener below then hide it while
        // any row is empty, so only one blank row can be added at a time.
        TextView tvLabel = (TextView) section.findViewById(R.id.tv_label);
        tvLabel.setText(title);

        final View tvAdd = section.findViewById(R.id.tv_add);
        tvAdd.setVisibility(View.VISIBLE);
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup rowsContainer = (ViewGroup) section.findViewById(R.id.tv_rows);
                addEmptyNumberRow(rowsContainer);
            }
        });

        // Looks only at the field being edited: clearing it hides the add link, and typing into it
        // shows the link again.
        mNumbersTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int visibility = (s.length() == 0) ? View.GONE : View.VISIBLE;
                if (tvAdd.getVisibility() != visibility) {
                    tvAdd.setVisibility(visibility);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        final ViewGroup rowsContainer = (ViewGroup) section.findViewById(R.id.tv_rows);
        // Installed before setPhoneUIComponents adds the initial rows, so those rows also pass
        // through onRowAdded and set the link's starting visibility.
        rowsContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

            @Override
            public void onChildViewRemoved(View parent, View child) {
                onRowRemoved(rowsContainer, child, tvAdd);
            }

            @Override
            public void onChildViewAdded(View parent, View child) {
                onRowAdded(rowsContainer, child, tvAdd);
            }
        });
    }

    /**
     * Method for add the a new empty phone number row.
     */
    private void addEmptyNumberRow(ViewGroup container) {
        addNumberRow(container, null);
    }

    /**
     * Method for add the phone number row.
     */
    private void addNumberRow(final ViewGroup container, PhoneNumber number) {
        // Every row gets its own skeleton in mCurrentNumbers. The label, text and remove handlers
        // all capture that same object.
        View row = mInflater.inflate(R.layout.contact_editor_data_row_phone, container, false);

        final PhoneNumberSkeleton numberData = PhoneNumberSkeleton
                .make(number);

        mCurrentNumbers.add(numberData);

        TextView tvLabel = (TextView) row.findViewById(R.id.tv_label);
        // A custom label, if present, is combined with the type into the displayed text by
        // ContactEditorUtils.
        tvLabel.setText(ContactEditorUtils.getPhoneTypeLabel(numberData.type, numberData.label));
        tvLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhoneTypePickerDialog(tvLabel, numberData);
            }
        });

        EditText etValue = (EditText) row.findViewById(R.id.et_value);
        etValue.setText(numberData.value);
        // The shared watcher updates the add link; the per-row watcher below copies the text into
        // this row's skeleton.
        etValue.addTextChangedListener(mNumbersTextWatcher);
        etValue.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                numberData.value = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        View ivRemove = row.findViewById(R.id.iv_remove);
        ivRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // removeView fires onChildViewRemoved, which may add a fresh empty row if this was
                // the last one, before this row's skeleton is dropped.
                container.removeView(row);
                // PhoneNumberSkeleton does not override equals, so this removes exactly this row's
                // entry even when two rows hold the same text.
                mCurrentNumbers.remove(numberData);
            }
        });

        container.addView(row);
    }

    /**
     * Method for set UI block e-mail.
     */
    private void setEmailUIComponents(ViewGroup container) {
        // Built the same way as the phone section, with one empty row when the contact has no
        // e-mails.
        View section = mInflater.inflate(R.layout.contact_editor_data_section, container, false);

        setEmailSectionHeader(section, R.string.myprofile_email);
        ViewGroup rowsContainer = (ViewGroup) section.findViewById(R.id.tv_rows);

        if (mContact.getEmailsCount() > 0) {
            for (Email email : mContact.getEmails()) {
                addEmailRow(rowsContainer, email);
            }
        } else {
            addEmptyEmailRow(rowsContainer);
        }

        container.addView(section);
    }

    /**
     * Method for configure the UI header block E-mail.
     */
    private void setEmailSectionHeader(final View section, int title) {
        // Mirrors setPhoneSectionHeader, using mEmailsTextWatcher and the e-mail rows instead.
        TextView tvLabel = (TextView) section.findViewById(R.id.tv_label);
        tvLabel.setText(title);

        final View tvAdd = section.findViewById(R.id.tv_add);
        tvAdd.setVisibility(View.VISIBLE);
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup rowsContainer = (ViewGroup) section.findViewById(R.id.tv_rows);
                addEmptyEmailRow(rowsContainer);
            }
        });

        // Like the phone watcher, it considers only the edited field when toggling the add link.
        mEmailsTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int visibility = (s.length() == 0) ? View.GONE : View.VISIBLE;
                if (tvAdd.getVisibility() != visibility) {
                    tvAdd.setVisibility(visibility);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        final ViewGroup rowsContainer = (ViewGroup) section.findViewById(R.id.tv_rows);
        // Installed before the initial e-mail rows are added, so they are checked through
        // onRowAdded too.
        rowsContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

            @Override
            public void onChildViewRemoved(View parent, View child) {
                onRowRemoved(rowsContainer, child, tvAdd);
            }

            @Override
            public void onChildViewAdded(View parent, View child) {
                onRowAdded(rowsContainer, child, tvAdd);
            }
        });
    }

    /**
     * Method for add the a new empty E-mail row.
     */
    private void addEmptyEmailRow(ViewGroup container) {
        addEmailRow(container, null);
    }

    /**
     * Method for add the E-mail row.
     */
    private void addEmailRow(final ViewGroup container, Email email) {
        final View row = mInflater.inflate(R.layout.contact_editor_data_row_email, container, false);
        // The tag marks e-mail rows, so onRowRemoved can tell which kind of empty row to recreate;
        // phone rows carry no tag.
        row.setTag(R.layout.contact_editor_data_row_email, "email");

        // Each e-mail row owns its skeleton in mCurrentEmails, which saveContact reads.
        final EmailSkeleton emailData = EmailSkeleton.make(email);
        mCurrentEmails.add(emailData);

        TextView tvLabel = (TextView) row.findViewById(R.id.tv_label);
        tvLabel.setText(ContactEditorUtils.getEmailTypeLabel(emailData.type, emailData.label));
        tvLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmailTypePickerDialog(tvLabel, emailData);
            }
        });

        EditText etValue = (EditText) row.findViewById(R.id.et_value);
        etValue.setText(emailData.value);
        etValue.addTextChangedListener(mEmailsTextWatcher);
        etValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                emailData.value = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        View ivRemove = row.findViewById(R.id.iv_remove);
        ivRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the row first lets the hierarchy listener refill an emptied section
                // before the skeleton is dropped by identity.
                container.removeView(row);
                mCurrentEmails.remove(emailData);
            }
        });

        container.addView(row);
    }

    /**
     * Setup favourite field
     */
    private void setFavourite(ViewGroup container) {
        // MyProfile cannot be favourite
        if (!"pt.vodafone.ephoneonenet.intent.action.EDIT_PROFILE".equals(mAction)) {
            // The profile is never offered the favourite toggle, and saveContact does not pass a
            // star flag for it.
            View ivFavourite = mInflater.inflate(R.layout.contact_editor_favourite, container, false);
            final View mStartView = ivFavourite.findViewById(R.id.iv_favourite);
            ivFavourite.setVisibility(View.VISIBLE);
            mStartView.setSelected(mContact.isStarred());

            mStartView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the in-memory flag flips here; it is persisted by setContactStarred
                    // when the contact is saved.
                    mContact.setStarred(!mContact.isStarred());
                    mStartView.setSelected(mContact.isStarred());
                }
            });

            container.addView(ivFavourite);
        }
    }

    /**
     * Collects the container's current rows plus the new child into a set, so the child is counted
     * once whether or not the container already lists it, then recomputes the add link.
     */
    private void onRowAdded(ViewGroup rowsContainer, View child, View tvAdd) {
        Set<View> children = new HashSet<View>();
        for (int i = 0; i < rowsContainer.getChildCount(); ++i) {
            children.add(rowsContainer.getChildAt(i));
        }
        children.add(child);

        setAddVisibility(children, tvAdd);
    }

    /**
     * Gathers the remaining rows without the removed child. If none are left, a new empty row of
     * the same kind is added, so a section never ends up rowless. For example, removing the only
     * phone row adds a blank phone row, whose own add event then sets the link.
     */
    private void onRowRemoved(ViewGroup rowsContainer, View child, View tvAdd) {
        Set<View> children = new HashSet<View>();
        for (int i = 0; i < rowsContainer.getChildCount(); ++i) {
            children.add(rowsContainer.getChildAt(i));
        }

        boolean isNumberField = true;
        // Only e-mail rows carry this tag, so any untagged row is treated as a phone row.
        if (child.getTag(R.layout.contact_editor_data_row_email) != null
                && child.getTag(R.layout.contact_editor_data_row_email).equals("email")) {
            isNumberField = false;
        }
        children.remove(child);

        if (children.size() == 0) {
            if (isNumberField) {
                addEmptyNumberRow(rowsContainer);
            } else {
                addEmptyEmailRow(rowsContainer);
            }
        } else {
            setAddVisibility(children, tvAdd);
        }
    }

    /**
     * The add link is visible only when every row's value field has text; views without a value
     * field are ignored. For example, two rows where the second is blank give GONE.
     */
    private void setAddVisibility(Collection<View> children, View tvAdd) {
        for (View view : children) {
            View inputView = view.findViewById(R.id.et_value);
            if (inputView == null) {
                continue;
            }

            EditText etValue = (EditText) inputView;
            if (etValue.getText().length() == 0) {
                setViewVisibility(tvAdd, View.GONE);
                return;
            }
        }

        setViewVisibility(tvAdd, View.VISIBLE);
    }

    /**
     * Skips setVisibility when the state already matches.
     */
    private void setViewVisibility(View tvAdd, int visibility) {
        if (tvAdd.getVisibility() != visibility) {
            tvAdd.setVisibility(visibility);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picker results are ignored, so the current photo stays.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Values.REQUEST_CODE_MYPROFILE_PHOTO_CAMERA_PICTURE:
                    // The camera flow returns its file URI in an extra rather than in the intent
                    // data.
                    Uri fileUri = data
                            .getParcelableExtra("pt.vodafone.ephoneonenet.intent.extra.CAMERA_PICTURE");
                    handleCameraPicture(fileUri);
                    break;


                case Values.REQUEST_CODE_MYPROFILE_PHOTO_GALLERY_PICTURE:
                    // Get the Image from data
                    Uri selectedImageUri = data.getData();
                    handleGalleryFile(selectedImageUri);
                    break;
            }
        }
    }

    /**
     * Only camera pictures get the rotation step; gallery images are used as stored.
     */
    private void handleCameraPicture(Uri uri) {
        if (uri != null) {
            String filePath = Utils.getFilePath(getActivity(), uri);

            if (filePath != null) {
                // check picture rotation and then set picture
                setPhoto(filePath, true);
            }
        }
    }

    /**
     * Get the image path from URI
     */
    private String handleGalleryLocalFile(Uri uri) {
        // Asks the content resolver for the media DATA column and returns the first row's value,
        // or null when the cursor has no rows.
        String filePath = null;

        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null,
                                                                 null);
        if (cursor.moveToFirst()) {
            filePath = cursor.getString(0);
        }
        cursor.close();

        return filePath;
    }

    /**
     * Set the image from the given uri
     */
    private void setPhoto(Uri selectedImageUri) {
        // First tries the gallery-specific path helper, and falls back to the media store lookup
        // when that gives no path.
        if (selectedImageUri != null) {
            String filePath = Utils.getFilePathFromGalleryUri(selectedImageUri);
            if (filePath == null) {
                filePath = handleGalleryLocalFile(selectedImageUri);
            }

            if (filePath != null) {
                setPhoto(filePath, false);
            }
        }
    }

    /**
     * Decode the file to Bitmap, process picture and set Bitmap into the screen
     */
    private void setPhoto(String filePath, boolean handleRotation) {
        // Decodes a downsampled bitmap near avatar size, optionally corrects camera rotation,
        // crops it square around the centre and scales it to the avatar height. Nothing happens if
        // decoding fails.
        Bitmap photo = ImageResizer.decodeSampledBitmapFromFile(filePath, ContactUtils.sAvatarWidth, ContactUtils.sAvatarHeight);
        if (photo != null) {
            if (handleRotation) {
                photo = BitmapUtilities.handleRotation(filePath, photo, -1);
            }
            photo = ImageResizer.cropCenterBitmap(photo);
            photo = ImageResizer.scaleToFitHeight(photo, ContactUtils.sAvatarHeight);
            setContactPhoto(photo);
        }
    }

    /**
     * Handle the file received from the gallery. It can be a local file or sent by third parties
     */
    private void handleGalleryFile(Uri uri) {
        // Queries the original URI before any rewrite. Content URIs lead to a download prompt
        // named after the display name, while other URIs are resolved to a local path directly. A
        // null cursor still prompts a download under a generated name when the URI is non-empty.
        Uri selectedImage = uri;

        String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
        Cursor cursor = getActivity().getContentResolver()
                .query(selectedImage, filePathColumn, null, null, null);

        // The authority is rewritten after the query, so the cursor still reads the original URI;
        // only the later download or path lookup uses the rewritten one.
        if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider")) {
            // Use the Google Gallery
            selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d",
                                                                       "com.google.android.gallery3d"));
        }

        if (cursor != null) {
            cursor.moveToFirst();

            cursor.getColumnIndex(filePathColumn[0]);

            if (FileTransferManager.getInstance()
                    .startsWithContent(selectedImage)) {
                int columnDisplayNameIndex = cursor
                        .getColumnIndex(filePathColumn[1]);
                if (columnDisplayNameIndex != -1) {
                    String display_name = cursor.getString(columnDisplayNameIndex);

                    final String fileName;
                    // A blank or missing display name falls back to a generated name of the form
                    // photo<currentTimeMillis>.jpg.
                    if (display_name == null || display_name.trim().length() == 0) {
                        fileName = "photo" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                    } else {
                        fileName = display_name;
                    }

                    // The cancel flag is cleared before each prompt, so a cancel from an earlier
                    // download cannot suppress this one.
                    mIsDownloadCancelled = false;
                    showDownloadImageDialog(fileName, selectedImage);
                }
            } else {
                setPhoto(selectedImage);
            }
            // The cursor is closed only in this branch; the other branch never had one.
            cursor.close();
        } else if (selectedImage != null && selectedImage.toString().length() > 0) {
            final String fileName = "photo" + String.valueOf(System.currentTimeMillis()) + ".jpg";
            mIsDownloadCancelled = false;
            showDownloadImageDialog(fileName, selectedImage);
        }
    }

    /**
     * Update/save contact in contact manager
     */
    private void saveContact() {

        // Rows with empty text are dropped, and duplicates by PhoneNumber.equals keep only the
        // first. For example, rows "123", "" and "123" give a single number, with order otherwise
        // preserved.
        List<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
        for (PhoneNumberSkeleton number : mCurrentNumbers) {
            if (!TextUtils.isEmpty(number.value)) {
                PhoneNumber phoneNumber = new PhoneNumber(number.value, number.type, number.label);
                if (!numbers.contains(phoneNumber)) {
                    numbers.add(phoneNumber);
                }
            }
        }
        // Replaces the whole list, so numbers whose rows were removed disappear from the contact.
        mContact.setNumbers(numbers);

        // E-mails follow the same rules: blank rows skipped, first of any equal pair kept, and the
        // list replaced as a whole.
        List<Email> emails = new ArrayList<Email>();
        for (EmailSkeleton email : mCurrentEmails) {
            if (!TextUtils.isEmpty(email.value)) {
                Email emailAddress = new Email(email.value, email.type, email.label);
                if (!emails.contains(emailAddress)) {
                    emails.add(emailAddress);
                }
            }
        }
        mContact.setEmails(emails);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Saving contact: " + mContact);

        // The profile path attaches the current photo, including null after a reset, and hands the
        // profile to MyProfileManager; the star flag is not used.
        if ("pt.vodafone.ephoneonenet.intent.action.EDIT_PROFILE".equals(mAction)) {
            MyContact profile = (MyContact) mContact;
            profile.setPhoto(mContactPhoto);
            MyProfileManager.getInstance().setProfile(profile);

        } else {
            // A negative id marks a contact not yet stored, which is added; otherwise it is
            // updated. Both branches then apply the star flag with the contact's id and lookup
            // key.
            if (mContact.getId() < 0) {
                ContactManager.getInstanceInternal()
                        .addContact(mContact, mContactPhoto);
                ContactManager.getInstanceInternal()
                        .setContactStarred(mContact.isStarred(), mContact.getId(),
                                           mContact.getLookupKey());
            } else {
                ContactManager.getInstanceInternal()
                        .updateContact(mContact, mContactPhoto);
                ContactManager.getInstanceInternal()
                        .setContactStarred(mContact.isStarred(), mContact.getId(),
                                           mContact.getLookupKey());
            }
        }
    }

    /**
     * Show the dialog for choose the phone type
     */
    private void showPhoneTypePickerDialog(final TextView tvLabel,
                                           final PhoneNumberSkeleton numberData) {

        // Lists every phone type. Choosing one updates the label text and the row's skeleton and
        // clears any custom label, which is a state the constructors never produce.
        DialogParams.Builder builder = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Contact point type picker");

        for (final int type : ContactEditorUtils.getPhoneTypes()) {
            final String label = ContactEditorUtils.getPhoneTypeLabel(type, null);
            builder.addItem(label, new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    tvLabel.setText(label);
                    numberData.type = type;
                    numberData.label = null;
                }
            });
        }
        DialogManager.createDialog(builder.build());
    }

    /**
     * Show the dialog for choose the E-mail type
     */
    private void showEmailTypePickerDialog(final TextView tvLabel,
                                           final EmailSkeleton emailData) {

        // Same as the phone picker but for e-mail types; both dialogs share one dialog id.
        DialogParams.Builder builder = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Contact point type picker");

        for (final int type : ContactEditorUtils.getEmailTypes()) {
            final String label = ContactEditorUtils.getEmailTypeLabel(type, null);
            builder.addItem(label, new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    tvLabel.setText(label);
                    emailData.type = type;
                    emailData.label = null;
                }
            });
        }
        DialogManager.createDialog(builder.build());
    }

    /**
     * Show the dialog with options for set Photo
     */
    private void showPhotoPickerDialog() {

        DialogParams.Builder builder = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("my_profile_photo_picker_dialog")
                .title(getString(R.string.myprofile_photo))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareGallery));

        // The take-photo option appears only on devices reporting at least one camera.
        if (Camera.getNumberOfCameras() > 0) {
            builder.addItem(getString(R.string.myprofile_photo_take_photo),
                            new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    DialogManager.dismissDialog(dialog);
                                    Intent imageCaptureIntent = IntentCreator.Multimedia
                                            .startCameraPicture(getActivity());
                                    startActivityForResult(imageCaptureIntent,
                                                           Values.REQUEST_CODE_MYPROFILE_PHOTO_CAMERA_PICTURE);
                                }
                            });
        }
        // Picking an image is always offered; its result is handled as a gallery file.
        builder.addItem(getString(R.string.myprofile_photo_select_image),
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                                Intent intent = IntentCreator
                                        .FileSystem.openImageFile();
                                startActivityForResult(intent, Values.REQUEST_CODE_MYPROFILE_PHOTO_GALLERY_PICTURE);
                            }
                        });
        // The reset option appears only when a custom photo is set, and it restores the
        // placeholder by clearing mContactPhoto.
        if (mContactPhoto != null) {
            builder.addItem(getString(R.string.myprofile_photo_default),
                            new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    DialogManager.dismissDialog(dialog);
                                    setContactPhoto(null);
                                }
                            });
        }
        DialogManager.createDialog(builder.build());
    }

    /**
     * Show the dialog for ask the user if he wants download or decline the picture from the external cloud and provider
     */
    private void showDownloadImageDialog(final String fileName, final Uri uriurl) {

        // A persistent download prompt. Accepting shows the progress dialog, then fetches the file
        // on a background thread and closes the prompt. Its id differs from the progress dialog's
        // id, so each is dismissed by name separately.
        DialogParams params = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Image progress")
                .title(getString(R.string.tab_share))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon))
                .message(getString(R.string.dialog_download_image))
                .persistent(true)
                .addButton(getString(R.string.chat_file_transfer_download),
                           CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                           new ICustomDialogAction() {
                               @Override
                               public void onSelection(DialogFragment dialog) {
                                   showDownloadingImageDialog();
                                   // The activity is captured before the thread starts, so the
                                   // worker holds a reference even if the fragment detaches
                                   // meanwhile.
                                   final Activity activity = getActivity();

                                   new Thread(new Runnable() {
                                       @Override
                                       public void run() {
                                           File file = StorageManager.getInstance().getFile(fileName, uriurl, activity);

                                           // When cancelled, only the progress dialog is dismissed
                                           // and any fetched file is ignored.
                                           if (mIsDownloadCancelled) {
                                               DialogManager.dismissDialog("Image in progress");
                                           } else {
                                               activity.runOnUiThread(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       DialogManager.dismissDialog("Image in progress");
                                                       // If the fragment lost its activity while
                                                       // downloading, the result is dropped after closing
                                                       // the progress dialog.
                                                       if (getActivity() == null) {
                                                           return;
                                                       }
                                                       // A null file means the fetch produced nothing
                                                       // usable, so an invalid-image toast is shown instead
                                                       // of a photo.
                                                       if (file == null) {
                                                           // if is null, something is bad
                                                           Toast.makeText(getActivity(),
                                                                          R.string.chat_invalid_image,
                                                                          Toast.LENGTH_SHORT).show();
                                                       } else {
                                                           // The downloaded file is resolved through the Uri
                                                           // path lookup and then decoded like a gallery image.
                                                           setPhoto(Uri.fromFile(file));
                                                       }
                                                   }

                                               });
                                           }
                                       }
                                   }).start();

                                   DialogManager.dismissDialog(dialog);
                               }
                           })
                .addButton(getString(R.string.chat_file_transfer_decline),
                           CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                           new ICustomDialogAction() {
                               @Override
                               public void onSelection(DialogFragment dialog) {
                                   DialogManager.dismissDialog(dialog);
                               }
                           }).build();
        DialogManager.createDialog(params);
    }

    /**
     * Show the dialog indicating that our file is downloading from the remote cloud
     */
    private void showDownloadingImageDialog() {

        DialogParams params = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Image in progress")
                .title(getString(R.string.tab_share))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon))
                .message(getString(R.string.dialog_downloading_image))
                .viewType(DialogParams.ViewType.PROGRESS)
                .persistent(true)
                .addButton(getString(R.string.dialog_cancel),
                           CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                           new ICustomDialogAction() {
                               @Override
                               public void onSelection(DialogFragment dialog) {
                                   // The flag is set before cancelling the fetch, so the worker
                                   // thread sees it as soon as getFile returns.
                                   mIsDownloadCancelled = true;
                                   StorageManager.getInstance().cancelGetFile();
                                   DialogManager.dismissDialog("Image in progress");
                               }
                           }).build();
        DialogManager.createDialog(params);
    }

    /**
     * For the edit-contact mode this is the first point where mContact becomes known; the whole
     * form is then built from the delivered contact.
     */
    @Override
    public void refreshContact(long oldContactId, Contact contact) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "refreshContact: Contact data changed");
        mContact = contact;
        setUIComponents();
    }

    @Override
    public void onContactDeleted() {
        // Closes the editor whether the delete came from this screen's button or from elsewhere.
        finish();
    }

    @Override
    public void setContactPhotos(long contactId) {
        // Only logs; the header loads its photo separately in setHeaderUIComponents.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "refreshContact: Contact data changed");
    }

    @Override
    public boolean isNumberFetchingCaps(String number) {
        // The editor has no selection mode, so this and each selection callback below report
        // nothing selected or do nothing.
        return false;
    }

    @Override
    public boolean isNumberSelected(String number) {
        return false;
    }

    @Override
    public void toggleFetchingNumberSelected(String number) {
        // nothing to do here
    }

    @Override
    public void removeFetchingNumberSelected(String number) {
        // nothing to do here
    }

    @Override
    public void toggleNumberSelected(String number) {
        // nothing to do here
    }

    @Override
    public void toggleEmailSelected(long contactId, String email) {
        // nothing to do here
    }

    @Override
    public void removeEmailSelected(long contactId, List<String> emailValues) {
        // nothing to do here
    }

    @Override
    public boolean isEmailSelected(long id, List<String> emailValues) {
        return false;
    }

    @Override
    public void toggleSelectedContact(long contactId) {
        // nothing to do here
    }

    @Override
    public void removeSelectedContact(long contactId) {
        // nothing to do here
    }

    @Override
    public boolean isContactSelected(long contactId) {
        return false;
    }
}
