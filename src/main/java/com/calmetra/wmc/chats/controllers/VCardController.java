package com.calmetra.wmc.chats.controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.vcard.VCard;
import com.dortatra.wcl.vcard.VCardGlobals;
import com.dortatra.wcl.vcard.VCardParam;
import com.dortatra.wcl.vcard.VCardProperty;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.cb.IContactPhotoLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.myprofile.MyProfileManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.VCardUtils;
import com.calmetra.wmc.utils.Values;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pt.vodafone.ephoneonenet.R;

/**
 * Class designed to control the vCard flow. All vCard flux is handled by this
 * controller.
 */
public class VCardController {

    private static final String TAG = "VCardController";

    private static final int VCARD_CACHE_SIZE = 20;
    private VCardControllerCallback mView;
    private ArrayList<ShareVCardParamHolder> mParamHolder;
    private boolean mFtComposer = false;
    private boolean sendVCardPhoto;
    // Attribute used internally to cache vcards
    private LruCache<String, VCard> vCardCache;

    public VCardController(VCardControllerCallback view) {
        mView = view;
        sendVCardPhoto = false;

        // Initializing vcard cache
        vCardCache = new LruCache<>(VCARD_CACHE_SIZE);

        mFtComposer = ModuleManager
                .getInstance()
                .isBoolArgumentEnabled("Recent",
                        "input_filetransfers_composer");
    }

