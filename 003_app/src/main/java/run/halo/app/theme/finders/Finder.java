/*
 * Marks a bean that theme templates reach by its name, for example `productFinder`.
 */
package run.halo.app.theme.finders;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Component;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface Finder {

    /**
     * The bean name and the template variable name.
     */
    @AliasFor(annotation = Component.class)
    String value() default "";
}
