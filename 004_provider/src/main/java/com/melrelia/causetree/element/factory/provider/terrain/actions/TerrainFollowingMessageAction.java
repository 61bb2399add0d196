/*
 * Moves a viewer one step across the terrain: it takes a wanted step position from a message,
 * bounds it by the world borders, shortens its horizontal part and lifts it to the terrain surface
 * plus an eye height. execute returns ERROR unless elevation data, an elevation scale, a
 * three-component view position and six world border values exist. It then reads START_POSITION,
 * falling back to a copy of the view position, and the required STEP_POSITION. It also reads the
 * optional EYE_HEIGHT and UPHILL_GRADE_FACTOR, which fall back to TerrainElement defaults.
 * getTerrainBoundedPosition computes the result, which is written back as REAL_STEP_POSITION
 * together with the eye height and grade factor actually used.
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
import com.melrelia.common.utils.MathUtils;
import com.melrelia.common.utils.PrimitivObjectArrayConverter;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;
import com.melrelia.valuebundle.core.ValueException;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class TerrainFollowingMessageAction.
 */
public class TerrainFollowingMessageAction extends Task {

   /** The Constant LOGGER. */
   private static final Logger LOGGER = LoggerFactory.getLogger(TerrainFollowingMessageAction.class);

   /** The element. */
   private TerrainElement element;

   /** The message. */
   private Message message;

   /**
    * Instantiates a new terrain following message action.
    *
    * @param element
    *           the element
    * @param message
    *           the message
    */
   public TerrainFollowingMessageAction(TerrainElement element, Message message) {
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
      LOGGER.debug("TerrainFollowingMessageAction '" + element.getName() + "' will work");

      if (elevation == null) {
         LOGGER.error("elevation is null");
         return new TaskStatusHistory(new TaskStatus(TaskStatusType.ERROR, "elevation is null"));
      }

      if (elevationScale == null) {
         LOGGER.error("elevation scale is null");
         return new TaskStatusHistory(new TaskStatus(TaskStatusType.ERROR, "elevation scale is null"));
      }

      double[] viewPosition = element.getTerrain().getViewPosition();

      // The view position must hold exactly three coordinates (x, y, z); it serves as the fallback
      // start and as the zero check in getTerrainBoundedPosition.
      if ((viewPosition == null) || (viewPosition.length != 3)) {
         LOGGER.error("view  position is null or has a wrong length");
         return new TaskStatusHistory(new TaskStatus(TaskStatusType.ERROR, "view  position is null or has a wrong length"));
      }

      float[] worldSideBorders = element.getWorldSideBorders();

      // Six border values are expected, an upper and a lower limit for each of x, y and z in that
      // order, which is how the clamping in getTerrainBoundedPosition reads them.
      if ((worldSideBorders == null) || (worldSideBorders.length != 6)) {
         LOGGER.error("world side borders is null or has a wrong length");
         return new TaskStatusHistory(new TaskStatus(TaskStatusType.ERROR, "world side borders is null or has a wrong length"));
      }

      // do task
      ValueDefinitionBundle valueDefinitionBundle = message.getValueBundle().getValueDefinitionBundle();
      ValueBundle valueBundle = message.getValueBundle();

      try {
         ValueDefinition valueDefinition = valueDefinitionBundle.getValueDefinition(TerrainElement.START_POSITION);
         double[] startPosition = PrimitivObjectArrayConverter.convertDoubleArray((Double[]) valueBundle.getValue(valueDefinition));
         LOGGER.debug("start position:" + Arrays.toString(startPosition));

         // START_POSITION is optional; when it yields null, the view position is copied, so the
         // start array is a separate array rather than the terrain's own.
         if (startPosition == null) {
            startPosition = viewPosition.clone();
         }

         valueDefinition = valueDefinitionBundle.getValueDefinition(TerrainElement.STEP_POSITION);

         // Unlike the start position, the step position has no fallback, and its absence ends the
         // task with ERROR.
         if (valueBundle.getValue(valueDefinition) == null) {
            LOGGER.error("step position is null");
            return new TaskStatusHistory(new TaskStatus(TaskStatusType.ERROR, "step position is null"));
         }

         // This array is clamped and overwritten in place by getTerrainBoundedPosition and then
         // returned as the real step.
         double[] stepPosition = PrimitivObjectArrayConverter.convertDoubleArray((Double[]) valueBundle.getValue(valueDefinition));
         LOGGER.debug("step position:" + Arrays.toString(stepPosition));

         valueDefinition = valueDefinitionBundle.getValueDefinition(TerrainElement.EYE_HEIGHT);
         float eyeHeight = TerrainElement.DEFAULT_EYE_HEIGHT;

         // A missing eye height or grade factor keeps the TerrainElement default; a present value
         // must be a Float, or the cast throws ClassCastException.
         if (valueBundle.getValue(valueDefinition) != null) {
            eyeHeight = (Float) valueBundle.getValue(valueDefinition);
         }

         LOGGER.debug("eye height:" + eyeHeight);

         valueDefinition = valueDefinitionBundle.getValueDefinition(TerrainElement.UPHILL_GRADE_FACTOR);
         float uphillGradeFactor = TerrainElement.DEFAULT_UPHILL_GRADE_FACTOR;

         if (valueBundle.getValue(valueDefinition) != null) {
            uphillGradeFactor = (Float) valueBundle.getValue(valueDefinition);
         }

         LOGGER.debug("uphill grade factor:" + uphillGradeFactor);

         double[] realStepPosition = getTerrainBoundedPosition(startPosition, stepPosition, viewPosition, worldSideBorders, eyeHeight,
               uphillGradeFactor, elevationScale, elevation);
         LOGGER.debug("-> real step position:" + Arrays.toString(realStepPosition));

         // The result is stored boxed as Double[]. The effective eye height and grade factor are
         // written too, so any defaults that were applied become visible in the message.
         valueBundle.setValue(TerrainElement.REAL_STEP_POSITION,
               PrimitivObjectArrayConverter.convertDoubleArray(realStepPosition));
         valueBundle.setValue(TerrainElement.EYE_HEIGHT, eyeHeight);
         valueBundle.setValue(TerrainElement.UPHILL_GRADE_FACTOR, uphillGradeFactor);
      } catch (ValueException ex) {
         LOGGER.error("ValueException:", ex);
         // The exception that was caught is attached to the returned status.
         return new TaskStatusHistory(new TaskStatus(TaskStatusType.ERROR, "ValueException", ex));
      }

      return new TaskStatusHistory(new TaskStatus(TaskStatusType.OK, "calculate following successful"));
   }

