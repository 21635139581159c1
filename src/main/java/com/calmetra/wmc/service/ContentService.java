/*
 * Runs SOAP 1.2 web-service calls on worker threads and reports their progress and results back
 * through a ResultReceiver. Each incoming Intent carries a task type that onHandleIntent
 * dispatches to a login call, a digest-password call or a stop attempt. Each call first stores the
 * Intent's receiver in the inherited receiver field, then sends a RUNNING message, then builds a
 * Basic-auth HTTP header list plus a SOAP header and body and posts them. The call ends with one
 * FINISHED message whose status separates success, a rejected answer, a parse failure, memory
 * exhaustion and a network failure.
 */
package com.calmetra.wmc.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Base64;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.login.LoginOneNetWSParser;
import com.calmetra.wmc.models.DigestPasswordModel;
import com.calmetra.wmc.models.LoginPCClientModel;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.parser.ws.GetDigestPasswordResponseParser;
import com.calmetra.wmc.parser.ws.LoginPCClientResponseParser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * The super constructor gets the class name and MAX_THREADS, so up to five tasks can share one
 * service instance and its inherited receiver and tasks fields.
 */
public class ContentService extends MultiThreadService {

	protected static final int MAX_THREADS = 5;
	protected static final String NAME = ContentService.class.getName();

	// arguments
	public static final String ARG_HTTP_HEADERS = "arg.HTTP.HEADERS";
	public static final String ARG_HTTP_PROXY_URL = "arg.HTTP.PROXY.URL";
	public static final String ARG_HTTP_SERVER_URL = "arg.HTTP.SERVER.URL";
	public static final String ARG_HTTP_SESSION_ID = "arg.HTTP.SESSION.ID";
	public static final String ARG_HTTP_PARAMETERS = "arg.HTTP.PARAMETERS";

	// tasks
	public static final int TASK_TYPE_UNKNOWN = -1;
	public static final int TASK_TYPE_POST_LOGIN_PCCLIENT = 10;
	public static final int TASK_TYPE_POST_GET_DIGEST_PASSWORD = 11;
	public static final int TASK_TYPE_STOP_SERVICE = 99;

	/**
	 * Given to every HttpTransportSE as its socket timeout: 120000 ms is two minutes per SOAP
	 * call.
	 */
	private final int DEFAULT_HTTP_SOAP_TIMEOUT = 120000; // http soap socket timeout (ms)

