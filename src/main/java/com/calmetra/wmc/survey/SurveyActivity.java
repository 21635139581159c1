/*
 * Loads a survey from an asset XML file and shows each question as a page of a view pager whose
 * paging is turned off, so pages change only through the bottom navigation bar. The forward action
 * stores the current fragment's answers in the shared Survey and moves on only when they validate.
 * A row of bullets mirrors the selected page. On the last page a Done label builds the XML report,
 * posts it to a configured URL on a background thread, sets a preference and closes the activity.
 * The question list, answers included, is kept across instance-state saves.
 */
package com.calmetra.wmc.survey;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Preferences;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.util.EntityUtils;

import pt.vodafone.ephoneonenet.R;

/**
 * This class is responsible to set and initiate the proper objects needed by the survey components.
 */
public class SurveyActivity extends AbstractFragActivity implements ViewPager.OnPageChangeListener {

	/** TAG used to identify log messages */
	private static final String TAG = "SurveyActivity";

	/** Object that contains and encapsulates the survey object and its questions. */
	private Survey mSurvey;

	/**
	 * Top bar; both its back icon and its title end the activity with RESULT_CANCELED.
	 */
	private ActionBar mActionBarTop;

	/**
	 * Bottom bar: its back icon steps to the previous page and nextAction is its only added
	 * action.
	 */
	private ActionBar mActionBarSurveyNavigation;

	/** Object responsible to add the questions's fragments to the view pager */
	private SurveyPageAdapter mSurveyPageAdapter;

	/** View pager able to display the survey's questions. */
	private SurveyViewPager mSurveyViewPager;

	/**
	 * Holds one inflated bullet per page, so child index i matches page index i in updateBullets.
	 */
	private LinearLayout mSurveyBullets;
	
	/**
	 * Kept as a field so the same instance can be removed from the bar once the last page is
	 * reached.
	 */
	private IAction nextAction;

	/**
	 * Hidden until the last page, when its click listener is attached.
	 */
	private TextView mTextViewDone;
	
	/**************************************************************************************************************************
	 * 											CLASS CONSTRUCTION AND STATE FUNCTIONS
	 **************************************************************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tablets keep free rotation; other devices are locked to portrait.
		if (!ControlManager.getInstance().isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.survey_layout);

		try {
			// The survey must be parsed before the adapter is built, since the adapter receives
			// mSurvey. If the asset cannot be opened, the rest of this block is skipped and the
			// fields set below stay unset.
			mSurvey = SurveyXmlParser.readXmlSurvey(getApplicationContext(), getAssets().open("survey_questions.xml"));
			mActionBarTop = (ActionBar) findViewById(R.id.ab_actionbar_survey_top);
			mActionBarSurveyNavigation = (ActionBar) findViewById(R.id.ab_actionbar_survey);

			mSurveyBullets = (LinearLayout) findViewById(R.id.ll_bullets);

			mSurveyPageAdapter = new SurveyPageAdapter(this, mSurvey, getSupportFragmentManager());
			mSurveyViewPager = (SurveyViewPager) findViewById(R.id.vp_surveyviewpager);
			mSurveyViewPager.setPagingEnable(false);
			mSurveyViewPager.setAdapter(mSurveyPageAdapter);
			// This activity receives onPageSelected, which keeps the bullets in step with the
			// pager.
			mSurveyViewPager.setOnPageChangeListener(this);
			mSurveyViewPager.setPageMargin(50);
			
			mTextViewDone = (TextView)findViewById(R.id.textViewDone);
			
			// Must follow setAdapter, because the bullet count comes from the adapter's page
			// count; page 0 starts selected.
			createBullets();
			updateBullets(0);
			
			setActionBarTop();
			setActionbarSurveyNavigation();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**************************************************************************************************************************
	 * 												ACTION BARS CONFIGURATION
	 **************************************************************************************************************************/
	
	/**
	 * Set values to action bar top of the survey.
	 */
	private void setActionBarTop(){
		mActionBarTop.setDisplayShowHomeEnabled(false);
		mActionBarTop.setDisplayShowSubtitleEnabled(false);
		mActionBarTop.setDisplayShowTitleIconEnabled(false);
		
		final TypedValue typedValue = new TypedValue();
		// Resolves the theme attribute to a drawable resource id; the final TypedValue is captured
		// by both anonymous actions below.
		getTheme().resolveAttribute(R.attr.actionBarBackIcon, typedValue, true);
		
		mActionBarTop.setBackIcon(typedValue.resourceId);

		mActionBarTop.setBackAction(new IAction() {
			@Override
			public void performAction(View view) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
			
			@Override
			public int getDrawable() {
				return typedValue.resourceId;
			}
		});
		
		mActionBarTop.setActionTitle(new IAction() {
			@Override
			public void performAction(View view) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
			
			@Override
			public int getDrawable() {
				return typedValue.resourceId;
			}
		}, getString(R.string.call_press_back), "");
	}
	
