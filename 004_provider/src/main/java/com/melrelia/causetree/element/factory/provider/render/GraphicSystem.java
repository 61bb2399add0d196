/*
 * Queries the local AWT graphics environment and copies each screen device's full-screen support,
 * display modes and configuration capabilities into plain data holders. getGraphicDeviceMap walks
 * the devices in getScreenDevices order. For each it builds DisplayModeData through
 * getDisplayModeData and GraphicsConfigurationData from image and buffer capabilities, with flip
 * mode turned into text by getFlipText. Each call returns a new map keyed by device index. In a
 * headless environment getScreenDevices throws HeadlessException.
 */
package com.melrelia.causetree.element.factory.provider.render;

import java.awt.BufferCapabilities;
import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.ImageCapabilities;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects display modes and graphics configurations of the local screen devices.
 */
public class GraphicSystem {


    public static Map<Integer, DeviceData> getGraphicDeviceMap() {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] devices = env.getScreenDevices();
        Map<Integer, DeviceData> deviceMap = new HashMap<>(devices.length);
        // The key is the position in the device array, so two screens give keys 0 and 1.
        int number = 0;
        boolean isFullScreen = false;

        for (GraphicsDevice device : devices) {

            isFullScreen = device.isFullScreenSupported();

            // Get display modes.
            DisplayMode[] displayModes = device.getDisplayModes();
            List<DisplayModeData> dmDataList = new ArrayList<>();
            for (DisplayMode displayMode : displayModes) {
                DisplayModeData displayModeData = getDisplayModeData(displayMode);
                dmDataList.add(displayModeData);
            }

            // Get graphics configurations.
            GraphicsConfiguration[] gcs = device.getConfigurations();
            List<GraphicsConfigurationData> gcDataList = new ArrayList<>();
            ImageCapabilities imageCaps;
            for (GraphicsConfiguration gc : gcs) {
                GraphicsConfigurationData gcData = new GraphicsConfigurationData();
                // imageCaps is reused three times: for the configuration's own image capabilities,
                // then the front buffer, then the back buffer.
                imageCaps = gc.getImageCapabilities();
                gcData.isAccelerated = imageCaps.isAccelerated();
                gcData.isTrueVolatile = imageCaps.isTrueVolatile();

                BufferCapabilities bufferCaps = gc.getBufferCapabilities();
                gcData.isPageFlipping = bufferCaps.isPageFlipping();
                gcData.flipContentText = getFlipText(bufferCaps.getFlipContents());
                gcData.isFullScreenRequired = bufferCaps.isFullScreenRequired();
                gcData.isMultiBufferAvailable = bufferCaps.isMultiBufferAvailable();
                imageCaps = bufferCaps.getFrontBufferCapabilities();
                
                gcData.isFrontBufferAccelerated = imageCaps.isAccelerated();
                gcData.isFrontBufferTrueVolatile = imageCaps.isTrueVolatile();

                imageCaps = bufferCaps.getBackBufferCapabilities();
                gcData.isBackBufferAccelerated = imageCaps.isAccelerated();
                gcData.isBackBufferTrueVolatile = imageCaps.isTrueVolatile();
                gcDataList.add(gcData);
            }
            DeviceData deviceData = new DeviceData(number, isFullScreen, dmDataList, gcDataList);
            deviceMap.put(number, deviceData);
            number++;
        }
        return deviceMap;
    }

    /**
     * Gets the flip text.
     *
     * @param flip
     *            the flip value
     * @return the flip text
     */
    private static String getFlipText(BufferCapabilities.FlipContents flip) {
        String flipText = "not defined";
        // Compared by identity against the FlipContents constants. Null gives an empty string, and
        // any unmatched value keeps "not defined".
        if (flip == null) {
            flipText = "";
        } else if (flip == BufferCapabilities.FlipContents.UNDEFINED) {
            flipText = "Method Unspecified";
        } else if (flip == BufferCapabilities.FlipContents.BACKGROUND) {
            flipText = "Cleared to Background";
        } else if (flip == BufferCapabilities.FlipContents.PRIOR) {
            flipText = "Previous Front Buffer";
        } else if (flip == BufferCapabilities.FlipContents.COPIED) {
            flipText = "Copied";
        }
        return flipText;
    }
    
    private static DisplayModeData getDisplayModeData(DisplayMode displayMode) {
        DisplayModeData displayModeData = new DisplayModeData();
        displayModeData.bitDepth = displayMode.getBitDepth();
        displayModeData.refreshRate = displayMode.getRefreshRate();
        displayModeData.isBitDepthUnkown = false;
        displayModeData.isRefreshRateUnkown = false;
        // AWT uses BIT_DEPTH_MULTI (-1) for a mode offering several depths and
        // REFRESH_RATE_UNKNOWN (0) for an unknown rate. The flags record these cases while the raw
        // constants stay in the fields; for example a rate of 0 sets isRefreshRateUnkown to true.
        if (displayModeData.bitDepth == DisplayMode.BIT_DEPTH_MULTI) {
            displayModeData.isBitDepthUnkown = true;
        }
        if (displayModeData.refreshRate == DisplayMode.REFRESH_RATE_UNKNOWN) {
            displayModeData.isRefreshRateUnkown = true;
        }
        displayModeData.width = displayMode.getWidth();
        displayModeData.height = displayMode.getHeight();

        return displayModeData;
    }
    
    /**
     * Holds the lists as passed in, without copying them.
     */
    static class DeviceData {
        int number;
        boolean isFullScreen;
        List<GraphicSystem.DisplayModeData> dmDataList;
        List<GraphicsConfigurationData> gcDataList;
        
        public DeviceData(int number, boolean isFullScreen, List<DisplayModeData> dmDataList, List<GraphicsConfigurationData> gcDataList) {
            this.number = number;
            this.isFullScreen = isFullScreen;
            this.dmDataList = dmDataList;
            this.gcDataList = gcDataList;
        }
    }

    static class GraphicsConfigurationData {
        boolean isAccelerated;
        boolean isTrueVolatile;
        boolean isPageFlipping;
        String flipContentText;
        boolean isFullScreenRequired;
        boolean isMultiBufferAvailable;
        boolean isFrontBufferAccelerated;
        boolean isFrontBufferTrueVolatile;
        boolean isBackBufferAccelerated;
        boolean isBackBufferTrueVolatile;
    }

    static class DisplayModeData {
        int bitDepth;
        int refreshRate;
        boolean isBitDepthUnkown;
        boolean isRefreshRateUnkown;
        int width;
        int height;
    }
}
