/*
 * Loads the list of feature access codes on a background task, shows them in a grid and dials one
 * as a voice call when its cell is clicked. onActivityCreated finds the views, attaches an empty
 * adapter and starts LoadFACAsyncTask. The task shows the progress bar while CallsManager is
 * queried, then fades the progress bar out, fades the grid in and fills the adapter or shows the
 * empty-state label. Click events reach onFACClick only between onResume and onPause, because the
 * fragment subscribes to the adapter on resume and unsubscribes on pause. getFACHelp builds help
 * balloons for the recognised codes whose grid cells are on screen.
 */
package com.calmetra.wmc.calls.ui;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.entities.CallTypeWrapper;
import com.calmetra.wmc.calls.entities.FAC;
import com.calmetra.wmc.help.HelpCircularTip;
import com.calmetra.wmc.help.HelpTip;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Fragment to show FAC features
 */
public class CallsFacFragment extends BaseFragment implements IFACEntryAction {

    /**
     * Log tag, also used by the background task and the animation listeners.
     */
    private static final String TAG = "CallsFacFragment";
    private GridView mGridViewFACs;
    private ProgressBar mProgressBar;
    private TextView tvEmptyCalls;
    /**
     * Created in onActivityCreated with an empty list and refilled by LoadFACAsyncTask; it stays
     * null until then, which is why onResume, onPause, onPostExecute and getFACHelp all check it
     * first.
     */
    private FACAdapter mAdapter;

