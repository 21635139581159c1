package com.dortatra.wcl.standin;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallEntry;
import com.dortatra.wcl.Capabilities;
import com.dortatra.wcl.ChatAPI;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.Feature;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.MediaType;
import android.webkit.MimeTypeMap;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.UserAgentDefines;
import com.dortatra.wcl.ServiceProvider;
import com.dortatra.wcl.UserInputInterface;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the operator's network behind libcomlib (which can't be had): one in-memory
 * network that the shadows of the com.dortatra.wcl natives answer from. Events go to the callback
 * objects the facades handed to their jniSubscribe* natives, posted to the main looper as if from
 * native threads. The public static methods let the start and the tests deliver what the network
 * would.
 */
public class Network {

    public static final String DOMAIN = "example.net";
    public static final String COUNTRY_CODE = "351";

    /** Delays of what the far end does. */
    static final long RING_AFTER_MS = 1000;
    static final long ANSWER_AFTER_MS = 3000;
    static final long DELIVER_AFTER_MS = 1000;

    // ------------------------------------------------------------------
    // Subscriptions: what native keeps of each jniSubscribe* call
    // ------------------------------------------------------------------

    /** One kind of event: callback and filter per handle. */
    static class Subs<T> {
        final Map<Long, Object[]> byHandle = new LinkedHashMap<Long, Object[]>();

        long add(T callback, Object filter) {
            long h = ++nextHandle;
            byHandle.put(h, new Object[]{callback, filter});
            return h;
        }

        void remove(long handle) {
            byHandle.remove(handle);
        }

        /** Callbacks with no filter, and those whose filter the test accepts. */
        @SuppressWarnings("unchecked")
        List<T> matching(Filter test) {
            List<T> out = new ArrayList<T>();
            for (Object[] e : new ArrayList<Object[]>(byHandle.values())) {
                if (test == null || e[1] == null || test.accepts(e[1])) out.add((T) e[0]);
            }
            return out;
        }

        List<T> all() { return matching(null); }
    }

    interface Filter { boolean accepts(Object filter); }

    static Filter uriFilter(final URI uri) {
        return new Filter() {
            public boolean accepts(Object f) { return uri != null && sameUri((URI) f, uri); }
        };
    }

    static long nextHandle;

    static Subs<Object> serviceState, registration, configChanged, utilsConfig;
    static Subs<CallAPI.CallStateEventCallback> callState, callStateByUri, callStateByTech;
    static Subs<CallAPI.IncomingCallCallback> incomingCall;
    static Subs<ChatAPI.EventMessageAddedCallback> messageAdded, messageAddedByUri;
    static Subs<ChatAPI.EventMessageUpdatedCallback> messageUpdated, messageUpdatedByUri;
    static Subs<ChatAPI.EventUserIsTypingCallback> userTyping, userTypingByUri;
    static Subs<GroupChatAPI.EventGroupChatUpdatedCallback> groupUpdated, groupUpdatedByUri;
    static Subs<GroupChatAPI.EventGroupChatMessageUpdatedCallback> groupMessage, groupMessageByUri;
    static Subs<GroupChatAPI.EventGroupChatParticipantUpdatedCallback> groupParticipant, groupParticipantByUri;
    static Subs<GroupChatAPI.EventGroupChatDeletedCallback> groupDeleted, groupDeletedByUri;
    static Subs<FileTransferAPI.EventFileTransferStateChangedCallback> ftState, ftStateByUri;
    static Subs<FileTransferAPI.EventFileTransferProgressCallback> ftProgress, ftProgressById;
    static Subs<FileTransferAPI.EventFileTransferIncomingCallback> ftIncoming, ftIncomingByUri;
    static Subs<Object> capsUpdated, capsListUpdated, pollingProgress;
    static Subs<GeolocationAPI.EventLocationStateChangedCallback> locState, locStateByUri;
    static Subs<GeolocationAPI.EventIncomingLocationCallback> locIncoming, locIncomingByUri;
    static Subs<Object> nabAdded, nabUpdated, nabRemoved;
    static Subs<HistoryAPI.EventUnreadCountChangedCallback> unreadChanged;
    static Subs<HistoryAPI.EventURIUnreadCountChangedCallback> uriUnreadChanged;
    static Subs<Object> confUpdated, confUpdatedByUri, confParticipant, confParticipantByUri;
    static Subs<Object> other;

    // ------------------------------------------------------------------
    // The network's state
    // ------------------------------------------------------------------

    static int nextId;
    static long nextHistoryOrder;
    static com.dortatra.wcl.ServiceManagerData.State serviceStateValue;
    static Session.SessionState sessionState;
    static Session.SessionRegistrationError registrationError;
    /** The phone as PlatformService's receivers report it (IP network type and whether it is up, SIM card state),
     *  whether they are registered, and whether the network's loss took the session out of REGISTERED. */
    static int ipNetworkType, simCardState;
    static boolean ipNetworkUp, platformReceivers, registrationLost;
    static final Map<String, String> config = new HashMap<String, String>();
    /** Active calls by id: {URI peer, CallType type, Call.State state, Boolean incoming, Date start, MediaStatus audio, Date connected, int[] volumes}. */
    static final Map<Integer, Call> calls = new LinkedHashMap<Integer, Call>();
    static final Map<Integer, Date> callConnected = new HashMap<Integer, Date>();
    static final Map<Integer, int[]> callVolumes = new HashMap<Integer, int[]>();
    static final Map<Integer, ChatMessage> messages = new LinkedHashMap<Integer, ChatMessage>();
    static final Map<String, GroupChatInfo> groups = new LinkedHashMap<String, GroupChatInfo>();
    static final Map<Integer, GroupChatMessage> groupMessages = new HashMap<Integer, GroupChatMessage>();
    static final Map<Integer, FileTransferInfo> transfers = new LinkedHashMap<Integer, FileTransferInfo>();
    static final Map<Integer, String> offeredFiles = new HashMap<Integer, String>();
    /** The SMS of SMS broadcast messages handed to SMSModule, by network id: {GroupChatMessage, URI participant}. */
    static final Map<String, Object[]> groupSms = new HashMap<String, Object[]>();
    /** The MMS module's native ids of the MMS transfers it stored (what a retrieve asks for). */
    static final Map<Integer, Long> mmsNativeIds = new HashMap<Integer, Long>();
    static final Map<Integer, Location> locations = new LinkedHashMap<Integer, Location>();
    static final Map<String, Set<String>> capabilities = new HashMap<String, Set<String>>();
    static final List<Object[]> blacklist = new ArrayList<Object[]>(); // {URI, long[]{mask}}
    static final Map<Integer, com.dortatra.wcl.NABContact> contacts = new LinkedHashMap<Integer, com.dortatra.wcl.NABContact>();
    static final Map<Integer, com.dortatra.wcl.Place> places = new LinkedHashMap<Integer, com.dortatra.wcl.Place>();
    static final List<Entry> history = new ArrayList<Entry>();
    static Set<URI> poolingList = new HashSet<URI>();
    static com.dortatra.wcl.Profile profile;
    /** The UserInputInterface the app handed to ServiceManagerAPI.init, and the answers that came back through it. */
    static UserInputInterface userInput;
    static final List<String> answers = new ArrayList<String>();
    /** Peers (by key) that let a dialled call ring out unanswered. */
    static final Set<String> notAnswering = new HashSet<String>();
    /** DTMF tones the calls received, each as "peer tone". */
    static final List<String> dtmf = new ArrayList<String>();
    /** Calls handed on by transfer: "peer destination". */
    static final List<String> callTransfers = new ArrayList<String>();

