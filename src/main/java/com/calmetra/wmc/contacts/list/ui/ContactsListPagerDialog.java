/*
 * Shows a ContactsListPagerFragment as a child inside a dialog whose size comes from fixed popup
 * dimensions, shrunk when the screen is smaller. newInstante packs the intent's extras and action
 * into the arguments; onActivityCreated rebuilds an intent from them, attaches the child fragment
 * and registers a local broadcast receiver, which onDestroyView unregisters. The receiver
 * dismisses the dialog for the same two actions ContactPickerActivity checks. A drag callback set
 * through setMyCallDraggingCallback has its dragging reset on cancel and on dismiss, and is
 * dropped when the view is destroyed.
 */
package com.calmetra.wmc.contacts.list.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.calls.ui.IMyCallsDragActions;
import com.calmetra.wmc.utils.Utils;

import pt.vodafone.ephoneonenet.R;

public class ContactsListPagerDialog extends DialogFragment
{
    private String mAction;
    
    private IMyCallsDragActions mView;
    
    private static final String EXTRA_AUX_ACTION = "extra_aux_action";
    private static final String TAG = "ContactsListPagerDialog";
    
    /**
     * Arguments carry only a Bundle, so the action is stored in it under EXTRA_AUX_ACTION; a null
     * extras bundle is replaced by an empty one so the action always has a place.
     */
    public static ContactsListPagerDialog newInstante(Intent paramsIn)
    {
        ContactsListPagerDialog fragment = new ContactsListPagerDialog();

        Bundle bExtras = paramsIn.getExtras();
        if (bExtras == null)
            bExtras = new Bundle();
        bExtras.putString(EXTRA_AUX_ACTION, paramsIn.getAction());

        fragment.setArguments(bExtras);
        return fragment;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        // Runs on every start, so the size is reapplied each time the dialog becomes visible
        // again.
        updateDialogSize();
    }
    
    private void updateDialogSize()
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "update dialog size...");
        
        // calculate and set the dialog dimensions
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        
        int dispHeight = displaymetrics.heightPixels;
        int dispWidth = displaymetrics.widthPixels;
        
        int popWidth = (int) getResources().getDimension(R.dimen.onenet_my_calls_call_transfer_popup_width);
        int popHeight = (int) getResources().getDimension(R.dimen.onenet_my_calls_call_transfer_popup_height);
        
        int width = popWidth;
        int height = popHeight;
        
        // Each dimension is clamped on its own: with a popup width of 600 px on a 480 px wide
        // display, and 20 returned for 10.0F, the width becomes 460; the height uses a 30.0F
        // margin the same way.
        if(popWidth > dispWidth)
        {
            width = (int) (dispWidth - Utils.convertDpToPixel(getActivity(), 10.0F));
        }
        
        if(popHeight > dispHeight)
        {
            height = (int) (dispHeight - Utils.convertDpToPixel(getActivity(), 30.0F));
        }
        
        WindowManager.LayoutParams lp = this.getDialog().getWindow()
                .getAttributes();
        lp.width = width;
        lp.height = height;
        // Centers the resized window on the screen.
        lp.gravity = Gravity.CENTER;
        this.getDialog().getWindow().setAttributes(lp);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "on configuration chage...");
        
        // New configurations such as rotation change the display metrics, so the clamp is
        // recomputed against the new size.
        updateDialogSize();
    }
    
    @Override
    public void onDestroyView ()
    {
        super.onDestroyView();
        
        // Cleared so that a cancel or dismiss arriving after the view is gone does not call into
        // the callback.
        mView = null;
        
        // Pairs with the registration in onActivityCreated, so the receiver is live only while
        // this dialog has a view.
        unregisterLocalBrodcast();
    }
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        // Rebuilds an intent with the stored action and all arguments, giving the child fragment
        // the same input ContactPickerActivity passes it from its launching intent.
        Intent itent = new Intent();
        Bundle args = getArguments();
        mAction = args.getString(EXTRA_AUX_ACTION);
        itent.setAction(mAction);
        itent.putExtras(args);
        
        final ContactsListPagerFragment contactsFragment = ContactsListPagerFragment.newInstance(itent);
        
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Goes through the child fragment manager, so the list lives inside this dialog's layout;
        // executePendingTransactions applies it before the receiver is registered.
        ft.replace(R.id.fl_calls_ongoing_call_dialer_dialog_wrapper, contactsFragment, ContactsListPagerFragment.class.getName());
        ft.addToBackStack(null);
        ft.commit(); 
        getChildFragmentManager().executePendingTransactions();
        
        registerLocalBrodcast();
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        
        if(mView != null)
        {
            mView.resetDragging();
        }
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        
        if(mView != null)
        {
            mView.resetDragging();
        }
    }
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Entered ContactsListPagerDialog onCreateView");
        
        // The window feature must be requested before the dialog's content is set, which is why
        // the title is removed here rather than later.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        return inflater.inflate(R.layout.call_ongoing_call_dialer_dialog, container, false);
    }
	
	private void registerLocalBrodcast()
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "register local brodcast receiver...");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver( mMessageReceiver, new IntentFilter("local_brodcast_receiver_mycalls_finish_activity"));
    }
    
    private void unregisterLocalBrodcast()
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "unregister local brodcast receiver...");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive( Context context, Intent intent)
	    {
	        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "activity action: " + mAction);
	        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "brodcast from mycalls received");
	        
	        // dismissAllowingStateLoss lets a broadcast that arrives after the host saved its
	        // state close the dialog instead of failing; other actions leave it open.
	        if("pt.vodafone.ephoneonenet.intent.action.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER".equals(mAction))
	        {
	            dismissAllowingStateLoss();
	        }
	        else if("pt.vodafone.ephoneonenet.intent.action.ACTION_PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE".equals(mAction))
	        {
	            dismissAllowingStateLoss();
	        }
	    }
	};
	
	/**
	 * The callback is held until onDestroyView, which clears it.
	 */
	public void setMyCallDraggingCallback(IMyCallsDragActions myCallsFragement)
    {
        mView = myCallsFragement;
    }
}
