package com.calmetra.wmc.survey;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.WindowManager;

import com.dortatra.wcl.ReportManagerAPI;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

import pt.vodafone.ephoneonenet.R;

/**
 * A survey is represented by a set of questions that are presented to the user in the survey activity and its fragments, and if
 * the user answer them completely they are transformed in a xml format report to be send to the report server by HTTP post.
 */
public class Survey {

	/**
	 * Tag used to identify log messages.
	 */
	private static final String TAG = "Survey";

	/**
	 * List of questions associated to this survey.
	 */
	private ArrayList<SurveyBaseQuestion> questionList;

	/**
	 * Application context.
	 */
	private Context mContext;

	/**
	 * String: Survey Report, used in its report in the identifier of the survey's root tag.
	 */
	public static final String SURVEY_TAG = "SurveyReport";

	/**
	 * String: id, used in the survey's report root node attribute that identifies it. The id is the phone's device id.
	 */
	private static final String ATTRIBUTE_SURVEY_ID = "id";

	/* Phone's info fields identifiers*/

	/**
	 * String: app_name - used in the report to identify this application's name.
	 */
	private static final String APP_NAME = "app_name";

	/**
	 * String: app_version - used in the report to identify this application's version.
	 */
	private static final String APP_VERSION = "app_version";

	/**
	 * String: sdk_version - used in the report to identify this Android version.
	 */
	private static final String ANDROID_SDK = "sdk_version";

	/**
	 * String: phone_board - used in the report to identify this phone's board.
	 */
	private static final String PHONE_BOARD = "phone_board";

	/**
	 * String: phone_bootloader - used in the report to identify this phone's bootloader.
	 */
	private static final String PHONE_BOOTLOADER = "phone_bootloader";

	/**
	 * String: phone_brand - used in the report to identify this phone's brand.
	 */
	private static final String PHONE_BRAND = "phone_brand";

	/**
	 * String: phone_cpu_abi - used in the report to identify this phone's cpu abi.
	 */
	private static final String PHONE_CPU_ABI = "phone_cpu_abi";

	/**
	 * String: phone_cpu_abi2 - used in the report to identify this phone's second cpu abi.
	 */
	private static final String PHONE_CPU_ABI2 = "phone_cpu_abi2";

	/**
	 * String: phone_device - used in the report to identify this phone's configured device.
	 */
	private static final String PHONE_DEVICE = "phone_device";

	/**
	 * String: phone_display - used in the report to identify this phone's build display id.
	 */
	private static final String PHONE_DISPLAY = "phone_display";

	/**
	 * String: phone_display_width - used in the report to identify this phone's used display width.
	 */
	private static final String PHONE_DISPLAY_WIDTH = "phone_display_width";

	/**
	 * String: phone_display_height - used in the report to identify this phone's used display height.
	 */
	private static final String PHONE_DISPLAY_HEIGHT = "phone_display_height";

	/**
	 * String: phone_display_density - used in the report to identify this phone's density of display.
	 */
	private static final String PHONE_DISPLAY_DENSITY = "phone_display_density";

	/**
	 * String: phone_hardware - used in the report to identify this phone's self reported hardware.
	 */
	private static final String PHONE_HARDWARE = "phone_hardware";

	/**
	 * String: phone_id - used in the report to identify this phone's associated id.
	 */
	private static final String PHONE_ID = "phone_id";

	/**
	 * String: phone_manufacter - used in the report to identify this phone's manufacter.
	 */
	private static final String PHONE_MANUFACTER = "phone_manufacter";

	/**
	 * String: phone_model - used in the report to identify this phone's model name.
	 */
	private static final String PHONE_MODEL = "phone_model";

	/**
	 * String: phone_serial - used in the report to identify this phone's serial number.
	 */
	private static final String PHONE_SERIAL = "phone_serial";

	/**
	 * String: phone_imei - used in the report to identify this phone's imei number.
	 */
	private static final String PHONE_IMEI = "phone_imei";

	/**
	 * Class constructor.
	 * 
	 * @param context context.
	 */
	public Survey(Context context) {
		// The context is kept for resources and system services. Questions are numbered from 1 in
		// the order they are added.
		mContext = context;
		questionList = new ArrayList<SurveyBaseQuestion>();
	}