   /**
    * Gets the terrain bounded position.
    *
    * @param startPosition
    *           the start position
    * @param stepPosition
    *           the step position
    * @param viewPosition
    *           the view position
    * @param worldSideBorders
    *           the world side borders
    * @param eyeHeightAboveGround
    *           the eye height
    * @return the terrain bounded position
    */
   private synchronized double[] getTerrainBoundedPosition(double[] startPosition, double[] stepPosition, double[] viewPosition,
         float[] worldSideBorders, float eyeHeightAboveGround, float uphillGradeStepFactor, ElevationScale elevationScale, Elevation elevation) {
      // Clamps each axis between its limits, upper limit first: x against [0] and [1], y against
      // [2] and [3], z against [4] and [5]. With x borders 100 and -100, x = 120 becomes 100 and x
      // = -130 becomes -100. The caller's array is changed directly, and the method is
      // synchronized on this action instance.
      if (stepPosition[0] > worldSideBorders[0]) {
         stepPosition[0] = worldSideBorders[0];
      } else if (stepPosition[0] < worldSideBorders[1]) {
         stepPosition[0] = worldSideBorders[1];
      }

      if (stepPosition[1] > worldSideBorders[2]) {
         stepPosition[1] = worldSideBorders[2];
      } else if (stepPosition[1] < worldSideBorders[3]) {
         stepPosition[1] = worldSideBorders[3];
      }

      if (stepPosition[2] > worldSideBorders[4]) {
         stepPosition[2] = worldSideBorders[4];
      } else if (stepPosition[2] < worldSideBorders[5]) {
         stepPosition[2] = worldSideBorders[5];
      }

      // Arrays.equals compares every component exactly, so only a view position equal to
      // ZERO_POSITION in each value skips terrain following; in that case the clamped step is
      // returned unchanged.
      if (Arrays.equals(viewPosition, TerrainElement.ZERO_POSITION)) {
         LOGGER.debug("view position is at point zero; set real step like wanted step");
         return stepPosition;
      }

      // Heights are looked up by x and z (indices 0 and 2); the y component plays no part in the
      // lookup.
      float startHeight = elevationScale.getInterpolatedAltitude(elevation, startPosition[0], startPosition[2]);
      float stepHeight = elevationScale.getInterpolatedAltitude(elevation, stepPosition[0], stepPosition[2]);
      LOGGER.debug("start position: " + Arrays.toString(startPosition) + " height: " + startHeight);
      LOGGER.debug("step position: " + Arrays.toString(stepPosition) + " height: " + stepHeight);

      // Only the horizontal offset from start to step is used; the vertical difference is ignored.
      double diffX = stepPosition[0] - startPosition[0];
      double diffZ = stepPosition[2] - startPosition[2];
      LOGGER.debug("diffX: " + diffX + ", diffZ:" + diffZ);

      double temp = (diffX * diffX) + (diffZ * diffZ);
      double step = MathUtils.fastSquareRoot(temp);
      LOGGER.debug("step length: " + step);

      // get uphill grade step position
      diffX = (float) (diffX * Math.cos(Math.atan(1 / step)) * uphillGradeStepFactor);
      // Both offsets are scaled by cos(atan(1 / step)) times the grade factor, which equals step /
      // sqrt(step² + 1), so long steps keep almost their full length and short ones shrink. For
      // offsets (3, 4), a step length of 5 and a factor of 1, the scale is about 0.981, giving
      // about (2.94, 3.92). A step of 1 scales by about 0.707. A zero step leaves both offsets
      // zero.
      diffZ = (float) (diffZ * Math.cos(Math.atan(1 / step)) * uphillGradeStepFactor);
      LOGGER.debug("real diffX: " + diffX + ", real diffZ:" + diffZ);

      step = (float) Math.sqrt((Math.pow(diffX, 2)) + (Math.pow(diffZ, 2)));
      LOGGER.debug("real step length: " + step);

      // The new x and z start from the start position, not from the clamped step. y is replaced by
      // the interpolated ground altitude at that point plus the eye height, so the clamped y is
      // discarded.
      stepPosition[0] = startPosition[0] + diffX;
      stepPosition[2] = startPosition[2] + diffZ;
      stepPosition[1] = elevationScale.getInterpolatedAltitude(elevation, stepPosition[0], stepPosition[2]) + eyeHeightAboveGround;
      LOGGER.debug("real step position, x: " + stepPosition[0] + ", y: " + stepPosition[1] + ", z: " + stepPosition[2]);

      // Returns the same array object it received as stepPosition, now holding the real step.
      return stepPosition;
   }
}
