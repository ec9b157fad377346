// Stand-in for Minecraft's @GameTest: marks a game test method and carries its settings (see README).
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GameTest {
    int timeoutTicks() default 100;

    String batch() default "defaultBatch";

    String template() default "";

    long setupTicks() default 0L;

    boolean required() default true;

    int attempts() default 1;

    int requiredSuccesses() default 1;
}
