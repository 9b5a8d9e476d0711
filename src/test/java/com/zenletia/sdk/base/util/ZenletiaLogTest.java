/*
 * Checks how ZenletiaLog prints a 600-character debug message at each level, using ShadowLog to
 * capture what reaches android.util.Log. It also checks that UserInfo's clone is independent and
 * what its toString gives. The @After method restores logging to enabled at level 1, because both
 * are static settings that would otherwise carry over to later tests.
 */
package com.zenletia.sdk.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenletia.sdk.login.bean.UserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZenletiaLogTest {

    /**
     * 300 'a's followed by 300 'b's, so a shortened form shows whether both the start and the end
     * were kept.
     */
    private static final String LONG = "a".repeat(300) + "b".repeat(300);

    @After
    public void reset() {
        ZenletiaLog.setEnabled(true);
        ZenletiaLog.setLevel(1);
    }

    /**
     * Clears the captured logs, sets the level and logs one debug line with tag "Test". The line
     * arrives under the tag "ZenletiaSdk.Test".
     */
    private List<ShadowLog.LogItem> print(int level, String msg) {
        ShadowLog.clear();
        ZenletiaLog.setLevel(level);
        new ZenletiaLog("Test").debug(msg);
        return ShadowLog.getLogsForTag("ZenletiaSdk.Test");
    }

    @Test
    public void levelsPrintWholeSplitOrShorten() {
        // Level 0 prints the whole 600 characters as one message.
        assertEquals(LONG, print(0, LONG).get(0).msg);
        // Level 1 splits the message into three pieces, the last 160 characters long; a short
        // message still comes out whole.
        List<ShadowLog.LogItem> chunks = print(1, LONG);
        assertEquals(3, chunks.size());
        assertEquals(160, chunks.get(2).msg.length());
        assertEquals("short", print(1, "short").get(0).msg);
        // Level 2 gives one 511-character message that keeps the start and the end, joined by "
        // ... ".
        String shortened = print(2, LONG).get(0).msg;
        assertEquals(511, shortened.length());
        assertTrue(shortened.startsWith("aaa") && shortened.contains(" ... ") && shortened.endsWith("bbb"));
        // At level 5 a debug line prints nothing, and once disabled nothing prints even at level
        // 0.
        assertTrue(print(5, LONG).isEmpty());
        ZenletiaLog.setEnabled(false);
        assertTrue(print(0, LONG).isEmpty());
    }

    @Test
    public void userInfoFormatsAndClonesIndependently() {
        UserInfo user = new UserInfo();
        user.setUsername("ann");
        user.setSex(1);
        UserInfo copy = user.clone();
        // Renaming the copy leaves the original "ann", so clone does not share the username with
        // its source.
        copy.setUsername("bob");
        assertEquals("ann", user.getUsername());
        String text = user.toString();
        // The username comes first, an unset nickname prints as null, and plat ends the text at 0.
        assertTrue(text, text.startsWith("UserInfo{username=ann, nickname=null"));
        assertTrue(text, text.contains("sex=1") && text.endsWith("plat=0}"));
    }
}
