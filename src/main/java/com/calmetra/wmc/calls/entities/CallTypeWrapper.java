/*
 * Gives each call type a fixed availability flag, where only INACTIVE and DISABLED are
 * unavailable, and maps call types to a capability service or a network call type, with video
 * choosing video and every other value voice.
 */
package com.calmetra.wmc.calls.entities;

import com.dortatra.wcl.CallDefinitions;
import com.calmetra.wmc.capabilities.CapabilityService;

public enum CallTypeWrapper {
    CALLTYPE_INACTIVE(false),
    CALLTYPE_DISABLED(false),
    CALLTYPE_CS_CALL(true),
    CALLTYPE_VOICE(true),
    CALLTYPE_VOICE_BREAKOUT(true),
    CALLTYPE_VIDEO(true),
    CALLTYPE_VOICE_AND_VIDEO(true);

    boolean mIsAvailable;

    CallTypeWrapper(boolean available) {
        this.mIsAvailable = available;
    }

    public boolean isAvailable() {
        return mIsAvailable;
    }

    public static CapabilityService getCapabilityService(CallDefinitions.CallType callType) {
        return (callType == CallDefinitions.CallType.CALLTYPE_VIDEO)
                ? CapabilityService.IP_VIDEO_CALL
                : CapabilityService.IP_VOICE_CALL;
    }

    /**
     * Only an exact CALLTYPE_VIDEO match yields video, so CALLTYPE_VOICE_AND_VIDEO and null both
     * map to voice.
     */
    public static CallDefinitions.CallType getNetworkCallType(CallTypeWrapper callType) {
        return callType == CALLTYPE_VIDEO ? CallDefinitions.CallType.CALLTYPE_VIDEO : CallDefinitions.CallType.CALLTYPE_VOICE;
    }
}
