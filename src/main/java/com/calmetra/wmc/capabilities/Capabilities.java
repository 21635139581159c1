/*
 * Wraps a library capabilities record for one contact and answers whether that contact supports
 * given services, so the result can be passed between Android components as a Parcelable. Service
 * queries go through hasFeature, which looks up the record's feature flags by one or more feature
 * names, while the virtual SHARE service is derived from file transfer, geolocation push and vCard
 * sharing. Chat and file transfer can also report true from ConfigurationCache settings alone,
 * regardless of the record. hasMimeType maps contact data MIME strings onto these checks, and the
 * Parcel methods move the record as a single Serializable value.
 */
package com.calmetra.wmc.capabilities;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortatra.wcl.Feature;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.UserAgentDefines;
import com.calmetra.wmc.config.ConfigurationCache;

import java.util.Date;

/**
 * Parcelable wrapper around WCL Capabilities.
 *
 */
public class Capabilities implements Parcelable {

    private com.dortatra.wcl.Capabilities apiCapabilities;

    public Capabilities() {
    }

    public Capabilities(com.dortatra.wcl.Capabilities apiCapabilities) {
        this.apiCapabilities = apiCapabilities;
    }

    /**
     * Returns true as soon as any of the feature's names is mapped to true in the record; an empty
     * name list yields false. For IM or FILE_TRANSFER the loop returns true on its first pass when
     * ConfigurationCache allows sending to offline contacts, without consulting the record at all.
     */
    public boolean hasFeature(CapabilityService feature) {
        if (feature.isVirtual()) {
            return hasVirtualFeature(feature);
        }
        boolean result = false;
        String[] featureNames = feature.getFeatureNames();
        for (String featureName : featureNames) {
            if (feature != CapabilityService.RCSE_ENABLED &&
                    ((feature == CapabilityService.IM && ConfigurationCache.INSTANCE.isChatToOfflineAvailable()) ||
                    (feature == CapabilityService.FILE_TRANSFER && ConfigurationCache.INSTANCE.isFileTransferToOfflineAvailable()))) {
                return true;
            }
            Feature f = new Feature(featureName);
            // A name only counts when present and mapped to true, so a key mapped to false behaves
            // like a missing one.
            result = apiCapabilities.getFeaturesF().containsKey(f) && apiCapabilities.getFeaturesF().get(f);
            if (result) {
                return true;
            }
        }
        return result;
    }

    /**
     * Only SHARE has a derived answer; every other virtual service reports false.
     */
    public boolean hasVirtualFeature(CapabilityService feature) {
        if (feature == CapabilityService.SHARE) {
            return hasShare();
        } else {
            return false;
        }
    }

    public String getNumber() {
        // Falls back to an empty string when the record has no URI.
        return apiCapabilities.getUri() == null ? "" : apiCapabilities.getUri().getUsername();
    }

    public URI getUri() {
        return apiCapabilities.getUri();
    }

    public Date getLastUpdate() {
        return apiCapabilities.getLastupdated();
    }

    public boolean isRCSe() {
        return hasFeature(CapabilityService.RCSE_ENABLED);
    }

    public boolean isRegistered() {
        return apiCapabilities.getStatus() == UserAgentDefines.UAStatusCode.UA_SC_OK;
    }

    public boolean hasVOIPCall() {
        return hasFeature(CapabilityService.IP_VOICE_CALL);
    }

    public boolean hasVideoOIPCall() {
        return hasFeature(CapabilityService.IP_VIDEO_CALL);
    }

    public boolean hasImageShare() {
        return hasFeature(CapabilityService.IMAGE_SHARE);
    }

    public boolean hasVideoShare() {
        return hasFeature(CapabilityService.VIDEO_SHARE);
    }

    public boolean hasIm() {
        return hasFeature(CapabilityService.IM);
    }

