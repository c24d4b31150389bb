/*
 * Counts the cameras and tells their facing, by position in CameraManager's id list; that
 * position is the camera index used everywhere else.
 */
package net.sourceforge.ralsario.cameracontroller;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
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
            Integer facing = manager.getCameraCharacteristics(manager.getCameraIdList()[cameraId]).get(CameraCharacteristics.LENS_FACING);
            if( facing == null )
                return CameraController.Facing.FACING_UNKNOWN;
            switch( facing ) {
                case CameraCharacteristics.LENS_FACING_BACK:
                    return CameraController.Facing.FACING_BACK;
                case CameraCharacteristics.LENS_FACING_FRONT:
                    return CameraController.Facing.FACING_FRONT;
                default:
                    return CameraController.Facing.FACING_EXTERNAL;
            }
        }
        catch(CameraAccessException | RuntimeException e) {
            return CameraController.Facing.FACING_UNKNOWN;
        }
    }
}
