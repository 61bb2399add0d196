/*
 * Reports selected environment variables as a bracketed list of quoted key-value pairs. Only names
 * listed in ENV are kept, in the sorted key order of a TreeMap copy. An empty environment yields
 * an HTML placeholder instead.
 */
package com.melrelia.causetree.application;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemPropertiesHelper {

    private static final Logger logger = LoggerFactory
            .getLogger(SystemPropertiesHelper.class);

    private static String[] ENV = {"PROCESSOR_LEVEL","PROCESSOR_ARCHITECTURE","USERNAME","PROCESSOR_IDENTIFIER","USERDOMAIN","OS","COMPUTERNAME","PROCESSOR_REVISION","NUMBER_OF_PROCESSORS"};

    public static String getSystemInfo() {
        logger.info("systeminfo");
        final List<String> envList = Arrays.asList(ENV);
        // Copying into a TreeMap sorts the keys, so output order is alphabetical by variable name,
        // whatever the order of ENV.
        TreeMap<String, String> systeminfoMap = new TreeMap<>(System.getenv());
        String systeminfo = "<p>No info availble yet!</p>";
        if (systeminfoMap.isEmpty())
            return systeminfo;

        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append("[");
        boolean first = true;
        for (Map.Entry<String, String> entry : systeminfoMap.entrySet()) {
            // Each entry costs a linear scan of the list, and a name matches only by exact,
            // case-sensitive equality.
            if (envList.contains(entry.getKey())) {
                // separator goes before every listed entry but the first
                if (!first) {
                    htmlBuilder.append(",");
                }
                first = false;
                htmlBuilder.append("\"");
                htmlBuilder.append(entry.getKey());
                htmlBuilder.append("\":\"");
                htmlBuilder.append(entry.getValue());
                htmlBuilder.append("\"");
            }
        }

        // If none of the ENV names is set, the result is just "[]".
        htmlBuilder.append("]");
        systeminfo = htmlBuilder.toString();
        logger.info("classpaths JSON: " + systeminfo);
        return systeminfo;
    }
}
