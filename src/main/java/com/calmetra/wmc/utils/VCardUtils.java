package com.calmetra.wmc.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatra.wcl.vcard.VCard;
import com.dortatra.wcl.vcard.VCardProperty;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

import java.io.ByteArrayOutputStream;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Static helpers that read the first photo, name and telephone properties of a vCard and build the
 * contact data rows shown in the share dialog.
 */
public class VCardUtils {

    /**
     * Get the photo from the vCard
     *
     * @param vcard vCard
     * @return byte[] with the photo data
     */
    public static byte[] getPhoto(VCard vcard) {
        byte data[] = null;

        // Only the first PHOTO property is used; null is returned when there is none or its value
        // is null.
        List<VCardProperty> properties = vcard.getProperties(VCardProperty.VCARD_PHOTO);
        if (!properties.isEmpty() && properties.get(0).getValue() != null) {
            String photo = properties.get(0).getValue();
            // The value is read as Base64 text; Base64.decode throws IllegalArgumentException on
            // malformed input, in which case null is returned.
            byte[] photoData;
            try {
                photoData = Base64.decode(photo, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
            // Bytes that BitmapFactory cannot decode yield null rather than the raw data.
            if (bitmap == null) {
                return null;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Re-encodes whatever image format the vCard carried as JPEG at quality 100, so
            // callers always receive JPEG bytes.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            data = baos.toByteArray();
        }

        return data;
    }

    /**
     * Get the photo as a bitmap from the vCard
     *
     * @param vcard vCard
     * @return Bitmap with the photo for the vCard
     */
    public static Bitmap getPhotoBitmap(VCard vcard) {
        // The returned bitmap is decoded from the re-encoded JPEG copy, not from the vCard bytes
        // directly.
        byte[] data = getPhoto(vcard);
        if (data == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Get the name from the vCard
     *
     * @param vcard vCard
     * @return First and last names from the vCard
     */
    public static CharSequence getName(VCard vcard) {
        String vcardName;
        List<VCardProperty> property = vcard.getProperties(VCardProperty.VCARD_NAME);
        if (!property.isEmpty()) {
            // Only the first NAME property is read; each field is picked by its NameFields ordinal
            // and skipped when the value list is too short to hold it.
            VCardProperty fullNameProperty = property.get(0);
            if (!fullNameProperty.getValues().isEmpty()) {
                List<String> names = fullNameProperty.getValues();
                StringBuilder stringBuilder = new StringBuilder();
                if (names.size() > VCardProperty.NameFields.Firstname.ordinal()) {
                    stringBuilder.append(names.get(VCardProperty.NameFields.Firstname.ordinal()));
                }
                if (names.size() > VCardProperty.NameFields.Lastname.ordinal()) {
                    stringBuilder.append(" ").append(names.get(VCardProperty.NameFields.Lastname.ordinal()));
                }
                // Trimming drops the separating space when one part is empty, e.g. an empty first
                // name and last name "Smith" give "Smith"; both empty give "".
                vcardName = stringBuilder.toString().trim();
            } else {
                vcardName = null;
            }
        } else {
            vcardName = null;
        }
        return vcardName;
    }

    /**
     * Get the number from the vCard
     *
     * @param vcard vCard
     * @return number from the vCard
     */
    public static CharSequence getNumber(VCard vcard) {
        String vcardNumber;
        List<VCardProperty> property = vcard.getProperties(VCardProperty.VCARD_TELEPHONE);
        if (!property.isEmpty()) {
            // Only the first TELEPHONE property is read; an empty value gives null, the same as
            // having no property.
            VCardProperty numberProperty = property.get(0);
            if (!numberProperty.getValue().isEmpty()) {
                vcardNumber = numberProperty.getValue();
            } else {
                vcardNumber = null;
            }
        } else {
            vcardNumber = null;
        }
        return vcardNumber;
    }

    /**
     * Get the list of live contact properties
     *
     * @param activity Activity to be used to hold view objects
     * @param contact  Contact to get properties from
     * @return Contact properties as a view hierarchy
     */
    public static View getDialogListData(final Activity activity, final Contact contact, ContactPhotoBitmap contactPhoto) {
        LayoutInflater inflater = activity.getLayoutInflater();

        // Rows stack vertically in the order added below: photo, name, each number, each email,
        // each organization.
        LinearLayout dataList = new LinearLayout(activity);
        dataList.setOrientation(LinearLayout.VERTICAL);

        getDialogPhotoView(dataList, inflater, activity, contact, contactPhoto);
        getDialogNameView(dataList, inflater, activity, contact, contactPhoto);
        getDialogNumbers(dataList, inflater, activity, contact, contactPhoto);
        getDialogEmails(dataList, inflater, activity, contact, contactPhoto);
        getDialogOrganizations(dataList, inflater, activity, contact, contactPhoto);

        return dataList;
    }

    /**
     * Add the photo view for this contact
     *
     * @param parent     Container that will hold the view objects
     * @param inflater   Layout inflater
     * @param activity   Activity to be used to hold view objects
     * @param contact    Contact to get properties from
     * @param contactPhoto Contact photo
     */
    private static void getDialogPhotoView(ViewGroup parent, LayoutInflater inflater, final Activity activity,
                                           final Contact contact, ContactPhotoBitmap contactPhoto) {
        // add photo
        LinearLayout dataRow = (LinearLayout) inflater.inflate(R.layout.vcard_share_select_data_row, null);
        if (dataRow != null) {
            // get
            TextView typeText = (TextView) dataRow.findViewById(R.id.tv_type);
            // The photo row shows the image in iv_photo and leaves tv_data unset; every other row
            // fills tv_data instead.
            ImageView photoView = (ImageView) dataRow.findViewById(R.id.iv_photo);

            // set
            typeText.setText("photo");
            // The avatar comes from contactPhoto, not from the contact, so contactPhoto must be
            // non-null.
            photoView.setImageBitmap(contactPhoto.getAvatar());
            photoView.setVisibility(View.VISIBLE);
        }
        parent.addView(dataRow);
    }

    /**
     * Add the name view for this contact
     *
     * @param parent     Container that will hold the view objects
     * @param inflater   Layout inflater
     * @param activity   Activity to be used to hold view objects
     * @param contact    Contact to get properties from
     * @param contactPhoto Contact photo
     */
    private static void getDialogNameView(ViewGroup parent, LayoutInflater inflater, final Activity activity,
                                          final Contact contact, ContactPhotoBitmap contactPhoto) {
        // add name
        LinearLayout dataRow = (LinearLayout) inflater.inflate(R.layout.vcard_share_select_data_row, null);
        if (dataRow != null) {
            // get
            TextView typeText = (TextView) dataRow.findViewById(R.id.tv_type);
            TextView dataText = (TextView) dataRow.findViewById(R.id.tv_data);

            // set
            typeText.setText("name");
            // Built from the contact's first name and surname, independent of the vCard name that
            // getName reads.
            dataText.setText(contact.getFirstName() + " " + contact.getSurname());
        }
        parent.addView(dataRow);
    }

    /**
     * Add the list of phone numbers for this contact
     *
     * @param parent     Container that will hold the view objects
     * @param inflater   Layout inflater
     * @param activity   Activity to be used to hold view objects
     * @param contact    Contact to get properties from
     * @param contactPhoto Contact photo
     */
    private static void getDialogNumbers(ViewGroup parent, LayoutInflater inflater, final Activity activity,
                                         final Contact contact, ContactPhotoBitmap contactPhoto) {
        // One row per phone number, typed by its label and showing its normalized value; no
        // numbers means no rows.
        for (PhoneNumber phoneNumber : contact.getNumbers()) {
            // Rows are inflated without a parent, so the layout root's own layout parameters are
            // not applied and the row gets default ones when added.
            LinearLayout dataRow = (LinearLayout) inflater.inflate(R.layout.vcard_share_select_data_row, null);

            // get
            TextView typeText = (TextView) dataRow.findViewById(R.id.tv_type);
            TextView dataText = (TextView) dataRow.findViewById(R.id.tv_data);

            // set
            typeText.setText(phoneNumber.getLabel());
            dataText.setText(phoneNumber.getNormalizedValue());

            parent.addView(dataRow);
        }
    }

    /**
     * Add the list of emails for this contact
     *
     * @param parent     Container that will hold the view objects
     * @param inflater   Layout inflater
     * @param activity   Activity to be used to hold view objects
     * @param contact    Contact to get properties from
     * @param contactPhoto Contact photo
     */
    private static void getDialogEmails(ViewGroup parent, LayoutInflater inflater, final Activity activity,
                                        final Contact contact, ContactPhotoBitmap contactPhoto) {
        // One row per email, typed by its label and showing its normalized value.
        for (Email email : contact.getEmails()) {
            LinearLayout dataRow = (LinearLayout) inflater.inflate(R.layout.vcard_share_select_data_row, null);

            // get
            TextView typeText = (TextView) dataRow.findViewById(R.id.tv_type);
            TextView dataText = (TextView) dataRow.findViewById(R.id.tv_data);

            // set
            typeText.setText(email.getLabel());
            dataText.setText(email.getNormalizedValue());

            parent.addView(dataRow);
        }
    }

    /**
     * Add the list of organizations for this contact
     *
     * @param parent     Container that will hold the view objects
     * @param inflater   Layout inflater
     * @param activity   Activity to be used to hold view objects
     * @param contact    Contact to get properties from
     * @param contactPhoto Contact photo
     */
    private static void getDialogOrganizations(ViewGroup parent, LayoutInflater inflater, final Activity activity,
                                               final Contact contact, ContactPhotoBitmap contactPhoto) {
        // Organizations carry no label, so every row uses the fixed type text "organization".
        for (String organization : contact.getOrganizations()) {
            LinearLayout dataRow = (LinearLayout) inflater.inflate(R.layout.vcard_share_select_data_row, null);

            // get
            TextView typeText = (TextView) dataRow.findViewById(R.id.tv_type);
            TextView dataText = (TextView) dataRow.findViewById(R.id.tv_data);

            // set
            typeText.setText("organization");
            dataText.setText(organization);

            parent.addView(dataRow);
        }
    }

}
