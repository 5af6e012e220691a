/*
 * Keeps two sorted maps as mirror images, so a sample can be looked up by its time and a time by
 * its sample. put and both remove methods update both sides under the instance lock. TreeMap
 * compares keys, so both types need a natural ordering, and put must not get null keys.
 */
package com.lanteza.wms.timedtext.model;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Handles the mapping of TimedTextEntries samples to their times.
 *
 * @param <S>
 *        Sample
 * @param <T>
 *        Time
 */
public class SampleTimeBiMap<S, T> {

	/**
	 * Map: Sample, Time
	 */
	protected SortedMap<S, T> sampleToTime = new TreeMap<S, T>();

	/**
	 * Map: Time, Sample
	 */
	protected SortedMap<T, S> timeToSample = new TreeMap<T, S>();

	public SampleTimeBiMap() {
	}

	public synchronized T getTime(S sample) {
		return sampleToTime.get(sample);
	}

	public synchronized S getSample(T time) {
		return timeToSample.get(time);
	}

	/**
	 * The two maps stay mirror images only while each sample and each time is put once; putting a
	 * sample again with a new time replaces its forward entry but leaves the old time still mapped
	 * to it.
	 */
	public synchronized T put(S sample, T time) {
		sampleToTime.put(sample, time);
		timeToSample.put(time, sample);
		return time;
	}

	public synchronized S removeByTime(T key) {
		S obj = null;
		if (key != null) {
			obj = timeToSample.remove(key);
		}
		if (obj != null) {
			sampleToTime.remove(obj);
		}
		return obj;
	}

	public synchronized T removeBySample(S obj) {
		T key = null;
		if (obj != null) {
			key = sampleToTime.remove(obj);
		}
		if (key != null) {
			timeToSample.remove(key);
		}
		return key;
	}

	public synchronized void clear() {
		sampleToTime.clear();
		timeToSample.clear();
	}

	/**
	 * Returns a live view of the entries whose times are strictly before toElement.
	 */
	public SortedMap<T, S> headMapByTime(T toElement) {
		return timeToSample.headMap(toElement);
	}

	public S lastSample() {
		return sampleToTime.lastKey();
	}

	public T lastTime() {
		return timeToSample.lastKey();
	}

	public S firstSample() {
		return sampleToTime.firstKey();
	}

	public T firstTime() {
		return timeToSample.firstKey();
	}

}
