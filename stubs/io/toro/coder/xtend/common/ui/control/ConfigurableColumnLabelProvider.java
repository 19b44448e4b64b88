// Stand-in for the IDE framework's table column label provider whose text and image are given as functions.
package io.toro.coder.xtend.common.ui.control;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.xtext.xbase.lib.Functions.Function1;

public class ConfigurableColumnLabelProvider<T> extends ColumnLabelProvider {

	private Function1<? super T, ? extends String> text;
	private Function1<? super T, ? extends Image> image;

	public void setText(Function1<? super T, ? extends String> text) {
		this.text = text;
	}

	public void setImage(Function1<? super T, ? extends Image> image) {
		this.image = image;
	}

	@Override
	@SuppressWarnings("unchecked")
	public String getText(Object element) {
		return text == null ? super.getText(element) : text.apply((T) element);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Image getImage(Object element) {
		return image == null ? null : image.apply((T) element);
	}
}
