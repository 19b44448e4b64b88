/*
 * Shows a list of JMS destinations as a two-column table (type with icon, and name) with a
 * vertical toolbar and a context menu for adding, deleting and sending a message. The caller
 * passes an observable list through setInput, and the viewer edits that list in place. Add runs a
 * fetch job against the given instance and then a picker dialog. Delete removes the selected rows.
 * Send opens a message dialog for the first selected row. The selected rows are kept in an
 * observable list, which side effects watch to enable or disable the delete and send actions.
 * setInput must run before add, delete or setSelection, because they all act on the destinations
 * list.
 */
package io.toro.coder.ipackage.ui.editor;

import com.google.common.collect.Iterables;

import io.toro.coder.core.util.StringUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.ui.jms.FetchDestinationsJob;
import io.toro.coder.integrate.ui.jms.JMSQueuesAndTopicsDialog;
import io.toro.coder.integrate.ui.jms.SendJMSMessageDialog;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.messages.Messages;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.databind.DataBindingContext;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.xtend.common.ui.control.ConfigurableColumnLabelProvider;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.martini.broker.Destination;
import io.toro.martini.broker.JmsDestination;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

public class PackageJmsDestinationViewer extends Viewer {
	
	/**
	 * The viewer is built first and then handed to the builder, so the caller can call setInput or
	 * other setup before the viewer is returned.
	 */
	public static PackageJmsDestinationViewer newDestinationViewer(Composite parent, IntegrateInstance integrateInstance, int style, Procedure1<? super PackageJmsDestinationViewer> builder) {
		PackageJmsDestinationViewer viewer = new PackageJmsDestinationViewer(parent, style, integrateInstance);
		builder.apply(viewer);
		return viewer;
	}
	
	private final Control control;
	
	/**
	 * Kept in step with the table's multi-selection by the binding at the end of the table setup,
	 * and read by delete, send and the enablement side effects.
	 */
	private final IObservableList<Destination> selection = new WritableList();
	
	/**
	 * Wraps the current destinations list so that the side effect feeding the table runs again
	 * each time setInput stores a new list.
	 */
	private final IObservableValue<IObservableList<Destination>> input = new WritableValue();
	
	@Extension
	private final DataBindingContext bindingContext = new DataBindingContext();
	
