/*
 * Fires property changes directly on the event dispatch thread and otherwise queues delivery
 * through SwingWorker.doSubmit.
 */
package org.jdesktop.swingworker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;

import javax.swing.SwingUtilities;

public class SwingWorkerPropertyChangeSupport extends PropertyChangeSupport {

private static final long serialVersionUID = -6694014073227886163L;

public SwingWorkerPropertyChangeSupport(Object sourceBean) {
		super(sourceBean);
	}
	
	public void firePropertyChange(final PropertyChangeEvent evt) {
		if (SwingUtilities.isEventDispatchThread()) {
			super.firePropertyChange(evt);
		} else {
			SwingWorker.doSubmit.add(new Runnable() {
				@Override
				public void run() {
					// Calling the superclass keeps this queued delivery from being queued again.
					SwingWorkerPropertyChangeSupport.super.firePropertyChange(evt);
				}
			});
		}
	}

}
