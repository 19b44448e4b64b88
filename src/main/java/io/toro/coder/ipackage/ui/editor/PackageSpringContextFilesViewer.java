/*
 * Shows the Spring context files of one package as a single-column table of strings, each one a
 * path relative to the package's conf folder. Entries are added or replaced through the selection
 * dialog, which hides entries already present. Double-click, Enter, the context menu and the
 * toolbar open the first selected entry in an editor. The conf folder is found by package name
 * under the integrate instance and cached once found. Instances are created only through
 * newSpringContextFilesViewer, which applies the builder after the constructor has finished.
 */
package io.toro.coder.ipackage.ui.editor;

import static com.google.common.base.Objects.equal;
import static io.toro.coder.xtend.common.ui.control.Controls.*;
import static org.eclipse.xtext.xbase.lib.IterableExtensions.findFirst;
import static org.eclipse.xtext.xbase.lib.IterableExtensions.head;
import static org.eclipse.xtext.xbase.lib.IterableExtensions.toSet;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.ipackage.ui.PackageMessages;
import io.toro.coder.messages.Messages;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.control.GenericTableViewer;
import io.toro.coder.ui.util.DialogUtil;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.coder.xtend.common.annotations.Lazy;

import java.util.Optional;
import java.util.Set;

import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.xtext.xbase.lib.Procedures;

/**
 * Viewer for managing the Spring Context Files of an Integrate Package.
 */
@SuppressWarnings("all")
public class PackageSpringContextFilesViewer extends GenericTableViewer<String> {

    /**
     * Together with packageName, this locates the conf folder and appears in the not-found error
     * message.
     */
    private final String integrateInstanceName;
    private final String packageName;
    @Lazy
    private IContainer _confFolder;

    /**
     * This is the viewer passed to configureTableViewer, kept so the constructor can register drop
     * support on it.
     */
    private TableViewer tableViewer;

    private PackageSpringContextFilesViewer(Composite parent, String integrateInstanceName, String packageName) {
        super(parent, SWT.BORDER | SWT.MULTI);
        this.integrateInstanceName = integrateInstanceName;
        this.packageName = packageName;
        // The tableViewer field is assigned only in configureTableViewer, so drop support depends
        // on that method having run before this line.
        PackageSpringContextFileDropAdapter.support(tableViewer, integrateInstanceName, packageName);
    }

    /**
     * Builder.
     */
    public static PackageSpringContextFilesViewer newSpringContextFilesViewer(
            Composite parent,
            String integrateInstanceName,
            String packageName,
            Procedures.Procedure1<? super PackageSpringContextFilesViewer> builder)
    {
        PackageSpringContextFilesViewer viewer = new PackageSpringContextFilesViewer(parent, integrateInstanceName, packageName);
        // The builder runs on a fully constructed viewer, so it can safely call add, edit or
        // getConfFolder.
        builder.apply(viewer);
        return viewer;
    }


    /*
     * Part of initializing the viewer.
     */
    protected void configureTableViewer(TableViewer viewer) {
        //-- Single column table
        newTableViewerColumn(viewer, "", column -> {
            labelProvider(column, String.class, provider -> {
                // Each row's label is the stored relative path itself, and every row shows the
                // same spring icon.
                provider.setText(i -> i);
                provider.setImage(i -> CoderUIPlugin.getImage("spring"));
            });
            // A single column with weight 100 takes the whole table width.
            weight(column, 100, false);
        });
        viewer.addDoubleClickListener(event -> {
            // head yields the first selected entry, or null when nothing is selected, and open
            // returns early on null.
            open(head(selection));
        });
        this.tableViewer = viewer;
    }


    /*
     * Key listeners: Alt+A adds, Delete removes, F2 edits, Enter opens.
     */
    protected void createTableKeyListeners(TableViewer viewer) {
        // SWT.MOD3 is the Alt modifier, so this binds Alt+A to add.
        onKeyReleased(viewer.getTable(), SWT.MOD3, 'a', e -> add());
        // The whole selection is passed, so several rows can be removed at once because the table
        // is created with SWT.MULTI.
        onKeyReleased(viewer.getTable(), 0, SWT.DEL, e -> remove(selection));
        onKeyReleased(viewer.getTable(), 0, SWT.F2, e -> edit(head(selection)));
        onKeyPressed(viewer.getTable(), 0, SWT.CR, e -> {
            open(head(selection));
        });
    }


    /*
     * Table Context Menu
     */
    @Override
    protected void createTableMenuItems(Menu menu) {
        super.createTableMenuItems(menu);
        //-- Open
        newPushItem(menu, Messages.open(), item -> {
            item.setImage(CoderUIPlugin.getImage("open_file"));
            item.setAccelerator(SWT.CR); // Enter
            onSelection(item, e -> open(head(selection)));
            // Disable the item when nothing is selected
            Runnable enabledUpdate = () -> {
                boolean enabled = !selection.isEmpty();
                item.setEnabled(enabled);
            };
            // ISideEffect runs enabledUpdate immediately and runs it again whenever a tracked
            // observable it reads changes, so the item's enablement follows the selection.
            ISideEffect.create(guard(item, enabledUpdate));
        });
    }


