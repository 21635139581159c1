package com.calmetra.wmc.chats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.ProfileAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.sdk.sms.GsmCharset;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.object.BaseChatParticipantComparator;
import com.calmetra.wmc.chats.ui.ChatFilterPage;
import com.calmetra.wmc.components.Command;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.BitmapUtilities;
import com.calmetra.wmc.utils.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.vodafone.ephoneonenet.R;

public class ChatUtils {

    public enum ShareFilter {

        SHARE_SINGLE_CHAT, SHARE_SINGLE_SMS, SHARE_GROUP_CHAT, SHARE_GROUP_SMS, SHARE_NONE;

        /**
         * Gives the string form that stringToMode reads back. A null mode throws in the switch.
         */
        public static String modeAsString(ShareFilter mode) {
            switch (mode) {
                case SHARE_GROUP_CHAT:
                    return "GROUP_CHAT";
                case SHARE_GROUP_SMS:
                    return "GROUP_SMS";
                case SHARE_SINGLE_CHAT:
                    return "SINGLE_CHAT";
                case SHARE_SINGLE_SMS:
                    return "SINGLE_SMS";
            }
            return "NONE";
        }

        /**
         * Matching ignores case, and any unknown string maps to SHARE_NONE. A null mode throws.
         */
        public static ShareFilter stringToMode(String mode) {
            if (mode.equalsIgnoreCase("GROUP_CHAT")) {
                return SHARE_GROUP_CHAT;
            } else if (mode.equalsIgnoreCase("GROUP_SMS")) {
                return SHARE_GROUP_SMS;
            } else if (mode.equalsIgnoreCase("SINGLE_CHAT")) {
                return SHARE_SINGLE_CHAT;
            } else if (mode.equalsIgnoreCase("SINGLE_SMS")) {
                return SHARE_SINGLE_SMS;
            } else {

                return SHARE_NONE;
            }

        }
    }

    public static final String EXTRA_FILTER = "filter";

    public static final String EXTRA_LOAD_PARTICIPANTS = "load_participants";

    public static final String EXTRA_URI = "uri";

