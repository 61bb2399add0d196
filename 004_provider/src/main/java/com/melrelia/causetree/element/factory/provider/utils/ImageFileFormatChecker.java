/*
 * Checks whether a path ends with a format name that ImageIO reports it can read or write, and
 * throws ImageFormatNotSupportedException when no name matches.
 */
package com.melrelia.causetree.element.factory.provider.utils;

import java.nio.file.Path;

import javax.imageio.ImageIO;

public class ImageFileFormatChecker {

	/**
	 * Filled once, when the class loads, from the ImageIO plugins registered at that moment.
	 */
	public static final String[] READER_FORMATS = ImageIO.getReaderFormatNames();  
	public static final String[] WRITER_FORMATS = ImageIO.getWriterFormatNames();
	

    public static void checkOutputFileFormat(Path filename) throws ImageFormatNotSupportedException {
    	for (String s : WRITER_FORMATS){ 
    		// A plain case-sensitive suffix test on the whole path string, with no dot required
    		// before the name.
    		if(filename.toString().endsWith(s)) {
    			return;
    		}
    	}
    	throw new ImageFormatNotSupportedException("Format of file '" + filename.getFileName() + " ' is not supported!");
    }
    
    public static void checkInputFileFormat(Path filename) throws ImageFormatNotSupportedException {
    	for (String s : READER_FORMATS){ 
    		if(filename.toString().endsWith(s)) {
    			return;
    		}
    	}
    	throw new ImageFormatNotSupportedException("Format of file '" + filename.getFileName() + " ' is not supported!");
    }
	
}
