// Stand-in for the IDE framework's label provider whose text and image are given as functions.
package io.toro.coder.xtend.common.ui.control;

public class ConfigurableLabelProvider<T> extends ConfigurableColumnLabelProvider<T> {
}