    /**
     * Method called to send one of the stored contacts as a vCard
     * 
     * @param destination Destination where vcard should be sent
     * @param contact Contact selected to be sent as a vCard
     * @param smsMode Boolean to force sending the vCard in the current tab
     */
    public void sendContactAsVCard(final URI destination, final Contact contact, final boolean smsMode) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "sendContactAsVCard to=" + destination + ";contact=" + contact);

        if (contact != null) {
            if (contact.isMyProfile()) {
                ContactPhotoBitmap contactPhoto = new ContactPhotoBitmap(MyProfileManager
                        .getInstance().getProfile().getPhoto(), false);
                sendContactAsVCard(destination, contact, smsMode, contactPhoto);
            } else {
                ContactPhotoBitmap contactPhoto = ContactManager.getInstanceInternal()
                        .getContactPhoto(contact.getId(), true,
                                new IContactPhotoLoadedCallback() {

                                    @Override
                                    public void onPhotoLoaded(long contactId) {
                                        ContactPhotoBitmap contactPhoto = ContactManager
                                                .getInstanceInternal().getContactPhoto(
                                                        contact.getId(), true, null);
                                        sendContactAsVCard(destination, contact, smsMode,
                                                contactPhoto);
                                    }
                                });
                if (contactPhoto != null) {
                    sendContactAsVCard(destination, contact, smsMode, contactPhoto);
                }
            }
        }
    }

    /**
     * Generic Method to send a contact as a vCard
     * 
     * @param destination Destination where vcard should be sent
     * @param contact Contact selected to be sent as a vCard
     * @param smsMode Boolean to force sending the vCard in the current tab
     * @param contactPhoto Photo of the contact to be sent
     */
    private void sendContactAsVCard(final URI destination, final Contact contact, final boolean smsMode, final ContactPhotoBitmap contactPhoto) {
        showVcardSelectInfoDialog(destination, contact, smsMode, contactPhoto);
    }

    /**
     * Specialized contact send method, needs a preview first
     *
     * @param destination Destination where vcard should be sent
     * @param contact Contact selected to be sent as a vCard
     * @param smsMode Boolean to force sending the vCard in the current tab
     * @param contactPhoto Photo of the contact to be sent
     */
    private void sendVCardContact(final URI destination, final Contact contact, final boolean smsMode, final ContactPhotoBitmap contactPhoto) {
        VCard vCard = contact.toVCard(mView.getActivity());
        if (contactPhoto != null && sendVCardPhoto) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Bitmap bitmap = contactPhoto.getAvatar();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] imageAsBytes = baos.toByteArray();
            String photoEncodedInString = Base64.encodeToString(imageAsBytes, Base64.NO_WRAP);

            List<VCardParam> photoParams = new ArrayList<>();
            photoParams.add(new VCardParam("BASE64", VCardParam.VCardParamGroup.Encoding));
            photoParams.add(new VCardParam("JPG", VCardParam.VCardParamGroup.Type));
            VCardProperty photo = new VCardProperty(VCardProperty.VCARD_PHOTO, photoEncodedInString,
                    photoParams);
            vCard.addProperty(photo);
        }
        sendVCard(destination, vCard, smsMode, contact.getId());
    }

    /**
     * Generates a sharevCard Dialog
     * 
     * @param destination Destination where vcard should be sent
     * @param contact Contact selected to be sent as a vCard
     * @param smsMode Boolean to force sending the vCard in the current tab
     * @param contactPhoto Photo of the contact to be sent
     */
    private void showVcardSelectInfoDialog(final URI destination, final Contact contact,
            final boolean smsMode, final ContactPhotoBitmap contactPhoto) {
        final Activity context = mView.getActivity();

        if (contact != null) {
            mParamHolder = new ArrayList<>();

            View dataList = getDialogListData(mView.getActivity(), contact, contactPhoto);

            // Creating dialog parameters
            DialogParams.Builder builder = new DialogParams.Builder(
                    DialogParams.CustomDialogType.DIALOG_BUTTONS,
                    DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("Field selection VCard")
                    .icon(AbstractFragActivity.getAttributeId(R.attr.actionBarSendvCardIcon))
                    .title(context.getString(R.string.feature_sharevcard_summary))
                    .externalView(dataList)
                    .viewType(DialogParams.ViewType.CUSTOM).addButton(
                            context.getString(R.string.share_vcard_cancel),
                            CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                            new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    DialogManager.dismissDialog(dialog);
                                }
                            })
                            .addButton(context.getString(R.string.share_vcard_share),
                                    CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                                    new ICustomDialogAction() {
                                        @Override
                                        public void onSelection(DialogFragment dialog) {
                                            if (context != null && !atLeastOneChecked(mParamHolder)) {
                                                Toast.makeText(
                                                        context,
                                                        context.getString(R.string.share_vcard_select_at_least_one_item),
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                DialogManager.dismissDialog(dialog);
                                                Contact contactToShare = getContactToShare(contact);
                                                sendVCardContact(destination, contactToShare,
                                                        smsMode, contactPhoto);
                                            }
                                        }
                                    })
                            .setCancelAction(
                                    new ICustomDialogAction() {
                                        @Override
                                        public void onSelection(DialogFragment dialog) {
                                            DialogManager.dismissDialog(dialog);
                                        }
                                    })
                            .setDismissAction(
                                    new ICustomDialogAction() {
                                        @Override
                                        public void onSelection(DialogFragment dialog) {
                                            DialogManager.dismissDialog(dialog);
                                        }
                                    });

            // Dialog Creation
            DialogManager.createDialog(builder.build());
        }
    }

    /**
     * Method that checks if at least one item was selected.
     * 
     * @param paramHolder Array of parameters to send in vcard
     * @return true if at least one of the parameters was selected
     */
    private boolean atLeastOneChecked(ArrayList<ShareVCardParamHolder> paramHolder) {
        for (ShareVCardParamHolder param : paramHolder) {
            CompoundButton view = param.getCompoundButton();
            if (view.isChecked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method that generates the possible Contact
     * 
     * @return Contact with parameters selected
     */
    private Contact getContactToShare(Contact contact) {
        sendVCardPhoto = false;

        long id = contact.getId();
        String lookupKey = contact.getLookupKey();
        String displayName = null;
        List<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
        List<Email> emails = new ArrayList<Email>();
        List<String> organizations = new ArrayList<String>();

        for (ShareVCardParamHolder param : mParamHolder) {
            CompoundButton view = param.getCompoundButton();
            if (view.isChecked()) {
                switch (param.getType()) {
                    case ShareVCardParamHolder.PHOTO:
                        sendVCardPhoto = true;
                        break;

                    case ShareVCardParamHolder.NAME:
                        if (param.getData() instanceof String) {
                            displayName = (String) param.getData();
                        } else if (param.getData() != null) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                                    "unexpected type: " + param.getData().getClass().toString());
                        }
                        break;

                    case ShareVCardParamHolder.NUMBER:
                        if (param.getData() instanceof PhoneNumber) {
                            numbers.add((PhoneNumber) param.getData());
                        } else {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                                    "unexpected type: " + param.getData().getClass().toString());
                        }
                        break;

                    case ShareVCardParamHolder.EMAIL:
                        if (param.getData() instanceof Email) {
                            emails.add((Email) param.getData());
                        } else {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                                    "unexpected type: " + param.getData().getClass().toString());
                        }
                        break;

                    case ShareVCardParamHolder.ORGANIZATION:
                        if (param.getData() instanceof String) {
                            organizations.add((String) param.getData());
                        } else {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                                    "unexpected type: " + param.getData().getClass().toString());
                        }
                        break;

                    default:
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                                "unexpected param type: " + param.getType());
                        break;
                }
            }
        }

        return new Contact(id, lookupKey, displayName, false, null, numbers, emails, organizations);
    }

    /**
     * Generates and returns the inflated View
     * 
     * @param context Activity of the view
     * @param contact Contact selected
     * @param contactPhoto Photo of the contact to be sent
     * @return View with checkboxes and contact parameters
     */
    public View getDialogListData(final Activity context, final Contact contact,
            final ContactPhotoBitmap contactPhoto) {
        LayoutInflater inflater = context.getLayoutInflater();

        LinearLayout dataList = new LinearLayout(context);
        dataList.setOrientation(LinearLayout.VERTICAL);

        getDialogPhotoView(dataList, inflater, context, contact, contactPhoto);
        getDialogNameView(dataList, inflater, context, contact, contactPhoto);
        getDialogNumbers(dataList, inflater, context, contact, contactPhoto);
        getDialogEmails(dataList, inflater, context, contact, contactPhoto);

        View lastRow = dataList.getChildAt(dataList.getChildCount() - 1);

        if (lastRow != null) {
            View ivDivider = lastRow.findViewById(R.id.iv_divider);
            if (ivDivider != null) {
                ivDivider.setVisibility(View.GONE);
            }
        }

        return dataList;
    }

    /**
     * Generate and add to the View the photo property
     * 
     * @param parent Main View to insert the generated property view
     * @param inflater LayoutInflater to inflate the view
     * @param context Current activity
     * @param contact Contact selected
     * @param contactPhoto Photo of the contact to be sent
     */
    private void
            getDialogPhotoView(ViewGroup parent, LayoutInflater inflater, final Activity context, final Contact contact, final ContactPhotoBitmap contactPhoto) {

        RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.vcard_share_select_data_row, null);

        if (row != null) {
            CheckBox checkbox = (CheckBox) row.findViewById(R.id.cb_select);
            TextView tvType = (TextView) row.findViewById(R.id.tv_type);
            ImageView ivPhoto = (ImageView) row.findViewById(R.id.iv_photo);

            tvType.setText(mView.getActivity().getString(R.string.share_vcard_photo).toLowerCase());
            ivPhoto.setImageBitmap(contactPhoto.getAvatar());
            ivPhoto.setVisibility(View.VISIBLE);

            ShareVCardParamHolder paramHolder = new ShareVCardParamHolder(
                    ShareVCardParamHolder.PHOTO, checkbox, contactPhoto.getAvatar());
            mParamHolder.add(paramHolder);

            parent.addView(row);
        }
    }

    /**
     * Generate and add to the View the name property
     * 
     * @param parent Main View to insert the generated property view
     * @param inflater LayoutInflater to inflate the view
     * @param context Current activity
     * @param contact Contact selected
     * @param contactPhoto Photo of the contact to be sent
     */
    private void
            getDialogNameView(ViewGroup parent, LayoutInflater inflater, final Activity context, final Contact contact, final ContactPhotoBitmap contactPhoto) {
        RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.vcard_share_select_data_row, null);

        if (row != null) {
            CheckBox checkbox = (CheckBox) row.findViewById(R.id.cb_select);
            TextView tvType = (TextView) row.findViewById(R.id.tv_type);
            TextView tvData = (TextView) row.findViewById(R.id.tv_data);

            tvType.setText(mView.getActivity().getString(R.string.share_vcard_name).toLowerCase());
            tvData.setText(contact.getDisplayName());

            ShareVCardParamHolder paramHolder = new ShareVCardParamHolder(
                    ShareVCardParamHolder.NAME, checkbox, contact.getDisplayName());
            mParamHolder.add(paramHolder);

            parent.addView(row);
        }
    }

    /**
     * Generate and add to the View the number(s) property
     * 
     * @param parent Main View to insert the generated property view
     * @param inflater LayoutInflater to inflate the view
     * @param context Current activity
     * @param contact Contact selected
     * @param contactPhoto Photo of the contact to be sent
     */
    private void
            getDialogNumbers(ViewGroup parent, LayoutInflater inflater, final Activity context, final Contact contact, final ContactPhotoBitmap contactPhoto) {
        for (PhoneNumber phoneNumber : contact.getNumbers()) {
            RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.vcard_share_select_data_row, null);

            if (row != null) {
                CheckBox checkbox = (CheckBox) row.findViewById(R.id.cb_select);
                TextView tvType = (TextView) row.findViewById(R.id.tv_type);
                TextView tvData = (TextView) row.findViewById(R.id.tv_data);

                tvType.setText(phoneNumber.getLabel());
                tvData.setText(phoneNumber.getNormalizedValue());

                ShareVCardParamHolder paramHolder = new ShareVCardParamHolder(
                        ShareVCardParamHolder.NUMBER, checkbox, phoneNumber);
                mParamHolder.add(paramHolder);

                parent.addView(row);
            }
        }
    }

    /**
     * Generate and add to the View the email(s) property
     *
     * @param parent Main View to insert the generated property view
     * @param inflater LayoutInflater to inflate the view
     * @param context Current activity
     * @param contact Contact selected
     * @param contactPhoto Photo of the contact to be sent
     */
    private void getDialogEmails(ViewGroup parent, LayoutInflater inflater, final Activity context, final Contact contact, final ContactPhotoBitmap contactPhoto) {
        for (Email email : contact.getEmails()) {
            RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.vcard_share_select_data_row, null);

            if (row != null) {
                CheckBox checkbox = (CheckBox) row.findViewById(R.id.cb_select);
                TextView tvType = (TextView) row.findViewById(R.id.tv_type);
                TextView tvData = (TextView) row.findViewById(R.id.tv_data);

                tvType.setText(email.getLabel());
                tvData.setText(email.getNormalizedValue());

                ShareVCardParamHolder paramHolder = new ShareVCardParamHolder(
                        ShareVCardParamHolder.EMAIL, checkbox, email);
                mParamHolder.add(paramHolder);

                parent.addView(row);
            }
        }
    }

    /**
     * Method used to get the InputStream of the file with the VCard
     * 
     * @param vCardFile Uri of the vCard to be sent
     * @return InputStream of the file
     * @throws FileNotFoundException
     */
    public InputStream getVCardInputStream(Uri vCardFile) throws FileNotFoundException {
        // Checking if Uri matches Content Provider
        try {
            InputStream stream;
            if (vCardFile.toString().startsWith("content://")) {
                stream = WmcApplication.getContext().getContentResolver().openInputStream(vCardFile);
            } else {
                stream = WmcApplication.getContext().getContentResolver()
                        .openInputStream(Uri.parse("file://" + vCardFile.getPath()));
            }
            return stream;
        } catch (FileNotFoundException ex) {
            throw ex;
        }
    }

    /**
     * Read content of an Uri and send it as a vCard
     * 
     * @param destinations Destinations where vcard should be sent
     * @param vCardFile Uri of the vCard to be sent
     * @param smsMode Boolean to force sending the vCard in the current tab
     */
    public void sendUriAsVCard(Set<URI> destinations, Uri vCardFile, boolean smsMode) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "sendUriAsVCard targets=" + destinations + ";vCardFile=" + vCardFile);

        InputStream stream = null;
        try {
            stream = getVCardInputStream(vCardFile);

            StringBuffer fileContent = new StringBuffer("");

            // Reading the file
            int ch;
            while ((ch = stream.read()) != -1) {
                fileContent.append((char) ch);
            }

            String vCardContent = new String(fileContent);

            List<VCard> vCards = VCard.fromByteArray(vCardContent);

            if (vCards != null) {
                for (URI destination : destinations) {
                    for (VCard vCard : vCards) {
                        sendVCard(destination, vCard, smsMode, -1);
                    }
                }
            }

        } catch (FileNotFoundException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to read vCard file", e);
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to read vCard file", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to close vCard file", e);
                }
            }
        }
    }

    /**
     * Method used to send a VCard as file transfer using FT API.
     * 
     * @param destination Destination where vcard should be sent
     * @param vCard vCard to be sent
     * @param smsMode Boolean to force sending the vCard in the current tab
     */
    private void sendVCard(URI destination, VCard vCard, boolean smsMode, long contactId) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "sendVCard to=" + destination + ";sms=" + smsMode + ";vCard=" + vCard);

        if (mFtComposer) {
            mView.addVCardPreview(vCard, contactId);
        } else {
            URI tempURI = new URI(destination);
            URIUtils.convertURI(tempURI, smsMode ? URIUtils.Schema.SCHEMA_MMS : URIUtils.Schema.SCHEMA_TEL);

            // Saving created vCard to file
            String filepath = saveVCardToFile(vCard);
            // Using FT API to send the vCard as file transfer (IM FT)
            FileTransferAPI.startFileTransfer(tempURI, filepath, null);
        }
    }

    /**
     * Handle external actions received
     * 
     * @param action Received action
     * @param extras Intent's extras
     * @param isXms
     * @return true if the action was a vCard share
     */
    public boolean handleExternalAction(String action, Bundle extras, boolean isXms) {
        if ("pt.vodafone.ephoneonenet.intent.action.VCARD_SHARE".equals(action)) {
            if (!StorageManager.getInstance().isAvailable()) {
                DialogManager
                        .createDialog(ChatUtils.getStorageWarningDialog(mView.getActivity(), null));
                return true;
            }

            Set<URI> numbers = (HashSet<URI>) extras.getSerializable("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS");

            if (numbers == null || numbers.isEmpty()) {
                URI number = (URI) extras.getSerializable("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER");
                if (number == null) {
                    return true;
                }
                numbers = new HashSet<URI>();
                numbers.add(number);
            }

            Contact contact = (Contact) extras.getParcelable("pt.vodafone.ephoneonenet.intent.extra.CONTACT");
            if (contact != null) {
                sendContactAsVCard(numbers.iterator().next(), contact, isXms);
            } else {
                ArrayList<Uri> fileData = extras.getParcelableArrayList("pt.vodafone.ephoneonenet.intent.extra.FILE_URI");
                if (fileData != null && !fileData.isEmpty()) {
                    for (Uri file : fileData) {
                        sendUriAsVCard(numbers, file, isXms);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Handle activity result
     *
     * @param requestCode
     * @param resultCode
     * @param data
     * @param contactUri
     * @param smsMode
     * @return true if consumed
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data,
            final URI contactUri, final boolean smsMode) {
        boolean consumed = false;
        if (requestCode == Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_SHARE_VCARD
                && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                final Contact contact = data
                        .getParcelableExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT");

                if (BlackListManager.getInstance().isBlocked(contactUri,
                        CapabilityService.SHARE_VCARD)) {
                    BlackListUtils.showBlockedServiceDialog(mView.getActivity(), contactUri,
                            new Runnable() {
                                public void run() {
                                    sendContactAsVCard(contactUri, contact, smsMode);
                                }
                            });
                } else {
                    sendContactAsVCard(contactUri, contact, smsMode);
                }
            }
            consumed = true;
        }

        return consumed;
    }

    /**
     * Method used to generate a VCard from the vcard on the requested file path
     * 
     * @param filePath Path of file where vcard is stored
     * @return the first vCard of the file, or null if there is none
     */
    public VCard getVCard(String filePath) {
        VCard vCard = vCardCache.get(filePath);
        if (vCard == null) {
            // Getting vCard from file
            List<VCard> vCards = VCard.loadFromFile(filePath);
            if (!vCards.isEmpty()) {
                if (!vCards.isEmpty()) {
                    vCard = vCards.get(0);
                    // Adding vCard to cache
                    vCardCache.put(filePath, vCard);
                }
            }
        }
        return vCard;
    }

    /**
     * Method used to generate a VCard list from the vcard on the requested file
     * path
     * 
     * @param filePath Path of file where vcard(s) is stored
     * @return vCards stored in the file
     */
    public List<VCard> getVCardList(String filePath) {
        List<VCard> vCards = VCard.loadFromFile(filePath);
        return vCards;
    }

    /**
     * Class related to the vCard parameter, used to hold the different selected
     * parameters
     */
    private class ShareVCardParamHolder {
        private int mType;
        private CompoundButton mCompoundButton;
        private Object mData;

        public static final int PHOTO = 60;
        public static final int NAME = 61;
        public static final int NUMBER = 62;
        public static final int EMAIL = 63;
        public static final int ORGANIZATION = 64;

        public ShareVCardParamHolder(int type, CompoundButton view, Object data) {
            this.mType = type;
            this.mCompoundButton = view;
            this.mData = data;
        }

        public int getType() {
            return mType;
        }

        public CompoundButton getCompoundButton() {
            return mCompoundButton;
        }

        public Object getData() {
            return mData;
        }
    }

    /**
     * Method used to save vCard to a file in device
     * 
     * @param vCard vCard to be saved to a file
     * @return Path of vCard file
     */
    private String saveVCardToFile(VCard vCard) {
        String filePath = StorageManager.getInstance().getTemporaryFilesPath();
        if (filePath.charAt(filePath.length() - 1) != '/') {
            filePath += "/";
        }

        String vcardName = (vCard.getName() == null) ? VCardUtils.getName(vCard).toString() : vCard
                .getName();

        if (!TextUtils.isEmpty(vcardName)) {
            vcardName = vcardName.replaceAll("[^A-Za-z0-9]", "");
        }

        vcardName = TextUtils.isEmpty(vcardName) ? "vcard" : vcardName;

        filePath = StorageManager.getInstance().ensureFileIsUnique(
                filePath + vcardName + ".vcard");

        if (!vCard.saveToFile(filePath, VCardGlobals.VCardVersion.VCARD_3_0)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "Error saving vcard file to path: " + filePath);
            filePath = null;
        }

        return filePath;
    }

}
