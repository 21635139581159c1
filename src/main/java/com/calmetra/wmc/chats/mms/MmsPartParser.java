package com.calmetra.wmc.chats.mms;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.Utils;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import wit.com.google.android.mms.ContentType;
import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.MultimediaMessagePdu;
import wit.com.google.android.mms.pdu.PduBody;
import wit.com.google.android.mms.pdu.PduPart;

/**
 * This class is responsible for the parsing of an Mms.
 * <p>
 * This basically parses an MMS and obtains a list of parts.
 */
public class MmsPartParser {
    /**
     * Wraps one decoded MMS and, on construction, turns its body into an ordered list of typed
     * parts (vCard, text, image or video, generic file).
     */
    private static final String TAG = "MmsPartParser";

    private MultimediaMessagePdu mMms;
    /**
     * Holds MmsPartVCard, MmsPartText, MmsPartImageOrVideo and MmsPartGenericFile objects, in SMIL
     * order when the SMIL is used and body order otherwise.
     */
    private List<Object> mParts;
    private final Set<String> mUsedPaths = new HashSet<>();
    private ParserStatus mParserStatus;
    private int mFileTransferId;
    private String mSubject;

    /**
     * Constructor.
     * <p>
     * This constructor starts the parsing of the Mms passed.
     *
     * @param mms the previously decoded Mms
     * @param filetrasnferId the corresponding file transfer id
     */
    public MmsPartParser(MultimediaMessagePdu mms, int filetrasnferId) {
        mMms = mms;
        mFileTransferId = filetrasnferId;
        mParserStatus = ParserStatus.IDLE;
        mParts = new ArrayList<>();

        // Parsing runs synchronously here, so once the constructor returns normally the status is
        // FINISHED or FAILED, never IDLE.
        parseMms();
    }

    private void parseMms() {
        // Obtain the subject of the MMS
        EncodedStringValue subject = mMms.getSubject();
        if (subject != null) {
            mSubject = subject.getString();
        }
        // Verify storage availability
        if (StorageManager.getInstance().isAvailable()) {
            PduBody mmsBody = mMms.getBody();

            //Begin looking for the content_id of SMIL content type
            String smilCid = "";
            // Only the first SMIL part is looked for; any later SMIL part is ignored.
            for (int i = 0; i < mmsBody.getPartsNum(); i++) {
                PduPart part = mmsBody.getPart(i);
                String contentType = toString(part.getContentType());
                if (ContentType.APP_SMIL.equals(contentType)) {
                    smilCid = toString(part.getContentId());
                    break;
                }
            }

            // Begin iterating over each part of SMIL document in order to obtain an ordered
            // list of parts
            boolean hasSmil = false;
            List<String> contentSrcs = new ArrayList<>();
            // A SMIL part without a content id leaves smilCid null, and this check then treats the
            // message as having no SMIL.
            if (smilCid != null && smilCid.length() > 0) {
                hasSmil = true;
                String smilData = toString(mmsBody.getPartByContentId(smilCid).getData());

                // Since a SMIL must to be parsed, a DOM XML parser must be used
                try {
                    Document doc = loadXMLFromString(smilData);
                    doc.getDocumentElement().normalize();

                    // Start looking for "par" items in the SMIL
                    NodeList nl = doc.getElementsByTagName("par");

                    // Each "par" is read in document order, and its element children in order, so
                    // src values come out in presentation order.
                    for (int i = 0; i < nl.getLength(); i++) {
                        Node node = nl.item(i);

                        String nName = node.getNodeName();
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            // Start iterating the children of this "par" item
                            NodeList parChilds = node.getChildNodes();
                            for (int j = 0; j < parChilds.getLength(); j++) {
                                Node nNode = parChilds.item(j);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element eElement = (Element) nNode;
                                    String src = eElement.getAttribute("src");
                                    if (src != null) {
                                        contentSrcs.add(src);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error parsing MMS file");
                    hasSmil = false;
                }
            }

            if (contentSrcs.size() == 0) {
                hasSmil = false;
            }

            // Two parts are typically the SMIL plus a single content part, where SMIL ordering
            // adds nothing over body order.
            if (hasSmil && mmsBody.getPartsNum() <= 2) {
                // With 2 parts or less the SMIL order is not used
                hasSmil = false;
            }

            if (hasSmil) {
                // If we have an SMIL file then items of the list that was obtained during
                // the above SMIL parsing must be iterated in order to know which is the mms part
                // associated with each src found on the SMIL file
                for (String src : contentSrcs) {
                    // Parts not referenced by the SMIL are never added. A src that appears twice
                    // adds its part twice, and a src that matches nothing is skipped.
                    PduPart part = retrieveContent(src, mmsBody);
                    if (part != null) {
                        addPart(part);
                    }
                }
            } else {
                // Whenever the SMIL file is not used it simply iterates the body parts and
                // adds the ones that are different than the SMIL (as these will contain the
                // content).
                for (int i = 0; i < mmsBody.getPartsNum(); i++) {
                    PduPart part = mmsBody.getPart(i);
                    String contentType = toString(part.getContentType());

                    if (!ContentType.APP_SMIL.equals(contentType)) {
                        addPart(part);
                    }
                }
            }

            mParserStatus = ParserStatus.FINISHED;
        } else {
            // Storage unavailable: no parts are built, but the subject has already been read.
            mParserStatus = ParserStatus.FAILED;
        }
    }

    /**
     * Tries several lookups and stops at the first hit. A "cid:" src is tried first as a bracketed
     * content id, then the raw src is tried as content location, name and content id. Returns null
     * on a miss, after logging every part's headers for diagnosis.
     */
    private PduPart retrieveContent(String src, PduBody mmsBody) {
        PduPart part = null;

        // There are several ways in which the part data can be accessed. It can be accessed
        // by content_location, content-id or content-name.
        // We don't know the way in which this information is communicated so a best effort
        // must be made in order to obtain the content from at least one of that 3 possibilities.
        if (src.startsWith("cid:")) {
            // For example, "cid:img1" becomes "<img1>".
            String newSrc = "<" + src.substring("cid:".length()) + ">";
            part = mmsBody.getPartByContentId(newSrc);
        }

        if (part == null) {
            part = mmsBody.getPartByContentLocation(src);
        }

        if (part == null) {
            part = mmsBody.getPartByName(src);
        }

        if (part == null) {
            part = mmsBody.getPartByContentId(src);
        }

        if (part == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Could not obtain MMS part with src:" + src);

            for (int i = 0; i < mmsBody.getPartsNum(); i++) {
                PduPart tempPart = mmsBody.getPart(i);

                String cd = toString(tempPart.getContentDisposition());
                String cId = toString(tempPart.getContentId());
                String cl = toString(tempPart.getContentLocation());
                String fn = toString(tempPart.getFilename());
                String name = toString(tempPart.getName());

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "MMS part[" + i + "] disposition:" + cd + " cId:" + cId + " cl:" + cl + " fn:" + fn + " name:" + name);
            }
        }

        return part;
    }

    /*
     * Returns a string representation of the byte array passed
     */
    private String toString(byte[] contentDisposition) {
        // Decodes with the platform default charset.
        return contentDisposition != null ? new String(contentDisposition) : null;
    }

    /*
     * Returns the last path segment of the part name passed
     */
    private String toFileName(byte[] name) {
        String value = toString(name);
        // Drops any directory component. For example, "a/b/pic.jpg" gives "pic.jpg", and a null
        // name gives null.
        return value != null ? new File(value).getName() : null;
    }

    /*
     * Returns an XML doc built from a XML string passed
     */
    private Document loadXMLFromString(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        // External entities are never resolved
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                // Returning null here would let the parser fetch the entity itself, so an empty
                // source is returned and every external entity resolves to nothing.
                return new InputSource(new StringReader(""));
            }
        });
        InputSource is = new InputSource(new StringReader(xml));

