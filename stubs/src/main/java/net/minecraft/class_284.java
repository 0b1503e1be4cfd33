// Stand-in for Minecraft's GlUniform: the values of one float uniform (a vector or a 4x4 matrix) of a program,
// set first and sent to GL on upload.
package net.minecraft;

import org.lwjgl.opengl.GL20;

public class class_284 {
    private final int location;
    private final float[] values;

    public class_284(int count, int location) {
        this.location = location;
        this.values = new float[count];
    }

    /** set(float[]). */
    public void method_1253(float[] values) { System.arraycopy(values, 0, this.values, 0, this.values.length); }

    /** set(x, y, z, w). */
    public void method_1254(float x, float y, float z, float w) { method_1253(new float[] {x, y, z, w}); }

    /** upload: to the program in use. */
    public void method_1300() {
        switch (values.length) {
            case 16 -> GL20.glUniformMatrix4fv(location, false, values);
            case 4 -> GL20.glUniform4fv(location, values);
            case 3 -> GL20.glUniform3fv(location, values);
            default -> GL20.glUniform1fv(location, values);
        }
    }
}
