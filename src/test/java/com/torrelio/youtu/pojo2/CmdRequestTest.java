package com.torrelio.youtu.pojo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A reply is routed by the context it echoes: the tag, command and message type must survive the round trip. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CmdRequestTest {
    @Test
    public void contextSurvivesTheRoundTrip() {
        String context = CmdRequest.makeContext("UserInfoActivity@1", Cmd.CMD4, CmdServer.USER_HELLO, MsgType.USER_HELLO) + ":7";
        CmdRequest request = CmdRequest.contextSplit(context);
        assertEquals("UserInfoActivity@1", request.getTag());
        assertEquals(Cmd.CMD4, request.getCmd());
        assertEquals(MsgType.USER_HELLO, request.getMsgType());
        assertEquals(context, request.getContext());
        assertNull(CmdRequest.contextSplit("only:two"));
    }
}
