/*
 * Computes a terrain altitude for every coordinate pair carried in a message and writes the
 * results back into the same message. The task first reads the element's elevation data and
 * elevation scale, and it stops with an ERROR status if either is missing. It then takes the
 * POSITIONS array from the message's value bundle and samples the interpolated altitude for each
 * pair. The resulting array is stored under ALTITUDES. A ValueException raised while reading or
 * writing the bundle becomes an ERROR status; otherwise the task reports OK.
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

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class AltitudeMessageAction.
 */
public class AltitudeMessageAction extends Task {

   /** The Constant LOGGER. */
   private static final Logger LOGGER = LoggerFactory.getLogger(AltitudeMessageAction.class);

   /** The element. */
   private TerrainElement element;

   /** The message. */
   private Message message;

   /**
    * Instantiates a new altitude message action.
    *
    * @param element
    *           the element
    * @param message
    *           the message
    */
   public AltitudeMessageAction(TerrainElement element, Message message) {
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
      LOGGER.debug("AltitudeMessageAction '" + element.getName() + "' will work");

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
      // Definitions and values come from the same bundle, so the definition looked up for
      // POSITIONS is used to read its value from that bundle.
      ValueBundle valueBundle = message.getValueBundle();

      try {
         ValueDefinition valueDefinition = valueDefinitionBundle.getValueDefinition(TerrainElement.POSITIONS);
         // The stored value is cast to Float[]; a value of another type throws ClassCastException,
         // which the ValueException handler below does not catch.
         float[] positions = PrimitivObjectArrayConverter.convertFloatArray((Float[]) valueBundle.getValue(valueDefinition));
         LOGGER.debug("positions:" + Arrays.toString(positions));

         // Positions are read as flat pairs, so an even length is required; for {x0, z0, x1, z1}
         // two altitudes are produced. A null or odd-length array leaves ALTITUDES unwritten, and
         // the task still returns OK.
         if ((positions != null) && ((positions.length % 2) == 0)) {
            float[] altitudes = new float[positions.length / 2];
            int altitudeIndex = 0;

            for (int i = 0; i < positions.length; i += 2) {
               if (i > 1) {
                  // Maps the start of each pair to its slot: i = 0 keeps index 0, i = 2 gives 1
                  // and i = 4 gives 2.
                  altitudeIndex = (i / 2);
               }

               // The first value of each pair is passed as x and the second as z, the same order
               // in which the terrain-following action samples heights.
               altitudes[altitudeIndex] = elevationScale.getInterpolatedAltitude(elevation, positions[i], positions[i + 1]);

               // The same array object is stored again after every pair, so once the loop ends the
               // bundle holds the fully filled array.
               valueBundle.setValue(TerrainElement.ALTITUDES, altitudes);
            }
         }
      } catch (ValueException ex) {
         LOGGER.error("ValueException:", ex);
         // The exception that was caught is attached to the returned status.
         return new TaskStatusHistory(new TaskStatus(TaskStatusType.ERROR, "ValueException", ex));
      }

      return new TaskStatusHistory(new TaskStatus(TaskStatusType.OK, "calculate altitudes successful"));
   }
}
