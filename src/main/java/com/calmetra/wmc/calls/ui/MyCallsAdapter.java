/*
 * Keeps the ordered list of call entries shown in the calls screen and acts as the list view's
 * adapter, with each entry drawing its own row. Incoming call objects are turned into entries of a
 * row type chosen from the call's direction and state. They are then appended, replaced in place
 * or removed, and entries are found by comparing peer URIs, with the first match winning. A second
 * map links list positions to duration text views, and updateCallDuration rewrites those views on
 * the UI thread. The listener stored by subscriveMyCallEntryAction is handed only to entries
 * rebuilt by updateMyCallState.
 */
package com.calmetra.wmc.calls.ui;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortatra.wcl.Call.MediaStatus;
import com.dortatra.wcl.ConferenceCallInfo.ConferenceCallState;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.calls.entities.MyCallArrayList;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcConferenceCall;
import com.calmetra.wmc.calls.ui.MyCallEntry.MyCallEntryType;
import com.calmetra.wmc.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;

import pt.vodafone.ephoneonenet.R;

/**
 * None of the methods that change the list call notifyDataSetChanged, so the attached list view
 * shows a change only after the owner notifies it.
 */
public class MyCallsAdapter extends BaseAdapter {

    private static final String TAG = "MyCallsAdapter";

    /**
     * Can be swapped for a caller's list, or for null, by setMyCalls, which is why most methods
     * check it for null before use.
     */
    private MyCallArrayList<MyCallEntry> mMyCallsList;

    private LayoutInflater mInflater;

    /**
     * Keys are list positions, not entries, so on each refresh a key names whatever entry sits at
     * that index, and keys past the end of the list are dropped.
     */
    private HashMap<Integer, TextView> mCallsTimerMap;

    /**
     * Stays null until subscriveMyCallEntryAction runs and becomes null again after
     * unsubscriveMyCallEntryAction.
     */
    private IMyCallEntryAction mView;

    /**
     * Starts with an empty list and keeps the activity's inflater so entries can inflate their
     * rows in getView.
     */
    public MyCallsAdapter(FragmentActivity context) {
        mCallsTimerMap = new HashMap<Integer, TextView>();
        mMyCallsList = new MyCallArrayList<MyCallEntry>();
        mInflater = context.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return mMyCallsList.size();
    }

