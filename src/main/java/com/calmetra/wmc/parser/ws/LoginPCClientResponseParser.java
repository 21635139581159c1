/*
 * Turns a ksoap2 LoginPCClient response into a LoginPCClientModel: parse walks LoginPCClientResult
 * then Root, records StatusCode, and only when it is zero reads the SIP identity nested under
 * Results then LoginPCClientTO; getResult returns the model from the last parse call, or null
 * before any call.
 */
package com.calmetra.wmc.parser.ws;

import com.calmetra.wmc.models.LoginPCClientModel;

import org.ksoap2.serialization.SoapObject;

public class LoginPCClientResponseParser {

    // Parsed response object
    private LoginPCClientModel result;

    public LoginPCClientResponseParser() {
    }

    public LoginPCClientModel getResult() {
        return result;
    }

    public void parse(SoapObject response) throws Exception {
        result = new LoginPCClientModel();

        // Get response main object
        SoapObject responseObject = (SoapObject) ((SoapObject) response.getProperty("LoginPCClientResult")).
                getProperty("Root");

        // Get Status Code
        int statusCode = Integer.parseInt(responseObject.getPropertyAsString("StatusCode"));
        // Stored before the branch, so a caller can see the exact nonzero code when success is
        // false.
        result.setStatusCode(statusCode);

        if (statusCode == 0) {
            result.setSuccess(true);

            // Get response data
            SoapObject resultObject = (SoapObject) responseObject.getProperty("Results");
            // The identity sits two levels below Results, inside the LoginPCClientTO object.
            SoapObject resultLoginPCClientTOObject = (SoapObject) resultObject.getProperty("LoginPCClientTO");

            // Get registered SIP identity
            String SIPIdentity = resultLoginPCClientTOObject.getPropertyAsString("SIPIdentity");
            result.setSipIdentity(SIPIdentity);
        } else {
            result.setSuccess(false);
        }
    }
}
