// Stand-in for Xaero's Minimap CustomVertexConsumers: the vertex batches the minimap renders with (a type only).
package xaero.common.graphics;

public class CustomVertexConsumers {
}