    @Override
    public MyCallEntry getItem(int position) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "getItem position: " + position + " size: " + mMyCallsList.size());
        return mMyCallsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is the entry's hashCode, so an entry swapped in by updateMyCallState takes the ID
        // of the new object, not the one it replaced.
        return mMyCallsList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyCallEntry mycall = getItem(position);
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "get call view, mycall: " + mycall);
        return mycall != null
                ? mycall.getView(position, convertView, parent, mInflater, this)
                : convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        // There is one view type per MyCallEntryType constant, so each entry's getViewType must
        // fall in 0 to count minus 1 for row recycling to work.
        return MyCallEntryType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    /**
     * Keeps the given list by reference, so later adds, removes and clear() act on the caller's
     * list as well.
     */
    public void setMyCalls(MyCallArrayList<MyCallEntry> calls) {
        mMyCallsList = calls;
    }

    /**
     * Finds the first entry whose call has the same peer as the given call and replaces it with a
     * new entry built from the call's current state. Returns true only on that replacement. A null
     * call, a null list, a call without a peer or no match all return false. Example: an outgoing
     * entry for a peer that is dialling gets a call for the same peer now in STATE_CONNECTED, and
     * the row becomes an ongoing entry, or an on-hold entry if the call is held.
     */
    public synchronized boolean updateMyCallState(WmcCall call, Activity context) {
        boolean result = false;

        if (call == null) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL call updating state");
        } else {
            if (mMyCallsList != null) {
                // A ListIterator is used so set() can put the new entry at the same index, which
                // keeps the row in its place.
                ListIterator<MyCallEntry> iterator = mMyCallsList.listIterator();

                while (iterator.hasNext()) {
                    MyCallEntry myCallEntry = iterator.next();

                    if (myCallEntry != null) {
                        WmcCall callEntry = myCallEntry.getWmcCall();
                        if (callEntry != null && callEntry.getPeer() != null && call.getPeer() != null) {
                            ReportManagerAPI.log(
                                    LogLevel.LL_DEBUG,
                                    TAG,
                                    "entryURI: " + callEntry.getPeer() + " state: "
                                            + callEntry.getState() + " new CallURI: "
                                            + call.getPeer() + " new state: " + call.getState()
                            );

                            if (URIUtils.compare(callEntry.getPeer(), call.getPeer())) {
                                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Same CALL, replacing old one...");
                                // The new entry gets the listener last stored in mView, not one
                                // passed by the caller. getCallEntry cannot return null here
                                // because the call and the list were both checked above.
                                iterator.set(getCallEntry(call, context, mView));
                                return true;
                            }
                        } else {
                            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL WmcCall...");
                        }
                    } else {
                        ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL MyCallEntry...");
                    }
                }
            } else {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL myCallsList updating state");
            }
        }

        return result;
    }

    /**
     * Picks the entry type. For either direction, a connected or connecting call gives an on-hold
     * entry if held, otherwise an ongoing entry. An incoming call in any other state gives an
     * incoming entry. An outgoing call gives a leave-message entry when disconnected and an
     * outgoing entry in any other state. Returns null only for a null call or a null list.
     */
    private MyCallEntry getCallEntry(WmcCall call,
                                     Activity context, IMyCallEntryAction view) {
        MyCallEntry newEntry = null;

        if (call == null) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL call updating state");
        } else {
            if (mMyCallsList == null) {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL myCallsList updating state");
            } else {
                if (call.getIncoming()) {
                    switch (call.getState()) {
                        case STATE_CONNECTED:
                        case STATE_CONNECTING:
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "creating new ongoing call...");
                            // Marks the passed call object as established before the row type is
                            // chosen, so the call changes as a side effect of building its entry.
                            call.setCallEstablished(true);
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "set call established to true...");
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "isOnHold: " + call.isOnHold());
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "audiostatus: " + call.getAudioStatus().toString());
                            if (call.isOnHold()) {
                                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "create new local hold call...");
                                newEntry = new MyCallOnHoldEntry(call, context, view);
                            } else {
                                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "creating new ongoing call...");
                                newEntry = new MyCallOngoingEntry(call, context, view);
                            }
                            break;
                        // Every other incoming state, disconnected included, falls here, so an
                        // incoming call never gets the leave-message row.
                        default:
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "creating incomming call");
                            newEntry = new MyCallIncommingEntry(
                                    call,
                                    context,
                                    view);
                            break;
                    }
                } else {
                    switch (call.getState()) {
                        case STATE_CONNECTED:
                        case STATE_CONNECTING:
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "creating new ongoing call...");
                            call.setCallEstablished(true);
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "set call established to true...");
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "isOnHold: " + call.isOnHold());
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "audiostatus: " + call.getAudioStatus().toString());
                            if (call.isOnHold()) {
                                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "create new local hold call...");
                                newEntry = new MyCallOnHoldEntry(call, context, view);
                            } else {
                                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "creating new ongoing call...");
                                newEntry = new MyCallOngoingEntry(call, context, view);
                            }
                            break;
                        // Only outgoing calls that end disconnected turn into the leave-message
                        // row.
                        case STATE_DISCONNECTED:
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "creating new leave message call...");
                            newEntry = new MyCallOutgoingLeaveMessage(call, context, view);
                            break;
                        default:
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "creating outgoing call");
                            newEntry = new MyCallOutgoingEntry(call, context, view);
                            break;
                    }
                }
            }
        }

        return newEntry;
    }

    /**
     * Appends the new entry at the end without checking for an existing entry with the same peer.
     * A second call to one peer therefore adds a second row, and the peer lookups in this class
     * find only the first. Returns false for a null call or a null list.
     */
    public synchronized boolean addNewCall(WmcCall call, Activity context, IMyCallEntryAction view) {
        boolean result = false;

        if (call == null) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL call updating state");
        } else {
            if (mMyCallsList == null) {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL myCallsList updating state");
            } else {
                MyCallEntry newentry = getCallEntry(call, context, view);

                if (newentry != null) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "New call entry created with success... adding new entry to call list...");
                    mMyCallsList.add(newentry);
                    result = true;
                } else {
                    ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Failed to create new call entry");
                }
            }
        }

        return result;
    }

    /**
     * Removes only the first entry whose call peer matches the given call's peer and returns true.
     * Returns false if the call, its peer or the list is null, or if nothing matches. Timer views
     * stored for positions are not touched here, so later rows shift under the old position keys
     * until the next duration refresh.
     */
    public synchronized boolean removeMyDisconnectedCall(WmcCall call) {
        boolean result = false;

        if (call == null) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL call removing disconnected call");
        } else {
            if (mMyCallsList != null) {
                ListIterator<MyCallEntry> iterator = mMyCallsList.listIterator();

                while (iterator.hasNext()) {
                    MyCallEntry myCallEntry = iterator.next();

                    if (myCallEntry != null) {
                        WmcCall callEntry = myCallEntry.getWmcCall();
                        if (callEntry != null && callEntry.getPeer() != null && call.getPeer() != null) {
                            ReportManagerAPI.log(
                                    LogLevel.LL_DEBUG,
                                    TAG,
                                    "entryURI: " + callEntry.getPeer()
                                            + " CallURI: " + call.getPeer()
                            );

                            if (URIUtils.compare(callEntry.getPeer(), call.getPeer())) {
                                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Same CALL, remove disconnected old one...");
                                // Removing through the iterator avoids a
                                // ConcurrentModificationException from changing the list during
                                // the loop.
                                iterator.remove();
                                return true;
                            }
                        } else {
                            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL WmcCall...");
                        }
                    } else {
                        ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL MyCallEntry...");
                    }
                }
            } else {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL myCallsList removing disconnected call");
            }
        }

        return result;
    }

    /**
     * Same removal as the call-based overload, but it matches on a bare URI. The entry's peer is
     * passed to URIUtils.compare without the null check the other overload uses.
     */
    public synchronized boolean removeMyDisconnectedCall(URI callUri) {
        boolean result = false;

        if (callUri == null) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL call removing call from URI");
        } else {
            if (mMyCallsList != null) {
                ListIterator<MyCallEntry> iterator = mMyCallsList.listIterator();

                while (iterator.hasNext()) {
                    MyCallEntry myCallEntry = iterator.next();

                    if (myCallEntry != null) {
                        WmcCall callEntry = myCallEntry.getWmcCall();

                        if (callEntry != null) {
                            ReportManagerAPI.log(
                                    LogLevel.LL_DEBUG, TAG, "entryURI: "
                                            + callEntry.getPeer() + " CallURI: " + callUri
                            );

                            if (URIUtils.compare(callEntry.getPeer(), callUri)) {
                                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Same CALL, remove old one...");
                                iterator.remove();
                                return true;
                            }
                        } else {
                            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL WmcCall...");
                        }
                    } else {
                        ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL MyCallEntry...");
                    }
                }
            } else {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL myCallsList removing from URI");
            }
        }

        return result;
    }

    /**
     * Returns the first entry whose call peer matches the URI, or null if the URI or list is null
     * or nothing matches.
     */
    public MyCallEntry getMyCallEntry(URI callUri) {
        MyCallEntry entry = null;

        if (callUri == null) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL call URI");
        } else {
            if (mMyCallsList != null) {
                ListIterator<MyCallEntry> iterator = mMyCallsList.listIterator();

                while (iterator.hasNext()) {
                    // The loop reuses the entry variable, so once the loop ends it still holds the
                    // last element visited. That is why the method ends with an explicit return of
                    // null.
                    entry = iterator.next();

                    if (entry != null) {
                        WmcCall callEntry = entry.getWmcCall();

                        if (callEntry != null) {
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "entryURI: "
                                    + callEntry.getPeer() + " CallURI: " + callUri);

                            if (callEntry.getPeer() != null && URIUtils.compare(callEntry.getPeer(), callUri)) {
                                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Same CALL, returning...");
                                return entry;
                            }
                        } else {
                            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL WmcCall...");
                        }
                    } else {
                        ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL MyCallEntry...");
                    }
                }
            } else {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL myCallsList getting entry from URI");
            }
        }

        return null;
    }

    /**
     * Gives the list index of the first entry whose peer matches the URI, or -1 when nothing
     * matches or the URI or list is null.
     */
    public int indexOfMyCallEntry(URI callUri) {
        int index = -1;

        if (callUri == null) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL call URI");
        } else {
            if (mMyCallsList != null) {
                ListIterator<MyCallEntry> iterator = mMyCallsList.listIterator();

                while (iterator.hasNext()) {
                    MyCallEntry myCallEntry = iterator.next();

                    if (myCallEntry != null) {
                        WmcCall callEntry = myCallEntry.getWmcCall();
                        if (callEntry != null) {
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "entryURI: " + callEntry.getPeer()
                                    + " CallURI: " + callUri);

                            if (callEntry.getPeer() != null && URIUtils.compare(callEntry.getPeer(), callUri)) {
                                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Same CALL, returning...");
                                // nextIndex() is already past the element just returned, so
                                // subtracting one gives its index. Example: a match on the third
                                // element gives nextIndex 3, so the result is 2.
                                return iterator.nextIndex() - 1;
                            }
                        } else {
                            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL WmcCall...");
                        }
                    } else {
                        ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL MyCallEntry...");
                    }
                }
            } else {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL myCallsList getting index of entry from URI");
            }
        }

        return index;
    }

    /**
     * Unlike the lookups above, this matches on WmcCall.equals rather than on peer URIs, so a
     * different call object for the same peer may not count as contained. A null or empty list
     * gives false.
     */
    public boolean containsCall(WmcCall call) {
        boolean result = false;

        if (mMyCallsList != null && !mMyCallsList.isEmpty()) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Search for call...");
            for (MyCallEntry myCallEntry : mMyCallsList) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "myCallEntry: " + myCallEntry);

                WmcCall wmccall = myCallEntry.getWmcCall();
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "wmccall: " + wmccall);

                if (wmccall != null && wmccall.equals(call)) {
                    return true;
                }
            }
        } else {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "no calls on list...");
        }

        return result;
    }

    /**
     * Empties the list in place, which also empties a list handed in through setMyCalls. The timer
     * map is left alone, and its stale positions are dropped on the next duration refresh.
     */
    public void clear() {
        if (mMyCallsList != null) {
            ReportManagerAPI.log(
                    LogLevel.LL_DEBUG,
                    TAG,
                    "start to clear calls adapter: " + mMyCallsList.size()
            );

            mMyCallsList.clear();

            ReportManagerAPI.log(
                    LogLevel.LL_DEBUG,
                    TAG,
                    "adapter clear: " + mMyCallsList.size()
            );
        } else {
            ReportManagerAPI.log(
                    LogLevel.LL_ERROR,
                    TAG,
                    "NULL adapter, impossible to clear adapter..."
            );
        }
    }

    /**
     * A later view for the same position replaces the earlier one, so each position keeps at most
     * one timer view.
     */
    public synchronized void addTextViewTimer(int position, TextView tv) {
        mCallsTimerMap.put(position, tv);
    }

    /**
     * Does nothing when no timer views are stored. Otherwise it posts one pass over the map to the
     * UI thread, because TextViews may only be changed there. It needs an activity that can still
     * run UI work.
     */
    public void updateCallDuration(final Activity context) {
        if (!mCallsTimerMap.isEmpty()) {
            context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Set<Integer> keySet = mCallsTimerMap.keySet();
                    Iterator<Integer> iterator = keySet.iterator();

                    while (iterator.hasNext()) {
                        Integer next = iterator.next();
                        TextView tv = mCallsTimerMap.get(next);

                        if (tv != null) {
                            // Positions outside 0 to size minus 1 no longer name a row, so they
                            // are dropped. A position still in range keeps updating whatever entry
                            // now sits there.
                            if (next > -1 && next < mMyCallsList.size()) {
                                MyCallEntry callentry = mMyCallsList.get(next);
                                if (callentry != null) {
                                    int time = callentry.calculateCallDurationTime();

                                    // A zero or negative duration leaves the text as it is, so a
                                    // row shows no timer until time has been counted.
                                    if (time > 0) {
                                        // The cast assumes every MyCallConferenceEntry holds a
                                        // WmcConferenceCall. Only a connected conference updates
                                        // its text, as active or on hold. Any other conference
                                        // state leaves the last text shown.
                                        if (callentry instanceof MyCallConferenceEntry) {
                                            if (((WmcConferenceCall) callentry.getWmcCall()).getConferenceState() == ConferenceCallState.CC_STATE_CONNECTED
                                                    && !((WmcConferenceCall) callentry.getWmcCall()).isOnHold()) {
                                                tv.setText(context.getString(R.string.my_calls_active_time)
                                                        + "\n"
                                                        + Utils.durationToString(time)
                                                        + " ");
                                            } else if (((WmcConferenceCall) callentry.getWmcCall()).getConferenceState() == ConferenceCallState.CC_STATE_CONNECTED
                                                    && ((WmcConferenceCall) callentry.getWmcCall()).isOnHold()) {
                                                tv.setText(context.getString(R.string.my_calls_on_hold)
                                                        + "\n"
                                                        + Utils.durationToString(time)
                                                        + " ");
                                            }
                                        } else {
                                            // A missing call or a call being transferred keeps its
                                            // current text. Otherwise an active audio stream shows
                                            // the active label, and every other audio status shows
                                            // the on-hold label.
                                            if (callentry.getWmcCall() != null && !callentry.getWmcCall().isTransfering()) {
                                                if (callentry.getWmcCall().getAudioStatus() == MediaStatus.MEDIASTATUS_ACTIVE) {
                                                    tv.setText(context.getString(R.string.my_calls_active_time)
                                                            + "\n"
                                                            + Utils.durationToString(time)
                                                            + " ");
                                                } else {
                                                    tv.setText(context.getString(R.string.my_calls_on_hold)
                                                            + "\n"
                                                            + Utils.durationToString(time)
                                                            + " ");
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "call entry no longer exists... removing from the timer list...");
                                // Removing through the key set's iterator is what lets entries be
                                // dropped from the HashMap during this loop.
                                iterator.remove();
                            }
                        } else {
                            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "timer textview is NULL... removing from the timer list...");
                            iterator.remove();
                        }
                    }
                }
            });
        }
    }

    /**
     * Sets the dragging flag on the entry at the given position. A null list, a position out of
     * range or a null entry are only logged, so a bad position never throws here.
     */
    public void updateDragingView(int position, boolean isDragging) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "set view dragging: " + position);

        if (mMyCallsList == null) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "error null adapter list");
        } else {
            if (position >= 0 && position < mMyCallsList.size()) {
                MyCallEntry entry = mMyCallsList.get(position);
                if (entry != null) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "set dragging - isDragging: " + isDragging);
                    entry.setDragging(isDragging);
                } else {
                    ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "null entry");
                }
            } else {
                ReportManagerAPI.log(
                        LogLevel.LL_ERROR,
                        TAG,
                        "error possible arrayindexoutofbounds: " + position
                                + " size: " + mMyCallsList.size()
                );
            }
        }
    }

    /**
     * Passes the question to the entry at the position and gives false for a null list, a bad
     * position or a null entry.
     */
    public boolean allowDragging(int position) {
        boolean result = false;

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "allowDragging: " + position);

        if (mMyCallsList == null) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "error null adapter list");
        } else {
            if (position < 0 || position >= mMyCallsList.size()) {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "error possible arrayindexoutofbounds: "
                        + position + " size: " + mMyCallsList.size());
            } else {
                MyCallEntry entry = mMyCallsList.get(position);
                if (entry != null) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "allowdragging: " + entry.allowDragging());
                    return entry.allowDragging();
                } else {
                    ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "null entry");
                }
            }
        }

        return result;
    }

    /**
     * Same guards as allowDragging, and gives the entry's hasAction result, or false when no entry
     * can be read.
     */
    public boolean hasAction(int position) {
        boolean result = false;

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "hasAction: " + position);

        if (mMyCallsList == null) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "error null adapter list");
        } else {
            if (position < 0 || position >= mMyCallsList.size()) {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "error possible arrayindexoutofbounds: "
                        + position + " size: " + mMyCallsList.size());
            } else {
                MyCallEntry entry = mMyCallsList.get(position);
                if (entry != null) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "hasAction: " + entry.hasAction());
                    return entry.hasAction();
                } else {
                    ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "null entry");
                }
            }
        }

        return result;
    }

    /**
     * A range-checked version of getItem: it returns null instead of failing when the position is
     * outside the list or the list is null.
     */
    public MyCallEntry getMyCallEntry(int position) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "get my dragging: " + position);

        if (mMyCallsList == null) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "error null adapter list");
        } else {
            if (position >= 0 && position < mMyCallsList.size()) {
                return mMyCallsList.get(position);
            } else {
                ReportManagerAPI.log(
                        LogLevel.LL_ERROR,
                        TAG,
                        "error possible arrayindexoutofbounds: " + position
                                + " size: " + mMyCallsList.size()
                );
            }
        }

        return null;
    }

    /**
     * Stores the listener given to entries that updateMyCallState rebuilds from now on. Entries
     * that already exist are not rebuilt, and addNewCall uses its own listener argument.
     */
    public void subscriveMyCallEntryAction(IMyCallEntryAction view) {
        mView = view;
    }

    /**
     * After this, entries rebuilt by updateMyCallState are built with a null listener.
     */
    public void unsubscriveMyCallEntryAction() {
        mView = null;
    }
}