    static final String[] DEFAULT_FEATURES = {"RCSEENABLED", "OMASIMPLEIM", "IPCALL", "VIDEO", "OMASIMPLEIM-FT",
            "GEOPUSH", "GSMAIMAGESHARE", "GSMAVIDEOSHARE"};

    static final String[] FACADES = {"CallAPI", "CallQueueAPI", "CapabilityAPI", "ChatAPI", "ConferenceCallAPI", "ConfigAPI",
            "FileTransferAPI", "GeolocationAPI", "GroupChatAPI", "HistoryAPI", "ImageShareAPI", "NABAPI", "ServiceManagerAPI",
            "SessionAPI", "VideoShareAPI"};

    static {
        reset();
    }

    // ------------------------------------------------------------------
    // Public API for the start and the tests
    // ------------------------------------------------------------------

    /**
     * Forgets every state and subscription, the facades' maps of native handles included, as a
     * fresh native layer would.
     */
    public static void reset() {
        for (String name : FACADES) {
            try {
                for (java.lang.reflect.Field f : Class.forName("com.dortatra.wcl." + name).getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && Map.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        Map<?, ?> map = (Map<?, ?>) f.get(null);
                        if (map != null) {
                            synchronized (map) {
                                map.clear();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A facade out of the build has no subscriptions to forget.
            }
        }
        serviceState = new Subs<Object>(); registration = new Subs<Object>();
        configChanged = new Subs<Object>(); utilsConfig = new Subs<Object>();
        callState = new Subs<CallAPI.CallStateEventCallback>(); callStateByUri = new Subs<CallAPI.CallStateEventCallback>();
        callStateByTech = new Subs<CallAPI.CallStateEventCallback>(); incomingCall = new Subs<CallAPI.IncomingCallCallback>();
        messageAdded = new Subs<ChatAPI.EventMessageAddedCallback>(); messageAddedByUri = new Subs<ChatAPI.EventMessageAddedCallback>();
        messageUpdated = new Subs<ChatAPI.EventMessageUpdatedCallback>(); messageUpdatedByUri = new Subs<ChatAPI.EventMessageUpdatedCallback>();
        userTyping = new Subs<ChatAPI.EventUserIsTypingCallback>(); userTypingByUri = new Subs<ChatAPI.EventUserIsTypingCallback>();
        groupUpdated = new Subs<GroupChatAPI.EventGroupChatUpdatedCallback>(); groupUpdatedByUri = new Subs<GroupChatAPI.EventGroupChatUpdatedCallback>();
        groupMessage = new Subs<GroupChatAPI.EventGroupChatMessageUpdatedCallback>(); groupMessageByUri = new Subs<GroupChatAPI.EventGroupChatMessageUpdatedCallback>();
        groupParticipant = new Subs<GroupChatAPI.EventGroupChatParticipantUpdatedCallback>();
        groupParticipantByUri = new Subs<GroupChatAPI.EventGroupChatParticipantUpdatedCallback>();
        groupDeleted = new Subs<GroupChatAPI.EventGroupChatDeletedCallback>(); groupDeletedByUri = new Subs<GroupChatAPI.EventGroupChatDeletedCallback>();
        ftState = new Subs<FileTransferAPI.EventFileTransferStateChangedCallback>(); ftStateByUri = new Subs<FileTransferAPI.EventFileTransferStateChangedCallback>();
        ftProgress = new Subs<FileTransferAPI.EventFileTransferProgressCallback>(); ftProgressById = new Subs<FileTransferAPI.EventFileTransferProgressCallback>();
        ftIncoming = new Subs<FileTransferAPI.EventFileTransferIncomingCallback>(); ftIncomingByUri = new Subs<FileTransferAPI.EventFileTransferIncomingCallback>();
        capsUpdated = new Subs<Object>(); capsListUpdated = new Subs<Object>(); pollingProgress = new Subs<Object>();
        locState = new Subs<GeolocationAPI.EventLocationStateChangedCallback>(); locStateByUri = new Subs<GeolocationAPI.EventLocationStateChangedCallback>();
        locIncoming = new Subs<GeolocationAPI.EventIncomingLocationCallback>(); locIncomingByUri = new Subs<GeolocationAPI.EventIncomingLocationCallback>();
        nabAdded = new Subs<Object>(); nabUpdated = new Subs<Object>(); nabRemoved = new Subs<Object>();
        unreadChanged = new Subs<HistoryAPI.EventUnreadCountChangedCallback>();
        uriUnreadChanged = new Subs<HistoryAPI.EventURIUnreadCountChangedCallback>();
        confUpdated = new Subs<Object>(); confUpdatedByUri = new Subs<Object>();
        confParticipant = new Subs<Object>(); confParticipantByUri = new Subs<Object>();
        ShadowConferenceCallAPI.conferences.clear();
        ShadowConferenceCallAPI.volumes.clear();
        other = new Subs<Object>();
        nextId = 0;
        nextHistoryOrder = 0;
        serviceStateValue = com.dortatra.wcl.ServiceManagerData.State.STATE_NOT_INITIALIZED;
        sessionState = Session.SessionState.REG_STATE_IDLE;
        registrationError = Session.SessionRegistrationError.REG_ERROR_NONE;
        ipNetworkType = com.dortatra.wcl.sdk.platform.PlatformService.IP_NETWORK_TYPE_CELLULAR;
        simCardState = com.dortatra.wcl.sdk.platform.PlatformService.SIM_CARD_STATE_READY;
        ipNetworkUp = true;
        platformReceivers = false;
        registrationLost = false;
        config.clear();
        // the line is provisioned for VoIP calls, as the business accounts are
        config.put("/application/services/rcsipvoicecallauth", "1");
        calls.clear(); callConnected.clear(); callVolumes.clear(); messages.clear(); groups.clear();
        groupMessages.clear(); transfers.clear(); offeredFiles.clear(); groupSms.clear(); mmsNativeIds.clear(); locations.clear(); capabilities.clear();
        blacklist.clear(); contacts.clear(); places.clear(); history.clear(); poolingList = new HashSet<URI>();
        profile = new com.dortatra.wcl.Profile();
        ShadowMediaAPI.recording = null;
        userInput = null;
        answers.clear();
        ShadowCallQueueAPI.reset();
        ShadowImageShareAPI.reset();
        ShadowVideoShareAPI.reset();
        notAnswering.clear();
        dtmf.clear();
        callTransfers.clear();
        // the SDK's SMS/MMS modules that native drives start anew with the process
        ReflectionHelpers.setStaticField(com.dortatra.wcl.sdk.sms.SMSModule.class, "sInstance", null);
        ReflectionHelpers.setStaticField(com.dortatra.wcl.sdk.sms.SMSModule.class, "started", false);
        ReflectionHelpers.setStaticField(com.dortatra.wcl.sdk.mms.module.MmsModule.class, "instance", null);
        ReflectionHelpers.setStaticField(com.dortatra.wcl.sdk.platform.PlatformService.class, "instance", null);
        ReflectionHelpers.setStaticField(com.dortatra.wcl.sdk.platform.PlatformService.class, "sReady", false);
    }

    /** Delivers every pending and delayed event (runs the main looper to the end of its tasks). */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    /** The URI the stand-in uses for a peer: as given when it has a scheme, else a tel: URI. */
    public static URI uri(String peer) {
        return new URI(peer.indexOf(':') >= 0 ? peer : "tel:" + peer);
    }

    public static void setRegistrationError(Session.SessionRegistrationError error) {
        registrationError = error;
    }

    /** A configuration value at an XPath-like path, as ConfigurationCache reads it. */
    public static void config(String path, String value) {
        config.put(path, value);
    }

    /** The features the peer announces; none makes it a peer without RCS. */
    public static void setCapabilities(String peer, String... features) {
        capabilities.put(key(uri(peer)), new HashSet<String>(java.util.Arrays.asList(features)));
    }

    public static List<Entry> history() {
        return new ArrayList<Entry>(history);
    }

    public static Call incomingCall(String peer) {
        final Call call = new Call();
        call.setId(++nextId);
        call.setPeer(uri(peer));
        call.setTech(Call.Tech.TECH_VOIP);
        call.setIncoming(true);
        call.setHasAudio(true);
        call.setAudioStatus(Call.MediaStatus.MEDIASTATUS_ACTIVE);
        call.setVideoStatus(Call.MediaStatus.MEDIASTATUS_NONE);
        call.setTimestamp(new Date());
        call.setState(Call.State.STATE_RINGING);
        call.setStateReason(Call.StateReason.REASON_RINGING_RINGING);
        calls.put(call.getId(), call);
        final Call event = copy(call);
        post(0, new Runnable() {
            public void run() {
                for (CallAPI.IncomingCallCallback cb : incomingCall.all()) cb.onIncomingCall(event);
            }
        });
        fireCall(call, 0);
        return event;
    }

    public static void remoteHangup(String peer) {
        Call call = findCall(uri(peer));
        if (call != null) {
            endCall(call, Call.StateReason.REASON_DISCONNECTED_TERMINATED, 0);
        }
    }

    /**
     * The peer lets calls ring out: a call dialled to it rings and, when it would have been
     * answered, ends DISCONNECTED with REASON_DISCONNECTED_ERROR (the failure native reports).
     */
    public static void peerDoesNotAnswer(String peer) {
        notAnswering.add(key(uri(peer)));
    }

    /** The peer offers an image during the call (ImageShare state PENDING_ACCEPT; accept copies the file). */
    public static FileTransferInfo incomingImageShare(String peer, String path) {
        return ShadowImageShareAPI.incoming(uri(peer), path);
    }

    /** The peer offers a video share during the call (EventIncomingVideoShare, RINGING). */
    public static com.dortatra.wcl.VideoShare incomingVideoShare(String peer) {
        return ShadowVideoShareAPI.incoming(uri(peer));
    }

    public static ChatMessage incomingMessage(String peer, String text) {
        return receiveMessage(uri(peer), text, ChatMessage.Tech.TECH_IM);
    }

    public static ChatMessage incomingSms(String peer, String text) {
        return receiveMessage(uri(peer), text, ChatMessage.Tech.TECH_XMS);
    }

    /**
     * An SMS from the peer arrives on the phone's radio (SMS_RECEIVED): while the app handles the
     * phone's SMS, its SMS module hands it to native, which puts it in the chat as TECH_XMS.
     * Native starts the module (on a thread of its own) if it has not yet.
     */
    public static void smsToPhone(String peer, String text) throws InterruptedException {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        startPhoneModules(app);
        com.dortatra.wcl.sdk.mms.standin.PhoneSms.receive(app, uri(peer).getUsername(), text);
    }

    public static void peerIsTyping(String peer, final boolean typing) {
        final URI u = uri(peer);
        post(0, new Runnable() {
            public void run() {
                for (ChatAPI.EventUserIsTypingCallback cb : userTyping.all()) cb.onEventUserIsTyping(u, typing);
                for (ChatAPI.EventUserIsTypingCallback cb : userTypingByUri.matching(uriFilter(u))) cb.onEventUserIsTyping(u, typing);
            }
        });
    }

    /** A participant types in a group chat: EventParticipantIsTyping to its subscribers (all, or of that group). */
    public static void participantIsTyping(final URI group, String peer, final boolean typing) {
        final URI u = uri(peer);
        post(0, new Runnable() {
            public void run() {
                for (Object[] e : new ArrayList<Object[]>(other.byHandle.values())) {
                    if (e[0] instanceof GroupChatAPI.EventParticipantIsTypingCallback && (e[1] == null || sameUri((URI) e[1], group))) {
                        ((GroupChatAPI.EventParticipantIsTypingCallback) e[0]).onEventParticipantIsTyping(group, u, typing);
                    }
                }
            }
        });
    }

    public static GroupChatInfo incomingGroupChat(String subject, String... peers) {
        Set<URI> set = new HashSet<URI>();
        for (String p : peers) set.add(uri(p));
        GroupChatInfo info = newGroup(GroupChatInfo.GroupChatTech.GC_TECH_MSRP, set, subject);
        info.setState(GroupChatInfo.GroupChatState.GC_STATE_INVITED);
        fireGroup(info);
        return info;
    }

    public static GroupChatMessage incomingGroupMessage(URI group, String fromPeer, String text) {
        GroupChatInfo info = groups.get(key(group));
        GroupChatMessage m = new GroupChatMessage();
        m.setId(++nextId);
        m.setFrom(uri(fromPeer));
        m.setGroupChatURI(info != null ? info.getUri() : group);
        m.setContent(text);
        m.setTimestamp(new Date());
        m.setIncoming(true);
        m.setTech(info != null && info.getTech() == GroupChatInfo.GroupChatTech.GC_TECH_SMS
                ? GroupChatMessage.Tech.TECH_XMS : GroupChatMessage.Tech.TECH_IM);
        m.setOwnState(GroupChatMessage.GroupChatMessageState.GCM_STATE_RECEIVED);
        m.setParticipantStates(new HashMap<URI, Pair<GroupChatMessage.GroupChatMessageState, Date>>());
        groupMessages.put(m.getId(), m);
        stamp(m);
        addHistory(new GroupChatMessageEntry(m));
        fireGroupMessage(m, 0);
        unreadChanged(m.getGroupChatURI());
        return m;
    }

    public static FileTransferInfo incomingFile(String peer, String path, String mimeType) {
        File f = new File(path);
        final FileTransferInfo info = newTransfer(uri(peer), null, new MediaType(mimeType), true);
        ShadowFileTransferInfo s = shadow(info);
        s.set("FileName", f.getName());
        s.set("FileSize", f.length());
        // an offered file's path is where it will be saved: the app's received-files folder (the
        // app hands this path back to acceptFileTransfer)
        s.set("FilePath", new File(com.dortatra.wcl.AppSettingsService.getReceivedFilesPath(), f.getName()).getPath());
        s.set("State", FileTransferInfo.State.FT_STATE_PENDING_ACCEPT);
        offeredFiles.put(info.getId(), path);
        addTransferHistory(info);
        fireIncomingTransfer(info);
        return info;
    }

    static void fireIncomingTransfer(final FileTransferInfo info) {
        post(0, new Runnable() {
            public void run() {
                for (FileTransferAPI.EventFileTransferIncomingCallback cb : ftIncoming.all()) cb.onEventIncomingFileTransfer(info, 0);
                for (FileTransferAPI.EventFileTransferIncomingCallback cb : ftIncomingByUri.matching(uriFilter(info.getPeer()))) {
                    cb.onEventIncomingFileTransfer(info, 0);
                }
            }
        });
        unreadChanged(info.getPeer());
    }

    /**
     * An MMS from the peer waits at the MMS centre (stored there as the peer's phone sent it),
     * which pushes its notification to the phone (WAP push); the app's MMS module takes it from
     * there. Native starts the SDK's SMS/MMS modules (on a thread of their own) if it has not yet.
     */
    public static void mmsToPhone(com.dortatra.wcl.sdk.mms.standin.MmscStandInServer mmsc, String peer,
            wit.com.google.android.mms.pdu.SendReq message) throws InterruptedException {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        startPhoneModules(app);
        message.setFrom(new wit.com.google.android.mms.pdu.EncodedStringValue(uri(peer).getUsername()));
        com.dortatra.wcl.sdk.mms.standin.PhoneSms.wapPush(app, mmsc.notificationPush(mmsc.store(message)));
    }

    static void startPhoneModules(android.content.Context app) throws InterruptedException {
        com.dortatra.wcl.sdk.mms.standin.PhoneSms.ensureStore(app);
        if (!com.dortatra.wcl.sdk.sms.SMSModule.isStarted()) {
            Thread start = new Thread(new Runnable() {
                public void run() { com.dortatra.wcl.sdk.sms.SMSModule.start(); }
            });
            start.start();
            start.join();
        }
    }

    /**
     * Native hands an MMS transfer to the SDK's MmsModule, on a thread of its own (the module's
     * first use needs one without a looper): a file that is an MMS already (.mms) goes as it is,
     * another as its media type. The reports come back through mmsStatus.
     */
    static void sendMmsByPhone(final FileTransferInfo info) {
        com.dortatra.wcl.sdk.mms.standin.PhoneSms.ensureStore(org.robolectric.RuntimeEnvironment.getApplication());
        final String id = info.getNetworkId();
        final String to = info.getPeer().getUsername() != null ? info.getPeer().getUsername() : info.getPeer().toString();
        final String path = info.getFilePath();
        final MediaType type = path.endsWith(".mms") ? new MediaType("application/vnd.wap.mms-message") : info.getFileType();
        new Thread(new Runnable() {
            public void run() {
                if (com.dortatra.wcl.sdk.mms.module.MmsModule.sendMMS(id, to, path, type)
                        != com.dortatra.wcl.sdk.mms.module.MmsModule.SEND_MMS_RESULTS.SUCCESS) {
                    mmsStatus(id, com.dortatra.wcl.sdk.sync.NativeMMS.State.FAILED);
                }
            }
        }).start();
    }

    /** Native asks the MMS module to retrieve the message of a notification it stored (on a thread of its own). */
    static void retrieveMmsByPhone(final FileTransferInfo info) {
        final String nativeId = String.valueOf(mmsNativeIds.get(info.getId()));
        final String id = info.getNetworkId();
        transferState(info, FileTransferInfo.State.FT_STATE_TRANSFERRING, -1, 0);
        new Thread(new Runnable() {
            public void run() {
                com.dortatra.wcl.sdk.mms.module.MmsModule.retrieveMMSNotificationFromId(nativeId, id, id);
            }
        }).start();
    }

    static FileTransferInfo.State mmsTransferState(com.dortatra.wcl.sdk.sync.NativeMMS.State state) {
        return state == com.dortatra.wcl.sdk.sync.NativeMMS.State.NONE ? FileTransferInfo.State.FT_STATE_IDLE
                : FileTransferInfo.State.valueOf("FT_STATE_" + state.name());
    }

    /** A status report of an MMS (from any thread): its transfer takes the state. */
    static void mmsStatus(final String networkId, final com.dortatra.wcl.sdk.sync.NativeMMS.State state) {
        post(0, new Runnable() {
            public void run() {
                for (FileTransferInfo info : transfers.values()) {
                    if (networkId.equals(info.getNetworkId())) transferState(info, mmsTransferState(state), -1, 0);
                }
            }
        });
    }

    /**
     * An MMS that the MMS module stored (from any thread), as a file of its PDU: the transfer of the
     * same network id takes the file and state (a retrieved message after its notification), else it
     * arrives in its chat as a new MMS transfer (a notification as one to accept, i.e. download).
     */
    static void mmsReceived(final String networkId, final String peer, final boolean incoming, final long nativeId, final String path,
            final com.dortatra.wcl.sdk.sync.NativeMMS.State state) {
        post(0, new Runnable() {
            public void run() {
                File f = new File(path);
                for (FileTransferInfo info : transfers.values()) {
                    if (networkId.equals(info.getNetworkId())) {
                        ShadowFileTransferInfo s = shadow(info);
                        s.set("FilePath", path);
                        s.set("FileName", f.getName());
                        s.set("FileSize", f.length());
                        mmsNativeIds.put(info.getId(), nativeId);
                        transferState(info, mmsTransferState(state), f.length(), 0);
                        return;
                    }
                }
                FileTransferInfo info = newTransfer(uri(peer), path, new MediaType("application/vnd.wap.mms-message"), incoming);
                shadow(info).set("NetworkId", networkId);
                info.setTech(FileTransferInfo.Tech.FT_TECH_XMS);
                // a notification offers the message: its download waits for the user
                boolean offer = com.dortatra.wcl.sdk.mms.util.MmsConverter.fileToPdu(org.robolectric.RuntimeEnvironment.getApplication(),
                        path) instanceof wit.com.google.android.mms.pdu.NotificationInd;
                info.setState(offer ? FileTransferInfo.State.FT_STATE_PENDING_ACCEPT : mmsTransferState(state));
                info.setTransferredSize(f.length());
                mmsNativeIds.put(info.getId(), nativeId);
                addTransferHistory(info);
                if (incoming) fireIncomingTransfer(info);
            }
        });
    }

    public static Location incomingLocation(String peer, double lat, double lon, String label) {
        final Location loc = new Location();
        initTransfer(loc, uri(peer), null, true);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setLocationLabel(label);
        loc.setState(FileTransferInfo.State.FT_STATE_TRANSFERRED);
        loc.setServiceType(FileTransferInfo.ServiceType.FT_SERVICETYPE_GEOLOCATION);
        loc.setLocationType(Location.LocationType.LOCATION_TYPE_MY_LOCATION);
        locations.put(loc.getId(), loc);
        stamp(loc);
        addHistory(new LocationEntry(loc));
        post(0, new Runnable() {
            public void run() {
                for (GeolocationAPI.EventIncomingLocationCallback cb : locIncoming.matching(maskFilter(1))) {
                    cb.onEventIncomingLocation(loc.getId(), loc, 1);
                }
                for (GeolocationAPI.EventIncomingLocationCallback cb : locIncomingByUri.matching(maskUriFilter(1, loc.getPeer()))) {
                    cb.onEventIncomingLocation(loc.getId(), loc, 1);
                }
            }
        });
        fireLocation(loc, 1, 0);
        unreadChanged(loc.getPeer());
        return loc;
    }

    // ---- provisioning prompts ----

    /** What native asks the user for while it provisions. */
    public enum Prompt { TERMS, MSISDN, MSISDN_RETRY, OTP, PRIMARY_IDENTITY, ROAMING_ACCESS }

    /**
     * Native asks the user, as while provisioning: the registration waits (PENDING) and the
     * request goes to the app's UserInputInterface with a callback for the answer.
     */
    public static void askUser(final Prompt prompt) {
        if (userInput == null) throw new IllegalStateException("ServiceManagerAPI.init has not run");
        ShadowSessionAPI.registration(Session.SessionState.REG_STATE_PENDING, Session.SessionRegistrationError.REG_ERROR_NONE);
        post(0, new Runnable() {
            public void run() {
                switch (prompt) {
                    case TERMS:
                        userInput.showTerms(callback(UserInputInterface.TermsCallback.class), "Terms and conditions",
                                "Accept the terms of service to use the service.", true, true);
                        break;
                    case MSISDN:
                    case MSISDN_RETRY:
                        userInput.requestMSISDN(callback(UserInputInterface.MSISDNCallback.class), prompt == Prompt.MSISDN
                                ? UserInputInterface.MSISDNRequestType.FIRST : UserInputInterface.MSISDNRequestType.RETRY);
                        break;
                    case OTP:
                        userInput.requestOTP(callback(UserInputInterface.OTPCallback.class));
                        break;
                    case PRIMARY_IDENTITY:
                        userInput.requestPrimaryIdentity(callback(UserInputInterface.PrimaryIdentityCallback.class),
                                Collections.singletonList(new ServiceProvider(COUNTRY_CODE, "Portugal", "Home network", COUNTRY_CODE)), false);
                        break;
                    case ROAMING_ACCESS:
                        userInput.requestRoamingAccess(callback(UserInputInterface.RoamingAccessCallback.class));
                        break;
                }
            }
        });
    }

    /** The answers that came back through the callbacks, in order: "MSISDN 912345678", "TERMS declined"... */
    public static List<String> userAnswers() {
        return new ArrayList<String>(answers);
    }

    /** A callback object as native makes them (ShadowUserInput hears its answer). */
    static <T> T callback(Class<T> type) {
        return ReflectionHelpers.callConstructor(type,
                ReflectionHelpers.ClassParameter.from(long.class, 0L), ReflectionHelpers.ClassParameter.from(long.class, 0L));
    }

    /** An answer came back: given, the registration goes on; declined, it stops. */
    static void answered(Prompt prompt, boolean given, String value) {
        answers.add(prompt + " " + (given ? value : "declined"));
        if (given) {
            ShadowSessionAPI.register();
        } else {
            ShadowSessionAPI.registration(Session.SessionState.REG_STATE_IDLE, Session.SessionRegistrationError.REG_ERROR_NONE);
        }
    }

    // ------------------------------------------------------------------
    // Helpers the shadows share
    // ------------------------------------------------------------------

    static void post(long delayMs, Runnable r) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }

    static boolean sameUri(URI a, URI b) {
        return a != null && b != null && (URIUtils.compare(a, b) || key(a).equals(key(b)));
    }

    /** The comparison key of a URI: its user part in comparison format, else the whole string. */
    static String key(URI u) {
        String user = u.getUsername();
        if (user != null && com.dortatra.wcl.PhoneNumberUtils.isValidNumber(user)) {
            return com.dortatra.wcl.PhoneNumberUtils.toComparisonFormat(user);
        }
        return u.toString();
    }

    static boolean isXmsUri(URI u) {
        String s = u.getScheme();
        return "sms".equalsIgnoreCase(s) || "mms".equalsIgnoreCase(s);
    }

    static Set<String> features(URI u) {
        Set<String> f = capabilities.get(key(u));
        return f != null ? f : new HashSet<String>(java.util.Arrays.asList(DEFAULT_FEATURES));
    }

    static Capabilities capabilitiesOf(URI u) {
        Capabilities c = new Capabilities();
        c.setUri(u);
        Set<String> f = features(u);
        c.setStatus(f.isEmpty() ? UserAgentDefines.UAStatusCode.UA_SC_NOT_FOUND : UserAgentDefines.UAStatusCode.UA_SC_OK);
        c.setLastupdated(new Date());
        Map<Feature, Boolean> map = new HashMap<Feature, Boolean>();
        for (String name : f) map.put(new Feature(name), Boolean.TRUE);
        c.setFeaturesF(map);
        return c;
    }

    static ShadowFileTransferInfo shadow(FileTransferInfo info) { return (ShadowFileTransferInfo) Shadow.extract(info); }

    static ShadowChatMessage shadow(ChatMessage m) { return (ShadowChatMessage) Shadow.extract(m); }

    static void stamp(Object data) {
        long order = ++nextHistoryOrder;
        Date now = new Date();
        if (data instanceof Call) { ((Call) data).setHistoryOrder(order); ((Call) data).setHistoryTimestamp(now); }
        else if (data instanceof ChatMessage) { ((ChatMessage) data).setHistoryOrder(order); ((ChatMessage) data).setHistoryTimestamp(now); }
        else if (data instanceof FileTransferInfo) { ((FileTransferInfo) data).setHistoryOrder(order); ((FileTransferInfo) data).setHistoryTimestamp(now); }
        else if (data instanceof GroupChatMessage) { ((GroupChatMessage) data).setHistoryOrder(order); ((GroupChatMessage) data).setHistoryTimestamp(now); }
        else if (data instanceof GroupChatInfo) { ((GroupChatInfo) data).setHistoryOrder(order); ((GroupChatInfo) data).setHistoryTimestamp(now); }
    }

    static void addHistory(Entry e) {
        history.add(e);
    }

    /**
     * File transfer entries need FileTransferEntry, built by name so the stand-in compiles while
     * that class is out of the build.
     */
    static void addTransferHistory(FileTransferInfo info) {
        stamp(info);
        try {
            Class<?> c = Class.forName("com.dortatra.wcl.FileTransferEntry");
            addHistory((Entry) c.getConstructor(FileTransferInfo.class).newInstance(info));
        } catch (Exception e) {
            // FileTransferEntry is not in the build: the transfer has no history entry.
        }
    }

    // ---- calls ----

    static Call copy(Call c) {
        Call n = new Call();
        n.setId(c.getId());
        n.setPeer(c.getPeer());
        n.setTech(c.getTech());
        n.setState(c.getState());
        n.setStateReason(c.getStateReason());
        n.setHasAudio(c.getHasAudio());
        n.setHasVideo(c.getHasVideo());
        n.setIncoming(c.getIncoming());
        n.setDisplayed(c.getDisplayed());
        n.setMissed(c.getMissed());
        n.setAudioStatus(c.getAudioStatus());
        n.setVideoStatus(c.getVideoStatus());
        n.setTimestamp(c.getTimestamp());
        n.setHistoryOrder(c.getHistoryOrder());
        n.setHistoryTimestamp(c.getHistoryTimestamp());
        n.setDuration(c.getDuration());
        n.setIsSpam(c.isSpam());
        return n;
    }

    static Call findCall(URI u) {
        for (Call c : calls.values()) {
            if (sameUri(c.getPeer(), u)) return c;
        }
        return null;
    }

    /** Fires the call's present state (a new Call object) to the subscribers. */
    static void fireCall(Call call, long delayMs) {
        final Call event = copy(call);
        post(delayMs, new Runnable() {
            public void run() {
                Call.State st = event.getState();
                Call.StateReason reason = event.getStateReason();
                for (CallAPI.CallStateEventCallback cb : callState.all()) cb.onCallStateEvent(st, reason, event);
                for (CallAPI.CallStateEventCallback cb : callStateByUri.matching(uriFilter(event.getPeer()))) cb.onCallStateEvent(st, reason, event);
                for (CallAPI.CallStateEventCallback cb : callStateByTech.matching(new Filter() {
                    public boolean accepts(Object f) { return f == event.getTech(); }
                })) cb.onCallStateEvent(st, reason, event);
            }
        });
    }

    /** Sets the state and fires it, now or after the delay (then only if the call still exists). */
    static void setCallState(final int id, final Call.State state, final Call.StateReason reason, long delayMs) {
        if (delayMs == 0) {
            Call c = calls.get(id);
            if (c == null) return;
            c.setState(state);
            c.setStateReason(reason);
            // the looper's clock, as endCall reads (System.currentTimeMillis here; new Date() reads the real one)
            if (state == Call.State.STATE_CONNECTED && !callConnected.containsKey(id)) callConnected.put(id, new Date(System.currentTimeMillis()));
            fireCall(c, 0);
        } else {
            post(delayMs, new Runnable() {
                public void run() {
                    Call c = calls.get(id);
                    // The far end acts only while the call is still being set up.
                    if (c == null || c.getState() == Call.State.STATE_CONNECTED) return;
                    setCallState(id, state, reason, 0);
                }
            });
        }
    }

    static void endCall(Call c, Call.StateReason reason, long delayMs) {
        calls.remove(c.getId());
        Date connected = callConnected.remove(c.getId());
        c.setState(Call.State.STATE_DISCONNECTED);
        c.setStateReason(reason);
        c.setDuration(connected == null ? 0 : (int) ((System.currentTimeMillis() - connected.getTime()) / 1000));
        c.setMissed(c.getIncoming() && connected == null && reason != Call.StateReason.REASON_DISCONNECTED_DECLINED);
        // Only a missed call waits to be seen.
        c.setDisplayed(!c.getMissed());
        stamp(c);
        addHistory(new CallEntry(copy(c)));
        fireCall(c, delayMs);
    }

    // ---- chat ----

    static ChatMessage newMessage(URI peer, String text, ChatMessage.Tech tech, boolean incoming, ChatMessage.State state) {
        ChatMessage m = ReflectionHelpers.callConstructor(ChatMessage.class,
                ReflectionHelpers.ClassParameter.from(long.class, 0L), ReflectionHelpers.ClassParameter.from(long.class, 0L));
        ShadowChatMessage s = shadow(m);
        s.set("Id", ++nextId);
        s.set("NetworkId", "msg-" + nextId);
        m.setPeer(peer);
        m.setContent(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        m.setContenttype(new MediaType("text/plain"));
        m.setTech(tech);
        m.setIncoming(incoming);
        m.setState(state);
        m.setStateTimestamp(new Date());
        m.setTimeoutState(ChatMessage.TimeoutState.TIMEOUT_STATE_NONE);
        m.setTimestamp(new Date());
        // a message from a peer blacklisted for incoming chat is kept as spam (the spam folder's)
        m.setIsSpam(incoming && ShadowBlacklistAPI.isBlackListed(peer, com.dortatra.wcl.BlackListDefinitions.BlackListTags.BlacklistTagChatIncoming.value()));
        messages.put(m.getId(), m);
        stamp(m);
        addHistory(new ChatMessageEntry(m));
        return m;
    }

    static ChatMessage receiveMessage(URI peer, String text, ChatMessage.Tech tech) {
        ChatMessage m = newMessage(peer, text, tech, true, ChatMessage.State.STATE_RECEIVED);
        // the blacklist filters it out of the events: it is only in the history, as spam
        if (m.isSpam()) return m;
        fireMessageAdded(m);
        unreadChanged(peer);
        return m;
    }

    /**
     * Whether native hands SMS to the phone: while the app handles the phone's SMS (its SMS
     * interception setting), a one-to-one SMS goes through the SDK's SMSModule and the phone's
     * SmsManager, and the phone's incoming SMS come through it; otherwise the network carries them.
     */
    static boolean phoneCarriesSms() {
        return com.dortatra.wcl.AppSettingsService.isSmsInterceptActive();
    }

    /** Native hands an SMS to SMSModule under its network id; the reports come back through smsStatus. */
    static void sendSmsByPhone(final String networkId, URI peer, String content) {
        final String contact = peer.getUsername() != null ? peer.getUsername() : peer.toString();
        final byte[] text = content.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        post(0, new Runnable() {
            public void run() {
                com.dortatra.wcl.sdk.mms.standin.PhoneSms.ensureStore(org.robolectric.RuntimeEnvironment.getApplication());
                // the module writes it to the phone's sent box and hands it to SmsManager
                if (!com.dortatra.wcl.sdk.sms.SMSModule.sendSms(networkId, contact, text)) {
                    smsStatus(networkId, com.dortatra.wcl.sdk.sms.SMSMessage.Status.FAILED);
                }
            }
        });
    }

    /** The network id of a participant's SMS of an SMS broadcast message. */
    static String newGroupSmsId(GroupChatMessage m, URI participant) {
        String id = "gcm-" + m.getId() + "-" + key(participant);
        groupSms.put(id, new Object[]{m, participant});
        return id;
    }

    /**
     * A status report of an SMS handed to SMSModule (from any thread): its chat message, or its
     * participant's state in an SMS broadcast message, moves on, never back; a broadcast message
     * takes the state of its least advanced participant.
     */
    static void smsStatus(final String networkId, final com.dortatra.wcl.sdk.sms.SMSMessage.Status status) {
        final ChatMessage.State state = ChatMessage.State.valueOf("STATE_" + status.name());
        post(0, new Runnable() {
            public void run() {
                for (ChatMessage m : messages.values()) {
                    if (networkId.equals(m.getNetworkId()) && state.ordinal() > m.getState().ordinal()) {
                        updateMessage(m, state);
                    }
                }
                Object[] part = groupSms.get(networkId);
                if (part == null) return;
                GroupChatMessage m = (GroupChatMessage) part[0];
                GroupChatMessage.GroupChatMessageState gs = GroupChatMessage.GroupChatMessageState.valueOf("GCM_STATE_"
                        + (status == com.dortatra.wcl.sdk.sms.SMSMessage.Status.SENDING ? "PENDING" : status.name()));
                Map<URI, Pair<GroupChatMessage.GroupChatMessageState, Date>> states =
                        new HashMap<URI, Pair<GroupChatMessage.GroupChatMessageState, Date>>(m.getParticipantStates());
                if (gs.ordinal() <= states.get(part[1]).first.ordinal()) return;
                states.put((URI) part[1], new Pair<GroupChatMessage.GroupChatMessageState, Date>(gs, new Date()));
                GroupChatMessage.GroupChatMessageState own = gs;
                for (Pair<GroupChatMessage.GroupChatMessageState, Date> p : states.values()) {
                    if (p.first.ordinal() < own.ordinal()) own = p.first;
                }
                m.setParticipantStates(states);
                m.setOwnState(own);
                fireGroupMessage(m, 0);
            }
        });
    }

    /** An SMS that SMSModule received from the phone (from any thread) arrives in its chat. */
    static void smsReceived(final String peer, final String text) {
        post(0, new Runnable() {
            public void run() {
                receiveMessage(uri(peer), text, ChatMessage.Tech.TECH_XMS);
            }
        });
    }

    static void fireMessageAdded(final ChatMessage m) {
        post(0, new Runnable() {
            public void run() {
                for (ChatAPI.EventMessageAddedCallback cb : messageAdded.all()) cb.onEventMessageAdded(m);
                for (ChatAPI.EventMessageAddedCallback cb : messageAddedByUri.matching(uriFilter(m.getPeer()))) cb.onEventMessageAdded(m);
            }
        });
    }

    /** Moves the message to the state after the delay and fires the update. */
    static void messageState(final ChatMessage m, final ChatMessage.State state, long delayMs) {
        post(delayMs, new Runnable() {
            public void run() {
                if (!messages.containsKey(m.getId())) return;
                updateMessage(m, state);
            }
        });
    }

    static void updateMessage(ChatMessage m, ChatMessage.State state) {
        m.setState(state);
        m.setStateTimestamp(new Date());
        for (ChatAPI.EventMessageUpdatedCallback cb : messageUpdated.all()) cb.onEventMessageUpdated(m);
        for (ChatAPI.EventMessageUpdatedCallback cb : messageUpdatedByUri.matching(uriFilter(m.getPeer()))) cb.onEventMessageUpdated(m);
    }

    // ---- group chat ----

    static GroupChatInfo newGroup(GroupChatInfo.GroupChatTech tech, Set<URI> peers, String subject) {
        GroupChatInfo info = new GroupChatInfo();
        info.setId(++nextId);
        info.setUri(new URI("sip:gc-" + info.getId() + "@" + DOMAIN));
        info.setTech(tech);
        info.setSubject(subject);
        info.setState(GroupChatInfo.GroupChatState.GC_STATE_CONNECTED);
        Set<GroupChatParticipant> participants = new HashSet<GroupChatParticipant>();
        for (URI u : peers) {
            GroupChatParticipant p = new GroupChatParticipant();
            p.setUri(u);
            p.setState(GroupChatParticipant.GroupChatParticipantState.GCP_STATE_CONNECTED);
            participants.add(p);
        }
        info.setParticipants(participants);
        info.setSupportedFeatures(new HashSet<String>());
        stamp(info);
        groups.put(key(info.getUri()), info);
        return info;
    }

    static void fireGroup(final GroupChatInfo info) {
        post(0, new Runnable() {
            public void run() {
                for (GroupChatAPI.EventGroupChatUpdatedCallback cb : groupUpdated.all()) cb.onEventGroupChatUpdated(info);
                for (GroupChatAPI.EventGroupChatUpdatedCallback cb : groupUpdatedByUri.matching(uriFilter(info.getUri()))) cb.onEventGroupChatUpdated(info);
            }
        });
    }

    static void fireGroupMessage(final GroupChatMessage m, long delayMs) {
        post(delayMs, new Runnable() {
            public void run() {
                URI g = m.getGroupChatURI();
                for (GroupChatAPI.EventGroupChatMessageUpdatedCallback cb : groupMessage.all()) cb.onEventGroupChatMessageUpdated(g, m);
                for (GroupChatAPI.EventGroupChatMessageUpdatedCallback cb : groupMessageByUri.matching(uriFilter(g))) cb.onEventGroupChatMessageUpdated(g, m);
            }
        });
    }

    static void fireParticipant(final URI group, final GroupChatParticipant p) {
        post(0, new Runnable() {
            public void run() {
                for (GroupChatAPI.EventGroupChatParticipantUpdatedCallback cb : groupParticipant.all()) cb.onEventGroupChatParticipantUpdated(group, p);
                for (GroupChatAPI.EventGroupChatParticipantUpdatedCallback cb : groupParticipantByUri.matching(uriFilter(group))) {
                    cb.onEventGroupChatParticipantUpdated(group, p);
                }
            }
        });
    }

    // ---- file transfer ----

    static FileTransferInfo newTransfer(URI peer, String path, MediaType type, boolean incoming) {
        FileTransferInfo info = new FileTransferInfo();
        initTransfer(info, peer, path, incoming);
        // As native does, a transfer given no media type takes the file's (by its name; unknown ones are octet-stream).
        if (type == null && path != null) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(new File(path).getName());
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(java.util.Locale.ROOT));
            type = new MediaType(mime != null ? mime : "application/octet-stream");
        }
        info.setFileType(type);
        transfers.put(info.getId(), info);
        return info;
    }

    /** Fills what native gives every transfer (locations included). */
    static void initTransfer(FileTransferInfo info, URI peer, String path, boolean incoming) {
        ShadowFileTransferInfo s = shadow(info);
        s.set("Id", ++nextId);
        s.set("NetworkId", "ft-" + nextId);
        s.set("ThumbnailPath", ""); // native's value for "no thumbnail"
        info.setPeer(peer);
        info.setFrom(peer);
        info.setFilePath(path);
        if (path != null) {
            info.setFileName(new File(path).getName());
            info.setFileSize(new File(path).length());
        }
        info.setTech(isXmsUri(peer) || !features(peer).contains("OMASIMPLEIM-FT")
                ? FileTransferInfo.Tech.FT_TECH_XMS : FileTransferInfo.Tech.FT_TECH_MSRP);
        info.setServiceType(FileTransferInfo.ServiceType.FT_SERVICETYPE_FILE_TRANSFER);
        info.setIncoming(incoming);
        info.setTimestamp(new Date());
        info.setStateTimestamp(new Date());
        info.setTransferredSize(0);
        info.setParticipantStates(new HashMap<URI, Pair<FileTransferInfo.State, Date>>());
    }

    static void transferState(final FileTransferInfo info, final FileTransferInfo.State state, final long transferred, long delayMs) {
        post(delayMs, new Runnable() {
            public void run() {
                if (!transfers.containsKey(info.getId())) return;
                FileTransferInfo.State now = info.getState();
                if (now == FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY || now == FileTransferInfo.State.FT_STATE_CANCELLED_REMOTELY) return;
                info.setState(state);
                info.setStateTimestamp(new Date());
                if (transferred >= 0) {
                    info.setTransferredSize(transferred);
                    for (FileTransferAPI.EventFileTransferProgressCallback cb : ftProgress.all()) {
                        cb.onEventFileTransferProgress(info.getId(), transferred, info.getFileSize());
                    }
                    for (FileTransferAPI.EventFileTransferProgressCallback cb : ftProgressById.matching(new Filter() {
                        public boolean accepts(Object f) { return ((Integer) f) == info.getId(); }
                    })) cb.onEventFileTransferProgress(info.getId(), transferred, info.getFileSize());
                }
                for (FileTransferAPI.EventFileTransferStateChangedCallback cb : ftState.all()) cb.onEventFileTransferStateChanged(info);
                for (FileTransferAPI.EventFileTransferStateChangedCallback cb : ftStateByUri.matching(uriFilter(info.getPeer()))) {
                    cb.onEventFileTransferStateChanged(info);
                }
            }
        });
    }

    // ---- location ----

    static Filter maskFilter(final int mask) {
        return new Filter() {
            public boolean accepts(Object f) { return (((Integer) f) & mask) != 0; }
        };
    }

    static Filter maskUriFilter(final int mask, final URI u) {
        return new Filter() {
            public boolean accepts(Object f) {
                Object[] mf = (Object[]) f;
                return (((Integer) mf[0]) & mask) != 0 && sameUri((URI) mf[1], u);
            }
        };
    }

    static void fireLocation(final Location loc, final int mask, long delayMs) {
        post(delayMs, new Runnable() {
            public void run() {
                for (GeolocationAPI.EventLocationStateChangedCallback cb : locState.matching(maskFilter(mask))) {
                    cb.onEventLocationStateChanged(loc.getId(), loc);
                }
                for (GeolocationAPI.EventLocationStateChangedCallback cb : locStateByUri.matching(maskUriFilter(mask, loc.getPeer()))) {
                    cb.onEventLocationStateChanged(loc.getId(), loc);
                }
            }
        });
    }

    // ---- history ----

    static boolean isXms(Entry e) {
        Object d = e.getData();
        if (d instanceof ChatMessage) return ((ChatMessage) d).getTech() == ChatMessage.Tech.TECH_XMS;
        if (d instanceof FileTransferInfo) return ((FileTransferInfo) d).getTech() == FileTransferInfo.Tech.FT_TECH_XMS;
        if (d instanceof GroupChatMessage) return ((GroupChatMessage) d).getTech() == GroupChatMessage.Tech.TECH_XMS;
        return false;
    }

    static boolean unreadMatches(Entry e, HistoryDefinitions.UnreadCountType type) {
        if (!e.isIncoming() || e.isDisplayed() || e.isSpam()) return false;
        if (type == HistoryDefinitions.UnreadCountType.TECH_XMS) return isXms(e);
        if (type == HistoryDefinitions.UnreadCountType.TECH_NON_XMS) return !isXms(e);
        return true;
    }

    static long unreadCount(HistoryDefinitions.UnreadCountType type, URI uri) {
        long n = 0;
        for (Entry e : history) {
            if (unreadMatches(e, type) && (uri == null || sameUri(e.getPeer(), uri))) n++;
        }
        return n;
    }

    /** Tells the unread-count subscribers the counts after a change about this peer. */
    static void unreadChanged(final URI peer) {
        post(0, new Runnable() {
            public void run() {
                for (Object[] s : new ArrayList<Object[]>(unreadChanged.byHandle.values())) {
                    HistoryDefinitions.UnreadCountType t = (HistoryDefinitions.UnreadCountType) s[1];
                    ((HistoryAPI.EventUnreadCountChangedCallback) s[0]).onEventUnreadCountChanged(t, unreadCount(t, null));
                }
                for (Object[] s : new ArrayList<Object[]>(uriUnreadChanged.byHandle.values())) {
                    HistoryDefinitions.UnreadCountType t = (HistoryDefinitions.UnreadCountType) s[1];
                    ((HistoryAPI.EventURIUnreadCountChangedCallback) s[0]).onEventURIUnreadCountChanged(peer, unreadCount(t, peer));
                }
            }
        });
    }

    static List<Entry> sortedHistory() {
        List<Entry> list = new ArrayList<Entry>(history);
        Collections.sort(list, new java.util.Comparator<Entry>() {
            public int compare(Entry a, Entry b) { return Long.compare(a.getHistoryOrder(), b.getHistoryOrder()); }
        });
        return list;
    }
}