	/**
	 * Set values to action bar bottom survey navigation.
	 */
	private void setActionbarSurveyNavigation(){
		mActionBarSurveyNavigation.setDisplayShowHomeEnabled(false);
		mActionBarSurveyNavigation.setDisplayShowSubtitleEnabled(false);
		mActionBarSurveyNavigation.setDisplayShowTitleIconEnabled(false);
		// Starts hidden because the pager opens on page 0.
		mActionBarSurveyNavigation.setDisplayShowBackEnabled(false);
		
		final TypedValue typedValue = new TypedValue();
		getTheme().resolveAttribute(R.attr.surveyNavigationBack, typedValue, true);
		
		mActionBarSurveyNavigation.setBackIcon(typedValue.resourceId);

		mActionBarSurveyNavigation.setBackAction(new IAction() {
			@Override
			public void performAction(View view) {
				int position = mSurveyViewPager.getCurrentItem();
				// On page 0 nothing happens. From page 2 it moves to page 1 and keeps back
				// visible; only landing on page 0 hides it.
				if (position != 0) {
					mSurveyPageAdapter.notifyDataSetChanged();
					mSurveyViewPager.setCurrentItem(position - 1, true);
					if (position - 1 == 0) {
						mActionBarSurveyNavigation.setDisplayShowBackEnabled(false);
					}
				}
			}
			
			@Override
			public int getDrawable() {
				return typedValue.resourceId;
			}
		});
		
		getTheme().resolveAttribute(R.attr.surveyNavigationForward, typedValue, true);
		nextAction = new IAction() {
			@Override
			public void performAction(View view) {
				try {
					// Captured before any page change, so the answers are stored against the
					// question that was on screen.
					int position = mSurveyViewPager.getCurrentItem();

					SurveyQuestionBaseFragment surveyQuestionFragment = mSurveyPageAdapter.getSurveyQuestionFragment(mSurveyViewPager.getCurrentItem());
					// With no fragment for this page nothing is stored and no message shown; only
					// the bar updates below run.
					if (surveyQuestionFragment != null) {
						Bundle answersBundle = surveyQuestionFragment.getAnswers();
						if (answersBundle != null) {
							mSurvey.setAnswerToQuestionAtIndex(position, answersBundle);
							// Besides the result, a valid answer that carries an app name pushes
							// that name to every question in the survey.
							if (mSurvey.isAnswerValidForQuestionAtIndex(position)) {
								mSurveyPageAdapter.notifyDataSetChanged();
								mSurveyViewPager.setCurrentItem(mSurveyViewPager.getCurrentItem() + 1, true);
							} else {
								showMessage(getString(R.string.survey_answer_question), Toast.LENGTH_LONG);
							}
						} else {
							showMessage(getString(R.string.survey_answer_question), Toast.LENGTH_LONG);
						}
					}
					// Runs after any page move, so back is shown on every page except the first.
					if (mSurveyViewPager.getCurrentItem() > 0) {
						mActionBarSurveyNavigation.setDisplayShowBackEnabled(true);
					} else if (mSurveyViewPager.getCurrentItem() == 0) {
						mActionBarSurveyNavigation.setDisplayShowBackEnabled(false);
					}
					
					// With five pages this fires on reaching index 4: the forward action is
					// removed and the Done label takes its place.
					if (mSurveyViewPager.getCurrentItem() == mSurveyPageAdapter.getCount() - 1) {
						mActionBarSurveyNavigation.setBackIcon(0);
						mActionBarSurveyNavigation.removeAction(nextAction);
						mTextViewDone.setVisibility(View.VISIBLE);
						mTextViewDone.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int position = mSurveyViewPager.getCurrentItem();
								// Checked again at click time, since the pager may have moved back
								// after the listener was attached.
								if (lastPosition(position)) {
									String report = createReport();
									if (report != null) {
										sendFile(report);
										// sendFile only starts the upload thread, so the flag is
										// set and the activity finishes without waiting for the
										// server's reply; an empty server URL still reaches these
										// lines.
										Preferences.putBoolean(getApplicationContext(), "survey_pop_up_not_show_again", true);
										finish();
									}
								}
							}
						});
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public int getDrawable() {
				return typedValue.resourceId;
			}
		};
		mActionBarSurveyNavigation.addAction(nextAction);
	}

