// Stand-in for Iris's ShadowMatrices: the shadow pass's projections.
package net.irisshaders.iris.shadows;

import org.joml.Matrix4f;

public final class ShadowMatrices {
    private ShadowMatrices() {}

    /** A square box halfPlaneLength blocks either side, depth from near to far along the view. */
    public static Matrix4f createOrthoMatrix(float halfPlaneLength, float nearPlane, float farPlane) {
        return new Matrix4f().ortho(-halfPlaneLength, halfPlaneLength, -halfPlaneLength, halfPlaneLength, nearPlane, farPlane);
    }

    /** A square frustum of fov degrees from 0.05 to 256 blocks. */
    public static Matrix4f createPerspectiveMatrix(float fov) {
        return new Matrix4f().perspective((float) Math.toRadians(fov), 1F, 0.05F, 256F);
    }
}
