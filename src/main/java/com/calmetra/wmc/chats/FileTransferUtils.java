package com.calmetra.wmc.chats;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.Preferences;

import java.util.Arrays;

import pt.vodafone.ephoneonenet.R;

public class FileTransferUtils
{
	/**
	 * Expired and failed transfers are treated as cancelled along with local and remote
	 * cancellation. Kept in State order: isCancelled searches it with a binary search.
	 */
	private static final FileTransferInfo.State[] mCancelledStates =
		{
				FileTransferInfo.State.FT_STATE_EXPIRED, FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY,
				FileTransferInfo.State.FT_STATE_CANCELLED_REMOTELY, FileTransferInfo.State.FT_STATE_FAILED };

	/**
	 * Calculates the file transfer progress
	 * 
	 * @param fileTransferInfo
	 *            the file transfer info
	 * @return the file transfer progress or 0 if error
	 */
	public static long calculateProgress(FileTransferInfo fileTransferInfo)
	{
		// Zero file size returns 0 rather than dividing. Example: 512 of 2048 bytes gives 25;
		// fractions are truncated.
		return fileTransferInfo.getFileSize() != 0 ? (int) (((double) fileTransferInfo.getTransferredSize() / fileTransferInfo
				.getFileSize()) * 100) : 0;
	}

	/**
	 * Get the uri with defined tech
	 * 
	 * @param contactUri
	 * @param smsMode
	 * @return uri with defined tech
	 */
	public static URI getURIWithTech(URI contactUri, boolean smsMode)
	{
		// SMS mode maps to the MMS schema; every other case uses the tel schema.
		ChatMessage.Tech tech = (smsMode) ? ChatMessage.Tech.TECH_XMS : ChatMessage.Tech.TECH_IM;
		URI tempURI = new URI(contactUri);

		switch (tech)
		{
			case TECH_XMS:
				URIUtils.convertURI(tempURI, URIUtils.Schema.SCHEMA_MMS);
				break;

			default:
				URIUtils.convertURI(tempURI, URIUtils.Schema.SCHEMA_TEL);
				break;
		}

		return tempURI;
	}

	/**
	 * Verifies if there is enough space to save this file
	 * 
	 * @return true if it has enough space, false otherwise
	 */
	public static boolean hasEnoughSpace(FileTransferInfo fileTransferInfo)
	{
		// Strictly greater, so free space equal to the file size returns false.
		return StorageManager.getInstance().getFreeSpace() > fileTransferInfo.getFileSize();
	}

	/**
	 * Verifies if a file transfer is cancelled or not
	 * 
	 * @param fileTransferInfo
	 *            the file transfer info
	 * @return true or false
	 */
	public static boolean isCancelled(FileTransferInfo fileTransferInfo)
	{
		return Arrays.binarySearch(mCancelledStates, fileTransferInfo.getState()) >= 0;
	}

	/**
	 * Returns if the first time file transfer dialog is enabled or not
	 * 
	 * @return true or false
	 */
	public static boolean isFirstTimeFileTransferDialogEnabled()
	{
		// Defaults to true until the flag is stored.
		return Preferences.getBoolean(WmcApplication.getContext(), "ft_first_time", true);
	}

	/**
	 * Creates the first file transfer auto accept disabled dialog
	 * 
	 * @param activity
	 *            the activity
	 */
	public static void createFirstFileTransferAutoAcceptDisabled(Activity activity)
	{
		// Disabled before the dialog is shown, so it appears only once even if dismissed without a
		// choice.
		Preferences.disableFirstTimeFileTransferDialog(activity);

		DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
				.dialogId("File transfer auto accept disabled")
				.title(activity.getString(R.string.chat_file_transfer_auto_accept_option_title))
				.icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareFile))
				.message(activity.getString(R.string.chat_file_transfer_auto_accept_option_message)).viewType(DialogParams.ViewType.GENERIC)
				.persistent(true)
				.addButton(activity.getString(R.string.dialog_yes), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
				{
					@Override
					public void onSelection(DialogFragment dialogFragment)
					{
						// Only "yes" changes the setting; "no" leaves auto-accept as it was.
						Preferences.setFtAutoAcceptCfg(true);
						DialogManager.dismissDialog(dialogFragment);
					}
				}).addButton(activity.getString(R.string.dialog_no), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction()
				{
					@Override
					public void onSelection(DialogFragment dialogFragment)
					{
						DialogManager.dismissDialog(dialogFragment);
					}
				}).build();

		DialogManager.createDialog(params);
	}
}
