/*
 * Applies partial updates to an element's stored value bundle collection from two sources: values
 * in the parsed request body first, then string values named in the request's bundle and value
 * name lists. Only bundles and value definitions already present are changed, and nothing new is
 * created. The changed collection goes to the base class's write-back without the removed flag,
 * and 200 is returned.
 */
package com.melrelia.causetree.remote.server.provider.handler;

import com.melrelia.causetree.remote.server.api.Envelope;
import com.melrelia.causetree.remote.server.api.ErrorsEnvelope;
import com.melrelia.causetree.remote.server.api.OkEnvelope;
import com.melrelia.causetree.remote.server.api.RemoteResponsibilityServiceException;
import com.melrelia.causetree.remote.server.provider.Session;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.ConfigHandler;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatchRequestHandler extends PMethodValueRequestHandler {
    private final Logger logger = LoggerFactory.getLogger(PatchRequestHandler.class);

    public PatchRequestHandler(Session session) {
        super(session);
    }

    @Override
    protected Envelope handleRequest(String responsibility, String destination, ElementPath elementPath, List<VName> bundleNames, List<VName> valueNames,
            List<String> values, ValueBundleCollection requestValueBundleCollection) throws RemoteResponsibilityServiceException {
        logger.debug("PATCH request - responsibility: " + responsibility + ", element path: " + elementPath);
        ValueBundleCollection responsibilityValueBundleCollection = getResponsibilityValueBundleCollection(responsibility, destination, elementPath);
        if (responsibilityValueBundleCollection == null) // no value bundle map found
            return new ErrorsEnvelope(404, "Not Found", "No VBC found at path '" + elementPath + "'!");
        Map<VName, Set<VName>> setBundles = new HashMap<>();
        Set<VName> setValues = null;
        // For body values, each non-null value of each request bundle is set on the stored bundle
        // with the same name. Request bundles with no stored match are skipped without error.
        for (ValueBundle requestedValueBundle : requestValueBundleCollection.getValueBundles()) {
            for (ValueDefinition valueDefinition : requestedValueBundle.getValueDefinitionBundle().getValueDefinitions()) {
                setValues = new HashSet<VName>();
                Serializable value = requestedValueBundle.getValue(valueDefinition);
                if (value != null) {
                    ValueBundle valueBundle = responsibilityValueBundleCollection.getValueBundle(requestedValueBundle.getName());
                    if (valueBundle != null) {
                        valueBundle.setValue(valueDefinition, value);
                        setValues.add(valueDefinition.getName());
                    }
                }
            }
            setBundles.put(requestedValueBundle.getName(), setValues);
        }
        // Query values apply only when there is exactly one bundle name and the value-name and
        // value-string lists are non-empty and of equal length. With names [x, y] and values
        // ["1"], this whole step is skipped.
        if (bundleNames != null && bundleNames.size() == 1 && valueNames != null && !valueNames.isEmpty() && values != null && !values.isEmpty()
                && valueNames.size() == values.size()) {
            ValueBundle valueBundle = responsibilityValueBundleCollection.getValueBundle(bundleNames.get(0));
            // This 404 comes after the body values were already set on the in-memory collection,
            // and it returns before the write-back.
            if (valueBundle == null) // no such bundle in the stored collection
                return new ErrorsEnvelope(404, "Not Found", "No value bundle '" + bundleNames.get(0) + "' found at path '" + elementPath + "'!");
            // Names and strings are paired by index, so valueNames.get(c) goes with values.get(c).
            // A name with no definition in the bundle, a null string, or a string that
            // ConfigHandler.getValue turns into null leaves that value unchanged.
            for (int c = 0; c < valueNames.size(); c++) {
                setValues = new HashSet<VName>();
                ValueDefinitionBundle valueDefinitionBundle = valueBundle.getValueDefinitionBundle();
                ValueDefinition valueDefinition = valueDefinitionBundle.getValueDefinition(valueNames.get(c));
                if (valueDefinition != null) {
                    Serializable value = null;
                    String valueString = values.get(c);
                    if (valueString != null) {
                        value = ConfigHandler.getValue(valueDefinition, valueString);
                    }
                    if (value != null) {
                        valueBundle.setValue(valueDefinition, value);
                        setValues.add(valueDefinition.getName());
                    }
                }
            }
            setBundles.put(valueBundle.getName(), setValues);
        }
        // This runs even when no value was set. The base method writes only for the config
        // responsibility.
        setResponsibilityValueBundleCollection(responsibility, destination, elementPath, responsibilityValueBundleCollection, false);
        return new OkEnvelope(200, "OK", "Values has been patched successfully!");
    }

}
