// Stand-in for Iris's ShaderKey: the programs terrain is drawn with, each with the pack program it comes from.
package net.irisshaders.iris.pipeline.programs;

public enum ShaderKey {
    TERRAIN_SOLID("gbuffers_terrain", 0F),
    TERRAIN_CUTOUT("gbuffers_terrain", 0.1F),
    TERRAIN_TRANSLUCENT("gbuffers_water", 0F),
    SHADOW_TERRAIN_CUTOUT("shadow", 0.1F);

    public final String program;
    /** The alpha below which the program discards (alphaTestRef), 0 for none. */
    public final float alphaTest;

    ShaderKey(String program, float alphaTest) {
        this.program = program;
        this.alphaTest = alphaTest;
    }
}
