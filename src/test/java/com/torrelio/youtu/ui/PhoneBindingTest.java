/*
 * Tests ValidateNumberActivity against the StandIn backend. Opening the screen with a phone extra
 * requests a code and starts a countdown on the get-code button. Typing into the code field is
 * enough to submit, with no button pressed. Errors are observed as KEY_REQUEST_ERROR broadcasts
 * identified by their msg_type extra, and screens are closed after each test through
 * AccountScreenTest.
 */
package com.torrelio.youtu.ui;

import static com.torrelio.youtu.ui.AccountScreenTest.listen;
import static com.torrelio.youtu.ui.AccountScreenTest.logIn;
import static com.torrelio.youtu.StartAppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.torrelio.youtu.CmdManagr.Actions;
import com.torrelio.youtu.R;
import com.torrelio.youtu.pojo2.MsgType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandIn;

/** Phone binding (ValidateNumberActivity) against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBindingTest {
    /**
     * Builds the screen with the number in the phone extra; opening it is what triggers the code
     * request.
     */
    private static ValidateNumberActivity open(String phone) {
        return AccountScreenTest.open(ValidateNumberActivity.class,
                new Intent().setClassName("com.torrelio.youtu", ValidateNumberActivity.class.getName()).putExtra("phone", phone)).get();
    }

    @After
    public void closeScreens() {
        new AccountScreenTest().closeScreens();
    }

    /**
     * Only sets the text; no submit is pressed, so the screen acts on the change itself.
     */
    private static void type(ValidateNumberActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.edit_text_view)).setText(code);
    }

    @Test
    public void theIssuedCodeBindsThePhone() throws Exception {
        logIn("phone-binding", false);
        ValidateNumberActivity activity = open("5550001");
        TextView getCode = activity.findViewById(R.id.validate_number_view_getcode);
        assertFalse("counting down", getCode.isEnabled());
        // Right after opening, the button is disabled and reads 60s, so the countdown starts
        // without a click.
        assertEquals("60s", getCode.getText().toString());
        assertTrue("code issued", waitFor(() -> StandIn.backend().lastCode("5550001") != null, 5000));
        type(activity, StandIn.backend().lastCode("5550001"));
        // The code is shown one character per view: tv_5 must hold the code from index 5 on, which
        // for a six-character code is its last character.
        assertEquals(StandIn.backend().lastCode("5550001").substring(5), ((TextView) activity.findViewById(R.id.tv_5)).getText().toString());
        assertTrue("bound", waitFor(activity::isFinishing, 5000));
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void aCodeRequestErrorStopsTheCountdownAWrongCodeDoesNot() throws Exception {
        logIn("phone-binding", false);
        List<Intent> errors = listen(Actions.KEY_REQUEST_ERROR);
        // A two-digit number makes the code request fail, and the failure ends the countdown: the
        // button is enabled again and reads Get code.
        ValidateNumberActivity invalid = open("12");
        TextView getCode = invalid.findViewById(R.id.validate_number_view_getcode);
        assertTrue(waitFor(() -> errors.size() == 1, 5000));
        assertEquals(MsgType.BIND_GET_PHONE_CODE.getKey(), errors.get(0).getStringExtra("msg_type"));
        assertTrue(getCode.isEnabled());
        assertEquals("Get code", getCode.getText().toString());

        ValidateNumberActivity wrong = open("5550002");
        assertTrue(waitFor(() -> StandIn.backend().lastCode("5550002") != null, 5000));
        String code = StandIn.backend().lastCode("5550002");
        // Picks a code certain to differ from the issued one: 111111 if the backend issued 000000,
        // otherwise 000000.
        type(wrong, code.equals("000000") ? "111111" : "000000");
        // The error list is the same one used above, so this second error brings its size to 2.
        assertTrue(waitFor(() -> errors.size() == 2, 5000));
        assertEquals(MsgType.BIND_VALIDA_BY_PHONE.getKey(), errors.get(1).getStringExtra("msg_type"));
        assertFalse("still counting down", ((TextView) wrong.findViewById(R.id.validate_number_view_getcode)).isEnabled());
        assertFalse(wrong.isFinishing());
    }
}
