/*
 * Computes, for each coordinate pair in a message, the terrain altitude and an uphill factor, and
 * writes both arrays back to the message. After checking that elevation data and an elevation
 * scale exist, it reads POSITIONS from the message's value bundle. For each pair it samples the
 * interpolated altitude and the four neighbor slopes from the elevation scale, and the largest
 * absolute slope becomes that pair's uphill factor. ALTITUDES and UPHILL_FACTORS are stored after
 * the loop. A ValueException produces an ERROR status; otherwise OK is returned.
 */
package com.melrelia.causetree.element.factory.provider.terrain.actions;

import com.melrelia.causetree.element.factory.provider.terrain.Elevation;
import com.melrelia.causetree.element.factory.provider.terrain.ElevationScale;
import com.melrelia.causetree.element.factory.provider.terrain.TerrainElement;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.common.task.api.Task;
import com.melrelia.common.task.api.TaskStatus;
import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.common.task.api.TaskStatusType;
import com.melrelia.common.utils.PrimitivObjectArrayConverter;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;
import com.melrelia.valuebundle.core.ValueException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class UphillFactorAltitudeMessageAction.
 */
public class UphillFactorAltitudeMessageAction extends Task {

   /** The Constant LOGGER. */
   private static final Logger LOGGER = LoggerFactory.getLogger(UphillFactorAltitudeMessageAction.class);

   /** The element. */
   private TerrainElement element;

   /** The message. */
   private Message message;

   /**
    * Instantiates a new uphill factor altitude message action.
    *
    * @param element
    *           the element
    * @param message
    *           the message
    */
   public UphillFactorAltitudeMessageAction(TerrainElement element, Message message) {
      // Passes the creation time in milliseconds to the Task base class.
      super(System.currentTimeMillis());

      this.element = element;
      this.message = message;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.melrelia.common.task.api.Task#execute()
    */
   protected TaskStatusHistory execute() {
      // pre-condition checking
      Elevation elevation = element.getElevation();
      ElevationScale elevationScale = element.getElevationScale();
      LOGGER.debug("UphillFactorAltitudeMessageAction '" + element.getName() + "' will work");

      if (elevation == null) {
         LOGGER.error("elevation is null");
         return new TaskStatusHistory(new TaskStatus(TaskStatusType.ERROR, "elevation is null"));
      }

      if (elevationScale == null) {
         LOGGER.error("elevation scale is null");
         return new TaskStatusHistory(new TaskStatus(TaskStatusType.ERROR, "elevation scale is null"));
      }

      // do task
      ValueDefinitionBundle valueDefinitionBundle = message.getValueBundle().getValueDefinitionBundle();
      ValueBundle valueBundle = message.getValueBundle();

      try {
         ValueDefinition valueDefinition = valueDefinitionBundle.getValueDefinition(TerrainElement.POSITIONS);
         // The stored value must be a Float[]; any other type makes the cast throw
         // ClassCastException, which is not a ValueException.
         float[] positions = PrimitivObjectArrayConverter.convertFloatArray((Float[]) valueBundle.getValue(valueDefinition));

         // A null or odd-length positions array writes neither result and still returns OK; for
         // {x0, z0, x1, z1} both result arrays get two entries.
         if ((positions != null) && ((positions.length % 2) == 0)) {
            float[] altitudes = new float[positions.length / 2];
            // Parallel to altitudes: entry k of each array belongs to the pair starting at
            // positions[2k].
            float[] uphillFactor = new float[positions.length / 2];
            int altitudeIndex = 0;

            for (int i = 0; i < positions.length; i += 2) {
               if (i > 0) {
                  // i = 0 keeps index 0, i = 2 gives 1 and i = 4 gives 2.
                  altitudeIndex = (i / 2);
               }

               altitudes[altitudeIndex] = elevationScale.getInterpolatedAltitude(elevation, positions[i], positions[i + 1]);

               // uphill factor is the largest absolute neighbor slope
               float[] factors = elevationScale.getNeighborSlopes(elevation, positions[i], positions[i + 1]);
               
               // Needs at least four slopes from getNeighborSlopes. The sign is dropped, so
               // downhill counts like uphill; slopes {0.2, -0.5, 0.1, 0.3} give 0.5.
               uphillFactor[altitudeIndex] = Math.max(Math.max(Math.abs(factors[0]), Math.abs(factors[1])),
                     Math.max(Math.abs(factors[2]), Math.abs(factors[3])));
            }

            // Both arrays are stored once, after every pair has been filled.
            valueBundle.setValue(TerrainElement.ALTITUDES, altitudes);
            valueBundle.setValue(TerrainElement.UPHILL_FACTORS, uphillFactor);
         }
      } catch (ValueException ex) {
         LOGGER.error("ValueException:", ex);
         // The exception that was caught is attached to the returned status.
         return new TaskStatusHistory(new TaskStatus(TaskStatusType.ERROR, "ValueException", ex));
      }

      return new TaskStatusHistory(new TaskStatus(TaskStatusType.OK, "calculate uphills successful"));
   }
}
