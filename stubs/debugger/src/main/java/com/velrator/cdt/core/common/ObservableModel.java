/* Stand-in for the maker's ObservableModel: a bean firing property changes. */
package com.velrator.cdt.core.common;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base of observable models: property change listeners, all or by property name.
 */
public class ObservableModel {

	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	/** @param listener told of every property change */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * @param propertyName the property
	 * @param listener     told of that property's changes
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	/** @param listener no longer told */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * @param propertyName the property
	 * @param listener     no longer told of that property's changes
	 */
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Tells the listeners, unless old and new value are equal and not null.
	 *
	 * @param propertyName the property
	 * @param oldValue     the old value, may be null
	 * @param newValue     the new value
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}
}
