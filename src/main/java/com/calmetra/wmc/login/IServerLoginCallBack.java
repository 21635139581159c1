package com.calmetra.wmc.login;

/**
 * Callbacks for a server login's outcome: missing OTP, failure, or success.
 */
public interface IServerLoginCallBack
{
    void serverLoginMissingOTP(int errorCode, int opCode);

    void serverLoginFailed(int errorCode, int opCode);

    void serverLoginSucceeded(String avatar);
}
