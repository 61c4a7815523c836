/*
 * Tracks which device driver serves each lane and which event listener each lane should have, both
 * keyed by a lane id that subclasses derive from the device. A listener can be registered before
 * or after its driver attaches. Whichever comes second hands the listener to the driver, so the
 * order of the two calls does not matter. Attaching makes this manager the driver's device
 * callbacks, so device removal and lane open or close events come back here and are mapped to lane
 * ids. Changes to both maps happen under one lock, while getLane and enumerateAllLanes read
 * without taking it.
 */
package com.valrefen.poilib;

import com.valrefen.poilib.flow.PoiEventListener;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractLaneManager<E> implements PoiDeviceCallbacks {
	
	/**
	 * Keeps a listener together with its clearPending flag so both can be reapplied to a driver
	 * that attaches later.
	 */
	private class ListenerPair {
		private final PoiEventListener listener;
		private final boolean clearPending;
		
		public ListenerPair(PoiEventListener listener, boolean clearPending) {
			super();
			this.listener = listener;
			this.clearPending = clearPending;
		}
		
		public boolean isClearPending() {
			return clearPending;
		}
		
		public PoiEventListener getListener() {
			return listener;
		}
	}
	
	protected final LinkedHashMap<E, PoiDeviceDriver> attached = new LinkedHashMap<E, PoiDeviceDriver>();
	protected final LinkedHashMap<E, ListenerPair> listeners = new LinkedHashMap<E, ListenerPair>();
	protected final Object lock = new Object();

	/**
	 * Replaces any earlier registration for the lane. An attached driver gets the listener at
	 * once; otherwise attachLane applies it when the driver arrives.
	 */
	public void setLaneListener(E laneId, boolean clearPending, PoiEventListener listener) {
		synchronized (lock) {
			listeners.put(laneId, new ListenerPair(listener, clearPending));
			
			PoiDeviceDriver driver = attached.get(laneId);
			if (driver != null) {
				driver.attachEventListener(listener, clearPending);
			}
		}
	}
	
	/**
	 * Drops the registration, so a driver attached later for this lane gets no listener, and
	 * clears the listener on the current driver.
	 */
	public void removeLaneListener(E laneId) {
		synchronized (lock) {
			listeners.remove(laneId);
			
			PoiDeviceDriver driver = attached.get(laneId);
			if (driver != null) {
				driver.removeEventListener();
			}
		}
	}
	
	public abstract E determineLaneId(PoiDevice device);
	
	/**
	 * 
	 * @param driver the device driver to attach
	 * @return the identifier for the lane being attached
	 */
	public E attachLane(PoiDeviceDriver driver) {
		synchronized (lock) {
			E laneId = determineLaneId(driver.getUnderlyingDevice());
			
			// The registered listener goes onto the driver before the driver is stored and before
			// connListener hears of it.
			if (listeners.containsKey(laneId)) {
				ListenerPair pair = listeners.get(laneId);
				driver.attachEventListener(pair.getListener(), pair.isClearPending());
			}
			
            // Routes this driver's removal and open or close callbacks back to this manager.
            driver.setDeviceCallbacks(this);
			
			// A driver already stored under the same lane id is replaced in the map.
			attached.put(laneId, driver);
			
			if (connListener != null) {
				connListener.onLaneAttached(laneId, driver);
			}
			
			return laneId;
		}
	}

	public void removeLane(E laneId) {
		synchronized (lock) {
			PoiDeviceDriver driver = attached.remove(laneId);
			
			if (driver != null) {
				driver.removeEventListener();
				driver.setDeviceCallbacks(null);
			}
			
			// connListener is told even when no driver was attached, and then it receives a null
			// driver.
			if (connListener != null) {
				connListener.onLaneRemoved(laneId, driver);
			}
		}
	}
	
	public PoiDeviceDriver getLane(E laneId) {
		return attached.get(laneId);
	}
	
	public Map<E, PoiDeviceDriver> enumerateAllLanes() {
		// A read-only view backed by the live map, so later attaches and removals show through it.
		return Collections.unmodifiableMap(attached);
	}
	
	// CALLBACKS

	private LaneConnectionListener<E> connListener;
	private LaneStatusListener<E> laneStatusListener;

	public void setConnListener(LaneConnectionListener<E> connListener) {
		this.connListener = connListener;
	}
	
	public void setLaneStatusListener(LaneStatusListener<E> laneStatusListener) {
		this.laneStatusListener = laneStatusListener;
	}

    @Override
    public void deviceRemoved(PoiDevice device) {
        // The lane id is recomputed from the device, so determineLaneId must give the same id it
        // gave at attach time.
        removeLane(determineLaneId(device));
    }

	@Override
	public void onLaneOpened(PoiDevice device) {
		if (laneStatusListener != null) {
			laneStatusListener.onLaneOpened(determineLaneId(device));
		}
	}

	@Override
	public void onLaneClosed(PoiDevice device) {
		if (laneStatusListener != null) {
			laneStatusListener.onLaneClosed(determineLaneId(device));
		}
	}
}
