package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Fabric loader's transforming class loader: the game's and the mods' classes are
 * defined here with their bytes passed through the Mixin transformer; the JDK, Mixin, ASM, the
 * loader itself and the libraries are left to the parent.
 */
public class KnotClassLoader extends ClassLoader {
    private static final String[] PARENT_PACKAGES = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.",
        "net.fabricmc.loader.", "org.lwjgl.", "org.slf4j.", "com.google.", "org.joml.", "imgui.",
        "org.junit.", "org.opentest4j.", "org.apiguardian."
    };

    static {
        registerAsParallelCapable();
    }

    public KnotClassLoader(ClassLoader parent) {
        super("knot", parent);
    }

    static byte[] readClassBytes(String name) throws IOException {
        try (InputStream in = KnotClassLoader.class.getClassLoader()
                .getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in != null ? in.readAllBytes() : null;
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_PACKAGES) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                loaded = findClass(name);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes;
        try {
            bytes = readClassBytes(name);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (KnotMixinService.transformer != null) {
            // Also asked for classes with no bytes (Mixin may generate them); null means none.
            bytes = KnotMixinService.transformer.transformClassBytes(name, name, bytes);
        }
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        // Defined with no protection domain, so these classes have no code source; Fabric's loader
        // gives each its jar's.
        return defineClass(name, bytes, 0, bytes.length);
    }
}
