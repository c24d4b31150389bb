/*
 * What the preview and the pilot interface ask of the application: the stored camera, the image
 * saver and the stored audio choice.
 */
package net.sourceforge.ralsario;

import android.preference.PreferenceManager;

public class MyApplicationInterface {
    static final String CAMERA_ID_KEY = "camera_id";

    private final MainActivity activity;
    private final ImageSaver imageSaver;

    MyApplicationInterface(MainActivity activity) {
        this.activity = activity;
        imageSaver = new ImageSaver(activity);
    }

    /** The stored camera index; the rear camera (0) by default. */
    public int getCameraIdPref() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt(CAMERA_ID_KEY, 0);
    }

    void setCameraIdPref(int cameraId) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(CAMERA_ID_KEY, cameraId).apply();
    }

    public ImageSaver getImageSaver() {
        return imageSaver;
    }

    /** False while the saver holds as many images as it can take. */
    public boolean canTakeNewPhoto() {
        return imageSaver.getNImagesToSave() < ImageSaver.MAX_QUEUED_IMAGES;
    }

    public boolean getRecordAudioPref() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preference_record_audio", true);
    }
}
