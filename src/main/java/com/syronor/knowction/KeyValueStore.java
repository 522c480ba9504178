/*
 * Generic read-with-default and write-by-name contract for stored values.
 */
package com.syronor.knowction;

interface KeyValueStore {

    <T> T get(String name, T defaultValue);

    <T> void put(String name, T value);
}