    /**
     * Online needs all three: status UA_SC_OK, the RCSE_ENABLED feature, and no JOYN_OFFLINE
     * feature.
     */
    public boolean isOnline() {
        return apiCapabilities.getStatus() == UserAgentDefines.UAStatusCode.UA_SC_OK &&
                isRCSe() &&
                !hasFeature(CapabilityService.JOYN_OFFLINE);
    }

    public boolean hasFileTransfer() {
        // && binds tighter than ||, so this is true when FILE_TRANSFER is present, or when
        // RCSE_ENABLED is present and the offline file transfer setting is on.
        return hasFeature(CapabilityService.FILE_TRANSFER) || hasFeature(CapabilityService.RCSE_ENABLED) && ConfigurationCache.INSTANCE.isFileTransferToOfflineAvailable();
    }

    public boolean hasGeoLocationPush() {
        return hasFeature(CapabilityService.GEOLOCATION_PUSH);
    }

    /**
     * vCard sharing is treated as chat plus file transfer, so both must hold.
     */
    public boolean hasShareVCard() {
        return hasIm() && hasFileTransfer();
    }

    public boolean hasShare() {
        return hasFileTransfer() || hasGeoLocationPush() || hasShareVCard();
    }

    /**
     * Check if the contact has the given MIME type
     *
     * @param mime the mime type to be checked
     * @return true if the contact has the related service
     */
    public boolean hasMimeType(String mime) {
        // Unrecognised or null MIME strings leave result false, since each comparison calls equals
        // on the literal.
        boolean result = false;
        if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.ipvoicecall".equals(mime)) {
            result = hasVOIPCall();
        } else if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.noipvoicecall".equals(mime)) {
            // Each negative variant is the exact inverse of its positive partner, so exactly one
            // of a pair matches for a given contact.
            result = !hasVOIPCall();
        } else if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.ipvideocall".equals(mime)) {
            result = hasVideoOIPCall();
        } else if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.noipvideocall".equals(mime)) {
            result = !hasVideoOIPCall();
        } else if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.chat".equals(mime)) {
            result = hasIm();
        } else if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.nochat".equals(mime)) {
            result = !hasIm();
        } else if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.filetransfer".equals(mime)) {
            result = hasFileTransfer();
        } else if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.nofiletransfer".equals(mime)) {
            result = !hasFileTransfer();
        } else if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.geopush".equals(mime)) {
            result = hasGeoLocationPush();
        } else if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.nogeopush".equals(mime)) {
            result = !hasGeoLocationPush();
        } else if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.vcard".equals(mime)) {
            result = hasShareVCard();
        } else if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.novcard".equals(mime)) {
            result = !hasShareVCard();
        } else if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.call".equals(mime) || "vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.profile".equals(mime)) {
            result = true;
        }
        return result;
    }

    @Override
    public String toString() {
        // Each flag is recomputed here, so the text also reflects the current ConfigurationCache
        // settings for chat and file transfer.
        StringBuilder sb = new StringBuilder();
        sb.append("isRCSe: ").append(isRCSe())
                .append(", isRegistered: ").append(isRegistered())
                .append(", voiceCall: ").append(hasVOIPCall())
                .append(", videoCall: ").append(hasVideoOIPCall())
                .append(", OMA simple IM: ").append(hasIm())
                .append(", fileTransfer: ").append(hasFileTransfer())
                .append(", imageShare: ").append(hasImageShare())
                .append(", videoShare: ").append(hasVideoShare())
                .append(", geolocation push: ").append(hasGeoLocationPush());
        return sb.toString();
    }

    /**
     * Required by Parcelable; rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<Capabilities> CREATOR = new Parcelable.Creator<Capabilities>() {

        public Capabilities createFromParcel(Parcel in) {
            return new Capabilities(in);
        }

        public Capabilities[] newArray(int size) {
            return new Capabilities[size];
        }

    };

    /**
     * Reads back the one Serializable written by writeToParcel; the two must stay in step, and the
     * cast throws if the stream holds another type.
     */
    public Capabilities(Parcel in) {
        apiCapabilities = (com.dortatra.wcl.Capabilities) in.readSerializable();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(apiCapabilities);
    }
}
