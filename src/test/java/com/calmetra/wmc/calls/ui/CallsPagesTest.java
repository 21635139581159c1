package com.calmetra.wmc.calls.ui;

import static com.calmetra.wmc.contacts.ContactsTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.entities.FAC;
import com.calmetra.wmc.contacts.entities.OneNetPhoneNumber;
import com.calmetra.wmc.recent.RecentEntryCall;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.URI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import pt.vodafone.ephoneonenet.R;

/** The Calls tab's pages: call log, feature codes and the caller-ID number. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = com.calmetra.wmc.calls.CallsTestApp.class)
public class CallsPagesTest {

    private CallsTab tab;

    @Before
    public void setUp() {
        tab = new CallsTab();
    }

    @Test
    public void finishedCallIsListedInTheLogAndCalledAgainFromIt() {
        tab.dial("912345678");
        CallsTab.settle();
        tab.myCallRow(0).findViewById(R.id.iv_ongoing_end).performClick();
        CallsTab.settle();

        CallsLogFragment log = CallsTab.find(tab.callsList.getChildFragmentManager(), CallsLogFragment.class);
        ListView list = (ListView) log.getView().findViewById(R.id.lv_calls);
        assertEquals(1, list.getAdapter().getCount());
        // answered 4 s after dialling (rings after 1 s, answered 3 s later), hung up at 10 s
        assertEquals(6, ((RecentEntryCall) list.getAdapter().getItem(0)).getCallEntry().getData().getDuration());

        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("912345678", ((URI) started.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI")).getUsername());
    }

    @Test
    public void featureCodeTapPlacesTheCodeCall() {
        // the codes page of the dialer pager
        CallsTab.find(tab.callsList.getChildFragmentManager(), CallsPagerFragment.class).getView().findViewById(R.id.iv_fac).performClick();
        CallsTab.settle();
        CallsFacFragment facs = CallsTab.find(tab.callsList.getChildFragmentManager(), CallsFacFragment.class);
        GridView grid = (GridView) facs.getView().findViewById(R.id.gv_facs);
        int redial = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("#141*".equals(((FAC) grid.getAdapter().getItem(i)).getFacCode())) redial = i;
        }
        grid.getAdapter().getView(redial, null, grid).findViewById(R.id.rl_fac_wrapper).performClick();
        tab.deliverStartedCall();
        CallsTab.settle();

        assertEquals(1, tab.myCalls().size());
        assertEquals("#141*", tab.myCalls().get(0).getWmcCall().getPeer().getUsername(false));
        assertTrue(tab.myCalls().get(0) instanceof MyCallOngoingEntry);
    }

    @Test
    public void chosenCallerIdNumberPrefixesTheDialledNumber() {
        // the business-line numbers the login hands to the calls manager
        CallsManager.getInstance().setOneNetNumbers(new ArrayList<>(Arrays.asList(
                new OneNetPhoneNumber("211000001", "*51*", "Office", true),
                new OneNetPhoneNumber("211000002", "*52*", "Sales", false))));

        Intent choose = IntentCreator.Calls.openNumberChooseActivity(tab.activity, CallsManager.getInstance().getOneNetNumbers());
        CallsNumberChooseActivity chooser = Robolectric.buildActivity(CallsNumberChooseActivity.class, choose).setup().get();
        CallsTab.settle();
        ListView numbers = (ListView) chooser.findViewById(R.id.lv_displaying_number);
        numbers.getAdapter().getView(1, null, numbers).findViewById(R.id.calls_number_choose_item_phone_wrapper).performClick();
        View done = findText(chooser.findViewById(R.id.ab_top_actionbar), chooser.getString(R.string.done));
        assertNotNull(done);
        done.performClick();
        assertEquals("211000002", CallsManager.getInstance().getActiveOneNetNumber());

        tab.dial("912345678");
        CallsTab.settle();
        assertEquals("#52#912345678*", tab.myCalls().get(0).getWmcCall().getPeer().getUsername(false));
    }
}