    /**
     * Create a new instance of the fragment CallsFacFragment with the required
     * arguments.
     *
     * @return new instance of CallsFacFragment fragment
     */
    public static CallsFacFragment newInstance() {
        CallsFacFragment f = new CallsFacFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Entered onCreateView...");
        return inflater.inflate(R.layout.call_fac_screen, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without an activity or view, no views are looked up, no adapter is made and no load
        // starts, so every field stays null and later callers must tolerate that.
        if (getActivity() != null && getView() != null) {
            mGridViewFACs = (GridView) getView().findViewById(R.id.gv_facs);
            mProgressBar = (ProgressBar) getView().findViewById(R.id.pb_load_facs);
            tvEmptyCalls = (TextView) getView().findViewById(R.id.tv_empty);

            // The grid gets an empty adapter right away, so it has something to bind to before the
            // background load delivers the real list.
            mAdapter = new FACAdapter(new ArrayList<FAC>(), getActivity().getLayoutInflater());
            mGridViewFACs.setAdapter(mAdapter);
            // Each call to onActivityCreated starts a fresh load, so recreating the fragment
            // queries CallsManager again.
            loadFACs();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mAdapter != null) {
            // Registers this fragment as the adapter's listener for cell clicks; the matching
            // unsubscribe in onPause keeps clicks from reaching a paused fragment.
            mAdapter.subscriveFACEntryEvents(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mAdapter != null) {
            mAdapter.unsubscriveFACEntryEvents();
        }
    }

    /**
     * launch async task to load FAC list
     */
    private void loadFACs() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Launch asyncTask to load calls...");
        // A new task object is created on every call because an AsyncTask instance can be executed
        // only once.
        new LoadFACAsyncTask().execute();
    }

    @Override
    public void onFACClick(FAC fac) {

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "request call to fac: " + fac);
        // A null entry can't be dialed, so the click is logged and ignored.
        if (fac == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL fac impossible to call, retuning");
            return;
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "code: " + fac.getFacCode() + " desc: " + fac.getFeatureDescription() + fac.getFacCode());

        // Only codes that PhoneNumberUtils accepts as numbers are dialed; any other code is logged
        // and the click has no further effect.
        if (PhoneNumberUtils.isValidNumber(fac.getFacCode())) {

            // preference that will allow us to send the DTMF tones when the
            // call is established
            if (fac.getCodeID() == FAC.CodeID.I_TEST_CALL_PICKUP.ordinal()) {
                // The flag is set only for the test-call pickup code, matched by comparing the
                // stored code ID with the enum ordinal; it lets DTMF tones be sent once that call
                // is established.
                Preferences.setAllowSendDTMFS(true);
            }

            // The code itself is the dialed address, wrapped in a URI and started as a voice call
            // through the chat call helper.
            CallUtils.ChatUtils.startCallFromChat(CallTypeWrapper.CALLTYPE_VOICE, new URI(fac.getFacCode()), getActivity(), 0);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "invalid number: " + fac.getFacCode() + " impossible to call...");
        }
    }

    /**
     * Call back used to update the current screen when async task finished to
     * load all FACs
     */
    public class LoadFACAsyncTask extends AsyncTask<Void, Void, ArrayList<FAC>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the load: the progress bar fades in, and the grid
            // becomes INVISIBLE so it keeps its layout space while hidden.
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }

            if (mGridViewFACs != null) {
                mGridViewFACs.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected ArrayList<FAC> doInBackground(Void... params) {

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start loading my calls");

            // Runs on a worker thread; the list is passed unchanged to onPostExecute and may be
            // null.
            ArrayList<FAC> mFACList = CallsManager.getInstance().getFAC();
            return mFACList;
        }

        @Override
        protected void onPostExecute(ArrayList<FAC> result) {
            super.onPostExecute(result);

            // The result arrives on the UI thread, possibly after the fragment was detached;
            // without an activity the animations and strings can't be loaded, so the update is
            // dropped.
            if (getActivity() == null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "fragment detached, skipping FAC update...");
                return;
            }

            // The two fades are chained: only when the progress bar's fade-out ends is it set to
            // GONE and the grid's fade-in started, and the grid is set VISIBLE when that fade-in
            // ends.
            if (mProgressBar != null) {
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Not in use
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // Not in use
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // hide progress bar
                        mProgressBar.setVisibility(View.GONE);

                        // show gridview
                        if (mGridViewFACs != null) {
                            Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                            fadeIn.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    mGridViewFACs.setVisibility(View.VISIBLE);
                                }
                            });
                            mGridViewFACs.startAnimation(fadeIn);
                        }
                    }
                });
                mProgressBar.startAnimation(fadeOut);
            }

            // The adapter takes the new list and notifyDataSetChanged redraws the grid; an empty
            // list fades the empty label in after a 200 ms delay, while a non-empty list hides the
            // label at once without animation.
            if (result != null && mAdapter != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "loaded " + result.size() + " facs... ");
                mAdapter.setFACList(result);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "notifyDataSetChanged");
                mAdapter.notifyDataSetChanged();

                if (result.size() == 0) {
                    showEmptyStateLabel(true, true, true);
                } else {
                    showEmptyStateLabel(false, false, false);
                }
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL adapter or result...");
                // A null result, or a missing adapter, is treated the same as an empty list.
                showEmptyStateLabel(true, true, true);
            }
        }
    }

    /**
     * Change the visibility of label empty state
     *
     * @param show    flag indicating if we should show or not the label
     * @param animate flag indicating if we should show it with or without
     *                animation
     * @param wait    flag indicating if we must delay the animation
     */
    private void showEmptyStateLabel(final boolean show, boolean animate, boolean wait) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "show empty state label: " + show + " animated: " + animate + " delay: " + wait);

        // When animate is false no animation is built and the visibility is set directly below;
        // when it is true, show picks fade-in or fade-out and wait delays the start by 200 ms.
        if (tvEmptyCalls != null) {
            Animation animation = null;
            if (animate) {
                if (show) {
                    animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                } else {
                    animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
                }
            }

            if (animation != null) {
                if (wait) {
                    animation.setStartOffset(200);
                }

                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // we must make the view to be visible for the duration
                        // of the animation even if we want it to be gone; or
                        // the animation won't execute
                        tvEmptyCalls.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // do nothing
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "set visibility finish animation: " + ((show) ? View.VISIBLE : View.GONE));
                        // The final visibility is applied only when the animation ends, so a
                        // fade-out leaves the label GONE and a fade-in leaves it VISIBLE.
                        tvEmptyCalls.setVisibility(((show) ? View.VISIBLE : View.GONE));
                    }
                });
            }

            if (animate) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start animate...");
                // Here animation is never null, because animate being true always loads one of the
                // two fades above.
                tvEmptyCalls.startAnimation(animation);
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "set visibility: " + ((show) ? View.VISIBLE : View.GONE));
                // if I do not stop the animation I cannot change the
                // visibility...
                tvEmptyCalls.clearAnimation();
                tvEmptyCalls.setVisibility(((show) ? View.VISIBLE : View.GONE));
            }
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL empty state label...");
        }
    }

    /**
     * Get FAC help balloons list
     *
     * @param listBalloons
     *            list of balloons
     */
    public void getFACHelp(List<HelpTip> listBalloons) {

        // Only positions between the first and last visible ones are checked, so cells scrolled
        // off screen get no balloon; nothing is added when the list, adapter or grid is null.
        if (listBalloons != null && mAdapter != null && mGridViewFACs != null) {
            int start = mGridViewFACs.getFirstVisiblePosition();
            for (int i = start; i <= mGridViewFACs.getLastVisiblePosition(); i++) {

                FAC fac = mAdapter.getItem(i);

                if (fac != null) {

                    // Grid children cover only the visible cells, so the child index is the
                    // position minus the first visible position; with first visible 6, position 8
                    // maps to child 2.
                    View v = mGridViewFACs.getChildAt(i - mGridViewFACs.getFirstVisiblePosition());

                    if (v != null) {

                        if (v.getVisibility() == View.VISIBLE) {

                            Rect r = new Rect();
                            mGridViewFACs.getHitRect(r);
                            // The value is minus half the cell height: top 100 and bottom 300 give
                            // -100, so the test below becomes 200 > 0 and 200 < r.bottom. It
                            // therefore checks that the cell's vertical midpoint lies between zero
                            // and the bottom of the grid's hit rectangle.
                            float fiftyPercentRow = (v.getTop() - v.getBottom()) / 2.0f;

                            if (v.getTop() - fiftyPercentRow > 0 && v.getBottom() + fiftyPercentRow < r.bottom) {

                                HelpCircularTip help;

                                // Each recognised code ID, compared by enum ordinal, gets one
                                // centred balloon with its own help text; any other code gets
                                // none.
                                if (fac.getCodeID() == FAC.CodeID.I_TEST_CALL_PICKUP.ordinal()) {
                                    String str = getString(R.string.help_fac_test_call);
                                    help = new HelpCircularTip(getActivity(), str, Gravity.CENTER, v);
                                    listBalloons.add(help);
                                } else if (fac.getCodeID() == FAC.CodeID.C_RECALL.ordinal()) {
                                    String str = getString(R.string.help_fac_call_recall);
                                    help = new HelpCircularTip(getActivity(), str, Gravity.CENTER, v);
                                    // The recall, parked-call pickup and group pickup balloons
                                    // call setFitAnchor(false), while the other three keep the
                                    // balloon's default.
                                    help.setFitAnchor(false);
                                    listBalloons.add(help);
                                } else if (fac.getCodeID() == FAC.CodeID.MY_PARKED_CALL_PICKUP.ordinal()) {
                                    String str = getString(R.string.help_fac_parked_call_pickup);
                                    help = new HelpCircularTip(getActivity(), str, Gravity.CENTER, v);
                                    help.setFitAnchor(false);
                                    listBalloons.add(help);
                                } else if (fac.getCodeID() == FAC.CodeID.I_GROUP_CALL_PICKUP.ordinal()) {
                                    String str = getString(R.string.help_fac_call_pickup);
                                    help = new HelpCircularTip(getActivity(), str, Gravity.CENTER, v);
                                    help.setFitAnchor(false);
                                    listBalloons.add(help);
                                } else if (fac.getCodeID() == FAC.CodeID.I_SUPPORT.ordinal()) {
                                    String str = getString(R.string.help_fac_support);
                                    help = new HelpCircularTip(getActivity(), str, Gravity.CENTER, v);
                                    listBalloons.add(help);
                                } else if (fac.getCodeID() == FAC.CodeID.I_VOICEMAIL.ordinal()) {
                                    String str = getString(R.string.help_fac_voice_mail);
                                    help = new HelpCircularTip(getActivity(), str, Gravity.CENTER, v);
                                    listBalloons.add(help);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
