/*
 * Keeps a cache of per-number capabilities from the capability API and passes each update to
 * general listeners and to listeners registered for one number. The constructor reads the MIME
 * types declared in the contacts XML resource first. It then configures the shared
 * CapabilityService constants (feature names, blacklist tags, action sources, MIME info, texts and
 * icons), and only then subscribes to configuration, capability, registration and language events.
 * Lookups return cached entries keyed by international-format number and, when asked, start an
 * asynchronous retrieval whose callback fills the cache. A polling-list refresh requested before
 * registration is held back until a registered-state event arrives.
 */
package com.calmetra.wmc.capabilities;

import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.dortatra.wcl.BlackListDefinitions;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.CapabilityAPI;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.cb.IBaseCapabilitiesListener;
import com.calmetra.wmc.capabilities.cb.IGeneralCapabilitiesListener;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.config.ConfigurationSubscriber;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.control.IApplicationLanguageListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pt.vodafone.ephoneonenet.R;

/**
 * Acts both as the listener for pushed capability events and as the default callback for direct
 * retrievals. onCapabilities and onCapabilitiesList forward to the event handlers, so a direct
 * answer received with this as callback updates the cache and notifies listeners exactly like a
 * pushed event.
 */
public class CapabilitiesManagerImpl implements ICapabilitiesManager,

		CapabilityAPI.EventCapabilitiesUpdatedCallback,
		CapabilityAPI.EventCapabilitiesListUpdatedCallback,
		CapabilityAPI.CapabilitiesCallback,
		CapabilityAPI.CapabilitiesListCallback,
		SessionAPI.EventRegistrationCallback,
		ConfigurationSubscriber,
        IApplicationLanguageListener {

	private static final String TAG = "CapabilitiesManager";

	/**
	 * Guards init so the event subscriptions happen once, even though init runs from the
	 * constructor and again on every configurationUpdated call.
	 */
	private boolean mEventsSubscribed;

	/**
	 * Set when refreshPoolingList is called while the session is not registered. Cleared by
	 * doRefreshPoolingList and checked in onEventRegistration, so at most one deferred refresh is
	 * pending at a time.
	 */
	private boolean mHasPendingRefreshPoolingList;

	/**
	 * MIME types declared by ContactsDataKind elements in the contacts XML; isServiceEnabled tests
	 * membership in this set when the services are configured.
	 */
	private Set<String> mMimeTypesAvailable;

	/**
	 * Every write path stores under PhoneNumberUtils.toInternationalFormat of the number, so
	 * lookups only hit when the key is in that same format.
	 */
	private Map<String, Capabilities> mCapabilitiesCache;

	/**
	 * A plain HashSet, so each access in this class is wrapped in synchronized on the set itself;
	 * add and remove also ignore duplicates by equals.
	 */
	private Set<IGeneralCapabilitiesListener> mGeneralCapsListeners;

	/**
	 * Keyed by international-format number. Each value is a CopyOnWriteArrayList, so
	 * notifySpecificListeners can iterate while another thread adds or removes a listener.
	 */
	private Map<String, List<ISpecificCapabilitiesListener>> mSpecificCapsListeners;

	/**
	 * Keyed by listener class name, not by instance. False means a listener of that class
	 * unsubscribed; true means a capability update arrived after that.
	 */
	private Map<String, Boolean> mPausedListeners;

	/**
	 * Order matters here: the MIME set must be filled before setServices, because isServiceEnabled
	 * reads it while each service's MIME info is set.
	 */
	protected CapabilitiesManagerImpl() {
		mEventsSubscribed = false;
		mHasPendingRefreshPoolingList = false;
		mMimeTypesAvailable = new HashSet<>();
		mCapabilitiesCache = new ConcurrentHashMap<>();
		mGeneralCapsListeners = new HashSet<>();
		mSpecificCapsListeners = new ConcurrentHashMap<>();
		mPausedListeners = new ConcurrentHashMap<>();
		// Parse the MIME types from contacts xml into a set
		mMimeTypesAvailable = parseMimeTypesAvailable();

		// Mutates the shared CapabilityService constants, so every user of those constants sees
		// the values chosen here once this manager is built.
		setServices();
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
				"Subscribe for config changed events");
		// After this subscription, configurationUpdated calls init. The same init call below
		// performs the subscriptions right away if they have not happened yet.
		ConfigurationCache.INSTANCE.subscribeConfiguration(this);

		init();
	}

	/**
	 * Subscribes to pushed single and list capability updates, session registration events and
	 * application language changes. The flag makes repeated calls do nothing.
	 */
	private void init() {
		if (!mEventsSubscribed) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
					"init: Subscribe for capability events");
			CapabilityAPI.subscribeCapabilitiesUpdatedEvent(this);
			CapabilityAPI.subscribeCapabilitiesListUpdatedEvent(this);

			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
					"init: Subscribe for registration events");
			ControlManager.getInstance().subscribeSessionEvents(this);

			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
					"init: Subscribe for application language changes");
			ControlManager.getInstance().subscribeApplicationLanguageChanges(this);

			// Set only after all four subscriptions have been made.
			mEventsSubscribed = true;
		}
	}

	/**
	 * Set up the available services
	 */
	private void setServices() {

		// Each call configures one CapabilityService constant. Texts and icons are applied last,
		// once every service has its base setup.
		setJoynOfflineService();

		setRcseEnabledService();

		setImService();

		setIpVoiceCallService();

		setIpVideoCallService();

		setImageShareService();

		setVideoShareService();

		setFileTransferService();

		setGeolocationPushService();

		setShareService();

		setCallService();

		setVoipBreakoutService();

		setGroupChatService();

		setSmsBroadcastService();

		setContactProfileService();

		setCsCallService();

		setSmsService();

		setEmailService();

		setServiceTexts();

		setServiceIcons();
	}

	/**
	 * Initialize the JoynOffline service
	 */
	private void setJoynOfflineService() {
		// Offline marker: no blacklist tags, a phone-number action source, neither native nor
		// virtual, and no entry types or MIME info.
		CapabilityService.JOYN_OFFLINE
				.setFeatureNames("JOYNOFFLINE")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS)
				.setActionSource(CapabilitiesValues.CapabilityServiceSource.PHONE_NUMBER)
				.setNative(false)
				.setVirtual(false);
	}

	/**
	 * Initialize the RcseEnabled service
	 */
	private void setRcseEnabledService() {
		CapabilityService.RCSE_ENABLED
				.setFeatureNames("RCSEENABLED")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS)
				.setActionSource(CapabilitiesValues.CapabilityServiceSource.PHONE_NUMBER)
				.setNative(false)
				.setVirtual(false);
	}

	/**
	 * Initialize the IM service
	 */
	private void setImService() {
		// Chat is blacklisted by the incoming and outgoing chat tags and maps to chat entries.
		CapabilityService.IM
				.setFeatureNames("OMASIMPLEIM")
                .setBlacklistTags(BlackListDefinitions.BlackListTags.BlacklistTagChatIncoming,
                        BlackListDefinitions.BlackListTags.BlacklistTagChatOutgoing)
				.setActionSource(CapabilitiesValues.CapabilityServiceSource.PHONE_NUMBER)
				.setEntryTypes(Entry.ENTRY_CHAT)
				.setNative(false)
				.setVirtual(false);

		// Each MIME type is flagged enabled only if the contacts XML declared it. For example, if
		// the XML lists only the chat type, the online info is enabled and the offline info is
		// disabled.
		CapabilityService.IM
				.setMimeTypeInfoOnline(
						"vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.chat",
						isServiceEnabled("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.chat"))
				.setMimeTypeInfoOffline(
						"vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.nochat",
						isServiceEnabled("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.nochat"));
	}

	/**
	 * Initialize the IP Voice Call service
	 */
	private void setIpVoiceCallService() {
		CapabilityService.IP_VOICE_CALL
				.setFeatureNames("IPCALL")
                .setBlacklistTags(BlackListDefinitions.BlackListTags.BlackListTagVoIPCallIncoming,
                        BlackListDefinitions.BlackListTags.BlackListTagVoIPCallOutgoing)
				.setActionSource(CapabilitiesValues.CapabilityServiceSource.PHONE_NUMBER)
				.setEntryTypes(Entry.ENTRY_CALL)
				.setNative(false)
				.setVirtual(false);

		CapabilityService.IP_VOICE_CALL
				.setMimeTypeInfoOnline(
						"vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.ipvoicecall",
						isServiceEnabled("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.ipvoicecall"))
				.setMimeTypeInfoOffline(
						"vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.noipvoicecall",
						isServiceEnabled("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.noipvoicecall"));
	}

	/**
	 * Initialize the IP Video Call service
	 */
	private void setIpVideoCallService() {
		CapabilityService.IP_VIDEO_CALL
				.setFeatureNames("VIDEO")
                .setBlacklistTags(BlackListDefinitions.BlackListTags.BlackListTagVideoCallIncoming,
                        BlackListDefinitions.BlackListTags.BlackListTagVideoCallOutgoing)
				.setActionSource(CapabilitiesValues.CapabilityServiceSource.PHONE_NUMBER)
				.setEntryTypes(Entry.ENTRY_CALL)
				.setNative(false)
				.setVirtual(false);

		CapabilityService.IP_VIDEO_CALL
				.setMimeTypeInfoOnline(
						"vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.ipvideocall",
						isServiceEnabled("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.ipvideocall"))
				.setMimeTypeInfoOffline(
						"vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.noipvideocall",
						isServiceEnabled("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.noipvideocall"));
	}

	/**
	 * Initialize the File Transfer service
	 */
	private void setFileTransferService() {
		// Two feature names map to this single service.
		CapabilityService.FILE_TRANSFER
				.setFeatureNames("OMASIMPLEIM-FT", "OMASIMPLEIM-FT-HTTP")
                .setBlacklistTags(BlackListDefinitions.BlackListTags.BlacklistTagFileTransferIncoming,
                        BlackListDefinitions.BlackListTags.BlacklistTagFileTransferOutgoing)
				.setActionSource(CapabilitiesValues.CapabilityServiceSource.PHONE_NUMBER)
				.setEntryTypes(Entry.ENTRY_FILE_TRANSFER)
				.setNative(false)
				.setVirtual(false);

		CapabilityService.FILE_TRANSFER
				.setMimeTypeInfoOnline(
						"vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.filetransfer",
						isServiceEnabled("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.filetransfer"))
				.setMimeTypeInfoOffline(
						"vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.nofiletransfer",
						isServiceEnabled("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.nofiletransfer"));
	}

	/**
	 * Initialize the Geolocation Push service
	 */
	private void setGeolocationPushService() {
		// The location service reuses the file-transfer blacklist tags and maps to location
		// entries.
		CapabilityService.GEOLOCATION_PUSH
				.setFeatureNames("GEOPUSH")
                .setBlacklistTags(BlackListDefinitions.BlackListTags.BlacklistTagFileTransferIncoming,
                        BlackListDefinitions.BlackListTags.BlacklistTagFileTransferOutgoing)
				.setActionSource(CapabilitiesValues.CapabilityServiceSource.PHONE_NUMBER)
				.setEntryTypes(Entry.ENTRY_LOCATION)
				.setNative(false)
				.setVirtual(false);

		CapabilityService.GEOLOCATION_PUSH
				.setMimeTypeInfoOnline(
						"vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.geopush",
						isServiceEnabled("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.geopush"))
				.setMimeTypeInfoOffline(
						"vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.nogeopush",
						isServiceEnabled("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.nogeopush"));
	}

	/**
	 * Initialize the ImageShare service
	 */
	private void setImageShareService() {
		CapabilityService.IMAGE_SHARE
				.setFeatureNames("GSMAIMAGESHARE")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS)
				.setActionSource(CapabilitiesValues.CapabilityServiceSource.PHONE_NUMBER)
				.setEntryTypes(Entry.ENTRY_IMAGE_SHARE)
				.setNative(false)
				.setVirtual(false);
	}

	/**
	 * Initialize the VideoShare service
	 */
	private void setVideoShareService() {
		CapabilityService.VIDEO_SHARE
				.setFeatureNames("GSMAVIDEOSHARE")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS)
				.setActionSource(CapabilitiesValues.CapabilityServiceSource.PHONE_NUMBER)
				.setEntryTypes(Entry.ENTRY_VIDEO_SHARE)
				.setNative(false)
				.setVirtual(false);
	}

	/**
	 * Initialize the Share service
	 */
	private void setShareService() {
		// Virtual service with the file-transfer entry type and no MIME info.
		CapabilityService.SHARE
				.setFeatureNames("SHARE")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS)
				.setActionSource(CapabilitiesValues.CapabilityServiceSource.PHONE_NUMBER)
				.setEntryTypes(Entry.ENTRY_FILE_TRANSFER)
				.setNative(false)
				.setVirtual(true);
	}

	/**
	 * Initialize the Call service
	 */
	private void setCallService() {
		// Virtual service that has only an online MIME type; no offline type is set.
		CapabilityService.CALL
				.setFeatureNames("CALL")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS)
				.setActionSource(CapabilitiesValues.CapabilityServiceSource.PHONE_NUMBER)
				.setNative(false)
				.setVirtual(true);

		CapabilityService.CALL
				.setMimeTypeInfoOnline(
						"vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.call",
						isServiceEnabled("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.call"));
	}

	/**
	 * Initialize the VoIP Breakout service
	 */
	private void setVoipBreakoutService() {
		// Virtual service mapped to call entries, with no MIME info.
		CapabilityService.IP_VOICE_CALL_BREAKOUT
				.setFeatureNames("IPVOICECALLBREAKOUT")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS)
				.setActionSource(CapabilitiesValues.CapabilityServiceSource.PHONE_NUMBER)
				.setEntryTypes(Entry.ENTRY_CALL)
				.setNative(false)
				.setVirtual(true);
	}

	/**
	 * Initialize the Group chat service
	 */
	private void setGroupChatService() {
		CapabilityService.GROUP_CHAT
				.setFeatureNames("GROUPCHAT")
                .setBlacklistTags(
						BlackListDefinitions.BlackListTags.BlacklistTagChatIncoming,
						BlackListDefinitions.BlackListTags.BlacklistTagChatOutgoing)
				.setActionSource(CapabilitiesValues.CapabilityServiceSource.PHONE_NUMBER)
				.setEntryTypes(Entry.ENTRY_GROUP_CHAT)
				.setNative(false)
				.setVirtual(true);
	}

	/**
	 * Initialize the Broadcast SMS service
	 */
	private void setSmsBroadcastService() {
		CapabilityService.SMS_BROADCAST
				.setFeatureNames("SMSBROADCAST")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS)
				.setActionSource(CapabilitiesValues.CapabilityServiceSource.PHONE_NUMBER)
				.setNative(false)
				.setVirtual(true);
	}

	/**
	 * Initialize the Contact Profile service
	 */
	private void setContactProfileService() {
		// The only service here whose action source is the contact rather than a phone number.
		CapabilityService.CONTACT_PROFILE
				.setFeatureNames("CONTACT_PROFILE")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS)
				.setActionSource(CapabilitiesValues.CapabilityServiceSource.CONTACT)
				.setNative(false)
				.setVirtual(true);

		CapabilityService.CONTACT_PROFILE
				.setMimeTypeInfoOnline(
						"vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.profile",
						isServiceEnabled("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.profile"));
	}

	/**
	 * Initialize the CS Call service
	 */
	private void setCsCallService() {
		// CS call, SMS and email are the native services. They get no action source, entry types
		// or MIME info here.
		CapabilityService.CS_CALL
				.setFeatureNames("CSCALL")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS)
				.setNative(true)
				.setVirtual(false);
	}

	/**
	 * Initialize the SMS service
	 */
	private void setSmsService() {
		CapabilityService.SMS
				.setFeatureNames("SMS")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS)
				.setNative(true)
				.setVirtual(false);
	}

	/**
	 * Initialize the eMail service
	 */
	private void setEmailService() {
		CapabilityService.EMAIL
				.setFeatureNames("EMAIL")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS)
				.setNative(true)
				.setVirtual(false);
	}

	/**
	 * Null or empty MIME types never count as enabled; otherwise the answer is exact membership in
	 * the set parsed from the contacts XML.
	 */
	private boolean isServiceEnabled(String mimeType) {
		return !TextUtils.isEmpty(mimeType) && mMimeTypesAvailable.contains(mimeType);
	}

	/**
	 * Set specifics texts for each service
	 */
	@Override
	public void setServiceTexts() {

		// For each service, a network description from the configuration wins. Only when it is
		// missing are the resource strings applied, as an (enabled, disabled) pair or a single
		// value. IM falls back to the SMS summary and details strings for both states.
		if (!setNetworkText(CapabilityService.IM)) {
			CapabilityService.IM.setSummaryTexts(R.string.feature_sms_summary, R.string.feature_sms_summary);
			CapabilityService.IM.setDetailsTexts(R.string.feature_sms_details, R.string.feature_sms_details);
		}

		if (!setNetworkText(CapabilityService.IP_VOICE_CALL)) {
			CapabilityService.IP_VOICE_CALL
					.setSummaryTexts(R.string.feature_ipvoicecall_summary, R.string.feature_noipvoicecall_summary);
			CapabilityService.IP_VOICE_CALL
					.setDetailsTexts(R.string.feature_ipvoicecall_details, R.string.feature_noipvoicecall_details);
		}


		if (!setNetworkText(CapabilityService.IP_VIDEO_CALL)) {
			CapabilityService.IP_VIDEO_CALL.setSummaryTexts(R.string.feature_ipvideocall_summary,
					R.string.feature_noipvideocall_summary);
			CapabilityService.IP_VIDEO_CALL.setDetailsTexts(R.string.feature_ipvideocall_details,
					R.string.feature_noipvideocall_details);
		}

		if (!setNetworkText(CapabilityService.FILE_TRANSFER)) {
			CapabilityService.FILE_TRANSFER.setSummaryTexts(R.string.feature_filetransfer_summary,
					R.string.feature_nofiletransfer_summary);
			CapabilityService.FILE_TRANSFER.setDetailsTexts(R.string.feature_filetransfer_details,
					R.string.feature_nofiletransfer_details);
		}

		if (!setNetworkText(CapabilityService.GEOLOCATION_PUSH)) {
			CapabilityService.GEOLOCATION_PUSH.setSummaryTexts(R.string.feature_locationshare_summary,
					R.string.feature_nolocationshare_summary);
			CapabilityService.GEOLOCATION_PUSH.setDetailsTexts(R.string.feature_locationshare_details,
					R.string.feature_nolocationshare_details);
		}

		if (!setNetworkText(CapabilityService.IMAGE_SHARE)) {
			CapabilityService.IMAGE_SHARE.setSummaryTexts(R.string.feature_imageshare_summary,
					R.string.feature_noimageshare_summary);
			CapabilityService.IMAGE_SHARE.setDetailsTexts(R.string.feature_imageshare_details,
					R.string.feature_noimageshare_details);
		}

		if (!setNetworkText(CapabilityService.VIDEO_SHARE)) {
			CapabilityService.VIDEO_SHARE.setSummaryTexts(R.string.feature_videoshare_summary,
					R.string.feature_novideoshare_summary);
			CapabilityService.VIDEO_SHARE.setDetailsTexts(R.string.feature_videoshare_details,
					R.string.feature_novideoshare_details);
		}

		if (!setNetworkText(CapabilityService.SHARE)) {
			CapabilityService.SHARE.setSummaryTexts(R.string.feature_share_summary, R.string.feature_noshare_summary);
			CapabilityService.SHARE.setDetailsTexts(R.string.feature_share_details, R.string.feature_noshare_details);
		}

		// Single-argument overloads are used for services that show the same text in every state;
		// SHARE_VCARD gets texts here but no other setup in this class.
		if (!setNetworkText(CapabilityService.SHARE_VCARD)) {
			CapabilityService.SHARE_VCARD.setSummaryTexts(R.string.feature_sharevcard_summary);
			CapabilityService.SHARE_VCARD.setDetailsTexts(R.string.feature_sharevcard_details);
		}

		// CALL and CS_CALL fall back to the same cscall strings.
		if (!setNetworkText(CapabilityService.CALL)) {
			CapabilityService.CALL.setSummaryTexts(R.string.feature_cscall_summary);
			CapabilityService.CALL.setDetailsTexts(R.string.feature_cscall_details);
		}


		if (!setNetworkText(CapabilityService.CONTACT_PROFILE)) {
			CapabilityService.CONTACT_PROFILE.setSummaryTexts(R.string.feature_profile_summary);
			CapabilityService.CONTACT_PROFILE.setDetailsTexts(R.string.feature_profile_details);
		}


		if (!setNetworkText(CapabilityService.CS_CALL)) {
			CapabilityService.CS_CALL.setSummaryTexts(R.string.feature_cscall_summary);
			CapabilityService.CS_CALL.setDetailsTexts(R.string.feature_cscall_details);
		}


		if (!setNetworkText(CapabilityService.SMS)) {
			CapabilityService.SMS.setSummaryTexts(R.string.feature_sms_summary);
			CapabilityService.SMS.setDetailsTexts(R.string.feature_sms_details);
		}

		if (!setNetworkText(CapabilityService.EMAIL)) {
			CapabilityService.EMAIL.setSummaryTexts(R.string.feature_email_summary);
			CapabilityService.EMAIL.setDetailsTexts(R.string.feature_email_details);
		}
	}

	/**
	 * Set the network text for a specific service
	 *
	 * @param service The specific service
	 * @return True if configuration contains network text
	 */
	private boolean setNetworkText(CapabilityService service) {

		// Null or empty descriptions both count as absent and make the caller use its resource
		// strings.
		String networkText = ConfigurationCache.INSTANCE.getNetworkDescription(service);
		boolean hasNetworkText = false;
		if (!TextUtils.isEmpty(networkText)) {
			// A configured description replaces both the enabled and disabled texts, so the
			// service shows the same wording in either state.
			service.setSummaryTexts(networkText, networkText);
			service.setDetailsTexts(networkText, networkText);
			hasNetworkText = true;
		}

		return hasNetworkText;
	}

	/**
	 * Set specifics icons for each service
	 */
	@Override
	public void setServiceIcons() {
		// Each icon is a theme attribute resolved to a resource id through getResId, so the result
		// depends on the theme active at the time. Most services get enabled and disabled icons
		// plus a selector.
		CapabilityService.IM.setIcons(
				getResId(R.attr.capabilityIconOmaSimpleImEnabled),
				getResId(R.attr.capabilityIconOmaSimpleImDisabled));
		CapabilityService.IM.setSelectorIcon(getResId(R.attr.capabilityIconOmaSimpleImSelector));

		CapabilityService.IP_VOICE_CALL.setIcons(
				getResId(R.attr.capabilityIconIpVoiceCallEnabled),
				getResId(R.attr.capabilityIconIpVoiceCallDisabled));
		CapabilityService.IP_VOICE_CALL.setSelectorIcon(getResId(R.attr.capabilityIconIpVoiceCallSelector));

		CapabilityService.IP_VIDEO_CALL.setIcons(
				getResId(R.attr.capabilityIconIpVideoCallEnabled),
				getResId(R.attr.capabilityIconIpVideoCallDisabled));
		CapabilityService.IP_VIDEO_CALL.setSelectorIcon(getResId(R.attr.capabilityIconIpVideoCallSelector));

		CapabilityService.FILE_TRANSFER.setIcons(
				getResId(R.attr.capabilityIconFileTransferEnabled),
				getResId(R.attr.capabilityIconFileTransferDisabled));
		CapabilityService.FILE_TRANSFER.setSelectorIcon(getResId(R.attr.capabilityIconFileTransferSelector));

		CapabilityService.GEOLOCATION_PUSH.setIcons(
				getResId(R.attr.capabilityIconLocationShareEnabled),
				getResId(R.attr.capabilityIconLocationShareDisabled));
		CapabilityService.GEOLOCATION_PUSH.setSelectorIcon(getResId(R.attr.capabilityIconLocationShareSelector));

		CapabilityService.IMAGE_SHARE.setIcons(
				getResId(R.attr.capabilityIconImageShareEnabled),
				getResId(R.attr.capabilityIconImageShareDisabled));
		CapabilityService.IMAGE_SHARE.setSelectorIcon(getResId(R.attr.capabilityIconImageShareSelector));

		CapabilityService.VIDEO_SHARE.setIcons(
				getResId(R.attr.capabilityIconVideoShareEnabled),
				getResId(R.attr.capabilityIconVideoShareDisabled));
		CapabilityService.VIDEO_SHARE.setSelectorIcon(getResId(R.attr.capabilityIconVideoShareSelector));

		CapabilityService.SHARE.setIcons(
				getResId(R.attr.capabilityIconShareEnabled),
				getResId(R.attr.capabilityIconShareDisabled));
		CapabilityService.SHARE.setSelectorIcon(getResId(R.attr.capabilityIconShareSelector));

		// Breakout uses its own icon for the enabled state and the selector, and the video-call
		// disabled icon for the disabled state.
		CapabilityService.IP_VOICE_CALL_BREAKOUT.setIcons(
				getResId(R.attr.capabilityIconIpVoiceCallBreakout),
				getResId(R.attr.capabilityIconIpVideoCallDisabled));
		CapabilityService.IP_VOICE_CALL_BREAKOUT.setSelectorIcon(getResId(R.attr.capabilityIconIpVoiceCallBreakout));

		// CS call, SMS and email get enabled and disabled icons only, with no selector icon.
		CapabilityService.CS_CALL.setIcons(
				getResId(R.attr.capabilityIconCsCallEnabled),
				getResId(R.attr.capabilityIconCsCallDisabled));

		CapabilityService.SMS.setIcons(
				getResId(R.attr.capabilityIconSmsEnabled),
				getResId(R.attr.capabilityIconSmsDisabled));

		CapabilityService.EMAIL.setIcons(
				getResId(R.attr.capabilityIconEmailEnabled),
				getResId(R.attr.capabilityIconEmailDisabled));
	}

	/**
	 * Retrieve the identifier associated with a resource attribute
	 *
	 * @param resId The attribute identifier
	 * @return Identifier of the resource
	 */
	private int getResId(int resId) {
		// Delegates the attribute-to-resource lookup to AbstractFragActivity.getAttributeId.
		return AbstractFragActivity.getAttributeId(resId);
	}

	/**
	 * Parse contacts XML
	 *
	 * @return The {@code Set<>} with the MIME types available
	 */
	private Set<String> parseMimeTypesAvailable() {

		// Walks every pull-parser event of the contacts XML. Only ContactsDataKind start tags
		// contribute, each adding its mimeType attribute to the set.
		Set<String> mimeTypesAvailable = new HashSet<>();

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Reading contacts.xml...");

		XmlResourceParser parser = null;
		try {
			// Loads the compiled XML resource through the application context, so the context must
			// already exist when the manager is built.
			parser = WmcApplication.getContext().getResources().getXml(R.xml.contacts);

			// Move forward to the first entry
			parser.next();
			// Start the parsing process
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				String element = "";
				switch (eventType) {
					case XmlPullParser.START_TAG:
						element = parser.getName();
						if ("ContactsDataKind".equals(element)) {
							// The attribute is read in the Android resource namespace, so an
							// un-namespaced mimeType attribute is not found.
							final String NS = "http://schemas.android.com/apk/res/android";
							String mimeType = parser.getAttributeValue(NS, "mimeType");
							// A missing attribute yields null. The set accepts it, but
							// isServiceEnabled never matches null because of its empty check.
							mimeTypesAvailable.add(mimeType);
						}
						break;
					case XmlPullParser.TEXT:
						break;
					case XmlPullParser.END_TAG:
						break;
				}
				eventType = parser.next();
			}

		} catch (IOException e) {
			// On a read or parse failure, the types collected before the error are still returned,
			// so services whose types were not reached stay disabled.
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Failed reading contacts.xml", e);
		} catch (XmlPullParserException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Failed parsing contacts.xml", e);
		} finally {
			if (parser != null) {
				// Closing in finally releases the resource parser on success and on both failure
				// paths.
				parser.close();
			}
		}

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "MIME types available: " + mimeTypesAvailable);

		return mimeTypesAvailable;
	}

	@Override
	public Capabilities retrieveCapabilities(final String number,
											 boolean fetchIfUnknown, final ISpecificCapabilitiesListener callback) {

		// Looks up the raw string with no format conversion. Because cache keys are
		// international-format, a number in local format misses and, with fetchIfUnknown, triggers
		// a new request. Returns null whenever nothing is cached; a fetched result arrives later
		// through a callback.
		Capabilities capabilities = null;

		if (mCapabilitiesCache.containsKey(number)) {

			capabilities = mCapabilitiesCache.get(number);

		} else if (fetchIfUnknown) {

			// Invalid numbers are only logged, so the call returns null and no request is made.
			if (PhoneNumberUtils.isValidNumber(number)) {
				// With no listener, this object receives the answer, and onCapabilities then
				// notifies all general and specific listeners and updates contacts. With a
				// listener, the wrapper caches the result and tells only that listener.
				CapabilityAPI.CapabilitiesCallback capabilitesCallback
						= callback == null ? this : getCapabilitiesCallback(callback);
				CapabilityAPI.retrieveCapabilities(capabilitesCallback, new URI(number));
			} else {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Invalid phone number: " + number);
			}
		}

		return capabilities;
	}

	@Override
	public Capabilities retrieveCapabilities(final URI number,
											 boolean fetchIfUnknown, final ISpecificCapabilitiesListener callback) {

		Capabilities capabilities = null;
		// Converts the URI username to international format, so the key matches what the write
		// paths store.
		String key = PhoneNumberUtils.toInternationalFormat(number.getUsername());

		if (mCapabilitiesCache.containsKey(key)) {

			capabilities = mCapabilitiesCache.get(key);

		} else if (fetchIfUnknown) {

			CapabilityAPI.CapabilitiesCallback capabilitesCallback
					= callback == null ? this : getCapabilitiesCallback(callback);
			// Unlike the string overload, this one does no validity check before requesting.
			CapabilityAPI.retrieveCapabilities(capabilitesCallback, new URI(number));
		}

		return capabilities;
	}

	@Override
	public Capabilities retrieveCapabilities(final PhoneNumber number,
											 boolean fetchIfUnknown, final ISpecificCapabilitiesListener callback) {

		Capabilities capabilities = null;

		// Tries three forms of the number in order: raw value, normalized value and international
		// value. The first one that hits the cache wins. For example, a number cached only under
		// its international form misses the first two checks and is found on the third.
		if (mCapabilitiesCache.containsKey(number.getValue())) {

			capabilities = mCapabilitiesCache.get(number.getValue());

		} else if (mCapabilitiesCache.containsKey(number.getNormalizedValue())) {

			capabilities = mCapabilitiesCache.get(number.getNormalizedValue());

		} else if (mCapabilitiesCache.containsKey(number.getInternationalValue())) {

			capabilities = mCapabilitiesCache.get(number.getInternationalValue());

		} else try {
			// The catch covers both building the URI from the raw value and the request itself; an
			// IllegalArgumentException from either is logged and null is returned.
			if (fetchIfUnknown) {
				CapabilityAPI.CapabilitiesCallback capabilitesCallback
						= callback == null ? this : getCapabilitiesCallback(callback);
				CapabilityAPI.retrieveCapabilities(capabilitesCallback, new URI(number.getValue()));
			}
		} catch (final IllegalArgumentException ex) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Invalid phone number: " + number);
		}

		return capabilities;
	}

	/**
	 * The wrapper caches under the international-format number and notifies only the given
	 * listener. It skips general and specific subscribers, the contact manager and the
	 * paused-listener update done by the event handlers.
	 */
	private CapabilityAPI.CapabilitiesCallback getCapabilitiesCallback(
			final ISpecificCapabilitiesListener callback) {

		return new CapabilityAPI.CapabilitiesCallback() {

			@Override
			public void onCapabilities(com.dortatra.wcl.Capabilities apiCapabilities) {
				final Capabilities capabilities = new Capabilities(apiCapabilities);
				String number = PhoneNumberUtils.toInternationalFormat(capabilities.getNumber());
				mCapabilitiesCache.put(number, capabilities);

				if (callback != null) {
					callback.onCapabilitiesUpdate(capabilities);
				}
			}
		};
	}

	@Override
	public void refreshPoolingList() {
		// A refresh requested before registration is only flagged. onEventRegistration performs it
		// once the session reports the registered state.
		if (ControlManager.getInstance().getCurrentSessionState() != Session.SessionState.REG_STATE_REGISTERED) {
			mHasPendingRefreshPoolingList = true;
		} else {
			doRefreshPoolingList();
		}
	}

	/**
	 * The polling list is built only when the contact cache reports it is loaded. Each cached
	 * number that passes validation becomes a URI in the set handed to setPoolingList, and invalid
	 * numbers are skipped.
	 */
	private void doRefreshPoolingList() {
		// wait for the contact cache to be loaded
		ContactManager.getInstanceInternal().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
			@Override
			public void onCacheLoaded() {
				/*
				 * subscribe for capabilities updates for all numbers
				 * cached in Android's Contacts App
				 */
				final Set<String> cachedNumbers = ContactManager.getInstance().getCachedPhoneNumbers();
				Set<URI> pollingList = new HashSet<URI>();
				for (String number : cachedNumbers) {
					if (PhoneNumberUtils.isValidNumber(number)) {
						pollingList.add(new URI(number));
					}
				}
				CapabilityAPI.setPoolingList(pollingList);
			}
		});

		// Cleared as soon as the cache-loaded callback is registered, before the list itself is
		// sent.
		mHasPendingRefreshPoolingList = false;
	}

	/**
	 * The overloads default to no callback and force false and all end in the four-argument form.
	 */
	@Override
	public void fetchCapabilities(final URI number) {

		fetchCapabilities(number, false);
	}

	@Override
	public void fetchCapabilities(final URI number, boolean force) {

		fetchCapabilities(number, null, force);
	}

	@Override
	public void fetchCapabilities(final URI number, final ISpecificCapabilitiesListener callback) {

		fetchCapabilities(number, callback, false);
	}

	@Override
	public void fetchCapabilities(URI number, ISpecificCapabilitiesListener callback, boolean force) {

		// Without a callback no per-request handler is passed, so nothing here receives the result
		// directly. The reason is always CAPABILITIES_REASON_UNKNOWN.
		if (callback == null) {
			CapabilityAPI.fetchCapabilities(number, force,
					CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_UNKNOWN);
		} else {
			CapabilityAPI.CapabilitiesCallback apiCallback = getCapabilitiesCallback(callback);
			CapabilityAPI.fetchCapabilitiesWithCallback(apiCallback, number, force,
					CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_UNKNOWN);
		}
	}

	@Override
	public boolean subscribeGeneralCapabilitiesUpdatedEvent(
			final IGeneralCapabilitiesListener listener) {

		// Returns true only if a listener of the same class unsubscribed earlier and a capability
		// update arrived after that. For example, class A unsubscribes (A becomes false), an
		// update comes in (A becomes true), and A subscribes again, so true is returned. A class
		// that never unsubscribed gets false.
		synchronized (mGeneralCapsListeners) {
			mGeneralCapsListeners.add(listener);
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
					"Module subscribed. Modules listening for all capability updates: "
							+ mGeneralCapsListeners);
		}

		// Check if the events are already resumed for this listener
		return mPausedListeners.containsKey(listener.getClass().getName())
				&& mPausedListeners.get(listener.getClass().getName());
	}

	@Override
	public void unsubscribeGeneralCapabilitiesUpdatedEvent(
			final IGeneralCapabilitiesListener listener) {

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
				"Unsubscribing module for general capability updates: "
						+ listener.getClass().getName());

		synchronized (mGeneralCapsListeners) {
			// The paused marker is recorded only for a listener that was actually subscribed, so
			// unknown listeners leave the map unchanged.
			if (mGeneralCapsListeners.contains(listener)) {
				mPausedListeners.put(listener.getClass().getName(), false);
				mGeneralCapsListeners.remove(listener);
			}
		}
	}

	@Override
	public void subscribeSpecificCapabilitiesUpdatedEvent(final URI number,
														  final ISpecificCapabilitiesListener listener) {

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
				"Subscribing module for specific number capability updates: "
						+ listener.getClass().getName() + "; peer: " + number);

		// Keys must use the same international conversion as the cache writes, or
		// notifySpecificListeners will not find them.
		String internalizeNumber = PhoneNumberUtils.toInternationalFormat(number.getUsername());

		// The list is created lazily on the first subscription for a number. If the same listener
		// is already registered for that number, the call returns without adding it a second time.
		if (!mSpecificCapsListeners.containsKey(internalizeNumber)) {
			mSpecificCapsListeners.put(internalizeNumber, new CopyOnWriteArrayList<ISpecificCapabilitiesListener>());
		} else if (mSpecificCapsListeners.get(internalizeNumber).contains(
				listener)) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Module already subscribed");
			return;
		}
		mSpecificCapsListeners.get(internalizeNumber).add(listener);
	}

	@Override
	public void unsubscribeSpecificCapabilitiesUpdatedEvent(final URI number,
															final ISpecificCapabilitiesListener listener) {

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
				"Unsubscribing module for specific number capability updates: "
						+ listener.getClass().getName() + "; peer: "
						+ number);

		String internalizeNumber = PhoneNumberUtils.toInternationalFormat(number.getUsername());

		// After removing the listener, every empty list in the map is dropped, not only the one
		// for this number.
		if (mSpecificCapsListeners.containsKey(internalizeNumber)) {
			List<ISpecificCapabilitiesListener> list = mSpecificCapsListeners.get(internalizeNumber);
			if (list != null && list.contains(listener))
				list.remove(listener);
		}

		// Clean listeners for which there are no numbers being listened.
		cleanSpecificCapabilitiesListeners();
	}

	@Override
	public void unsubscribeAllCapabilitiesUpdatedEvent(final IBaseCapabilitiesListener module) {

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
				"Unsubscribing module for any capability updates: "
						+ module.getClass().getName());

		// Remove module from general
		synchronized (mGeneralCapsListeners) {
			// Removes the module from the general set and from every per-number list, comparing by
			// equals. Only a module found in the general set gets a paused marker.
			if (mGeneralCapsListeners.contains(module)) {
				mPausedListeners.put(module.getClass().getName(), false);
				mGeneralCapsListeners.remove(module);
			}
		}

		// Remove module from specific
		synchronized (mSpecificCapsListeners) {
			for (List<ISpecificCapabilitiesListener> list : mSpecificCapsListeners.values()) {
				if (list != null) {
					list.remove(module);
				}
			}
		}

		// Clean listeners for which there are no numbers being listened.
		cleanSpecificCapabilitiesListeners();
	}

	/**
	 * Cleans the map of single capabilities listeners, removes
	 * the key of a given number when there are no more listeners.
	 */
	private void cleanSpecificCapabilitiesListeners() {
		// Removing through the values-view iterator of the concurrent map deletes the whole entry
		// for that number.
		Iterator<List<ISpecificCapabilitiesListener>> iterator = mSpecificCapsListeners.values().iterator();
		while (iterator.hasNext()) {
			List<ISpecificCapabilitiesListener> list = iterator.next();
			if (list != null && list.isEmpty()) {
				iterator.remove();
			}
		}
	}

	@Override
	public void onEventCapabilitiesListUpdated(List<com.dortatra.wcl.Capabilities> apiCapabilitiesList) {

		// Marks paused modules as resumed first. Each entry is then cached, sent to its specific
		// listeners and saved through the contact manager. Afterwards each general listener gets
		// one batched call with all the entries, which is an empty list if the input was empty.
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
				"onEventCapabilitiesUpdated: Received capabilities for "
						+ apiCapabilitiesList.size() + " numbers");

		enablePausedModulesStatus();

		Capabilities capabilities;
		List<Capabilities> capabilitiesList = new ArrayList<Capabilities>();

		for (com.dortatra.wcl.Capabilities apiCapabilities : apiCapabilitiesList) {
			capabilities = new Capabilities(apiCapabilities);
			// Converting the number the same way as at subscription time is what lets
			// notifySpecificListeners find the matching list.
			String number = PhoneNumberUtils.toInternationalFormat(capabilities.getNumber());
			mCapabilitiesCache.put(number, capabilities);
			// Update the single capability listeners.
			notifySpecificListeners(number, capabilities);
			// Update the capabilities for multiple notification
			capabilitiesList.add(capabilities);

			/*
			 * update contact manager's internal cache of contacts and save
			 * the capabilities in native contacts
			 */
			ContactManager.getInstance().updateCapabilities(capabilities);
		}

		// Send event
		synchronized (mGeneralCapsListeners) {
			for (IGeneralCapabilitiesListener listener : mGeneralCapsListeners) {
				listener.onCapabilitiesListUpdate(capabilitiesList);
			}
		}
	}

	@Override
	public void onEventCapabilitiesUpdated(com.dortatra.wcl.Capabilities apiCapabilities) {
		// Unlike the list handler, general listeners are notified before the specific ones here,
		// and each gets a single-item call.
		Capabilities capabilities = new Capabilities(apiCapabilities);

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
				"onEventCapabilitiesUpdated: Received capabilities for number "
						+ capabilities.getNumber());

		enablePausedModulesStatus();
		String number = PhoneNumberUtils.toInternationalFormat(capabilities.getNumber());
		mCapabilitiesCache.put(number, capabilities);

		// Send event
		synchronized (mGeneralCapsListeners) {
			for (IGeneralCapabilitiesListener listener : mGeneralCapsListeners) {
				listener.onCapabilitiesUpdate(capabilities);
			}
		}
		// Notify single capability listeners.
		notifySpecificListeners(number, capabilities);

		/*
		 * update contact manager's internal cache of contacts and save
		 * the capabilities in native contacts
		 */
		ContactManager.getInstance().updateCapabilities(capabilities);
	}

	/**
	 * Notify the specific listeners listening to a certain number.
	 *
	 * @param number       The number that is being updated
	 * @param capabilities The updated {@link Capabilities}
	 */
	private void notifySpecificListeners(String number, Capabilities capabilities) {
		// Only an exact international-format key match is notified; a number with no subscribers
		// is skipped.
		List<ISpecificCapabilitiesListener> listeners = mSpecificCapsListeners.get(number);
		if (listeners != null) {
			for (ISpecificCapabilitiesListener listener : listeners) {
				listener.onCapabilitiesUpdate(capabilities);
			}
		}
	}

	/**
	 * Resume the events of the modules.
	 */
	private void enablePausedModulesStatus() {
		// Any capability update flips every recorded class name to true. Names enter this map only
		// through unsubscribe calls.
		for (String key : mPausedListeners.keySet()) {
			mPausedListeners.put(key, true);
		}
	}

	/**
	 * Direct-retrieval answers received with this object as callback take the same path as pushed
	 * list events.
	 */
	@Override
	public void onCapabilitiesList(List<com.dortatra.wcl.Capabilities> apiCapabilitiesList) {
		onEventCapabilitiesListUpdated(apiCapabilitiesList);
	}

	@Override
	public void onCapabilities(com.dortatra.wcl.Capabilities capabilities) {
		onEventCapabilitiesUpdated(capabilities);
	}

	@Override
	public void onEventRegistration(Session.SessionState state, Session.SessionRegistrationError ignore, int ignore2) {
		// Registration events are ignored unless a refresh was deferred while the session was
		// unregistered.
		if (state == Session.SessionState.REG_STATE_REGISTERED
				&& mHasPendingRefreshPoolingList) {
			doRefreshPoolingList();
		}
	}

	@Override
	public void configurationUpdated() {

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
				"configurationUpdated: Config received. Capabilities Manager will be initiated");

		// After the first call, init does nothing. Services, texts and icons are not reconfigured
		// by a configuration change here.
		init();
	}

	@Override
	public void onApplicationLanguageChanged() {

		// Rerunning setServiceTexts rereads the configured network descriptions and reapplies the
		// fallback resource strings to every service.
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onApplicationLanguageChanged");

		// As soon as the application language changes, update services descriptive texts
		setServiceTexts();
	}
}
