package de.ixveza.eclipse.launcher.client.commands;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Helpers for locating, in display coordinates, the UI element that fired a command.
 */
public class CommandUtil
{
	/**
	 * Returns the trigger element's bounding rectangle given an event as a source.
	 * 
	 * @param event
	 *            The event to retrieve the trigger bounding box from.
	 * @return The bounding box of the handler as said by the event.
	 */
	public static Rectangle getTriggerBounds(final ExecutionEvent event)
	{
		final Object trigger = event.getTrigger();

		Widget widget = null;
		Control control = null;

		if (trigger instanceof Event)
		{
			Event evt = (Event) trigger;
			widget = evt.widget;
			if (widget == null)
			{
				// Some events carry no widget but do carry an item, for example tool or menu
				// items.
				widget = evt.item;
			}
		}
		else if (trigger instanceof Widget)
		{
			widget = (Widget) trigger;
		}

		Shell shell;
		Rectangle bounds;
		if (widget instanceof MenuItem)
		{
			MenuItem item = (MenuItem) widget;
			Menu menu = item.getParent();
			shell = menu.getShell();
			// Menu items have no bounds of their own, so the bounds of the menu's shell are used.
			bounds = shell.getBounds();
		}
		else if (widget instanceof Control)
		{
			control = (Control) widget;
			// Bounds in the control's own coordinate system, so they are mapped from the control.
			bounds = new Rectangle(0, 0, control.getSize().x, control.getSize().y);
			shell = control.getShell();
		}
		else if (widget instanceof ToolItem)
		{
			ToolItem item = (ToolItem) widget;
			ToolBar toolbar = item.getParent();
			bounds = item.getBounds();
			// Tool item bounds are relative to the toolbar, so they are mapped through the
			// toolbar.
			control = toolbar;
			shell = toolbar.getShell();
		}
		else
		{
			// Null for any other trigger; callers must supply their own fallback position.
			return null;
		}

		final Display display = shell.getDisplay();
		return display.map(control, null, bounds);
	}
}
