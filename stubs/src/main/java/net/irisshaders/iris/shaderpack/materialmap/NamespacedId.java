// Stand-in for Iris's namespaced id, here the id of the dimension a program set is for.
package net.irisshaders.iris.shaderpack.materialmap;

public record NamespacedId(String namespace, String name) {
}
