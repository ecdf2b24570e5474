/*
 * Wraps a HashMap, which is itself Serializable, so the map can go into an Intent extra. getMap
 * returns the same map instance that was set, and it is null until setMap is called.
 */
package com.vallanor.eghl;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Carries the payment parameters through an Intent as a Serializable extra.
 */
public class EGHLSerializableMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private HashMap<String, String> map;

	public HashMap<String, String> getMap() {
		return map;
	}

	public void setMap(HashMap<String, String> map) {
		this.map = map;
	}
}