	private PackageJmsDestinationViewer(final Composite parent, final int style, final IntegrateInstance integrateInstance) {
		super();
		// The two-column grid puts the table composite on the left, where it grabs the extra
		// space, and the toolbar on the right.
		this.control = Controls.newComposite(parent, style, (Composite outer) -> {
			Controls.fillGridLayout(outer, 2);
			Controls.newComposite(outer, (Composite it) -> {
				Controls.grabBoth(Controls.fillGridData(it));
				Controls.tableColumnLayout(it);
				Controls.newTable(it, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI, (TableViewer it_1) -> {
					
					Controls.grabBoth(Controls.fillGridData(it_1.getControl()));
					it_1.getTable().setHeaderVisible(true);
					it_1.getTable().setLinesVisible(false);
					ObservableListContentProvider<Object> _observableListContentProvider = new ObservableListContentProvider<Object>();
					it_1.setContentProvider(_observableListContentProvider);
					// The column weights of 15 and 85 give the name column most of the table
					// width.
					Controls.newTableViewerColumn(it_1, "Type",
							(TableViewerColumn it_2) -> {
					
							Controls.weight(it_2, 15, true);
							Controls.labelProvider(it_2, Destination.class,
									(ConfigurableColumnLabelProvider<Destination> it_3) -> {
								it_3.setText((Destination it_4) -> {
									return StringUtil.prettifyEnum(it_4.type());
								});
								// QUEUE and TOPIC each get their own icon; a null type or any
								// other value falls back to the queue icon.
								it_3.setImage((Destination it_4) -> {
									Image _switchResult = null;
									JmsDestination.Type _type = it_4.type();
									if (_type != null) {
										switch (_type) {
											case QUEUE:
												_switchResult = CoderUIPlugin.getImage("jms_queue");
												break;
											case TOPIC:
												_switchResult = CoderUIPlugin.getImage("jms_topic");
												break;
											default:
												_switchResult = CoderUIPlugin.getImage("jms_queue");
												break;
										}
									} else {
										_switchResult = CoderUIPlugin.getImage("jms_queue");
									}
									return _switchResult;
								});
							});
						});
					Controls.newTableViewerColumn(it_1, "Destination Name",
							(TableViewerColumn it_2) -> {

							Controls.weight(it_2, 85, true);
							Controls.labelProvider(it_2, Destination.class,
									(ConfigurableColumnLabelProvider<Destination> it_3) -> {
								it_3.setText((Destination it_4) -> {
									return it_4.name();
								});
							});
						});
					// A double-click sends to the first selected destination; sendMessage does
					// nothing when the selection is empty.
					Controls.onDoubleClick(it_1, (DoubleClickEvent it_2) -> {
						this.sendMessage(integrateInstance);
					});
					// Alt-style MOD3 plus 'a' matches the Add menu accelerator and the "M3+A" text
					// in the toolbar tooltip.
					Controls.onKeyReleased(it_1.getTable(), 
						SWT.MOD3, 'a', (KeyEvent it_2) -> {
						this.addDestination(integrateInstance);
					});
					// A modifier of 0 means a plain Delete key, matching the menu accelerator and
					// the toolbar tooltip.
					Controls.onKeyReleased(it_1.getTable(), 0, SWT.DEL, (KeyEvent it_2) -> {
						this.removeDestination(this.selection);
					});
					Controls.newMenu(it_1.getTable(), (Menu it_2) -> {

						Controls.newPushItem(it_2, Messages.add(), (MenuItem it_3) -> {
							it_3.setImage(CoderUIPlugin.getImage("add"));
							it_3.setAccelerator(SWT.MOD3 | 'a');
							Controls.onSelection(it_3, (SelectionEvent it_4) -> {
								this.addDestination(integrateInstance);
							});
						});
						Controls.newPushItem(it_2, Messages.delete(), (MenuItem it_3) -> {

							it_3.setImage(CoderUIPlugin.getImage("delete"));
							it_3.setAccelerator(SWT.DEL);
							Controls.onSelection(it_3, (SelectionEvent it_4) -> {
								this.removeDestination(this.selection);
							});
							// The enablement runnable reads the selection, so the delete item
							// follows whether any row is selected.
							ISideEffect.create(Controls.guard(it_3, () -> {
								it_3.setEnabled(!this.selection.isEmpty());
							}));
						});
						Controls.newPushItem(it_2, Messages.sendMessage(), (MenuItem it_3) -> {
							it_3.setImage(CoderUIPlugin.getImage("rest_responses"));
							// The Return accelerator matches the "Return" key shown in the send
							// tooltip.
							it_3.setAccelerator(SWT.CR);
							Controls.onSelection(it_3, (SelectionEvent it_4) -> {
								this.sendMessage(integrateInstance);
							});
							ISideEffect.create(Controls.guard(it_3, () -> {
								it_3.setEnabled(!this.selection.isEmpty());
							}));
						});
					});
					// This reads input.getValue(), so it runs again when setInput stores a new
					// list; the disposal check avoids setting input on a table that is already
					// disposed.
					ISideEffect.create(() -> {
						if ((!it_1.getTable().isDisposed())) {
							it_1.setInput(this.input.getValue());
						}
					});
					// Ties the table's multi-selection to the selection list, which drives delete,
					// send and button enablement.
					this.bindingContext.bindMultiSelection(it_1, this.selection);
				});
			});
			Controls.newToolBar(outer, 
				SWT.FLAT | SWT.VERTICAL, (ToolBar it) -> {
				
				CoderStyleUtil.styleFlatButton(it);
				Controls.topRight(Controls.defaultGridData(it));
				Controls.newPushToolItem(it, (ToolItem it_1) -> {
					it_1.setToolTipText(Messages.add() + " " + Controls.formatKey("M3+A"));
					it_1.setImage(CoderUIPlugin.getImage("add"));
					Controls.onSelection(it_1, (SelectionEvent it_2) -> {
						this.addDestination(integrateInstance);
					});
				});
				Controls.newPushToolItem(it, (ToolItem it_1) -> {
					it_1.setToolTipText(Messages.delete() + " " + Controls.formatKey("Delete"));
					it_1.setImage(CoderUIPlugin.getImage("delete"));
					Controls.onSelection(it_1, (SelectionEvent it_2) -> {
						this.removeDestination(this.selection);
					});
					ISideEffect.create(Controls.guard(it_1, () -> {
						it_1.setEnabled(!this.selection.isEmpty());
					}));
				});
				Controls.newPushToolItem(it, (ToolItem it_1) -> {
					it_1.setToolTipText(Messages.sendMessage() + " " + Controls.formatKey("Return"));
					it_1.setImage(CoderUIPlugin.getImage("rest_responses"));
					Controls.onSelection(it_1, (SelectionEvent it_2) -> {
						this.sendMessage(integrateInstance);
					});
					ISideEffect.create(Controls.guard(it_1, () -> {
						boolean _isEmpty = this.selection.isEmpty();
						boolean _not = !_isEmpty;
						it_1.setEnabled(_not);
					}));
				});
			});
		});
	}
	
