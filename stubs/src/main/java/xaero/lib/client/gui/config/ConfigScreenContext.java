// Stand-in for Xaero Lib's config screen context: whether a config screen edits the client's own config or the
// one a server enforces.
package xaero.lib.client.gui.config;

public enum ConfigScreenContext {
    CLIENT, SERVER;

    public boolean isClientSide() { return this == CLIENT; }
}
