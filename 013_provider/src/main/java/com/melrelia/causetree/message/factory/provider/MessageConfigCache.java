/*
 * Holds one process-wide ValueBundleCollection shared by every factory instance; factories look up
 * their definition here before reading a JSON file and hand each newly loaded collection to it.
 */
package com.melrelia.causetree.message.factory.provider;

import com.melrelia.valuebundle.core.ValueBundleCollection;

public enum MessageConfigCache {

    INSTANCE;

    ValueBundleCollection cache = new ValueBundleCollection();

    public void addValueBundleCollection(ValueBundleCollection valueBundleCollection) {
        cache.setValueBundleCollection(valueBundleCollection);
    }

    public ValueBundleCollection getValueBundleCollection() {
        return cache;
    }
}
