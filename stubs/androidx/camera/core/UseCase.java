/*
 * Stand-in for the CameraX camera device (not the real library): only what
 * DocumentCaptureActivity calls. Its one view of the world is the picture file that the system
 * property "camera.picture" names; see ProcessCameraProvider.
 */
package androidx.camera.core;

/** What ProcessCameraProvider binds: a preview, a capture or an analysis. */
public abstract class UseCase {
}
