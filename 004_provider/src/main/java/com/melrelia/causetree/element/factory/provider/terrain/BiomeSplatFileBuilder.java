package com.melrelia.causetree.element.factory.provider.terrain;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BiomeSplatFileBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(BiomeSplatFileBuilder.class);

    private Elevation elevation;
    private ElevationScale elevationScale;

    /**
     * Adds sentinels at the scaled short range limits around the ramp. With scale 0.5, [0, 100]
     * becomes [-16384, 0, 100, 16383.5]. Returns null when elevation is unset or the values are
     * not strictly ascending.
     */
    private float[] getBorderedHeightRamp(final float[] heightRamp) {
        if (elevation == null) {
            LOGGER.error("elevation is null");
            return null;
        }

        // add first and last element to the heightRamp
        // additionally the heightRamp values has to be scaled
        final float[] res = new float[heightRamp.length + 2];
        System.arraycopy(heightRamp, 0, res, 1, heightRamp.length);
        // set first value to MIN_SHORT; the value has to be scaled
        res[0] = elevationScale.getVerticalScale() * Short.MIN_VALUE;
        // set last value to MAX_SHORT; the value has to be scaled
        res[res.length - 1] = elevationScale.getVerticalScale() * Short.MAX_VALUE;

        LOGGER.debug(new StringBuilder().append("bordered heightRamp: ").append(Arrays.toString(res)).toString());

        // look, if the heightramp contains ascending values ...
        float h = res[0];
        // Equal neighbours are rejected, and so are ramp values outside the scaled short range,
        // because they fail against a sentinel.
        for (int c = 1; c < res.length; c++) {
            if (res[c] <= h) {
                LOGGER.error("heightramp has not ascending values");
                return null;
            }
            h = res[c];
        }

        return res;
    }
}
