// Stand-in for NeoForge's GameTestHooks: finds the mod's @GameTestHolder classes and registers their tests (see README).
package net.neoforged.neoforge.gametest;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Set;
import net.minecraft.gametest.framework.GameTestRegistry;

public final class GameTestHooks {
    private GameTestHooks() {
    }

    /**
     * Registers the @GameTest methods of every @GameTestHolder class among {@code modClasses} whose template
     * namespace is enabled; an empty {@code enabledNamespaces} enables them all. Returns how many tests are known.
     */
    public static int registerGametests(Collection<Class<?>> modClasses, Set<String> enabledNamespaces) {
        for (Class<?> cls : modClasses) {
            if (cls.isAnnotationPresent(GameTestHolder.class)) {
                GameTestRegistry.register(cls, enabledNamespaces);
            }
        }
        return GameTestRegistry.getAllTestFunctions().size();
    }

    /** The namespace of a test's template: the @GameTestHolder value of its class, else minecraft. */
    public static String getTemplateNamespace(Method method) {
        GameTestHolder holder = method.getDeclaringClass().getAnnotation(GameTestHolder.class);
        return holder != null ? holder.value() : "minecraft";
    }

    /** Whether the template name gets the lowercased class name in front: the method's, then the class's @PrefixGameTestTemplate, else yes. */
    public static boolean prefixGameTestTemplate(Method method) {
        PrefixGameTestTemplate prefix = method.getAnnotation(PrefixGameTestTemplate.class);
        if (prefix == null) prefix = method.getDeclaringClass().getAnnotation(PrefixGameTestTemplate.class);
        return prefix == null || prefix.value();
    }
}