	/**
	 * Adds a new question to this survey and sequences its number.
	 * 
	 * @param question question to add.
	 */
	public void addQuestion(SurveyBaseQuestion question) {
		// The number is taken before the add, so the first question gets 1 and the third gets 3.
		// Lists installed through setQuestionList keep whatever numbers their questions already
		// carry.
		question.setQuestionNumber(questionList.size() + 1);
		questionList.add(question);
	}
	
	/**
	 * Returns the number of questions that this survey has.
	 * 
	 * @return number of questions.
	 */
	public int getQuestionCount() {
		// Returns 0 if setQuestionList was given null.
		return questionList != null ? questionList.size() : 0;
	}

	/**
	 * Returns the question at the specified position.
	 * 
	 * @param position position to use.
	 * @return requested question or null in case of any error.
	 */
	public SurveyBaseQuestion getQuestion(int position) {
		// Negative or out-of-range positions yield null instead of throwing.
		return questionList != null && position >= 0 && position < questionList.size() ? questionList.get(position) : null;
	}

	/**
	 * Sets the answer bundle to question at index.
	 * 
	 * @param index Index of question to place the answer.
	 * @param answersBundle Bundle with the answers.
	 */
	public void setAnswerToQuestionAtIndex(int index, Bundle answersBundle) {
		// No bounds check here; an index outside the list throws IndexOutOfBoundsException.
		questionList.get(index).setAnswer(answersBundle);
	}

	/**
	 * Function to know if the answer for a question is filled and valid.
	 * @param position position of the question
	 * @return true if the question has answer and is considered valid
	 */
	public boolean isAnswerValidForQuestionAtIndex(int position) {
		// When the answer is valid and supplies an app name, that name is pushed to every
		// question, including this one. Each further validation of the same question pushes it
		// again.
		boolean isAnswerValid = questionList.get(position).isAnswerValid();
		if (isAnswerValid) {
			String appName = questionList.get(position).getAppNameAnswer();
			if (appName != null) {
				for (SurveyBaseQuestion question : questionList) {
					question.updateQuestionsAppName(appName);
				}
			}
		}
		return isAnswerValid;
	}

	/**
	 * Returns the list of questions associated to this survey.
	 * 
	 * @return list of questions.
	 */
	public ArrayList<SurveyBaseQuestion> getQuestionList() {
		// The live list is returned, so changes made by the caller change this survey.
		return questionList;
	}

	/**
	 * Sets the list of questions to use by this survey.
	 * 
	 * @param questionList list of questions to use.
	 */
	public void setQuestionList(ArrayList<SurveyBaseQuestion> questionList) {
		// The list is used as given. Questions are not renumbered, and null leaves
		// getQuestionCount at 0.
		this.questionList = questionList;
	}