	/**
	 * Sends a post with the report to the server.
	 * 
	 * @param xml xml report to send.
	 */
	private void sendFile(final String xml) {
		// With no configured URL, or an empty one, the report is silently dropped.
		final String serverAddress = ModuleManager.getInstance().getStringArgument("Survey", "server_url");
		if (serverAddress == null || serverAddress.isEmpty()) {
			return;
		}
		// The post runs off the main thread, as Android rejects network access on the UI thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Start connection with " + serverAddress + " to send survey report");

				DefaultHttpClient httpclient = new SurveyHttpsClient();
				try {

					HttpPost httppost = new HttpPost(serverAddress);

					StringEntity se = new StringEntity(xml);
					se.setContentType("application/xml");
					httppost.setEntity(se);

					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Sending report to " + serverAddress);

					// Uses SurveyHttpsClient, so https URLs go through the socket factory built in
					// newSslSocketFactory.
					HttpResponse httpresponse = httpclient.execute(httppost);
					HttpEntity resEntity = httpresponse.getEntity();

					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "response code from " + serverAddress + ": " + httpresponse.getStatusLine().getStatusCode());
					// Reading the body as a string consumes the response entity.
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "response from " + serverAddress + ": " + EntityUtils.toString(resEntity));

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "sending survey to " + serverAddress + ": ClientProtocolException " + e.toString());
				} catch (IOException e) {
					e.printStackTrace();
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "sending survey to " + serverAddress + ": IOException " + e.toString());
				} catch (IllegalArgumentException e) {
					// HttpPost's constructor throws IllegalArgumentException when the configured
					// address is not a valid URI.
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "sending survey to " + serverAddress + ": IOException " + e.toString());
				} finally {
					// Runs after success or any caught failure, releasing the client's single
					// connection.
					httpclient.getConnectionManager().shutdown();
				}
			}
		});
		thread.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// putParcelableArrayList needs Parcelable elements, so every SurveyBaseQuestion must
		// implement Parcelable.
		outState.putParcelableArrayList("questionList", mSurvey.getQuestionList());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, replacing the freshly parsed questions with the saved ones and
		// their stored answers.
		mSurvey.setQuestionList(savedInstanceState.getParcelableArrayList("questionList"));
	}

	/**
	 * SSL socket factory for HttpClient whose socket creation is delegated to its own SSLContext
	 * rather than to the base class's context.
	 */
	private class SurveySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        /**
         * The field initializer runs first, so sslContext already holds a TLS context when init is
         * called.
         */
        public SurveySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException
        {
            super(truststore);

            // null trust managers select the platform's default certificate validation
            sslContext.init(null, null, null);
        }

        public SurveySSLSocketFactory(SSLContext context) throws KeyManagementException, NoSuchAlgorithmException,
                KeyStoreException, UnrecoverableKeyException
        {
            // The cast picks the base KeyStore constructor; the context from the field initializer
            // is then replaced by the one given.
            super((KeyStore) null);
            sslContext = context;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
                UnknownHostException
        {
            // Layers TLS over an already connected socket, as HttpClient does when tunnelling
            // through a proxy.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException
        {
            // Returns an unconnected socket; HttpClient connects it afterwards.
            return sslContext.getSocketFactory().createSocket();
        }
    }

	
    /**
     * Client whose connection manager maps https to SurveySSLSocketFactory and http to plain
     * sockets.
     */
    private class SurveyHttpsClient extends DefaultHttpClient {
        @Override
        protected ClientConnectionManager createClientConnectionManager() {
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // 80 and 443 are the ports used when the URL gives none.
            registry.register(new Scheme("https", newSslSocketFactory(), 443));
            // A single-connection manager suffices because each client sends one post and is then
            // shut down.
            return new SingleClientConnManager(getParams(), registry);
        }

        private SSLSocketFactory newSslSocketFactory() {
            try {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                // null trust managers select the platform's default certificate validation
                sslContext.init(null, null, new SecureRandom());
                SSLSocketFactory sf = new SurveySSLSocketFactory(sslContext);
                // Browser-compatible matching allows a wildcard to cover any depth of subdomain in
                // the certificate name.
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                return sf;
            } catch (Exception e) {
                // AssertionError is an Error, so none of the catch clauses in sendFile handle it.
                throw new AssertionError(e);
            }
        }
    }
    
    /**************************************************************************************************************************
	 * 												 	BULLETS
	 **************************************************************************************************************************/
    
    private void createBullets() {
		// Clears old bullets so a repeat call does not add a second set.
		mSurveyBullets.removeAllViewsInLayout();
		int numberOfPages = mSurveyPageAdapter.getCount();
		for (int i = 0; i < numberOfPages; i++) {
			// Attaching to the root adds each inflated bullet as a new child of the container.
			getLayoutInflater().inflate(R.layout.survey_bullet, mSurveyBullets, true);
		}
	}

	private void updateBullets(int position) {
		// Exactly one bullet is selected for a position in range; an out-of-range position leaves
		// all of them unselected.
		for (int i = 0; i < mSurveyBullets.getChildCount(); i++) {
			if (i == position) {
				mSurveyBullets.getChildAt(i).setSelected(true);
			} else {
				mSurveyBullets.getChildAt(i).setSelected(false);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		updateBullets(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private String createReport() {
		return mSurvey.createXmlReport();
	}

	/**
	 * Zero-based: with five pages only position 4 counts as last.
	 */
	private boolean lastPosition(int position) {
		return position == mSurveyPageAdapter.getCount() - 1;
	}

	private void showMessage(final String message, final int time_length) {
		// Posted to the UI thread, so messages can be shown from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SurveyActivity.this, message, time_length).show();
			}
		});
	}
}
