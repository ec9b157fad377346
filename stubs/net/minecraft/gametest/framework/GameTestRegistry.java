// Stand-in for Minecraft's GameTestRegistry: the game tests the host knows, by name (see README).
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import net.neoforged.neoforge.gametest.GameTestHooks;

public final class GameTestRegistry {
    private static final Map<String, TestFunction> TEST_FUNCTIONS = new LinkedHashMap<>();

    private GameTestRegistry() {
    }

    /** Registers every @GameTest method of the class, in method-name order. */
    public static void register(Class<?> testClass, Set<String> enabledNamespaces) {
        Arrays.stream(testClass.getDeclaredMethods())
                .sorted(Comparator.comparing(Method::getName))
                .forEach(method -> register(method, enabledNamespaces));
    }

    /** Registers the method if it is a @GameTest whose template namespace is enabled (an empty set enables all). */
    public static void register(Method method, Set<String> enabledNamespaces) {
        GameTest gameTest = method.getAnnotation(GameTest.class);
        // Only @GameTest methods are registered here, while the game's registry also collects
        // @GameTestGenerator, @BeforeBatch and @AfterBatch methods.
        if (gameTest == null) return;
        String namespace = GameTestHooks.getTemplateNamespace(method);
        if (!enabledNamespaces.isEmpty() && !enabledNamespaces.contains(namespace)) return;
        TestFunction function = turnMethodIntoTestFunction(method, gameTest, namespace);
        TEST_FUNCTIONS.put(function.testName(), function);
    }

    private static TestFunction turnMethodIntoTestFunction(Method method, GameTest gameTest, String namespace) {
        String className = method.getDeclaringClass().getSimpleName().toLowerCase(Locale.ROOT);
        String testName = className + "." + method.getName().toLowerCase(Locale.ROOT);
        String template = namespace + ":" + (gameTest.template().isEmpty() ? testName
                : (GameTestHooks.prefixGameTestTemplate(method) ? className + "." : "") + gameTest.template());
        return new TestFunction(gameTest.batch(), testName, template, gameTest.timeoutTicks(), gameTest.setupTicks(),
                gameTest.required(), gameTest.attempts(), gameTest.requiredSuccesses(), turnMethodIntoConsumer(method));
    }

    private static Consumer<GameTestHelper> turnMethodIntoConsumer(Method method) {
        return helper -> {
            try {
                Object owner = null;
                if (!Modifier.isStatic(method.getModifiers())) {
                    var constructor = method.getDeclaringClass().getDeclaredConstructor();
                    constructor.setAccessible(true);
                    owner = constructor.newInstance();
                }
                method.setAccessible(true);
                method.invoke(owner, helper);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException runtime) throw runtime;
                if (e.getCause() instanceof Error error) throw error;
                throw new RuntimeException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        };
    }

    public static Collection<TestFunction> getAllTestFunctions() {
        return Collections.unmodifiableCollection(TEST_FUNCTIONS.values());
    }

    public static Optional<TestFunction> findTestFunction(String testName) {
        return Optional.ofNullable(TEST_FUNCTIONS.get(testName));
    }
}
