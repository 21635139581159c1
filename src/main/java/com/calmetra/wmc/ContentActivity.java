package com.calmetra.wmc;

import android.os.Bundle;
import android.os.Parcelable;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.models.DigestPasswordModel;
import com.calmetra.wmc.models.LoginPCClientModel;
import com.calmetra.wmc.service.ContentService;
import com.calmetra.wmc.service.manager.ContentManager;
import com.calmetra.wmc.utils.ActivityUtils;

/**
 * Activity that extends AbstractFragActivity
 * and forwards content task results to subclasses
 */
public class ContentActivity extends AbstractFragActivity implements ContentManager.Callback {

    /** Whether the application went to background. */
    protected static boolean wentToBackground = false;
    /** Informs when a call of the backend returns invalid session */
    protected boolean wasLastCallInvalidSession = false;

    @Override
    protected void onStart() {
        super.onStart();

        // register the listener to manager
        ContentManager contentManager = ContentManager.getInstance();
        // Registered on every start and unregistered only in onDestroy.
        contentManager.register(this);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onStart");

        // The flag is static and cleared before resubmitting, so only the first onStart after it
        // is set resubmits the tasks.
        if (wentToBackground) {
            wentToBackground = false;
            // Resends the content tasks if the user went to background
            // and returned to the application
            ContentManager manager = ContentManager.getInstance();
            manager.reSubmitContentTasks(getApplicationContext());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super.onResume, so the activity reference is set and the service is bound by
        // then.
        ActivityUtils.executePendingIntents(this);
    }

    @Override
    protected void onDestroy() {
        // unregister the listener from manager
        ContentManager manager = ContentManager.getInstance();
        manager.unregister(this);

        super.onDestroy();
    }

    @Override
    public void onContentTaskRunning(Bundle bundle) {
        return;
    }

    @Override
    public void onContentTaskResults(Bundle result) {
        // A missing token reads as 0. Results whose token differs from ContentManager.TOKEN are
        // only logged, and no callback runs.
        long token = result.getLong("com.vodafone.onm.service.TASK.TOKEN", 0);
        String request_id = result.getString("com.vodafone.onm.service.TASK.ID");
        boolean tokenMatch = ContentManager.TOKEN == token;
        // reset the last call session status
        boolean callStatus = false;

        if (tokenMatch) {
            Parcelable parcelable = result.getParcelable("com.vodafone.onm.service.RESULT");
            // A missing type reads as 0, which matches no case and leaves callStatus false.
            int taskType = result.getInt("com.vodafone.onm.service.TASK.TYPE");

            switch (taskType) {
                // Login PC client
                case ContentService.TASK_TYPE_POST_LOGIN_PCCLIENT:
                    callStatus = evaluateReplyStatusAndSession(result);
                    int authValue = result.getInt("com.vodafone.onm.service.SERVICE_RESULT_STATUS_CODE");
                    // toValue returns null when the parcelable is absent or of another type, so
                    // overrides must accept a null model.
                    this.onPostLoginPCClient(request_id, toValue(parcelable, LoginPCClientModel.class), callStatus, authValue);
                    break;
                // Get digest password
                case ContentService.TASK_TYPE_POST_GET_DIGEST_PASSWORD:
                    callStatus = evaluateReplyStatusAndSession(result);
                    this.onPostGetDigestPassword(request_id, toValue(parcelable, DigestPasswordModel.class), callStatus);
                    break;
            }
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onContentTaskResults Match:[" +
                (tokenMatch ? "y" : "n") + "]"
                + " Status:[" + (callStatus ? "y" : "n") + "] " + request_id);
    }

    /**
     * Convert Object to given Class
     *
     * @param result    the object result
     * @param classType classType
     * @param <T>       object type
     * @return object converted to T.
     */
    protected <T> T toValue(Object result, Class<T> classType) {
        T model = null;
        // isInstance is false for null, so a null result yields a null model.
        if (classType.isInstance(result)) {
            model = classType.cast(result);
        }
        return model;
    }

    @Override
    public void onContentTasksServiceStopped() {
        // Verifies if there are pending tasks at that moment
        ContentManager contentManager = ContentManager.getInstance();
        if (contentManager.hasPendingTasks()) {

        }
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onContentTasksServiceStopped");
    }

    private void resetContentManagerToken() {
        // Example: the token becomes the current time, such as 1700000000000. Any result still
        // carrying an older token then fails the match in onContentTaskResults.
        ContentManager.TOKEN = System.currentTimeMillis();
    }

    /**
     * Login PC client
     *
     * @param username user name
     * @param password password
     * @return String
     */
    public String postLoginPCClient(String username, String password) {
        // Request the Backend for user Credentials
        ContentManager manager = ContentManager.getInstance();
        // The returned id is the request_id passed back with the matching result.
        String requestID = manager.postLoginPCClient(getApplicationContext(), username, password);

        return requestID;
    }

    /**
     * Called when finished computing POST Login PC on Backend
     *
     * @param requestID identifier
     * @param model     model with content
     * @param status    status
     * @param authValue status code
     */
    protected void onPostLoginPCClient(String requestID, LoginPCClientModel model, boolean status, int authValue) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onPostLoginPCClient Status: [" + status + "]");
    }

    /**
     * Start Get Digest Password
     *
     * @param username    username
     * @param password    password
     * @param sipIdentity sipIdentity
     * @param uri         uri
     * @param nonce       nonce
     * @param nc          nc
     * @param cnonce      cnonce
     * @param qop         qop
     * @param realm       realm
     * @param method      method
     * @return String
     */
    public String postGetDigestPassword(String username, String password, String sipIdentity, String uri, String nonce, String nc, String cnonce, String qop, String realm, String method) {
        // Request the Backend for Digest Password
        ContentManager manager = ContentManager.getInstance();
        String requestID = manager.postGetDigestPassword(getApplicationContext(), username, password, sipIdentity, uri, nonce, nc, cnonce, qop, realm, method);

        return requestID;
    }

    /**
     * Called when finished computing POST Digest Password on Backend
     *
     * @param requestID identifier
     * @param model     model DigestPasswordModel
     * @param status    status
     */
    protected void onPostGetDigestPassword(String requestID, DigestPasswordModel model, boolean status) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onPostGetDigestPassword Status: [" + status + "]");
    }

    /**
     * Stop services
     */
    protected void stopServices() {
        ContentManager contentManager = ContentManager.getInstance();
        contentManager.stopService(getApplicationContext());
    }

    /**
     * Evaluates the reply status and session of a result.
     * Returns true by default.
     */
    public boolean evaluateReplyStatusAndSession(Bundle result) {
        // Overrides decide the status handed to the post callbacks. The default treats every reply
        // as successful.
        return true;
    }

    /**
     * Evaluates the reply status of a result.
     * Returns true by default.
     */
    public boolean evaluateReplyStatus(Bundle result) {
        return true;
    }
}
