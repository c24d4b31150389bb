/*
 * Checks QR handling in Auto on the pilot device. pointAt starts the activity, sets StandIn.qrText
 * and waits until the scanner reports visible content, and two tests then use the link and text
 * actions. ExCameraQrContent, which decides whether a text becomes a web link, and
 * ExCameraQrStability, which times when a text is confirmed and when it lapses, are tested on
 * their own without an activity.
 */
package net.sourceforge.ralsario;

import static net.sourceforge.ralsario.standin.ExCameraLauncher.perform;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import net.sourceforge.ralsario.standin.ExCameraLauncher;
import net.sourceforge.ralsario.standin.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** A QR code in front of the rear camera in Auto. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = ExCameraLauncher.SCREEN)
public class QrTest {
    private static MainActivity pointAt(String text) {
        MainActivity activity = ExCameraLauncher.start("i.safe MOBILE", "IS540", null);
        StandIn.qrText = text;
        // The scanner must report content within 10 s, otherwise the assert fails before any step
        // of the test runs.
        assertTrue(StandIn.settleUntil(() -> activity.getQrScanner().getVisibleContent() != null, 10_000));
        return activity;
    }

    @Test
    public void linkInTheSceneOpensItsViewIntent() {
        MainActivity activity = pointAt("https://example.com/hei");
        // The link action starts ACTION_VIEW with the scanned text unchanged as its data and with
        // the browsable category.
        perform(activity, "click:Åpne example.com");
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/hei", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));

        // A shutter tap clears the content shown.
        perform(activity, "shutter");
        assertNull(activity.getQrScanner().getVisibleContent());
    }

    @Test
    public void textIsShownAndCopied() {
        MainActivity activity = pointAt("Hei fra ExCamera");
        // A long press on the text action opens the QR-innhold dialog, and its Kopier button puts
        // the text on the clipboard.
        perform(activity, "long:Vis QR-innhold");
        assertEquals("QR-innhold", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        perform(activity, "dialog:Kopier");
        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hei fra ExCamera", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Leaving Auto for HDR hides the content at once, and none appears again within 3 s,
        // although StandIn.qrText is still set.
        activity.getPilotControls().selectMode("hdr");
        assertNull(activity.getQrScanner().getVisibleContent());
        StandIn.settle(3000);
        assertNull(activity.getQrScanner().getVisibleContent());
    }

    @Test
    public void onlyPlainWebAddressesBecomeLinks() {
        // The input is trimmed, and the label shows the host in lower case. webUrl stays null for
        // user info, for a scheme other than http or https, for an empty host and for the U+202E
        // character. A port is kept, and a non-ASCII path character is percent-encoded as UTF-8.
        assertEquals("Åpne example.com", new ExCameraQrContent(" HTTPS://Example.COM/a ").label());
        assertEquals("http://example.com:8080/x", new ExCameraQrContent("http://example.com:8080/x").webUrl);
        assertNull(new ExCameraQrContent("https://user:pw@example.com/").webUrl);
        assertNull(new ExCameraQrContent("ftp://example.com/").webUrl);
        assertNull(new ExCameraQrContent("https:///path").webUrl);
        assertNull(new ExCameraQrContent("https://example.com/\u202Egnp.exe").webUrl);
        assertEquals("Vis QR-innhold", new ExCameraQrContent("WIFI:S:net;;").label());
        assertEquals("https://example.com/%C3%A6", new ExCameraQrContent("https://example.com/æ").webUrl);
    }

    @Test
    public void textMustBeSeenTwiceWithinTheWindowAndLapsesWhenUnseen() {
        ExCameraQrStability stability = new ExCameraQrStability();
        // Trace: a at 1000 starts a confirmation, a at 3600 is not yet enough, and a at 6000
        // confirms it. It is still visible at 9500, 3500 ms after it was last seen, and expires at
        // 9501. b at 9600 starts a new confirmation, which has lapsed by 12101 without ever
        // showing.
        assertFalse(stability.observe("a", 1000));
        assertTrue(stability.isConfirming());
        assertFalse(stability.observe("a", 3600));
        assertTrue(stability.observe("a", 6000));
        assertTrue(stability.isVisible(9500));
        assertFalse(stability.expire(9500));
        assertTrue(stability.expire(9501));
        assertFalse(stability.observe("b", 9600));
        assertFalse(stability.expire(12_101));
        assertFalse(stability.isConfirming());
    }
}