    /*
     * Table Toolbar
     */
    @Override
    protected void createToolbarItems(ToolBar toolBar) {
        super.createToolbarItems(toolBar);
        //-- Open
        newPushToolItem(toolBar, item -> {
            item.setImage(CoderUIPlugin.getImage("open_file"));
            // The tooltip is the open label followed by the formatted Return key, which matches
            // the Enter binding.
            String tip = Messages.open() + " " + formatKey("Return");
            item.setToolTipText(tip);
            onSelection(item, e -> open(head(selection)));
            // Disable the item when nothing is selected
            Runnable enabledUpdate = () -> {
                boolean enabled = !selection.isEmpty();
                item.setEnabled(enabled);
            };
            ISideEffect.create(guard(item, enabledUpdate));
        });
    }


    /**
     * No conversion is done since entries are plain strings; always returns null.
     */
    @Override
    protected String convert(Object key) {
        return null;
    }


    /*
     * Editing
     */

    /**
     * Present the user with a dialog to select a new Spring Context file.
     */
    @Override
    public String makeNewElement() {
        String result = null;
        // If the conf folder cannot be found or does not exist, the method returns null and add
        // and edit do nothing.
        IContainer confFolder = getConfFolder();
        if (confFolder != null && confFolder.exists()) {
            Shell shell = control.getShell();
            // Current entries are passed as exclusions, so a file already listed cannot be picked
            // again. During edit this also hides the entry being replaced.
            Set<String> currentEntries = toSet(elements);
            PackageSpringContextFilesSelectionDialog dialog = new PackageSpringContextFilesSelectionDialog(shell, confFolder, currentEntries);
            if (dialog.open() == Window.OK) {
                // The dialog allows a single selection and lists only IFile elements, so the first
                // result is the chosen file.
                IFile file = (IFile) dialog.getFirstResult();
                // The file is stored in the same trimmed form the dialog's filter compares
                // against, and open later resolves that form relative to the conf folder.
                result = file.getFullPath().removeFirstSegments(3).toString();
            }
        }
        return result;
    }

    /**
     * Add a new Spring Context file and select it.
     */
    public void add() {
        String newElement = makeNewElement();
        if (newElement != null) {
            // The new entry is appended at the end and then selected, so the new row is
            // highlighted.
            elements.add(newElement);
            StructuredSelection selection = new StructuredSelection(newElement);
            setSelection(selection);
        }
    }

    /**
     * Replace an existing entry with a newly selected file and select it.
     */
    @Override
    public void edit(String fileName) {
        if (fileName != null) {
            String newElement = makeNewElement();
            if (newElement != null) {
                int index = elements.indexOf(fileName);
                // The replacement keeps the old entry's position in the list rather than appending
                // it.
                elements.set(index, newElement);
                StructuredSelection selection = new StructuredSelection(newElement);
                setSelection(selection);
            }
        }
    }



    /*
     * Opening
     */

    /**
     * Open the given Spring Context file for editing.
     */
    private Optional<IEditorPart> open(String fileName) {
        // A null name means nothing was selected, so no editor and no error dialog are shown.
        if (fileName == null) {
            return Optional.empty();
        }
        IContainer confFolder = getConfFolder();
        if (confFolder != null && confFolder.exists()) {
            // findMember resolves the relative path against the conf folder and may return a
            // folder or null, so only an actual IFile gets opened.
            IResource file = confFolder != null ? confFolder.findMember(new Path(fileName)) : null;
            if (file instanceof IFile) {
                return WorkbenchUtil.openEditor(new FileEditorInput((IFile) file));
            }
        }
        //-- Resource not found
        DialogUtil.errorDialog(control.getShell(), PackageMessages.cannotFindConfResource(integrateInstanceName, packageName, fileName));
        return null;
    }


    /*
     * Conf Folder
     */

    /**
     * Return the conf folder for the package, looking it up only while not yet found.
     */
    public IContainer getConfFolder(){
        // The lookup runs on every call while the cache is null, so a package or conf folder
        // created later is still found.
        if (_confFolder == null) {
            //-- Find the package folder by name, then its conf folder
            IFolder packageFolder = findFirst(CoderResourceUtil.getIntegratePackages(integrateInstanceName), r -> {
                return equal(r.getName(), packageName);
            });
            IResource member = packageFolder != null ? packageFolder.findMember("conf") : null;
            // A null member stays null here, so the lookup is tried again on the next call.
            _confFolder = (IContainer) member;
        }
        return _confFolder;
    }



}
