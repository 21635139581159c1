/*
 * Picks, previews, stores and reloads chat background images, and passes each resulting bitmap to
 * a view callback. Each chat's image is looked up under a file name taken from the other
 * participant's username. If that is missing, the shared "default_background" file is used, and
 * null is passed when neither exists. A newly chosen image is decoded at display size, cropped
 * using its EXIF matrix and shown at once. A dialog then asks whether to save it for this chat or
 * for all chats. The mNewBackgroundSelected flag links these paths: it stays true while a preview
 * awaits that choice, so reapplyBackground leaves the preview in place, and each dialog outcome
 * clears it.
 */
package com.calmetra.wmc.chats.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.BitmapUtilities;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.io.File;

import pt.vodafone.ephoneonenet.R;

public class ChatBackgroundController {

    /**
     * Tag passed to ReportManagerAPI when decoding or deleting backgrounds fails.
     */
    private static final String TAG = "ChatBackgroundControllerCallback";

    /**
     * Set when an image is picked and cleared on save, cancel or decode failure; while it is true,
     * reapplyBackground does nothing.
     */
    private boolean mNewBackgroundSelected = false;
    /**
     * Receives every bitmap decided here; null means no stored background file was found.
     */
    private ChatBackgroundControllerCallback mView;

    public ChatBackgroundController(final ChatBackgroundControllerCallback viewCallback) {
        this.mView = viewCallback;
    }

    /**
     * Lookup order is the chat's own file, then "default_background", then null; a null
     * serverAddress goes straight to the default. The dialog's cancel and key actions call this
     * after clearing the flag, which puts the stored image back in place of the preview.
     */
    public void reapplyBackground(Context context, URI serverAddress) {
        // Se nao vamos aplicar um novo background nao ler o atual, para que seja aplicado o novo
        if (!mNewBackgroundSelected) {
            File imageFile = null;
            if (serverAddress != null) {
                imageFile = ChatUtils.getChatBackground(getBackgroundFilename(serverAddress));
            }
            // A file is decoded only if it exists on disk; otherwise the shared default is tried
            // next.
            if ((imageFile != null) && imageFile.exists()) {
                Bitmap backgroundBitmap = decodeFile(imageFile
                        .getAbsolutePath());
                mView.applyBackgroundImage(backgroundBitmap);
            } else {
                File defaultBackgroundImageFile = ChatUtils.getChatBackground("default_background");
                if (defaultBackgroundImageFile.exists()) {
                    Bitmap backgroundBitmap = decodeFile(defaultBackgroundImageFile.getAbsolutePath());
                    mView.applyBackgroundImage(backgroundBitmap);
                } else {
                    mView.applyBackgroundImage(null);
                }
            }
        }
    }

    /**
     * Decode and scale down an image file
     *
     * @param absolutePath  the image to decode
     */
    public Bitmap decodeFile(final String absolutePath) {
        // Delegates to ImageResizer; the bitmap returned is what applyBackgroundImage receives in
        // the load paths.
        return ImageResizer.decodeFile(absolutePath);
    }

