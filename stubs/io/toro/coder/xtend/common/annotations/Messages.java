// Stand-in for the IDE framework's marker annotation for message-bundle accessor classes.
package io.toro.coder.xtend.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Messages {
}