    /**
     * Storage warning dialog required to inform the user that something is
     * wrong.
     *
     * @return Storage Warning dialog
     */
    public static DialogParams getStorageWarningDialog(final Activity context, final Command dismissAction) {
        DialogParams dialog = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("SD card unmounted")
                .title(context.getString(R.string.tab_share))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogChatListIcon))
                .message(context.getString(R.string.chat_share_unmount_error))
                .addButton(context.getString(R.string.dialog_mount), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment fragment) {
                        // Both buttons dismiss the dialog first and then run dismissAction, if one
                        // is given.
                        DialogManager.dismissDialog(fragment);

                        Intent memoryCardScreenIntent = new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
                        // The activity is started from the application context rather than an
                        // Activity, and Android requires NEW_TASK in that case.
                        memoryCardScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        WmcApplication.getContext().startActivity(memoryCardScreenIntent);
                        if (dismissAction != null) {
                            dismissAction.execute();
                        }
                    }
                })
                .addButton(context.getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment fragment) {
                        DialogManager.dismissDialog(fragment);
                        if (dismissAction != null) {
                            dismissAction.execute();
                        }
                    }
                })
                .build();

        return dialog;
    }

    /**
     * Creates a dialog to choose the chat background
     *
     * @param fragment       Fragment associated
     * @param cameraReqCode  Request code for the Camera
     * @param pickerReqCode  Request code for the Image selection
     * @return Background selection dialog
     */
    public static DialogParams.Builder createBackgroundSelectionDialog(final Fragment fragment, final int cameraReqCode,
                                                                       final int pickerReqCode) {
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Chat background")
                .title(fragment.getString(R.string.chat_more_option_change_background))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareGallery));

        // The take-photo item is offered only when the device reports at least one camera.
        if (Camera.getNumberOfCameras() > 0) {
            builder.addItem(fragment.getString(R.string.dialog_chat_background_take_photo),
                    new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            File imageFile;
                            // The capture always goes to the same fixed temporary file, so each
                            // new capture overwrites the last one. The result handler for
                            // cameraReqCode has to read the image from this path.
                            imageFile = new File(StorageManager.getInstance().getTemporaryFilesPath(), "temp_background");
                            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                            cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                            fragment.startActivityForResult(cameraIntent, cameraReqCode);
                        }
                    });
        }

        builder.addItem(fragment.getString(R.string.dialog_chat_background_select_image),
                new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        Intent fileManagerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        fileManagerIntent.setType("image/*");
                        fileManagerIntent.addCategory(Intent.CATEGORY_OPENABLE);

                        fragment.startActivityForResult(Intent
                                .createChooser(
                                        fileManagerIntent,
                                        fragment.getString(R.string.chat_more_option_change_background)),
                                pickerReqCode);
                    }
                });

        // The builder is returned unbuilt so the caller can add more items before building.
        return builder;
    }

    /**
     * Gets the chat background image file.
     *
     * @return File
     */
    public static File getChatBackground(String chatId) {
        // This path must match the one in saveBackground, or saved backgrounds will not be found.
        File background = new File(WmcApplication.getContext().getFilesDir(), "chat_backgrounds/" + chatId);
        return background;
    }

    /**
     * Stores the chat background image on disk.
     *
     * @param bitmap Image to store
     * @return True on success, false otherwise
     */
    public static boolean saveBackground(Context context, Bitmap bitmap, String chatId) {
        File file = new File(context.getFilesDir(), "chat_backgrounds/" + chatId);
        File folder = file.getParentFile();
        if (!folder.exists()) {
            // mkdir creates only "chat_backgrounds". Its parent is the app files directory.
            folder.mkdir();
        }

        return BitmapUtilities.storeBitmapToFolder(bitmap, file.getPath());
    }

    /**
     * Checks whether the given content type is application/ogg.
     *
     * @param contentType Content type
     * @return True if the content type is application/ogg, false otherwise
     */
    public static boolean isApplicationOgg(String contentType) {
        return contentType.equalsIgnoreCase("application/ogg");
    }

    public static boolean isFileTransferFailedStatus(FileTransferInfo.State status) {
        switch (status) {
            // Cancellation on either side and expiry all count as failed transfers.
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
            case FT_STATE_FAILED:
                return true;
            default:
                return false;
        }
    }

    public static String verifySMSCharset(String message) {
        // The message is converted to the GSM charset in every input mode except AUTOMATIC.
        if (Preferences.getSmsInputmode() != ChatValues.SmsInputMode.AUTOMATIC) {
            message = GsmCharset.utfToGsmString(message);
        }
        return message;
    }

    /**
     * Gets a list with numbers string from GroupChatInfo.
     *
     * @param gcInfo group chat information
     * @return String[]
     */
    public static String[] getParticipantNumbers(GroupChatInfo gcInfo) {
        if (gcInfo == null) {
            return new String[]{};
        }

        String[] numbers = new String[gcInfo.getParticipants().size()];
        int i = 0;
        for (GroupChatParticipant participant : gcInfo.getParticipants()) {
            numbers[i++] = participant.getUri().getUsername();
        }
        return numbers;
    }

    /**
     * Gets a list with numbers URI from GroupChatInfo.
     *
     * @param gcInfo group chat information
     * @param sort   true if you want to sort participants, false otherwise
     * @return List<URI>
     */
    public static List<URI> getParticipantUris(GroupChatInfo gcInfo, boolean sort) {
        // A null gcInfo returns null here, while getParticipantNumbers returns an empty array.
        if (gcInfo == null) {
            return null;
        }

        List<URI> participantUris = new ArrayList<>();
        for (GroupChatParticipant participant : gcInfo.getParticipants()) {
            participantUris.add(participant.getUri());
        }

        if (sort && !participantUris.isEmpty()) {
            // The comparator is built from the first URI, which is why an empty list is never
            // sorted.
            Collections.sort(participantUris, BaseChatParticipantComparator.getComparator(participantUris.get(0)));
        }

        return participantUris;
    }

    /**
     * Gets participants phone numbers
     *
     * @param participants group chat information
     *
     * @return phone numbers of the participants with a username, or null if no info is given
     */
    public static List<PhoneNumber> getParticipantPhoneNumbers(GroupChatInfo participants) {
        if (participants == null) {
            return null;
        }

        // A copy-on-write list lets callers iterate it while it is being changed.
        List<PhoneNumber> participantsNumbers = new CopyOnWriteArrayList<>();
        for (GroupChatParticipant participant : participants.getParticipants()) {
            // Participants with an empty username are left out, so the result can be shorter than
            // the participant set.
            if (!TextUtils.isEmpty(participant.getUri().getUsername())) {
                participantsNumbers.add(new PhoneNumber(participant.getUri().getUsername()));
            }
        }

        return participantsNumbers;
    }

    /**
     * Creates a virtual group chat participants list
     *
     * @param participants participants to include besides the current user
     * @return participants list
     */
    public static List<URI> createVirtualGroupChat(List<URI> participants) {
        List<URI> finalParticipants = new ArrayList<>();
        if (participants != null) {
            finalParticipants.addAll(participants);
        }

        // The current user is appended last under the self-number resource string, which
        // isGroupChatVirtualSelf matches. The caller's list is copied, not changed, and a null
        // list gives a list holding only the user.
        URI self = new URI(WmcApplication.getContext().getString(R.string.group_chat_self_number));

        String displayName = ProfileAPI.getProfile().getAlias();
        if (!TextUtils.isEmpty(displayName)) {
            self.setAlias(displayName);
        }

        finalParticipants.add(self);
        return finalParticipants;
    }

    /**
     * Checks if the current group chat participant is the current user.
     *
     * @param participantNumber participant number.
     */
    public static boolean isGroupChatVirtualSelf(String participantNumber) {
        // The match ignores case. A null participantNumber throws.
        return participantNumber.equalsIgnoreCase(WmcApplication.getContext().getString(R.string.group_chat_self_number));
    }

    /**
     * Function that checks if a service is supported between participants
     *
     * @param gcInfo group chat information
     * @param searchedService service to look for
     * @return true if service is supported, otherwise false
     */
    public static boolean isServiceAvailableOnGroup(GroupChatInfo gcInfo, CapabilityService searchedService) {
        if (gcInfo == null) {
            return false;
        }

        Set<String> supportedFeatures = gcInfo.getSupportedFeatures();
        if (supportedFeatures == null) {
            return false;
        }

        // One matching feature name is enough to count the service as available.
        for (String feature : searchedService.getFeatureNames()) {
            if (supportedFeatures.contains(feature)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Displays a message
     *
     * @param activity activity
     * @param message  message to display
     * @param duration toast duration
     */
    public static void showMessage(final Activity activity, final String message, final int duration) {
        if (activity != null) {
            // Posting to the UI thread lets this be called from any thread. A null activity shows
            // nothing.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, duration).show();
                }
            });
        }
    }

    /**
     * Creates a new filtered chat page
     *
     * @param filter chat filter
     * @return filtered page
     */
    public static ChatFilterPage newChatListPage(ChatValues.InboxFilter filter) {
        return new ChatFilterPage(filter);
    }

    /**
     * Method to get a page's title
     *
     * @param activity activity
     * @param filter   current filter
     * @return page's title
     */
    public static String getTitle(final Activity activity, final ChatValues.InboxFilter filter) {
        // ALL and SPAM have no title and give an empty string.
        String title = "";
        switch (filter) {
            case XMS:
                title = activity.getString(R.string.convergedinbox_filter_title_xms);
                break;
            case JOYN:
                title = activity.getString(R.string.convergedinbox_filter_title_joyn);
                break;
            default:
                break;
        }

        return title;
    }

    /**
     * Method to get the unread count type for a filter
     *
     * @param filter current filter
     * @return unread count type
     */
    public static HistoryDefinitions.UnreadCountType getUnreadFilter(ChatValues.InboxFilter filter) {
        HistoryDefinitions.UnreadCountType type = HistoryDefinitions.UnreadCountType.ALL;
        switch (filter) {
            case ALL:
                type = HistoryDefinitions.UnreadCountType.ALL;
                break;
            case XMS:
                type = HistoryDefinitions.UnreadCountType.TECH_XMS;
                break;
            case JOYN:
                type = HistoryDefinitions.UnreadCountType.TECH_NON_XMS;
                break;
            // The spam folder counts unread messages of every technology.
            case SPAM:
                type = HistoryDefinitions.UnreadCountType.ALL;
                break;
        }

        return type;
    }

    /**
     * Compares the given URI objects.
     *
     * @param uri1 The URI to be checked.
     * @param uri2 The URI to be checked.
     *
     * @return True is both URI are the same, otherwise false.
     */
    public static boolean sameUris(URI uri1, URI uri2) {
        // Two nulls count as equal, and exactly one null as different.
        return (uri1 == null && uri2 == null)
                || ((uri1 != null && uri2 != null) && (URIUtils.compare(uri1, uri2)));
    }

    /**
     * Compares the usernames of the given URI objects.
     *
     * @param uri1 The URI to be checked.
     * @param uri2 The URI to be checked.
     *
     * @return True is both URI usernames are the same, otherwise false.
     */
    public static boolean sameUsernames(URI uri1, URI uri2) {
        // When both URIs are present, uri1 must have a non-null username.
        return (uri1 == null && uri2 == null)
                || ((uri1 != null && uri2 != null) && (uri1.getUsername().equals(uri2.getUsername())));
    }

    /**
     * Retrieves phone numbers contained on the given bundle.
     *
     * @param args The bundle resulting from an intent.
     *
     * @return A set of phone numbers contained in the bundle.
     */
    @SuppressWarnings("unchecked")
    public static Set<URI> getNumbersFromBundle(Bundle args) {
        // The list extra takes priority. The single-number extra is read only when the list is
        // absent, null or empty. args must not be null.
        Set<URI> numberList = new HashSet<URI>();

        // check if the list is provided
        if (args.containsKey("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS")) {
            // This is an unchecked cast: the extra must hold a HashSet of URI, or a
            // ClassCastException follows.
            numberList = (HashSet<URI>) args.getSerializable("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS");
        }

        // if nothing is retrieved, fall back to the single number extra
        if ((numberList == null || numberList.isEmpty())
                && args.containsKey("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER")) {

            // The list key can be present with a null value, so a set is created before the single
            // number is added.
            if (numberList == null) {
                numberList = new HashSet<URI>();
            }
            URI singleNumber = (URI) args.getSerializable("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER");
            numberList.add(singleNumber);
        }

        return numberList;
    }

    /**
     * Method that allocates an avatar color to each given number.
     *
     * @param numbers   List of numbers to allocate the color.
     * @param size      Size of the numbers
     * @param maxGrid   Maximum number of grid bays
     *
     * @return Map of each number to its color
     */
    @SuppressWarnings({"ConstantConditions", "StringBufferReplaceableByString"})
    public static HashMap<String, Integer> allocateColors(List<URI> numbers, int size, int maxGrid) {
        // Each of the first min(size, maxGrid) numbers gets a color that depends only on its
        // username. The resource colors are sorted first, so an index always points to the same
        // color whatever order the array is declared in. numbers must hold at least that many
        // entries. A repeated username writes the same key again with the same color.
        HashMap<String, Integer> avatarColors = new HashMap<>();

        // Retrieve all available colors
        int[] colorsAvailable = WmcApplication.getContext().getResources().getIntArray(R.array.wb_avatar_colors);

        // Sort the values of the array
        Arrays.sort(colorsAvailable);

        // Calculate the amount of grids to display
        int gridBays = Math.min(size, maxGrid);

        // For each number, we calculate a color
        for (int i = 0; i < gridBays; i++) {

            // Retrieve the phone number value
            String number = numbers.get(i).getUsername();

            final String seed = number;
            String newSeed = parseSeed(seed);

            // The seed is the hash of the last nine characters, reversed, so the varying end of a
            // number shapes the seed. For "+351912345678" the seed string is "876543219". Equal
            // usernames always give equal seeds, and so equal colors.
            Random generator = new Random(new StringBuilder(newSeed).reverse().toString().hashCode());
            // nextInt needs a non-empty color array; an empty resource array makes this throw.
            int index = generator.nextInt(colorsAvailable.length);

            avatarColors.put(number, colorsAvailable[index]);
        }

        return avatarColors;
    }

    // Keeps only the last 9 characters of the seed
    private static String parseSeed(String seed) {
        // Only strings longer than nine characters are cut, so shorter ones are used whole. A null
        // seed throws here.
        if (seed.length() > 9) {
            int seedSize = seed.length();
            // A 13-character seed keeps indices 4 to 12, its last nine characters.
            seed = seed.substring(seedSize - 9, seedSize);
        }
        return seed;
    }

    /**
     * Converts the given URI objects into phone numbers.
     *
     * @param participants The URI to be checked.
     *
     * @return A list of phone numbers.
     */
    public static List<PhoneNumber> toNumbers(URI... participants) {
        final List<PhoneNumber> contactNumbers = new ArrayList<PhoneNumber>();
        // A null varargs array gives an empty list.
        if (participants != null) {
            for (final URI username : participants) {
                contactNumbers.add(new PhoneNumber(username));
            }
        }

        return contactNumbers;
    }

    /**
     * Converts the given set of group chat participants into phone numbers.
     *
     * @param participants The group chat participants to be checked.
     *
     * @return A list of phone numbers.
     */
    public static ArrayList<PhoneNumber> toNumbers(Set<GroupChatParticipant> participants) {
        ArrayList<PhoneNumber> contactNumbers = new ArrayList<>();

        if (participants != null && !participants.isEmpty()) {
            for (GroupChatParticipant participant : participants) {
                contactNumbers.add(new PhoneNumber(participant.getUri()));
            }
        }

        return contactNumbers;
    }

    /**
     * Retrieves the msisdn number of the user.
     *
     * @return A phone number or null if the msisdn is empty.
     */
    public static PhoneNumber getMyPhoneNumber() {
        String value = ConfigurationCache.INSTANCE.getMSISDN();
        // Returns null when the MSISDN is null or empty.
        return (!TextUtils.isEmpty(value)) ? new PhoneNumber(new URI(value)) : null;
    }

}
