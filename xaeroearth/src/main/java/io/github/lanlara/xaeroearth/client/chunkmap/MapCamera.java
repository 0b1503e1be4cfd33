package io.github.lanlara.xaeroearth.client.chunkmap;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * One frame's map camera. x, y, z is the focus in world blocks and every matrix works on points
 * relative to it. zoom is target pixels per block at the focus, yaw turns the view like a map
 * rotated on screen (0 looks north), and angle tilts it from straight down. The view fills a
 * viewport of the target whose top-left corner is viewportX, viewportY (target pixels, rows
 * downwards), turned on screen by heading. Mouse coordinates are target pixels divided by scale.
 * Every matrix getter returns a new matrix that the caller may change.
 */
public record MapCamera(double x, double y, double z, double zoom, double yaw, double angle, String mode,
                        int targetWidth, int targetHeight, double scale, double fov,
                        int viewportWidth, int viewportHeight, double viewportX, double viewportY,
                        double heading, boolean reverseDepth, boolean clip) {
    /** Eye height above the focus in street mode. */
    private static final float STREET_EYE = 1.62F;
    /** Height of the top view's eye above the focus. */
    private static final float TOP_EYE = 1024F;

    /** Mouse units per block at the focus. */
    public double pixelsPerBlock() {
        return zoom / scale;
    }

    /** Blocks per target pixel at the focus; street views reach 2000 of them. */
    public double unit() {
        return 1.0 / zoom;
    }

    public double width() {
        return targetWidth / scale;
    }

    public double height() {
        return targetHeight / scale;
    }

    /** Eye position relative to the focus. */
    public Vector3f eyeOffset() {
        if (mode.equals("street")) return new Vector3f(0F, STREET_EYE, 0F);
        double tilt = mode.equals("top") ? 0.0 : angle;
        float distance = mode.equals("top") ? TOP_EYE : (float) focusDistance();
        // Backwards on the ground is screen-down: (-sin yaw, cos yaw) at yaw 0 is south.
        return new Vector3f((float) (-Math.sin(yaw) * Math.sin(tilt)), (float) Math.cos(tilt),
                (float) (Math.cos(yaw) * Math.sin(tilt))).mul(distance);
    }

    /** Camera-relative world to eye space. */
    public Matrix4f viewMatrix() {
        double tilt = mode.equals("top") ? 0.0 : angle;
        Vector3f eye = eyeOffset();
        // Looks along the tilt; up is forward on the ground when looking straight down.
        Vector3f look = new Vector3f((float) (Math.sin(yaw) * Math.sin(tilt)), (float) -Math.cos(tilt),
                (float) (-Math.cos(yaw) * Math.sin(tilt)));
        Vector3f up = new Vector3f((float) (Math.sin(yaw) * Math.cos(tilt)), (float) Math.sin(tilt),
                (float) (-Math.cos(yaw) * Math.cos(tilt)));
        return new Matrix4f().lookAt(eye.x, eye.y, eye.z, eye.x + look.x, eye.y + look.y, eye.z + look.z,
                up.x, up.y, up.z);
    }

    /** Projection whose -1..1 range is the viewport, before the heading turn. */
    public Matrix4f viewportProjectionMatrix() {
        float near;
        float far;
        Matrix4f projection = new Matrix4f();
        if (mode.equals("top")) {
            float halfWidth = (float) (viewportWidth / 2.0 / zoom);
            float halfHeight = (float) (viewportHeight / 2.0 / zoom);
            near = 1F;
            far = TOP_EYE * 2F;
            projection.ortho(-halfWidth, halfWidth, -halfHeight, halfHeight, near, far);
        } else {
            double distance = mode.equals("street") ? 1.0 : focusDistance();
            near = (float) Math.max(0.05, distance / 64.0);
            far = mode.equals("street") ? (float) (2000.0 * unit()) : (float) (distance * 64.0 + 512.0);
            projection.perspective((float) Math.toRadians(fov), viewportWidth / (float) viewportHeight, near, far);
        }
        // Reversed depth maps the near plane to 1 and the far plane to -1.
        if (reverseDepth) projection.scaleLocal(1F, 1F, -1F);
        return projection;
    }

    /** Projection onto the whole target: the viewport projection turned by heading and moved into place. */
    public Matrix4f projectionMatrix() {
        float centreX = (float) (viewportX + viewportWidth / 2.0);
        float centreY = (float) (targetHeight - viewportY - viewportHeight / 2.0);
        return new Matrix4f()
                .translate(2F * centreX / targetWidth - 1F, 2F * centreY / targetHeight - 1F, 0F)
                .scale(2F / targetWidth, 2F / targetHeight, 1F)
                .rotateZ((float) heading)
                .scale(viewportWidth / 2F, viewportHeight / 2F, 1F)
                .mul(viewportProjectionMatrix());
    }

    public Matrix4f viewProjectionMatrix() {
        return projectionMatrix().mul(viewMatrix());
    }

    /**
     * Mouse-space x and y with NDC depth in z. A point behind the eye gives NaN in every
     * component.
     */
    public Vector3f project(double worldX, double worldY, double worldZ) {
        Vector4f clip = viewProjectionMatrix().transform(new Vector4f((float) (worldX - x), (float) (worldY - y),
                (float) (worldZ - z), 1F));
        if (!(clip.w > 1.0E-6F)) return new Vector3f(Float.NaN);
        return new Vector3f((float) ((clip.x / clip.w + 1.0) / 2.0 * width()),
                (float) ((1.0 - clip.y / clip.w) / 2.0 * height()), clip.z / clip.w);
    }

    /** {origin relative to the focus, unit direction} of the ray under a mouse position. */
    public Vector3f[] ray(double mouseX, double mouseY) {
        Matrix4f inverse = viewProjectionMatrix().invert();
        float ndcX = (float) (mouseX / width() * 2.0 - 1.0);
        float ndcY = (float) (1.0 - mouseY / height() * 2.0);
        Vector4f near = inverse.transform(new Vector4f(ndcX, ndcY, reverseDepth ? 1F : -1F, 1F));
        Vector4f far = inverse.transform(new Vector4f(ndcX, ndcY, reverseDepth ? -1F : 1F, 1F));
        Vector3f origin = new Vector3f(near.x / near.w, near.y / near.w, near.z / near.w);
        Vector3f direction = new Vector3f(far.x / far.w, far.y / far.w, far.z / far.w).sub(origin).normalize();
        return new Vector3f[] {origin, direction};
    }

    /** Eye distance at which one block at the focus spans zoom pixels. */
    private double focusDistance() {
        return viewportHeight / 2.0 / (Math.tan(Math.toRadians(fov) / 2.0) * zoom);
    }
}
