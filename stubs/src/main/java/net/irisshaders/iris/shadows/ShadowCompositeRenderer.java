// Stand-in for Iris's shadowcomp pass runner. Stand-in packs have no shadowcomp programs, so there is nothing to
// run over the shadow targets.
package net.irisshaders.iris.shadows;

public class ShadowCompositeRenderer {
    public void renderAll() {
    }
}
