package com.elleno.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Commands run through exec and sh, their output read back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShellUtilTest {

    /** Output larger than a pipe holds (about 590 KB) comes back whole, stdout on exit 0 and stderr otherwise. */
    @Test(timeout = 30000)
    public void outputLargerThanThePipeComesBackWhole() {
        StringBuilder out = new StringBuilder(), err = new StringBuilder();
        assertEquals(0, ShellUtil.exec(out, "seq 100000"));
        assertEquals(1, ShellUtil.shell(err, "seq 100000 >&2", "exit 1"));
        assertTrue(out.toString().endsWith("\n99999\n100000\n"));
        assertEquals(out.toString(), err.toString());
    }
}
