// Stand-in for the IDE framework's marker annotation for lazily initialised fields.
package io.toro.coder.xtend.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
public @interface Lazy {
}
