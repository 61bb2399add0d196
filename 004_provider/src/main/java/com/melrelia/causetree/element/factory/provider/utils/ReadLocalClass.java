/*
 * Joins a class-relative resource, decoded as UTF-8, into one string of lines.
 */
package com.melrelia.causetree.element.factory.provider.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a local resource file relative to the given class.
 */

public class ReadLocalClass {
    static private final Logger LOGGER = LoggerFactory.getLogger(ReadLocalClass.class);

    public <T> String readLocalFile(Class<T> clazz, String filePath) {
        // Stays "" for an empty resource; on an IOException the lines read so far are logged past
        // and returned, not thrown.
        String val = "";
        try
            (InputStream inputStream = clazz.getResourceAsStream(filePath);) {
            try
                (InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader r = new BufferedReader(inputStreamReader);) {
                String l;
                while ((l = r.readLine()) != null) {
                    // readLine drops line endings, so each line gets '\n' back, and the result
                    // ends with one.
                    val += l + "\n";
                }
            }
        } catch (IOException ex) {
            LOGGER.error("IOException: ", ex);
        }
        return val;
    }
}
