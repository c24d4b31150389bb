/*
 * Counts the cameras and tells their facing, by position in CameraManager's id list; that
 * position is the camera index used everywhere else.
 */
package net.sourceforge.ralsario.cameracontroller;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

public class CameraControllerManager {
    private final CameraManager manager;

    public CameraControllerManager(Context context) {
        manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
    }

    public int getNumberOfCameras() {
        try {
            return manager.getCameraIdList().length;
        }
        catch(CameraAccessException | RuntimeException e) {
            return 0;
        }
    }

    public CameraController.Facing getFacing(int cameraId) {
        try {
            return CameraController.facing(manager.getCameraCharacteristics(manager.getCameraIdList()[cameraId]));
        }
        catch(CameraAccessException | RuntimeException e) {
            return CameraController.Facing.FACING_EXTERNAL;
        }
    }
}
