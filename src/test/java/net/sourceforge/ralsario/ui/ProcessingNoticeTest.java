/*
 * Checks when ProcessingNotice.shouldShow turns true. Blocked with 2 from 1000, it is true at
 * 1800, 800 ms later. A 0 at 1900 or a false at 2900 breaks the period, so 2000 and 3000 stay
 * false.
 */
package net.sourceforge.ralsario.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProcessingNoticeTest {
    @Test
    public void showsOnlyAfterAnUnbrokenBlockedPeriod() {
        ProcessingNotice notice = new ProcessingNotice();
        assertFalse(notice.shouldShow(true, 2, 1000));
        assertFalse(notice.shouldShow(true, 2, 1799));
        assertTrue(notice.shouldShow(true, 2, 1800));
        assertFalse(notice.shouldShow(true, 0, 1900));
        assertFalse(notice.shouldShow(true, 2, 2000));
        assertFalse(notice.shouldShow(false, 2, 2900));
        assertFalse(notice.shouldShow(true, 2, 3000));
    }
}
