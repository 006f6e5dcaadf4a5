/*
 * Stand-in for the device camera (android.hardware.Camera) under Robolectric, whose own
 * ShadowCamera never focuses and hands the JPEG callback an empty array. Here autoFocus reports
 * success at once, and takePicture hands the JPEG callback the bytes of the image file named by
 * the system property "stub.camera.image". With the property "stub.camera.busy" set to true, the
 * camera is in use elsewhere and does not open. Everything else is Robolectric's ShadowCamera.
 */
package stub.camera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    public static final String IMAGE_PROPERTY = "stub.camera.image";
    public static final String BUSY_PROPERTY = "stub.camera.busy";

    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open(int cameraId) {
        if (Boolean.getBoolean(BUSY_PROPERTY)) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Override
    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        invokeAutoFocusCallback(true, camera);
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        // shutter and raw callbacks as Robolectric calls them
        super.takePicture(shutter, raw, null);
        if (jpeg != null) {
            try {
                jpeg.onPictureTaken(Files.readAllBytes(Paths.get(System.getProperty(IMAGE_PROPERTY))), camera);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
