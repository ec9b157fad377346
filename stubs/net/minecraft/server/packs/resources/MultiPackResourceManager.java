// Stand-in for Minecraft's MultiPackResourceManager: the files of one pack type found on the classpath (the mod's resources) (see README).
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

/**
 * Imitates the game's resource manager without pack objects. It reads one pack type's directory
 * from every classpath root, whether that root is a folder or a jar. The full set of
 * "namespace/path" keys is collected on the first call to getNamespaces or listResources and
 * cached.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;
    private final ClassLoader classLoader;
    // Every file of the pack type, "ns/path" -> URL, gathered once.
    private Map<String, URL> files;

    public MultiPackResourceManager(PackType type, ClassLoader classLoader) {
        this.type = type;
        this.classLoader = classLoader;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        // The game asks its packs in turn, top pack first; here the class loader's first match on
        // the classpath decides.
        URL url = classLoader.getResource(type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(id.getNamespace(), url));
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> namespaces = new LinkedHashSet<>();
        for (String key : files().keySet()) {
            namespaces.add(key.substring(0, key.indexOf('/')));
        }
        return namespaces;
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> result = new TreeMap<>();
        String prefix = path.endsWith("/") ? path : path + "/";
        for (Map.Entry<String, URL> entry : files().entrySet()) {
            String key = entry.getKey();
            int slash = key.indexOf('/');
            String namespace = key.substring(0, slash);
            String file = key.substring(slash + 1);
            if (!file.startsWith(prefix)) {
                continue;
            }
            ResourceLocation id;
            try {
                id = ResourceLocation.fromNamespaceAndPath(namespace, file);
            } catch (RuntimeException e) {
                continue; // not a valid id: the game skips such files too
            }
            if (filter.test(id)) {
                result.put(id, new Resource(namespace, entry.getValue()));
            }
        }
        return result;
    }

    private synchronized Map<String, URL> files() {
        if (files == null) {
            files = new LinkedHashMap<>();
            try {
                Enumeration<URL> roots = classLoader.getResources(type.getDirectory());
                while (roots.hasMoreElements()) {
                    scan(roots.nextElement());
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot list " + type.getDirectory() + " on the classpath", e);
            }
        }
        return files;
    }

    private void scan(URL root) throws IOException {
        if ("file".equals(root.getProtocol())) {
            Path dir;
            try {
                dir = Paths.get(root.toURI());
            } catch (URISyntaxException e) {
                dir = new File(root.getPath()).toPath();
            }
            Path base = dir;
            try (Stream<Path> walk = Files.walk(dir)) {
                walk.filter(Files::isRegularFile).forEach(p -> {
                    String relative = base.relativize(p).toString().replace(File.separatorChar, '/');
                    if (relative.indexOf('/') > 0) {
                        try {
                            // When two classpath roots hold the same file, the first root scanned
                            // keeps it, whereas in the game a later pack overrides an earlier one.
                            files.putIfAbsent(relative, p.toUri().toURL());
                        } catch (IOException ignored) {
                            // a path that has no URL cannot be read anyway
                        }
                    }
                });
            }
        } else if ("jar".equals(root.getProtocol())) {
            URLConnection connection = root.openConnection();
            if (connection instanceof JarURLConnection jarConnection) {
                String jarUrl = jarConnection.getJarFileURL().toString();
                try (JarFile jar = new JarFile(new File(jarConnection.getJarFileURL().getPath()))) {
                    String dirPrefix = type.getDirectory() + "/";
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        String name = entry.getName();
                        if (!entry.isDirectory() && name.startsWith(dirPrefix)) {
                            String relative = name.substring(dirPrefix.length());
                            if (relative.indexOf('/') > 0) {
                                files.putIfAbsent(relative, new URL("jar:" + jarUrl + "!/" + name));
                            }
                        }
                    }
                }
            }
        }
    }
}
