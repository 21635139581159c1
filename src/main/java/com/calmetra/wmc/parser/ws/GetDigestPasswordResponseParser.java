/*
 * Turns a ksoap2 GetDigestPassword response into a DigestPasswordModel: parse walks
 * GetDigestPasswordResult then Root and reads StatusCode, and only when it is zero reads the
 * digest from Results then Response; getResult returns the model built by the last parse call, or
 * null before any call.
 */
package com.calmetra.wmc.parser.ws;

import com.calmetra.wmc.models.DigestPasswordModel;

import org.ksoap2.serialization.SoapObject;

public class GetDigestPasswordResponseParser {

    // Parsed response object
    private DigestPasswordModel result;

    public GetDigestPasswordResponseParser() {}

    public DigestPasswordModel getResult() {
        return result;
    }

    public void parse(SoapObject response) throws Exception {
        // A new model on every call, so nothing from an earlier parse is carried over.
        result = new DigestPasswordModel();
        // Get response main object
        SoapObject responseObject =
                (SoapObject) ((SoapObject) response.getProperty("GetDigestPasswordResult"))
                        .getProperty("Root");

        // Get Status Code
        int statusCode = Integer.parseInt(responseObject.getPropertyAsString("StatusCode"));
        // Any nonzero status, for example 3, marks failure and leaves the digest unset; a
        // non-numeric StatusCode makes parseInt throw before success is set.
        if (statusCode == 0) {
            result.setSuccess(true);
            // Get response data
            SoapObject resultObject = (SoapObject) responseObject.getProperty("Results");
            // Get response hash
            String responseHash = resultObject.getPropertyAsString("Response");
            result.setDigest(responseHash);
        } else {
            result.setSuccess(false);
        }
    }
}
