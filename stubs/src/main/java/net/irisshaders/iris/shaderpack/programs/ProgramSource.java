// Stand-in for Iris's ProgramSource: the name and GLSL sources of one pack program.
package net.irisshaders.iris.shaderpack.programs;

public record ProgramSource(String name, String vertexSource, String fragmentSource) {
}