    /**
     * Handle the image selected by the user and apply it as chat background
     *
     * @param activity the current activity context
     * @param filePath path of the selected image
     */
    public void handleSelectedChatBackground(final FragmentActivity activity, final String filePath, final URI otherParticipantAddress) {
        // Apply new background image to Chat Window
        mNewBackgroundSelected = true;
        // displaySize[0] and displaySize[1] are passed as the target width and height, so the
        // decoded size follows the screen rather than the source image.
        final int[] displaySize = Utils.getDisplayDimensions(activity);
        // A null result means the file could not be decoded; the else branch then clears the flag
        // so later reapplyBackground calls are not blocked.
        Bitmap selectedImage = ImageResizer.decodeSampledBitmapFromFile(filePath, displaySize[0], displaySize[1]);
        if (selectedImage != null) {
            Matrix matrix = new Matrix();
            boolean rotate = true;
            // The matrix takes the orientation stored in the file's EXIF data, so the crop below
            // comes out upright.
            matrix = BitmapUtilities.getExifMatrix(filePath, matrix, rotate);
            Bitmap croppedImage;
            try {
                if (rotate) {
                    croppedImage = ImageResizer.cropCenterBitmap(selectedImage, matrix, false);
                }else {
                    croppedImage = ImageResizer.cropCenterBitmap(selectedImage);
                }
            } catch (OutOfMemoryError e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Could not load background:" + e.getMessage());
                croppedImage = null;
            }
            // Copied into a final local so the anonymous Runnable can read it.
            final Bitmap finalSelectedImage = croppedImage;

            // runOnUiThread makes the dialog, view and toast updates happen on the UI thread
            // whichever thread calls this method.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (activity != null) {
                        if (finalSelectedImage != null) {
                            // The preview applied next stays on screen only until the user picks
                            // an option or cancels the dialog.
                            showSetAsDefaultBackgroundDialog(activity, finalSelectedImage, otherParticipantAddress);
                            mView.applyBackgroundImage(finalSelectedImage);
                        } else {
                            mNewBackgroundSelected = false;
                            Toast.makeText(activity, activity.getString(R.string.chat_background_not_loaded), Toast.LENGTH_SHORT).show();
                        }
                    }

                }


            });
        } else {
            mNewBackgroundSelected = false;
        }
    }

    /**
     * Show alert dialog giving user the possibility to set default image for every chats
     *
     * @param activity the current activity context
     */
    private void showSetAsDefaultBackgroundDialog(final FragmentActivity activity, final Bitmap selectedImage, final URI otherParticipantAddress) {
        // Radio button images
        final TypedValue resIcon1 = new TypedValue();
        // With resolveRefs set to true, resourceId holds the themed radio icon; "on" marks the
        // this-conversation item and "off" the all-conversations item.
        activity.getTheme().resolveAttribute(R.attr.radioButtonOn, resIcon1, true);
        final TypedValue resIcon2 = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOff, resIcon2, true);
        final int valueIconThisConversation = resIcon1.resourceId;
        final int valueIconAllConversations = resIcon2.resourceId;

        // Build dialog
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Background default image")
                .title(activity.getString(R.string.dialog_chat_set_background_for))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareGallery));
        // Cancel discards the unsaved preview; the flag has to be cleared before
        // reapplyBackground, which does nothing while it is true.
        builder.setCancelAction(new ICustomDialogAction() {

            @Override
            public void onSelection(final DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);

                // Reset flag and apply previous background image
                mNewBackgroundSelected = false;
                reapplyBackground(activity, otherParticipantAddress);
            }
        });
        // Item: Set background for this conversation
        builder.addItem(activity.getString(R.string.dialog_chat_this_conversation_only), valueIconThisConversation,
                new ICustomDialogAction() {

                    @Override
                    public void onSelection(final DialogFragment dialog) {
                        // Saving under the username-derived name makes this image take precedence
                        // over the default in later reapplyBackground calls.
                        ChatUtils.saveBackground(activity, selectedImage, getBackgroundFilename(otherParticipantAddress));
                        mNewBackgroundSelected = false;
                    }
                });
        // Item: Set background for all conversations
        builder.addItem(activity.getString(R.string.dialog_chat_all_conversations), valueIconAllConversations,
                new ICustomDialogAction() {

                    @Override
                    public void onSelection(final DialogFragment dialog) {
                        // Remove current custom background wallpaper
                        File currentExistentImage = ChatUtils.getChatBackground(getBackgroundFilename(otherParticipantAddress));
                        if (currentExistentImage.exists()) {
                            currentExistentImage.delete();
                        }
                        // delete all specific background
                        try {
                            // Then every file in the app's chat_backgrounds folder is deleted; any
                            // exception is only logged as a warning, and the default is still
                            // saved afterwards.
                            File backgroundFolder = new File(WmcApplication.getContext().getFilesDir(), "chat_backgrounds/");
                            if (backgroundFolder != null) {
                                File[] files = backgroundFolder.listFiles();
                                if ((files != null) && (files.length > 0)) {
                                    for (File f : files) {
                                        f.delete();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            ReportManagerAPI.warn(TAG, "error removing specific backgrounds");
                        }

                        // Save image for all conversations
                        ChatUtils.saveBackground(activity, selectedImage, "default_background");
                        mNewBackgroundSelected = false;
                    }
                });

        // The key action behaves like cancel: it dismisses the dialog, clears the flag and
        // restores the stored background.
        builder.setKeyAction(new ICustomDialogAction() {

            @Override
            public void onSelection(final DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);

                // Reset flag and apply previous background image
                mNewBackgroundSelected = false;
                reapplyBackground(activity, otherParticipantAddress);
            }
        });

        // Returns at once; the outcome comes later through one of the actions registered above.
        DialogManager.createDialog(builder.build());
    }

    /**
     * Show alert dialog for background selection
     *
     * @param activity   activity
     * @param fragment   fragment
     */
    public void showBackgroundSelectionDialog(final FragmentActivity activity, final Fragment fragment, final URI otherParticipantAddress) {

        // Request codes for the gallery image pick results
        DialogParams.Builder builder = ChatUtils.createBackgroundSelectionDialog(fragment,
                Values.REQUEST_CODE_BACKGROUND_CAMERA_PICTURE,
                Values.REQUEST_CODE_BACKGROUND_IMAGE_PICK);

        // Item: Show when there is an active background image
        File imageFile = ChatUtils.getChatBackground(getBackgroundFilename(otherParticipantAddress));

        // The reset item is offered only when this chat has its own saved file; choosing it calls
        // deleteBackground.
        if (imageFile.exists()) {
            builder.addItem(activity.getString(R.string.dialog_chat_use_default_background), new ICustomDialogAction() {

                @Override
                public void onSelection(final DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                    deleteBackground(otherParticipantAddress);
                }
            });
        }
        DialogManager.createDialog(builder.build());
    }

    /**
     * Deletes this chat's file, then shows the shared default or null; unlike reapplyBackground it
     * does not check mNewBackgroundSelected.
     */
    public void deleteBackground(URI serverAddress) {
        File file = ChatUtils.getChatBackground(getBackgroundFilename(serverAddress));
        file.delete();
        // when we remove a image from a chat look for a possible default image.
        File defaultBackgroundImageFile = ChatUtils.getChatBackground("default_background");
        if (defaultBackgroundImageFile.exists()) {
            mView.applyBackgroundImage(decodeFile(defaultBackgroundImageFile.getAbsolutePath()));
        } else {
            mView.applyBackgroundImage(null);
        }
    }

    private String getBackgroundFilename(URI serverAddress) {
        // The username part of the address serves as the file name, so addresses with the same
        // username share one background file.
        return serverAddress.getUsername();
    }
}
