// Stand-in for the IDE framework's presenter of search matches: the label and icon of a match.
// Subclasses answer for their own kind of match and fall back to these plain defaults.
package io.toro.coder.integrate.ui.search;

import org.eclipse.jface.viewers.LabelProvider;

public class SearchMatchPresenter extends LabelProvider {
}
