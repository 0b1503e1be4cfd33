// Stand-in for Iris's CapturedRenderingState: the camera matrices and alpha test the pack's uniforms read.
package net.irisshaders.iris.uniforms;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Holds copies of the camera matrices and alpha test set last, for uniforms to read.
 */
public class CapturedRenderingState {
    public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();
    private Matrix4fc gbufferModelView;
    private Matrix4fc gbufferProjection;
    private float currentAlphaTest;

    public Matrix4fc getGbufferModelView() { return gbufferModelView; }
    public Matrix4fc getGbufferProjection() { return gbufferProjection; }
    public void setGbufferModelView(Matrix4fc matrix) { gbufferModelView = new Matrix4f(matrix); }
    public void setGbufferProjection(Matrix4fc matrix) { gbufferProjection = new Matrix4f(matrix); }
    public float getCurrentAlphaTest() { return currentAlphaTest; }
    public void setCurrentAlphaTest(float alpha) { currentAlphaTest = alpha; }
}