	public ContentService() {
		super(NAME, MAX_THREADS);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The task type defaults to TASK_TYPE_UNKNOWN when the extra is missing, so such an Intent
		// falls through to the default branch.
		int type = intent.getIntExtra("com.vodafone.onm.service.TASK.TYPE", TASK_TYPE_UNKNOWN);

		switch (type) {
		case TASK_TYPE_POST_LOGIN_PCCLIENT:
			postLoginPCClient(intent);
			break;
		case TASK_TYPE_POST_GET_DIGEST_PASSWORD:
			postGetDigestPassword(intent);
			break;
		case TASK_TYPE_STOP_SERVICE:
			doServiceStopAttempt(intent);
			break;
		// Unknown types are only logged: no reply is sent, so a caller waiting on its receiver
		// gets nothing for that task.
		default:
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ContentService",
					"Service task type not supported/unknown");
			break;
		}
	}

	/**
	 * Converts the values contained in a Bundle into a list of NameValuePair
	 * objects
	 * 
	 * @param arguments
	 *            Bundle with values to be converted
	 * @return list of NameValuePair objects with values taken from the Bundle
	 */
	protected List<NameValuePair> arrayListToNameValuePair(Bundle arguments) {
		// Only String and String[] values are kept, and each array element becomes its own pair
		// under the same key. For example, {a:"x", b:["y","z"], c:5} gives a=x, b=y, b=z, and c is
		// dropped. The order of pairs follows the Bundle's key set, and a null Bundle gives an
		// empty list.
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		if (arguments != null) {
			for (String key : arguments.keySet()) {
				Object object = arguments.get(key);
				if (object instanceof String) {
					String value = (String) object;
					parameters.add(new BasicNameValuePair(key, value));
				} else if (object instanceof String[]) {
					// The value is read a second time through getStringArray; the instanceof check
					// above ensures the key holds a String[] here.
					for (String value : arguments.getStringArray(key)) {
						parameters.add(new BasicNameValuePair(key, value));
					}
				}
			}
		}
		return parameters;
	}

	protected void postLoginPCClient(Intent intent) {
		String SOAP_ACTION = null;
		Bundle reply = null;
		Bundle extras = null;
		Bundle headers;

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ContentService", "postLoginPCClient");

		// retrieve general intent extras
		receiver = (ResultReceiver) intent.getParcelableExtra("com.vodafone.onm.service.RECEIVER");
		// Without a receiver the method only logs and returns, so no request is made and no
		// message is sent.
		if (receiver == null) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ContentService",
					"login receiver is NULL, aborting...");
		} else {
			// generate reply
			reply = new Bundle();
			// The reply echoes the caller's task id, type and token so the receiver can match
			// messages to its request. The RUNNING message gets a copy, so the status and result
			// keys added later to reply do not show up in that copy.
			reply.putString("com.vodafone.onm.service.TASK.ID",
					intent.getStringExtra("com.vodafone.onm.service.TASK.ID"));
			reply.putInt("com.vodafone.onm.service.TASK.TYPE",
					intent.getIntExtra("com.vodafone.onm.service.TASK.TYPE", TASK_TYPE_UNKNOWN));
			reply.putLong("com.vodafone.onm.service.TASK.TOKEN",
					intent.getLongExtra("com.vodafone.onm.service.TASK.TOKEN", 0));

			// inform ui that login started
			sendMessage(SERVICE_TASK_RUNNING, new Bundle(reply));

			extras = intent.getParcelableExtra(ARG_HTTP_PARAMETERS);

			// headers
			headers = intent.getParcelableExtra(ARG_HTTP_HEADERS);
			if (headers != null) {
				headers.getString("host");
			}

			// get account data configuration
			String auth_username = ModuleManager.getInstance().getStringArgument("Login",
					"onenet_loginpcclient_auth_username");
			String auth_password = ModuleManager.getInstance().getStringArgument("Login",
					"onenet_loginpcclient_auth_password");

			// get user agent
			String auth_userAgent = "";
			// The User-Agent value comes from module configuration and differs between tablet and
			// phone devices.
			if (ControlManager.getInstance().isTablet()) {
				auth_userAgent = ModuleManager.getInstance().getStringArgument("Login",
						"onenet_login_pcclient_user_agent_tablet");
			} else {
				auth_userAgent = ModuleManager.getInstance().getStringArgument("Login",
						"onenet_login_pcclient_user_agent_phone");
			}

			String host = intent.getStringExtra(ARG_HTTP_SERVER_URL);

			// building basic http authentication info
			String credentials = auth_username + ":" + auth_password;
			// The service credentials from configuration, not the user's, go into HTTP Basic auth.
			// NO_WRAP keeps the encoded text on one line with no trailing newline, so it fits in a
			// header value; for example "a:b" becomes "YTpi" and the header reads "Basic YTpi".
			String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

			List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
			headerList.add(new HeaderProperty("Authorization", "Basic " + base64EncodedCredentials));
			headerList.add(new HeaderProperty("User-Agent", auth_userAgent));

			// debug = true makes the transport keep the raw response in responseDump, which the
			// XML phone-number reader below depends on.
			HttpTransportSE androidHttpTransport = new HttpTransportSE(host, DEFAULT_HTTP_SOAP_TIMEOUT);
			androidHttpTransport.debug = true;

			// create soap envelope
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);

			// namespace
			String NAMESPACE = "http://microsoft.com/webservices";
			SoapObject request = null;

			String username = extras.getString("username");
			String password = extras.getString("password");

			SOAP_ACTION = "http://microsoft.com/webservices/LoginPCClient";

			// These ksoap2 flags shape the serialized XML: implicitTypes drops type attributes,
			// disabling adornments drops id/root attributes, and dotNet makes child elements carry
			// the namespace.
			envelope.implicitTypes = true;
			envelope.setAddAdornments(false);
			envelope.dotNet = true;

			// create correspondent soap header
			envelope.headerOut = new Element[1];
			// The user's credentials travel in a SOAP AuthHeader element, separate from the
			// Basic-auth service credentials in the HTTP headers.
			envelope.headerOut[0] = buildLoginPCClientHeader(NAMESPACE, username, password);
			envelope.headerOut[0].setNamespace(NAMESPACE);

			// create correspondent soap body
			request = new SoapObject(NAMESPACE, "LoginPCClient");
			// The user's username and password are read from the ARG_HTTP_PARAMETERS Bundle above,
			// which must be present for the request to be built.
			buildLoginPCClientBody(request, NAMESPACE, username, password);

			// set request object
			envelope.setOutputSoapObject(request);

			// the request carries the user's password, so only its name is logged
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ContentService",
					"REQUEST: " + request.getName());

			try {
				// The call blocks this worker thread for up to the socket timeout and sends
				// headerList as extra HTTP headers.
				androidHttpTransport.call(SOAP_ACTION, envelope, headerList);

				ReportManagerAPI.debug("ContentService", "RESPONSEDUMP: " + androidHttpTransport.responseDump);
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ContentService",
						"RESPONSEDUMP: " + androidHttpTransport.responseDump);

				// This cast sits outside the inner try, so an exception from it lands in the outer
				// catch and is reported as ERROR_NETWORK, not ERROR_PARSER.
				final SoapObject response = (SoapObject) envelope.bodyIn;

				try {
					LoginPCClientResponseParser theParser = new LoginPCClientResponseParser();
					theParser.parse(response);
					LoginPCClientModel authResponse = theParser.getResult();

					// setup onenet phone numbers from the xml response
					authResponse.setOneNetNumbers(LoginOneNetWSParser.readXmlOneNetPhoneNumbers(
							getApplicationContext(), androidHttpTransport.responseDump));

					// The server's status code is put before the success check, so the receiver
					// gets it on both success and failure.
					reply.putInt("com.vodafone.onm.service.SERVICE_RESULT_STATUS_CODE", authResponse.getStatusCode());
					// Only a successful login attaches the parsed model as RESULT; a failed login
					// sends the status code with GENERIC_ERROR.
					if (authResponse.isSuccess()) {
						// Login Success
						reply.putParcelable("com.vodafone.onm.service.RESULT", authResponse);
						reply.putInt("com.vodafone.onm.service.STATUS", StatusCodes.SUCCESS);
						sendMessage(SERVICE_TASK_FINISHED, reply);
					} else {
						// Login Failed
						reply.putInt("com.vodafone.onm.service.STATUS", StatusCodes.GENERIC_ERROR);
						sendMessage(SERVICE_TASK_FINISHED, reply);
					}
				} catch (Exception e) {
					reply.putString("com.vodafone.onm.service.MESSAGE", e.toString());
					reply.putInt("com.vodafone.onm.service.STATUS", StatusCodes.ERROR_PARSER);
					sendMessage(SERVICE_TASK_FINISHED, reply);
				}
			} catch (OutOfMemoryError oome) {
				// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to
				// still send a FINISHED message, with ERROR_MEMORY.
				reply.putString("com.vodafone.onm.service.MESSAGE", oome.toString());
				reply.putInt("com.vodafone.onm.service.STATUS", StatusCodes.ERROR_MEMORY);
				sendMessage(SERVICE_TASK_FINISHED, reply);
			} catch (Exception e) {
				// The full stack trace is rendered into a string so it can go into the error logs;
				// the receiver only gets e.toString().
				Writer result = new StringWriter();
				PrintWriter printWriter = new PrintWriter(result);
				e.printStackTrace(printWriter);
				String errorMessage = result.toString();
				ReportManagerAPI.error("ContentService", "postLoginDigest: " + errorMessage);
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "ContentService",
						"postLoginDigest: " + errorMessage);
				reply.putString("com.vodafone.onm.service.MESSAGE", e.toString());
				reply.putInt("com.vodafone.onm.service.STATUS", StatusCodes.ERROR_NETWORK);
				sendMessage(SERVICE_TASK_FINISHED, reply);
			}
		}
	}

	/**
	 * Builds an AuthHeader element with Username and Password text children, both in the given
	 * namespace.
	 */
	private Element buildLoginPCClientHeader(String NAMESPACE, String username, String password) {
		Element authHeader = new Element();
		authHeader = authHeader.createElement(NAMESPACE, "AuthHeader");
		Element authTemp = new Element();
		authTemp = authTemp.createElement(NAMESPACE, "Username");
		authTemp.addChild(Node.TEXT, username);
		authHeader.addChild(Node.ELEMENT, authTemp);
		authTemp = new Element();
		authTemp = authTemp.createElement(NAMESPACE, "Password");
		authTemp.addChild(Node.TEXT, password);
		authHeader.addChild(Node.ELEMENT, authTemp);
		return authHeader;
	}

	/**
	 * Properties are serialized in the order they are added: opCode, then username, then password,
	 * each qualified with the namespace.
	 */
	private void buildLoginPCClientBody(SoapObject request, String NAMESPACE, String username, String password) {
		PropertyInfo pi;

		pi = new PropertyInfo();
		pi.setName("opCode");
		pi.setValue("PT");
		pi.setNamespace(NAMESPACE);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("username");
		pi.setValue(username);
		pi.setNamespace(NAMESPACE);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("password");
		pi.setValue(password);
		pi.setNamespace(NAMESPACE);
		request.addProperty(pi);
	}

	protected void postGetDigestPassword(Intent intent) {
		String SOAP_ACTION = null;
		Bundle reply = null;
		Bundle extras = null;
		Bundle headers;

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ContentService", "postGetDigestPassword");

		// retrieve general intent extras
		receiver = (ResultReceiver) intent.getParcelableExtra("com.vodafone.onm.service.RECEIVER");
		// Without a receiver nothing happens at all, not even a log line, unlike the login path.
		if (receiver != null) {
			// generate reply
			reply = new Bundle();
			reply.putString("com.vodafone.onm.service.TASK.ID",
					intent.getStringExtra("com.vodafone.onm.service.TASK.ID"));
			reply.putInt("com.vodafone.onm.service.TASK.TYPE",
					intent.getIntExtra("com.vodafone.onm.service.TASK.TYPE", TASK_TYPE_UNKNOWN));
			reply.putLong("com.vodafone.onm.service.TASK.TOKEN",
					intent.getLongExtra("com.vodafone.onm.service.TASK.TOKEN", 0));

			// inform ui that the request started
			sendMessage(SERVICE_TASK_RUNNING, new Bundle(reply));

			// retrieve specific intent extras
			extras = intent.getParcelableExtra(ARG_HTTP_PARAMETERS);
			// The server URL extra becomes the transport endpoint; the headers Bundle read below
			// does not affect the request.
			String host = intent.getStringExtra(ARG_HTTP_SERVER_URL);

			// headers
			headers = intent.getParcelableExtra(ARG_HTTP_HEADERS);
			if (headers != null) {
				headers.getString("host");
			}

			// get account data configuration
			String auth_username = ModuleManager.getInstance().getStringArgument("Login",
					"onenet_login_digest_auth_username");
			String auth_password = ModuleManager.getInstance().getStringArgument("Login",
					"onenet_login_digest_auth_password");

			// get user agent
			String auth_userAgent = "";
			if (ControlManager.getInstance().isTablet()) {
				auth_userAgent = ModuleManager.getInstance().getStringArgument("Login",
						"onenet_login_digest_user_agent_tablet");
			} else {
				auth_userAgent = ModuleManager.getInstance().getStringArgument("Login",
						"onenet_login_digest_user_agent_phone");
			}

			// building basic http authentication info
			String credentials = auth_username + ":" + auth_password;
			String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

			List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
			headerList.add(new HeaderProperty("Authorization", "Basic " + base64EncodedCredentials));
			headerList.add(new HeaderProperty("User-Agent", auth_userAgent));

			HttpTransportSE androidHttpTransport = new HttpTransportSE(host, DEFAULT_HTTP_SOAP_TIMEOUT);
			androidHttpTransport.debug = true;

			// create soap envelope
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);

			// namespace
			String NAMESPACE = "http://microsoft.com/webservices";
			SoapObject request = null;

			// soap elements
			String username = extras.getString("username");
			// All digest fields come from the ARG_HTTP_PARAMETERS Bundle under fixed keys; a
			// missing key gives null and that property is sent with a null value.
			String password = extras.getString("password");
			String sipIdentityString = extras.getString("sipIdentity");
			String uriString = extras.getString("URI");
			String nonceString = extras.getString("nonce");
			String ncString = extras.getString("nc");
			String cnonceString = extras.getString("cnonce");
			String qopString = extras.getString("qop");
			String realmString = extras.getString("realm");
			String methodString = extras.getString("method");

			SOAP_ACTION = "http://microsoft.com/webservices/GetDigestPassword";

			envelope.implicitTypes = true;
			envelope.setAddAdornments(false);
			envelope.dotNet = true;

			// create correspondent soap header
			envelope.headerOut = new Element[1];
			envelope.headerOut[0] = buildGetDigestPasswordHeader(NAMESPACE, username, password);
			envelope.headerOut[0].setNamespace(NAMESPACE);

			// create correspondent soap body
			request = new SoapObject(NAMESPACE, "GetDigestPassword");
			// The body gets the digest inputs only; the user's username and password travel solely
			// in the SOAP header built just above.
			buildGetDigestPasswordBody(request, NAMESPACE, sipIdentityString, uriString, nonceString, ncString,
					cnonceString, qopString, realmString, methodString);

			// set request object
			envelope.setOutputSoapObject(request);

			ReportManagerAPI
					.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ContentService", "postGetDigestPassword: " + request.toString());

			try {
				androidHttpTransport.call(SOAP_ACTION, envelope, headerList);

				// the response carries the digest password, so its content is not logged
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ContentService",
						"postGetDigestPassword: response received");

				// Unlike the login path, no status code is copied into the reply, and responseDump
				// is not read even though debug is on.
				SoapObject response = (SoapObject) envelope.bodyIn;

				// A null bodyIn makes this getName call throw outside the inner try, so it is
				// reported as ERROR_NETWORK.
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ContentService",
						"postGetDigestPassword: " + response.getName());

				try {
					GetDigestPasswordResponseParser theParser = new GetDigestPasswordResponseParser();
					theParser.parse(response);

					DigestPasswordModel authResponse = theParser.getResult();
					if (authResponse.isSuccess()) {
						// Successful GetDigestPassword
						reply.putParcelable("com.vodafone.onm.service.RESULT", authResponse);
						reply.putInt("com.vodafone.onm.service.STATUS", StatusCodes.SUCCESS);
						sendMessage(SERVICE_TASK_FINISHED, reply);
					} else {
						// Failed GetDigestPassword
						reply.putInt("com.vodafone.onm.service.STATUS", StatusCodes.GENERIC_ERROR);
						sendMessage(SERVICE_TASK_FINISHED, reply);
					}
				} catch (Exception e) {
					reply.putString("com.vodafone.onm.service.MESSAGE", e.toString());
					reply.putInt("com.vodafone.onm.service.STATUS", StatusCodes.ERROR_PARSER);
					sendMessage(SERVICE_TASK_FINISHED, reply);
				}
			} catch (OutOfMemoryError oome) {
				reply.putString("com.vodafone.onm.service.MESSAGE", oome.toString());
				reply.putInt("com.vodafone.onm.service.STATUS", StatusCodes.ERROR_MEMORY);
				sendMessage(SERVICE_TASK_FINISHED, reply);
			} catch (Exception e) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "ContentService",
						"postLoginDigest: " + e.toString());
				reply.putString("com.vodafone.onm.service.MESSAGE", e.toString());
				reply.putInt("com.vodafone.onm.service.STATUS", StatusCodes.ERROR_NETWORK);
				sendMessage(SERVICE_TASK_FINISHED, reply);
			}
		}
	}

	/**
	 * Builds the same AuthHeader shape as buildLoginPCClientHeader: Username and Password text
	 * children in the given namespace.
	 */
	private Element buildGetDigestPasswordHeader(String NAMESPACE, String username, String password) {
		Element authHeader = new Element();
		authHeader = authHeader.createElement(NAMESPACE, "AuthHeader");
		Element authTemp = new Element();
		authTemp = authTemp.createElement(NAMESPACE, "Username");
		authTemp.addChild(Node.TEXT, username);
		authHeader.addChild(Node.ELEMENT, authTemp);
		authTemp = new Element();
		authTemp = authTemp.createElement(NAMESPACE, "Password");
		authTemp.addChild(Node.TEXT, password);
		authHeader.addChild(Node.ELEMENT, authTemp);
		return authHeader;
	}

	/**
	 * Properties are added in a different order from the parameters: opCode, SIPIdentity, realm,
	 * httpMethod, uri, qop, nonce, nc, cnonce. The element order in the body follows the
	 * addProperty order, not the argument order.
	 */
	private void buildGetDigestPasswordBody(SoapObject request, String NAMESPACE, String sipIdentityString,
			String uriString, String nonceString, String ncString, String cnonceString, String qopString,
			String realmString, String methodString) {
		PropertyInfo pi;

		pi = new PropertyInfo();
		pi.setName("opCode");
		pi.setValue("PT");
		pi.setNamespace(NAMESPACE);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("SIPIdentity");
		pi.setValue(sipIdentityString);
		pi.setNamespace(NAMESPACE);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("realm");
		pi.setValue(realmString);
		pi.setNamespace(NAMESPACE);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("httpMethod");
		pi.setValue(methodString);
		pi.setNamespace(NAMESPACE);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("uri");
		pi.setValue(uriString);
		pi.setNamespace(NAMESPACE);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("qop");
		pi.setValue(qopString);
		pi.setNamespace(NAMESPACE);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("nonce");
		pi.setValue(nonceString);
		pi.setNamespace(NAMESPACE);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("nc");
		pi.setValue(ncString);
		pi.setNamespace(NAMESPACE);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("cnonce");
		pi.setValue(cnonceString);
		pi.setNamespace(NAMESPACE);
		request.addProperty(pi);
	}

	protected void doServiceStopAttempt(Intent intent) {
		// The service keeps running only when more than one task is counted, so a count of exactly
		// one still calls stopSelf.
		if (tasks.size() > 1) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "ContentService",
					"doServiceStopAttempt: " + tasks.size() + " tasks running, service will continue to run...");
		} else {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "ContentService",
					"doServiceStopAttempt: No tasks running, stopping service...");
			stopSelf();
		}
	}
}
