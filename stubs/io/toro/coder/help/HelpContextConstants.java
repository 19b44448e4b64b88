// Stand-in for the IDE framework's marker annotation on classes that hold help context ids.
package io.toro.coder.help;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HelpContextConstants {

    /** The plug-in id every context id of the annotated class starts with. */
    String pluginId();
}
