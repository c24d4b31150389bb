/*
 * The activity's own controls: the shutter icon, the exposure compensation slider and the
 * controls shown in Pro and on devices without the pilot interface.
 */
package net.sourceforge.ralsario.ui;

import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;

import net.sourceforge.ralsario.MainActivity;
import net.sourceforge.ralsario.Preview;
import net.sourceforge.ralsario.R;

public class MainUI {
    private static final long RECHECK_MS = 100;

    private final MainActivity activity;
    private final ProcessingNotice processingNotice = new ProcessingNotice();
    private final Runnable recheck = this::setTakePhotoIcon;

    public MainUI(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Photo, video or recording icon; while photos are blocked by images waiting to be saved, the
     * processing icon once ProcessingNotice allows it, re-checked until then.
     */
    public void setTakePhotoIcon() {
        Preview preview = activity.getPreview();
        ImageButton shutter = activity.findViewById(R.id.take_photo);
        shutter.removeCallbacks(recheck);
        if( preview == null )
            return;
        int icon;
        if( preview.isVideo() )
            icon = preview.isVideoRecording() ? R.drawable.take_video_recording : R.drawable.take_video;
        else {
            boolean blocking = !activity.getApplicationInterface().canTakeNewPhoto();
            int pending = activity.getApplicationInterface().getImageSaver().getNImagesToSave();
            boolean processing = processingNotice.shouldShow(blocking, pending, SystemClock.uptimeMillis());
            icon = processing ? R.drawable.take_photo_processing : R.drawable.take_photo;
            if( blocking && pending > 0 && !processing )
                shutter.postDelayed(recheck, RECHECK_MS);
        }
        shutter.setImageResource(icon);
        shutter.setTag(icon);
    }

    /** Hides the exposure compensation slider. */
    public void closeExposureUI() {
        activity.findViewById(R.id.exposure_seekbar).setVisibility(View.GONE);
    }

    public boolean isExposureUIOpen() {
        return activity.findViewById(R.id.exposure_seekbar).getVisibility() == View.VISIBLE;
    }

    /** In Pro and without the pilot interface, shows the activity's controls. */
    public void showGUI() {
        if( activity.getPilotControls() != null && !"pro".equals(activity.getPilotControls().getMode()) )
            return;
        Preview preview = activity.getPreview();
        for(int id : new int[] { R.id.settings, R.id.switch_video, R.id.popup, R.id.exposure })
            activity.findViewById(id).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.popup).setVisibility(preview.getSupportedFlashValues() != null ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.exposure_lock).setVisibility(preview.supportsExposureLock() ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.white_balance_lock).setVisibility(preview.supportsWhiteBalanceLock() ? View.VISIBLE : View.GONE);
    }
}