	@Override
	public Control getControl() {
		return this.control;
	}

	@Override
	public Object getInput() {
		// Returns null until setInput has been called.
		return this.destinations;
	}

	@Override
	public ISelection getSelection() {
		return new StructuredSelection(this.selection);
	}

	/**
	 * The caller's own list. The content provider observes it, so add and remove change both the
	 * table and the caller's data.
	 */
	private IObservableList<Destination> destinations;
	
	/**
	 * Left empty because the observable content provider already follows changes to the list.
	 */
	@Override
	public void refresh() {
		
	}

	@Override
	public void setInput(Object input) {
		
		// A null input also fails this check. The element type is not checked, so the cast below
		// is unchecked.
		if (!(input instanceof IObservableList))
			throw new IllegalArgumentException("input must be of type IObservableList<Destination>");
		
		this.destinations = (IObservableList<Destination>) input;
		this.input.setValue(this.destinations);
	}

	@Override
	public void setSelection(ISelection selection, boolean reveal) {
		if (selection instanceof IStructuredSelection) {
			List list = ((IStructuredSelection) selection).toList();
			// The selection changes only when every item is already in destinations; otherwise,
			// and for non-structured selections, it stays as it is. The reveal flag is not used.
			if (this.destinations.containsAll(list)) {
				this.selection.clear();
				Iterables.addAll(this.selection, list);
			}
		}
	}
	
	/**
	 * The job's result is used only if the job was not cancelled and returned a non-null list. An
	 * empty Optional from the dialog, as when nothing is chosen, adds nothing. A chosen
	 * destination is appended, selected, and the control is given focus.
	 */
	private void addDestination(final IntegrateInstance instance) {
		final FetchDestinationsJob job = new FetchDestinationsJob(instance);
		CoderUIJobRunner.getInstance().<List<Destination>>runUIJob("Fetching Destinations", this.control.getShell(), job);
		if (((!job.isCanceled()) && (job.getResult() != null))) {
			final Consumer<Destination> _function = (Destination it) -> {
				this.destinations.add(it);
				StructuredSelection _structuredSelection = new StructuredSelection(it);
				this.setSelection(_structuredSelection, true);
				this.control.setFocus();
			};
			JMSQueuesAndTopicsDialog.getJMSQueueOrTopic(this.control.getShell(), job.getResult()).ifPresent(_function);
		}
	}
	
	private void removeDestination(final List<Destination> selection) {
		// The selection is copied first so the removal does not iterate the live selection list,
		// which the binding can change as rows leave the table.
		final List<Destination> list = IterableExtensions.<Destination>toList(selection);
		Iterables.<Destination>removeAll(this.destinations, list);
	}
	
	private void sendMessage(final IntegrateInstance instance) {
		if (this.selection.isEmpty()) {
			return;
		}
		// Only the first selected destination is used, even when several are selected, and the
		// dialog is given its qualified name.
		SendJMSMessageDialog.sendJMSMessageToDestination(this.control.getShell(), instance, IterableExtensions.<Destination>head(this.selection).qualifiedName());
	}
}
