// Stand-in for the IDE framework's file chooser field: a text with a Browse... button opening a
// file dialog; a file dropped on the text fills it in.
package io.toro.coder.ui.control;

import java.io.File;
import java.net.URI;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FileBrowseComposite extends Composite {

	private final Text text;
	private final int dialogStyle;
	private final Shell shell;
	private String[] extensions = {};
	private String[] names = {};
	private String defaultFileName;

	public FileBrowseComposite(Composite parent, int style, Shell shell) {
		this(parent, style, SWT.OPEN, shell);
	}

	/** dialogStyle is the FileDialog style: SWT.OPEN or SWT.SAVE. */
	public FileBrowseComposite(Composite parent, int style, int dialogStyle, Shell shell) {
		super(parent, style);
		this.dialogStyle = dialogStyle;
		this.shell = shell;
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = layout.marginHeight = 0;
		setLayout(layout);
		text = new Text(this, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button browse = new Button(this, SWT.PUSH);
		browse.setText("Browse...");
		browse.addListener(SWT.Selection, e -> browse());
		DropTarget target = new DropTarget(text, DND.DROP_COPY | DND.DROP_DEFAULT);
		target.setTransfer(new Transfer[] { FileTransfer.getInstance() });
		target.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragEnter(DropTargetEvent event) {
				event.detail = DND.DROP_COPY;
			}

			@Override
			public void drop(DropTargetEvent event) {
				if (event.data instanceof String[] files && files.length > 0) {
					text.setText(files[0]);
				}
			}
		});
	}

	private void browse() {
		FileDialog dialog = new FileDialog(shell, dialogStyle);
		dialog.setFilterExtensions(extensions);
		dialog.setFilterNames(names);
		dialog.setOverwrite(true);
		File current = new File(text.getText().trim());
		if (current.getParentFile() != null && current.getParentFile().isDirectory()) {
			dialog.setFilterPath(current.getParent());
		}
		dialog.setFileName(current.isFile() || defaultFileName == null ? current.getName() : defaultFileName);
		String result = dialog.open();
		if (result != null) {
			text.setText(result);
		}
	}

	/** Pairs of filter extension and filter name, e.g. {"*.zip", "ZIP (*.zip)"}. */
	public void setExtensionsAndNames(String[] extensionsAndNames) {
		extensions = new String[extensionsAndNames.length / 2];
		names = new String[extensions.length];
		for (int i = 0; i < extensions.length; i++) {
			extensions[i] = extensionsAndNames[2 * i];
			names[i] = extensionsAndNames[2 * i + 1];
		}
	}

	/** File name proposed by the dialog; a chosen path still ending in the old default follows it. */
	public void setDefaultFileName(String fileName) {
		File current = new File(text.getText().trim());
		if (defaultFileName != null && current.getName().equals(defaultFileName)) {
			text.setText(new File(current.getParentFile(), fileName).getPath());
		}
		defaultFileName = fileName;
	}

	public Text getTextControl() {
		return text;
	}

	public String getText() {
		return text.getText().trim();
	}

	/** The file named by the text, which may also be a file: URL. */
	public File getFile() {
		String value = getText();
		return value.startsWith("file:") ? Paths.get(URI.create(value)).toFile() : new File(value);
	}

	/** True when the text names an existing file, as a path or a file: URL. */
	public boolean isValidFileOrUrl() {
		try {
			return !getText().isEmpty() && getFile().isFile();
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