	/**
	 * Creates and returns a xml format string with the survey's report in in accordance with the server expectations. The survey's
	 * id is the device id.
	 * 
	 * @return survey's string xml format report.
	 */
	public String createXmlReport() {
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			// If there is no telephony service, the id attribute is written as an empty string.
			String imei = "";

			TelephonyManager mngr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (mngr != null) {
				String deviceId = mngr.getDeviceId();
				if (deviceId != null) {
					imei = deviceId;
				}
			}

			// The output must be set before startDocument, or the serializer has nowhere to write.
			xmlSerializer.setOutput(writer);

			// Writes an XML declaration with UTF-8 encoding and standalone set to yes.
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", SURVEY_TAG);
			// Attributes can only be added while the root start tag is still open. So the phone
			// info must be written here, before any question writes a child element.
			xmlSerializer.attribute("", ATTRIBUTE_SURVEY_ID, imei);

			addPhoneInfoToSurveyReport(xmlSerializer);

			// Each question appends its own element, in list order.
			for (SurveyBaseQuestion question : questionList) {
				question.createXmlReport(xmlSerializer);
			}
			xmlSerializer.endTag("", SURVEY_TAG);
			xmlSerializer.endDocument();

			return writer.toString();
		} catch (Exception e) {
			// Any failure, including serializer I/O errors, is rethrown unchecked. The caller
			// never receives a partial report.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adds to the survey report useful information about the phone resorting to Android Build class and other reference information
	 * to be used by the survey's report.
	 * 
	 * @param xmlSerializer xml serializer to add the info.
	 */
	private void addPhoneInfoToSurveyReport(XmlSerializer xmlSerializer) {

		// Every value below becomes an attribute of the root element. This only works while its
		// start tag is open and no child has been written.
		String app_name = mContext.getString(R.string.app_name);
		String app_version = mContext.getString(R.string.app_name_version);
		TelephonyManager mngr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		int height = -1;
		int width = -1;
		int densityDpi = -1;
		String phone_imei = "";

		DisplayMetrics displaymetrics = new DisplayMetrics();
		if (displaymetrics != null) {
			WindowManager mWinMgr = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			// The sizes are in pixels of the default display as it is currently oriented, so width
			// and height swap with rotation.
			mWinMgr.getDefaultDisplay().getMetrics(displaymetrics);
			height = displaymetrics.heightPixels;
			width = displaymetrics.widthPixels;
			densityDpi = displaymetrics.densityDpi;
		}

		if (mngr != null) {
			phone_imei = mngr.getDeviceId();
		}

		// The int level is turned into its decimal text, e.g. 19 becomes "19".
		String android_sdk = "" + Build.VERSION.SDK_INT;
		String phone_board = Build.BOARD;
		String phone_bootloader = Build.BOOTLOADER;
		String phone_brand = Build.BRAND;
		String phone_cpu_abi = Build.CPU_ABI;
		String phone_cpu_abi2 = Build.CPU_ABI2;
		String phone_device = Build.DEVICE;
		String phone_display = Build.DISPLAY;
		String display_width = "" + width;
		String display_height = "" + height;
		String display_density_dpi = "" + densityDpi;
		String phone_hardware = Build.HARDWARE;
		String phone_id = Build.ID;
		String phone_manufacter = Build.MANUFACTURER;
		String phone_model = Build.MODEL;
		String phone_serial = Build.SERIAL;

		// An absent device id is written as an empty attribute, not null.
		if (phone_imei == null) {
			phone_imei = "";
		}

		// Any failure is logged and swallowed. Attributes written before the failing one stay in
		// the report, and report creation goes on with the questions.
		try {
			xmlSerializer.attribute("", APP_NAME, app_name);
			xmlSerializer.attribute("", APP_VERSION, app_version);
			xmlSerializer.attribute("", ANDROID_SDK, android_sdk);
			xmlSerializer.attribute("", PHONE_BOARD, phone_board);
			xmlSerializer.attribute("", PHONE_BOOTLOADER, phone_bootloader);
			xmlSerializer.attribute("", PHONE_BRAND, phone_brand);
			xmlSerializer.attribute("", PHONE_CPU_ABI, phone_cpu_abi);
			xmlSerializer.attribute("", PHONE_CPU_ABI2, phone_cpu_abi2);
			xmlSerializer.attribute("", PHONE_DEVICE, phone_device);
			xmlSerializer.attribute("", PHONE_DISPLAY, phone_display);
			xmlSerializer.attribute("", PHONE_DISPLAY_WIDTH, display_width);
			xmlSerializer.attribute("", PHONE_DISPLAY_HEIGHT, display_height);
			xmlSerializer.attribute("", PHONE_DISPLAY_DENSITY, display_density_dpi);
			xmlSerializer.attribute("", PHONE_HARDWARE, phone_hardware);
			xmlSerializer.attribute("", PHONE_ID, phone_id);
			xmlSerializer.attribute("", PHONE_MANUFACTER, phone_manufacter);
			xmlSerializer.attribute("", PHONE_MODEL, phone_model);
			xmlSerializer.attribute("", PHONE_SERIAL, phone_serial);
			xmlSerializer.attribute("", PHONE_IMEI, phone_imei);
		} catch (IllegalArgumentException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Creating survey report - add phone info: " + e.toString());
		} catch (IllegalStateException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Creating survey report - add phone info: " + e.toString());
		} catch (IOException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Creating survey report - add phone info: " + e.toString());
		}
	}
}
