// Stand-in for Iris's ShaderPack: a pack folder read from disk. shaders/<program>.vsh and .fsh hold the programs'
// GLSL, shaders/block.properties the material ids ("block.<id>=<block> <block> ..."), shaders/shaders.properties
// the directives and the shader storage buffers ("bufferObject.<index>=<bytes>").
package net.irisshaders.iris.shaderpack;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;

public class ShaderPack {
    private final Path shaders;
    private final Properties properties;
    private final Properties blocks;
    private final Int2ObjectMap<Long> bufferObjects = new Int2ObjectOpenHashMap<>();

    public ShaderPack(Path root) throws IOException {
        this.shaders = root.resolve("shaders");
        this.properties = read(shaders.resolve("shaders.properties"));
        this.blocks = read(shaders.resolve("block.properties"));
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("bufferObject.")) {
                bufferObjects.put(Integer.parseInt(key.substring(13)), Long.valueOf(properties.getProperty(key).trim()));
            }
        }
    }

    private static Properties read(Path file) throws IOException {
        Properties read = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                read.load(reader);
            }
        }
        return read;
    }

    public ProgramSet getProgramSet(NamespacedId dimension) { return new ProgramSet(this, dimension); }

    /** The shader storage buffers the pack declares: size in bytes by binding index. */
    public Int2ObjectMap<Long> getBufferObjects() { return bufferObjects; }

    /** Host side: the GLSL of one stage ("vsh" or "fsh") of a program, null when the pack has none. */
    public String source(String program, String stage) {
        Path file = shaders.resolve(program + "." + stage);
        try {
            return Files.isRegularFile(file) ? Files.readString(file) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Host side: shaders.properties and block.properties. */
    public Properties properties() { return properties; }
    public Properties blocks() { return blocks; }
}
