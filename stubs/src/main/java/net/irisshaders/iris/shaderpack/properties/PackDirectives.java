// Stand-in for Iris's PackDirectives: the pack's sun path and shadow settings from shaders.properties, with Iris's
// defaults (shadow planes -1 mean "from the render distance").
package net.irisshaders.iris.shaderpack.properties;

import java.util.Properties;

public class PackDirectives {
    private final Properties properties;

    public PackDirectives(Properties properties) { this.properties = properties; }

    public float getSunPathRotation() { return number("sunPathRotation", 0F); }
    public float getShadowDistance() { return number("shadowDistance", 160F); }
    public float getShadowIntervalSize() { return number("shadowIntervalSize", 2F); }
    public float getShadowNearPlane() { return number("shadowNearPlane", -1F); }
    public float getShadowFarPlane() { return number("shadowFarPlane", -1F); }
    public int getShadowMapResolution() { return (int) number("shadowMapResolution", 1024F); }

    /** Perspective shadows' field of view in degrees, null for orthographic shadows. */
    public Float getShadowFov() {
        String fov = properties.getProperty("shadowMapFov");
        return fov == null ? null : Float.valueOf(fov.trim());
    }

    private float number(String key, float fallback) {
        String value = properties.getProperty(key);
        return value == null ? fallback : Float.parseFloat(value.trim());
    }
}
