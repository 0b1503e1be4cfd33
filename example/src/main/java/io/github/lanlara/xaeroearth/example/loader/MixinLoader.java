/*
 * Boots Mixin for the example and runs it inside a child class loader. main initialises Mixin on
 * the client side and registers every config named in the mixins arrays of all fabric.mod.json
 * resources on the class path. It initialises MixinExtras and moves the environment through the
 * INIT and DEFAULT phases by reflection. It then loads Example through a new MixinLoader and
 * invokes its main. The loader defines each class from the parent's bytes after passing them
 * through the transformer, but delegates names under SHARED. Service gives Mixin class nodes and
 * resources from the parent loader and keeps the transformer Mixin offers it. Properties holds
 * Mixin's global properties in a map.
 */
package io.github.lanlara.xaeroearth.example.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/**
 * Fabric Loader's part of the host: applies the mixin configs that each fabric.mod.json on the class path lists,
 * through a class loader that transforms every class but the libraries', then runs the example inside it.
 */
public final class MixinLoader extends ClassLoader {
    /**
     * Prefixes loaded by the parent as usual. Listing this loader's own package means MixinLoader
     * is not defined a second time in the child, so the static transformer that Service sets is
     * the one loadClass reads.
     */
    private static final List<String> SHARED = List.of("java.", "javax.", "jdk.", "sun.", "org.lwjgl.",
            "org.spongepowered.", "org.objectweb.asm.", "com.llamalad7.", "com.google.", "org.slf4j.", "org.joml.",
            "it.unimi.", MixinLoader.class.getPackageName() + ".");
    /**
     * Set by Service.offer. loadClass needs it set before any non-shared class is loaded.
     */
    private static IMixinTransformer transformer;

    /**
     * Lookups this loader does not define go to this parent through super.loadClass.
     */
    private MixinLoader(ClassLoader parent) {
        super("mixin", parent);
    }

    public static void main(String[] args) throws Exception {
        // Mixin is bootstrapped before any configuration is added or any phase is entered.
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        ClassLoader parent = MixinLoader.class.getClassLoader();
        // getResources finds every fabric.mod.json on the class path, not just the first.
        for (URL mod : Collections.list(parent.getResources("fabric.mod.json"))) {
            try (InputStream in = mod.openStream()) {
                JsonElement mixins = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().get("mixins");
                // Files without a mixins key are skipped. Each entry is read as a config name
                // string.
                if (mixins != null) mixins.getAsJsonArray().forEach(config -> Mixins.addConfiguration(config.getAsString()));
            }
        }
        MixinExtrasBootstrap.init();
        // gotoPhase is not public, so it is called by reflection, first with INIT and then with
        // DEFAULT.
        Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        phase.setAccessible(true);
        phase.invoke(null, MixinEnvironment.Phase.INIT);
        phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        MixinLoader loader = new MixinLoader(parent);
        // main's thread gets the transforming loader as its context loader, which
        // Service.findClass resolves through.
        Thread.currentThread().setContextClassLoader(loader);
        // Example and every non-shared class it reaches are defined by this loader. args is cast
        // to Object so it is passed as one argument, not spread as varargs.
        loader.loadClass("io.github.lanlara.xaeroearth.example.Example").getMethod("main", String[].class)
                .invoke(null, (Object) args);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The per-name lock keeps two threads from defining the same class twice.
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type != null) return type;
            // Shared names skip the byte lookup. For the rest, null means the parent has no such
            // .class resource.
            byte[] bytes = SHARED.stream().anyMatch(name::startsWith) ? null : bytes(getParent(), name);
            // With no bytes, normal delegation handles it, which covers shared names too.
            if (bytes == null) return super.loadClass(name, resolve);
            // Every non-shared class found this way goes through the transformer, with the same
            // name given as name and transformed name.
            bytes = transformer.transformClassBytes(name, name, bytes);
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    /**
     * A missing resource and a read error both give null, which callers treat as not found.
     */
    private static byte[] bytes(ClassLoader loader, String name) {
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /** The Mixin service of this host: class bytes and resources come from the class path. */
    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        @Override public String getName() { return "xaeroearth example"; }
        @Override public boolean isValid() { return true; }
        @Override public IClassProvider getClassProvider() { return this; }
        @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
        @Override public ITransformerProvider getTransformerProvider() { return null; }
        @Override public IClassTracker getClassTracker() { return null; }
        @Override public IMixinAuditTrail getAuditTrail() { return null; }
        @Override public Collection<String> getPlatformAgents() { return List.of(); }
        /**
         * The primary container is a virtual one named after the service.
         */
        @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }

        @Override public InputStream getResourceAsStream(String name) {
            // Resources come from the parent loader.
            return MixinLoader.class.getClassLoader().getResourceAsStream(name);
        }

        @Override public void offer(IMixinInternal internal) {
            // The transformer from the factory is stored for loadClass, and every offer is still
            // passed on to the superclass.
            if (internal instanceof IMixinTransformerFactory factory) transformer = factory.createTransformer();
            super.offer(internal);
        }

        @Override public URL[] getClassPath() { return new URL[0]; }
        @Override public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }
        @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
            // Resolves through the calling thread's context loader, which main sets to the
            // transforming loader on its own thread.
            return Class.forName(name, initialize, Thread.currentThread().getContextClassLoader());
        }
        @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
            // Agent classes come from the parent loader instead.
            return Class.forName(name, initialize, MixinLoader.class.getClassLoader());
        }

        @Override public ClassNode getClassNode(String name) throws ClassNotFoundException { return getClassNode(name, true); }
        @Override public ClassNode getClassNode(String name, boolean transform) throws ClassNotFoundException {
            return getClassNode(name, transform, 0);
        }
        /**
         * Nodes are read from the parent's untransformed bytes whatever transform says. Slashed
         * names become dotted for bytes, which turns them back into a path.
         */
        @Override public ClassNode getClassNode(String name, boolean transform, int flags) throws ClassNotFoundException {
            byte[] bytes = bytes(MixinLoader.class.getClassLoader(), name.replace('/', '.'));
            if (bytes == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            // flags go straight to ClassReader.accept.
            new ClassReader(bytes).accept(node, flags);
            return node;
        }
    }

    /** Mixin's global properties, kept in a map (the Mixin jar's own need other launchers). */
    public static final class Properties implements IGlobalPropertyService {
        /**
         * A record's equals compares its name, so resolving the same name twice finds the same
         * value.
         */
        private record Key(String name) implements IPropertyKey {}
        private final Map<IPropertyKey, Object> values = new HashMap<>();

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @Override public void setProperty(IPropertyKey key, Object value) { values.put(key, value); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(key); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key, T fallback) { return (T) values.getOrDefault(key, fallback); }
        @Override public String getPropertyString(IPropertyKey key, String fallback) {
            Object value = values.get(key);
            // Values that are not strings are returned through toString.
            return value == null ? fallback : value.toString();
        }
    }
}
