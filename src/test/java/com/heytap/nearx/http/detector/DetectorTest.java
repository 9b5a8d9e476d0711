package com.heytap.nearx.http.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.heytap.nearx.http.detector.command.DetectResult;
import com.heytap.nearx.http.detector.command.ShellExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetectorTest {

    @Test
    public void shellExecutorReturnsCodeAndOutput() {
        DetectResult ok = ShellExecutor.execute("echo a:b");
        assertEquals(0, ok.getCode());
        assertEquals("a:b", ok.getSuccessMsg());
        assertEquals("Result(code=0 successMsg=a#b errorMsg=)", ok.toString());
        DetectResult failed = ShellExecutor.execute("ls /no-such-dir");
        assertTrue(failed.getCode() > 0);
        assertTrue(failed.getErrorMsg().contains("no-such-dir"));
        assertEquals(new DetectResult(-1, "", ""), ShellExecutor.execute("  "));
    }

    @Test(timeout = 20000)
    public void shellExecutorReadsOutputLargerThanThePipe() {
        DetectResult result = ShellExecutor.execute("seq 1 30000");
        assertEquals(0, result.getCode());
        assertTrue(result.getSuccessMsg().endsWith("2999930000"));
    }
}