        return builder.parse(is);
    }

    private void addPart(PduPart part) {
        if (part == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Ignoring null MMS part");
            return;
        }

        // Obtain the content type of the part
        String contentType = toString(part.getContentType());

        // Obtain the filename where the content is / will be stored
        // Format: mediaPath/ + fileTransferId_partName
        String filePath = StorageManager.getInstance().getReceivedFilesPath().trim();
        if (!filePath.endsWith("/")) {
            filePath = filePath + "/";
        }
        // For example, base "/media/rcs", id 42 and name "x/pic.jpg" give "/media/rcs/42_pic.jpg".
        // A part with no name gives a path ending in "42_null".
        String basePath = filePath + mFileTransferId + "_";
        filePath = filePath + mFileTransferId + "_" + toFileName(part.getName());
        // A path already given to an earlier part gets a numeric suffix after the id, e.g. "42_1_pic.jpg".
        for (int n = 1; !mUsedPaths.add(filePath); n++) {
            filePath = basePath + n + "_" + toFileName(part.getName());
        }

        // The vCard test comes first, so it wins over the text, image and video branches. It
        // matches case-insensitively on the suffix.
        if (contentType.toLowerCase().endsWith("vcard")) {
            // Creating VCARD
            File file = Utils.storeFile(filePath, part.getData());
            if (file != null && file.exists()) {
                MmsPartVCard mvCardPart = new MmsPartVCard(filePath);
                mParts.add(mvCardPart);
            }
        } else if (ContentType.isTextType(contentType) && toString(part.getData()).length() < ConfigurationCache.INSTANCE.getGroupChatMessageMaxSize()) {
            // Get the part data whenever it is a text type and its size is less than than the maximum size of a chat message
            MmsPartText mmsText = new MmsPartText(toString(part.getData()));
            mParts.add(mmsText);
        } else if (ContentType.isImageType(contentType)) {
            // Get the part data whenever it is an image type
            MmsPartImageOrVideo mmsImage = new MmsPartImageOrVideo(filePath, part.getData(), contentType);
            mParts.add(mmsImage);
        } else if (ContentType.isVideoType(contentType)) {
            // Store the video data
            File file = Utils.storeFile(filePath, part.getData());
            // Videos and vCards are listed only when the file was actually stored.
            if (file != null && file.exists()) {
                MmsPartImageOrVideo mmsVideo = new MmsPartImageOrVideo(filePath, part.getData(), contentType);
                mParts.add(mmsVideo);
            }
        } else {
            // Store the part data
            Utils.storeFile(filePath, part.getData());
            MmsPartGenericFile mmsFile = new MmsPartGenericFile(filePath, part.getData(), contentType);
            mParts.add(mmsFile);
        }
    }

    /**
     * Obtains the parser status
     *
     * @return the status of the parsing process
     */
    public ParserStatus getStatus() {
        return mParserStatus;
    }

    /**
     * Obtains the subject of the Mms
     *
     * @return the mms subject
     */
    public String getSubject() {
        return mSubject;
    }

    /**
     * Obtains the content parts of the Mms parsed
     *
     * @return a list of parts of the Mms
     */
    public List<Object> getParts() {
        // Returns the internal list itself, so changes made by the caller are seen by this parser.
        return mParts;
    }

    /**
     * Enum that represents the parsing status of the Mms
     */
    public enum ParserStatus {
        /**
         * Only held while the constructor is running.
         */
        IDLE,       // Default value
        FAILED,     // The parsing failed
        FINISHED    // The parsing is done
    }
}
