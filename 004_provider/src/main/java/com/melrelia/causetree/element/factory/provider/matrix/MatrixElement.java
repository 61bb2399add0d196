/*
 * Keeps one 4x4 transform as the live state of a tree element and exposes it three ways: as the
 * Matrix4d field, as a 16-entry row-major Double array stored by the value handler under the
 * (MATRIX, MATRIX) pair, and as an outgoing MATRIX_EVENT message. callMessage decodes incoming
 * bundles (look-at, translate, rotate, scale, center of rotation, absolute or relative matrix,
 * load and save requests), and the branches that change the matrix finish through setMatrix,
 * setMatrixAsArray or setRelativeMatrixAsArray. Each of those three records the array value, hands
 * this element to a parent TransformElement and sends the event only while the element is active.
 * The static helpers also work as plain matrix utilities: doRotate, doMove, doScale and
 * setCenterOfRotation change the passed matrix in place, while the rotateLocal methods,
 * rotateAndMoveCamera and the array converters return new objects. Array and matrix convert
 * row-major, with index 4 * row + column.
 */
package com.melrelia.causetree.element.factory.provider.matrix;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.factory.provider.AElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.transform.TransformElement;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.common.utils.MathExt;
import com.melrelia.common.utils.PrimitivObjectArrayConverter;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;
import com.melrelia.valuebundle.core.ValueException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.j3d.maths.vector.Matrix4d;
import org.j3d.maths.vector.Point3d;
import org.j3d.maths.vector.Vector3d;
import org.j3d.util.MatrixUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The valueHandler, messageHandler and treeElement used below are not declared here and come from
 * AElement.
 */
public class MatrixElement extends AElement {

    private static final Logger LOGGER = LoggerFactory.getLogger(MatrixElement.class);

    //messages
    public static final VName MATRIX_COMMAND = buildValueName("matrix-command");
    /**
     * sendMatrixMessage looks up this bundle definition for every outgoing matrix notification.
     */
    public static final VName MATRIX_EVENT = buildValueName("matrix-event");
    /**
     * A relative matrix is multiplied onto the current matrix instead of replacing it.
     */
    public static final VName RELATIVE_MATRIX_COMMAND = buildValueName("relative-matrix-command");

    //bundle
    public static final VName MATRIX = buildValueName("matrix");
    /**
     * MATRIX serves as both bundle name and value name: configuration and the value handler use
     * the pair (MATRIX, MATRIX), and command bundles carry their 16-entry array under the value
     * name MATRIX.
     */
    public static final VName ACTIONS = buildValueName("actions");

    //commands
    public static final VName LOOK_AT_COMMAND = buildValueName("look-at-command");
    /**
     * A LOOK_AT_COMMAND bundle holds EYE and CENTER as three Doubles, UP as three Floats and
     * INVERT as a Boolean; CENTER_ROTATION_COMMAND reads CENTER again, but as Float[].
     */
    public static final VName EYE = buildValueName("eye");
    public static final VName CENTER = buildValueName("center");
    public static final VName UP = buildValueName("up");
    public static final VName INVERT = buildValueName("invert");
    public static final VName TRANSLATE_COMMAND = buildValueName("translate-command");
    public static final VName ROTATE_COMMAND = buildValueName("rotate-command");
    /**
     * AMOUNT is the Double[] of TRANSLATE_COMMAND, ROTATION the Double[] of X, Y and Z angles of
     * ROTATE_COMMAND, and SCALE the single Float of SCALE_COMMAND.
     */
    public static final VName AMOUNT = buildValueName("amount");
    public static final VName SCALE_COMMAND = buildValueName("scale-command");
    public static final VName SCALE = buildValueName("scale");
    public static final VName ROTATION = buildValueName("rotation");
    public static final VName CENTER_ROTATION_COMMAND = buildValueName("center-rotation-command");
    public static final VName MORPHING_SECTIONS = buildValueName("morphing-sections");
    public static final VName MORPHING_TIMES = buildValueName("morphing-times");
    public static final VName ROTATION_RADIUS = buildValueName("rotation-radius");
    public static final VName ANGLE = buildValueName("angle");

    /**
     * Load and save requests carry TOPIC as a String and INDEX as a Long; a load answers in
     * RESPONSE_MATRIX, and a save reads RESPONSE_SAVED to choose its status.
     */
    public static final VName LOAD_MATRIX_REQUEST = buildValueName("load-matrix-request");
    public static final VName SAVE_MATRIX_REQUEST = buildValueName("save-matrix-request");
    public static final VName INDEX = buildValueName("index");
    public static final VName TOPIC = buildValueName("topic");
    public static final VName RESPONSE_SAVED = buildValueName("response-saved");
    public static final VName RESPONSE_MATRIX = buildValueName("response-matrix");

    //fields
    private Matrix4d matrix = null;

    /**
     * Starts from the identity, so the element holds a usable matrix before any command or
     * configuration arrives.
     */
    public MatrixElement(ElementFactoryImpl factory, ElementPath elementPath, ElementType elementType) {
        super(factory, elementPath, elementType);
        buildMatrix();
    }

    /**
     * A passed Matrix4d is adopted as the same object, not copied, so later changes by its owner
     * change this element too; null or any other type falls back to the identity.
     */
    public MatrixElement(ElementFactoryImpl factory, ElementPath elementPath, ElementType elementType, Object object) {
        super(factory, elementPath, elementType);
        if (object != null && object instanceof Matrix4d) {
            this.matrix = (Matrix4d) object;
        } else {
            buildMatrix();
        }
    }

    private void buildMatrix() {
        LOGGER.debug("build fresh matrix");
        this.matrix = new Matrix4d();
        matrix.setIdentity();
    }

    /**
     * The current matrix is published before the base activation runs, and the base class result
     * is returned unchanged.
     */
    @Override
    protected boolean activating() {
        sendMatrixMessage();
        return super.activating();
    }

    /**
     * Returns the live field, so changes made through it alter the element's state without
     * updating the stored value, the parent or listeners.
     */
    public Matrix4d getMatrix() {
        return matrix;
    }

    /**
     * Replaces the matrix from a 16-entry row-major array; the matrix is built from a primitive
     * conversion of the array, while the incoming Double array itself is stored as the value.
     */
    public void setMatrixAsArray(Double[] matrixArray) {
        //set matrix
        matrix = getMatrixFromArray(PrimitivObjectArrayConverter.convertDoubleArray(matrixArray));
        //set value
        valueHandler.addValue(MATRIX, MATRIX, matrixArray);

        //notify upstream parent elements
        setMatrixAtTransformElement();

        //fire active matrix
        if (isActive()) {
            // setMatrixAsArray, setRelativeMatrixAsArray and setMatrix keep the same order: field,
            // stored value, parent notification, then the event, which fires only on an active
            // element.
            sendMatrixMessage();
        }
    }

    /**
     * Unlike setMatrixAsArray this composes: the new matrix depends on the old one, so applying
     * the same relative array twice applies it twice.
     */
    public void setRelativeMatrixAsArray(Double[] relativeMatrixArray) {
        //set relative matrix
        Matrix4d relativeMatrix = getMatrixFromArray(PrimitivObjectArrayConverter.convertDoubleArray(relativeMatrixArray));
        // A relative matrix equal to a freshly constructed Matrix4d is turned into the identity,
        // so the multiplication below leaves the current matrix as it was.
        if (relativeMatrix.equals(new Matrix4d())) {
            relativeMatrix.setIdentity();
        }

        LOGGER.debug("before mul - matrix      :" + Arrays.toString(getArrayFromMatrix(matrix)));
        // mul(a, b) stores a times b in the receiver, so the relative transform is applied on the
        // left; e.g. a relative translation of (1, 0, 0) on the identity gives the translation
        // column (1, 0, 0).
        matrix.mul(relativeMatrix, matrix);
        LOGGER.debug("after mul - matrix      :" + Arrays.toString(getArrayFromMatrix(matrix)));

        //set value
        valueHandler.addValue(MATRIX, MATRIX, getArrayFromMatrix(matrix));

        //notify upstream parent elements
        setMatrixAtTransformElement();

        //fire active matrix
        if (isActive()) {
            sendMatrixMessage();
        }
    }

    /**
     * Keeps a reference to the argument, which callMessage passes as this.matrix itself; only the
     * value handler gets a separate array built from it.
     */
    public void setMatrix(Matrix4d matrix4d) {
        // As with relative matrices, a matrix equal to a fresh Matrix4d becomes the identity, and
        // since this edits the argument the caller's object changes too.
        if (matrix4d.equals(new Matrix4d())) {
            matrix4d.setIdentity();
        }
        //set matrix
        matrix = matrix4d;

        //set value
        valueHandler.addValue(MATRIX, MATRIX, getArrayFromMatrix(matrix4d));

        //notify upstream parent elements
        setMatrixAtTransformElement();

        //fire active matrix
        if (isActive()) {
            sendMatrixMessage();
        }
    }

    /**
     * The parent TransformElement is given this element after every change; with any other parent
     * type only an error is logged and the change still stands.
     */
    private void setMatrixAtTransformElement() {
        Element parent = this.getTreeElement().getParent().getElement();
        if (parent != null && parent instanceof TransformElement) {
            TransformElement transformElement = (TransformElement) parent;
            transformElement.setMatrixElement(this);
        } else {
            LOGGER.error("Parent of this MatrixElement is null or not a TransformGroupElement");
        }
    }

    /**
     * Builds a one-entry value map, MATRIX to the row-major array, against the MATRIX_EVENT
     * definition and sends it through the message handler.
     */
    public void sendMatrixMessage() {
        // getArrayFromMatrix returns a new array on each call, so later changes to the matrix do
        // not alter a message already sent.
        Double[] matrixArray = getArrayFromMatrix(matrix);
        Map<VName, Serializable> valueMap = new HashMap<VName, Serializable>(1);
        ValueDefinitionBundle valueDefinitionBundle = valueHandler.getMessageDefinitionMap().getValueDefinitionBundle(MATRIX_EVENT);
        valueMap.put(MATRIX, matrixArray);
        messageHandler.sendMessage(new ValueBundle(valueDefinitionBundle, valueMap));
    }

    @Override
    protected boolean setConfigValue(VName bundleName, VName name, Serializable newValue) {
        boolean bOK = false;
        // Only the (MATRIX, MATRIX) pair is handled here; every other name returns false and is
        // not passed on to the base class.
        if (bundleName.equals(MATRIX) && name.equals(MATRIX)) {
            // The two length tests together demand exactly 16 entries, so a 9-entry 3x3 array is
            // rejected and only logged, as is any value that is not a Double[].
            if (newValue != null && newValue instanceof Double[] && ((Double[]) newValue).length >= 16 && ((Double[]) newValue).length <= 16) {
                bOK = true;
                // Going through setMatrix means a configured matrix is also stored as a value,
                // reported to the parent and sent when active.
                setMatrix(getMatrixFromArray(PrimitivObjectArrayConverter.convertDoubleArray((Double[]) newValue)));
            } else {
                LOGGER.error(MATRIX + " valueDefinition is invalid");
            }
        }
        return bOK;
    }

    /**
     * Dispatches on the bundle name of the received message, and names not matched here go to
     * AElement. The look-at, translate, rotate, scale and center branches edit this.matrix in
     * place through the static helpers and then call setMatrix; they and the absolute and relative
     * matrix branches return DELIVERED_AT_ELEMENT. Look-at vectors of the wrong length give
     * VALUE_VALUE_ERROR, and a save without topic and index gives NO_REQUIRED_PARAM; load
     * requests, and saves with RESPONSE_SAVED true, return RESPONSE_MESSAGE.
     */
    @Override
    public MessageStatusEnum callMessage(Message message) {

        ValueBundle valueBundle = message.getValueBundle();

        ValueDefinitionBundle valueDefinitionBundle = valueBundle.getValueDefinitionBundle();
        LOGGER.debug("call message '" + valueDefinitionBundle.getName() + "' at element '" + treeElement.getElementPath() + "'");

        VName bundleName = valueDefinitionBundle.getName();

        ValueDefinition valueDefinition = null;

        //ACTIONS
        if (bundleName.equals(LOOK_AT_COMMAND)) {
            valueDefinition = valueDefinitionBundle.getValueDefinition(EYE);
            // EYE and CENTER must each hold exactly three numbers, checked before the matrix is
            // touched, so a rejected look-at leaves the element unchanged.
            double[] eyeArray = PrimitivObjectArrayConverter.convertDoubleArray((Double[]) valueBundle.getValue(valueDefinition));
            LOGGER.debug("eye:" + Arrays.toString(eyeArray));
            Point3d eye = null;
            if (eyeArray.length == 3) {
                eye = new Point3d();
                eye.x = eyeArray[0];
                eye.y = eyeArray[1];
                eye.z = eyeArray[2];
            } else {
                LOGGER.error("eye.length is not 3");
                return MessageStatusEnum.VALUE_VALUE_ERROR;
            }

            valueDefinition = valueDefinitionBundle.getValueDefinition(CENTER);
            double[] centerArray = PrimitivObjectArrayConverter.convertDoubleArray((Double[]) valueBundle.getValue(valueDefinition));
            LOGGER.debug("eye:" + Arrays.toString(centerArray));
            Point3d center = null;
            if (centerArray.length == 3) {
                center = new Point3d();
                center.x = centerArray[0];
                center.y = centerArray[1];
                center.z = centerArray[2];
            } else {
                LOGGER.error("center.length is not 3");
                return MessageStatusEnum.VALUE_VALUE_ERROR;
            }

            valueDefinition = valueDefinitionBundle.getValueDefinition(UP);
            // UP is read as Float[] unlike EYE and CENTER, so a sender must supply this entry as
            // Floats.
            double[] upArray = PrimitivObjectArrayConverter.convertDoubleArray((Float[]) valueBundle.getValue(valueDefinition));
            LOGGER.debug("up:" + Arrays.toString(upArray));
            Vector3d up = null;
            if (upArray.length == 3) {
                up = new Vector3d();
                up.x = upArray[0];
                up.y = upArray[1];
                up.z = upArray[2];
            } else {
                LOGGER.error("up.length is not 3");
                return MessageStatusEnum.VALUE_VALUE_ERROR;
            }

            MatrixUtils matrixUtils = new MatrixUtils();
            // The local shares its object with the field, so lookAt overwrites the element's
            // matrix in place and the transform it held before is discarded, not combined.
            Matrix4d matrix = this.matrix;
            matrixUtils.lookAt(eye, center, up, matrix);

            valueDefinition = valueDefinitionBundle.getValueDefinition(INVERT);
            // INVERT is unboxed directly into a boolean, so the bundle has to carry a Boolean for
            // it.
            boolean invert = (Boolean) valueBundle.getValue(valueDefinition);
            LOGGER.debug("invert:" + invert);

            if (invert) {
                MatrixUtils ut = new MatrixUtils();
                // Source and target are the same object, so the inverse replaces the look-at
                // result without an extra matrix.
                ut.inverse(matrix, matrix);
                // MatrixUtils.inverse gives the inverse transposed
                matrix.transpose(matrix);
            }
            //set matrix to value
            setMatrix(matrix);

            return MessageStatusEnum.DELIVERED_AT_ELEMENT;
        } else if (bundleName.equals(TRANSLATE_COMMAND)) {
            valueDefinition = valueDefinitionBundle.getValueDefinition(AMOUNT);
            // Only the first three entries are used by doMove; the array needs at least that many.
            Double[] amount = (Double[]) valueBundle.getValue(valueDefinition);
            LOGGER.debug("amount:" + Arrays.toString(amount));

            //move pans the objects in the tree
            doMove(this.matrix, amount);
            //set matrix to value
            setMatrix(this.matrix);

            return MessageStatusEnum.DELIVERED_AT_ELEMENT;
        } else if (bundleName.equals(ROTATE_COMMAND)) {
            valueDefinition = valueDefinitionBundle.getValueDefinition(ROTATION);
            // doRotate skips zero or out-of-range angles, so a rotate command can leave the matrix
            // unchanged and still store and send it.
            Double[] rotation = (Double[]) valueBundle.getValue(valueDefinition);
            LOGGER.debug("rotation:" + Arrays.toString(rotation));

            doRotate(this.matrix, rotation);

            //set matrix to value
            setMatrix(this.matrix);

            return MessageStatusEnum.DELIVERED_AT_ELEMENT;
        } else if (bundleName.equals(SCALE_COMMAND)) {
            valueDefinition = valueDefinitionBundle.getValueDefinition(SCALE);
            Float scale = (Float) valueBundle.getValue(valueDefinition);
            LOGGER.debug("scale:" + scale);

            doScale(this.matrix, scale);

            //set matrix to value
            setMatrix(this.matrix);

            return MessageStatusEnum.DELIVERED_AT_ELEMENT;
        } else if (bundleName.equals(CENTER_ROTATION_COMMAND)) {
            valueDefinition = valueDefinitionBundle.getValueDefinition(CENTER);
            // The camera position stays at the current translation column while the orientation is
            // rebuilt to face this center.
            Float[] center = (Float[]) valueBundle.getValue(valueDefinition);
            LOGGER.debug("rotation:" + Arrays.toString(center));

            setCenterOfRotation(this.matrix, center);

            //set matrix to value
            setMatrix(this.matrix);

            return MessageStatusEnum.DELIVERED_AT_ELEMENT;
            //VALUELIST MATRIX
        } else if (bundleName.equals(MATRIX_COMMAND)) {
            valueDefinition = valueDefinitionBundle.getValueDefinition(MATRIX);
            // An absolute matrix replaces the current one; the relative branch below multiplies
            // onto it instead.
            Double[] matrixArray = (Double[]) valueBundle.getValue(valueDefinition);
            LOGGER.debug("matrix:" + Arrays.toString(matrixArray));

            //set matrix to value and matrix element
            setMatrixAsArray(matrixArray);

            return MessageStatusEnum.DELIVERED_AT_ELEMENT;
            //VALUELIST RELATIVE MATRIX
        } else if (bundleName.equals(RELATIVE_MATRIX_COMMAND)) {
            valueDefinition = valueDefinitionBundle.getValueDefinition(MATRIX);
            Double[] matrixArray = (Double[]) valueBundle.getValue(valueDefinition);
            LOGGER.debug("relative matrix:" + Arrays.toString(matrixArray));
            //set matrix to value and matrix element
            setRelativeMatrixAsArray(matrixArray);

            return MessageStatusEnum.DELIVERED_AT_ELEMENT;
        } else if (bundleName.equals(LOAD_MATRIX_REQUEST)) {
            try {
                // A ValueException raised while reading or writing this bundle is logged and
                // answered with VALUE_EXCEPTION.
                valueDefinition = valueDefinitionBundle.getValueDefinition(TOPIC);
                String topic = (String) valueBundle.getValue(valueDefinition);
                LOGGER.debug("topic:" + topic);
                // A missing topic is only logged here; the request goes on and still answers.
                if (topic == null) {
                    LOGGER.error("topic is null");
                }

                valueDefinition = valueDefinitionBundle.getValueDefinition(INDEX);
                Long index = (Long) valueBundle.getValue(valueDefinition);
                LOGGER.debug("index:" + index);

                //no stored matrix is loaded, the response matrix stays empty
                Float[] matrixResponse = null;
                // The answer travels in the received bundle itself: RESPONSE_MATRIX is set on it
                // and RESPONSE_MESSAGE is returned.
                valueBundle.setValue(RESPONSE_MATRIX, matrixResponse);

                return MessageStatusEnum.RESPONSE_MESSAGE;

            } catch (ValueException e) {
                LOGGER.error("ValueException:", e);
                return MessageStatusEnum.VALUE_EXCEPTION;
            }

        } else if (bundleName.equals(SAVE_MATRIX_REQUEST)) {

            valueDefinition = valueDefinitionBundle.getValueDefinition(TOPIC);
            String topic = (String) valueBundle.getValue(valueDefinition);
            LOGGER.debug("topic:" + topic);
            if (topic == null) {
                LOGGER.error("topic is null");
            }

            valueDefinition = valueDefinitionBundle.getValueDefinition(INDEX);
            Long index = (Long) valueBundle.getValue(valueDefinition);
            LOGGER.debug("index:" + index);

            valueDefinition = valueDefinitionBundle.getValueDefinition(MATRIX);
            Double[] matrixArray = (Double[]) valueBundle.getValue(valueDefinition);
            // Without a matrix in the request, the element's current matrix is taken as a new
            // row-major array.
            if (matrixArray == null) {
                matrixArray = getArrayFromMatrix(this.matrix);
            }
            LOGGER.debug("matrix:" + Arrays.toString(matrixArray));

            // Only both missing is rejected; a topic alone or an index alone passes.
            if (topic == null && index == null) {
                //topic or index must be set
                LOGGER.error("no index and no time value at persistence command");
                return MessageStatusEnum.NO_REQUIRED_PARAM;
            }

            valueDefinition = valueDefinitionBundle.getValueDefinition(RESPONSE_SAVED);
            Boolean responseOld = (Boolean) valueBundle.getValue(valueDefinition);
            // RESPONSE_SAVED is unboxed directly; true returns RESPONSE_MESSAGE, false
            // DELIVERED_AT_ELEMENT.
            if (responseOld) {
                return MessageStatusEnum.RESPONSE_MESSAGE;
            } else {
                return MessageStatusEnum.DELIVERED_AT_ELEMENT;
            }
        } else {
            // Bundles this element does not know are left to AElement.
            return super.callMessage(message);
        }
    }

    /**
     * Rotates the given matrix in place about the X, Y and Z axes by the
     * given angles in radians. An angle is skipped if it is zero or not
     * strictly between -2*PI and 2*PI.
     *
     * @param matrix The Matrix that should be updated
     * @param angles The angles of rotation in radians for X, Y and Z
     */
    public static void doRotate(Matrix4d matrix, Double[] angles) {
        // An angle must lie in the open interval (-2π, 2π) and be nonzero; e.g. angles {0, π/2, 7}
        // hand only the Y angle on, since 0 is skipped and 7 is above 2π ≈ 6.283, and exactly ±2π
        // is skipped too.
        LOGGER.debug("before Rotate - matrix      :" + Arrays.toString(getArrayFromMatrix(matrix)));
        MatrixUtils matrixUtils = new MatrixUtils();

        // X, Y and Z go to MatrixUtils in this fixed order with the same target matrix; the array
        // needs at least three non-null entries.
        if (angles[0] > -2 * Math.PI && angles[0] != 0 && angles[0] < 2 * Math.PI) {
            matrixUtils.rotateX(angles[0], matrix);
        }

        if (angles[1] > -2 * Math.PI && angles[1] != 0 && angles[1] < 2 * Math.PI) {
            matrixUtils.rotateY(angles[1], matrix);
        }
        if (angles[2] > -2 * Math.PI && angles[2] != 0 && angles[2] < 2 * Math.PI) {
            matrixUtils.rotateZ(angles[2], matrix);
        }
        LOGGER.debug("after Rotate - matrix      :" + Arrays.toString(getArrayFromMatrix(matrix)));
    }

    /**
     * Returns a new matrix holding the given matrix rotated about its local
     * x axis. The given matrix is not changed.
     *
     * @param ang The angle of rotation in radians
     * @param matrix The matrix to rotate
     */
    public static Matrix4d rotateLocalX(double ang, Matrix4d matrix) {
        //Variables
        double sin = MathExt.sin(ang);
        double cos = MathExt.cosFromSin(sin, ang);
        //Result
        double nm01 = cos * matrix.m01 - sin * matrix.m02;
        // Column 1 becomes cos·col1 − sin·col2 and column 2 becomes sin·col1 + cos·col2 in every
        // row, which multiplies the matrix on the right by a rotation about x; columns 0 and 3 are
        // copied, so with sin 0 and cos 1 the result equals the input.
        double nm02 = sin * matrix.m01 + cos * matrix.m02;
        double nm11 = cos * matrix.m11 - sin * matrix.m12;
        double nm12 = sin * matrix.m11 + cos * matrix.m12;
        double nm21 = cos * matrix.m21 - sin * matrix.m22;
        double nm22 = sin * matrix.m21 + cos * matrix.m22;
        double nm31 = cos * matrix.m31 - sin * matrix.m32;
        double nm32 = sin * matrix.m31 + cos * matrix.m32;
        // All 16 entries are written below into a new matrix, so the input is left as it was.
        Matrix4d dest = new Matrix4d();
        dest.setIdentity();
        dest.m00 = matrix.m00;
        dest.m01 = nm01;
        dest.m02 = nm02;
        dest.m03 = matrix.m03;
        dest.m10 = matrix.m10;
        dest.m11 = nm11;
        dest.m12 = nm12;
        dest.m13 = matrix.m13;
        dest.m20 = matrix.m20;
        dest.m21 = nm21;
        dest.m22 = nm22;
        dest.m23 = matrix.m23;
        dest.m30 = matrix.m30;
        dest.m31 = nm31;
        dest.m32 = nm32;
        dest.m33 = matrix.m33;
        return dest;
    }

    /**
     * Returns a new matrix holding the given matrix rotated about its local
     * y axis. The given matrix is not changed.
     *
     * @param ang The angle of rotation in radians
     * @param matrix The matrix to rotate
     */
    public static Matrix4d rotateLocalY(double ang, Matrix4d matrix) {
        //Variables
        double sin = MathExt.sin(ang);
        double cos = MathExt.cosFromSin(sin, ang);

        //Result
        double nm00 = cos * matrix.m00 + sin * matrix.m02;
        // Columns 0 and 2 are mixed: column 0 becomes cos·col0 + sin·col2 and column 2 becomes
        // −sin·col0 + cos·col2, while columns 1 and 3 are copied.
        double nm02 = -sin * matrix.m00 + cos * matrix.m02;
        double nm10 = cos * matrix.m10 + sin * matrix.m12;
        double nm12 = -sin * matrix.m10 + cos * matrix.m12;
        double nm20 = cos * matrix.m20 + sin * matrix.m22;
        double nm22 = -sin * matrix.m20 + cos * matrix.m22;
        double nm30 = cos * matrix.m30 + sin * matrix.m32;
        double nm32 = -sin * matrix.m30 + cos * matrix.m32;
        Matrix4d dest = new Matrix4d();
        dest.setIdentity();
        dest.m00 = nm00;
        dest.m01 = matrix.m01;
        dest.m02 = nm02;
        dest.m03 = matrix.m03;
        dest.m10 = nm10;
        dest.m11 = matrix.m11;
        dest.m12 = nm12;
        dest.m13 = matrix.m13;
        dest.m20 = nm20;
        dest.m21 = matrix.m21;
        dest.m22 = nm22;
        dest.m23 = matrix.m23;
        dest.m30 = nm30;
        dest.m31 = matrix.m31;
        dest.m32 = nm32;
        dest.m33 = matrix.m33;
        return dest;
    }

    /**
     * Returns a new matrix holding the given matrix rotated about its local
     * z axis. The given matrix is not changed.
     *
     * @param ang The angle of rotation in radians
     * @param matrix The matrix to rotate
     */
    public static Matrix4d rotateLocalZ(double ang, Matrix4d matrix) {

        //Variables
        double sin = MathExt.sin(ang);
        double cos = MathExt.cosFromSin(sin, ang);
        //Result
        double nm00 = cos * matrix.m00 - sin * matrix.m01;
        // Columns 0 and 1 are mixed: column 0 becomes cos·col0 − sin·col1 and column 1 becomes
        // sin·col0 + cos·col1, while columns 2 and 3 are copied.
        double nm01 = sin * matrix.m00 + cos * matrix.m01;
        double nm10 = cos * matrix.m10 - sin * matrix.m11;
        double nm11 = sin * matrix.m10 + cos * matrix.m11;
        double nm20 = cos * matrix.m20 - sin * matrix.m21;
        double nm21 = sin * matrix.m20 + cos * matrix.m21;
        double nm30 = cos * matrix.m30 - sin * matrix.m31;
        double nm31 = sin * matrix.m30 + cos * matrix.m31;
        Matrix4d dest = new Matrix4d();
        dest.setIdentity();
        dest.m00 = nm00;
        dest.m01 = nm01;
        dest.m02 = matrix.m02;
        dest.m03 = matrix.m03;
        dest.m10 = nm10;
        dest.m11 = nm11;
        dest.m12 = matrix.m12;
        dest.m13 = matrix.m13;
        dest.m20 = nm20;
        dest.m21 = nm21;
        dest.m22 = matrix.m22;
        dest.m23 = matrix.m23;
        dest.m30 = nm30;
        dest.m31 = nm31;
        dest.m32 = matrix.m32;
        dest.m33 = matrix.m33;
        return dest;
    }

    public static Matrix4d rotateAndMoveCamera(Vector3d eye, double pitch, double yaw) {

        double cosPitch = MathExt.cos(pitch);
        double sinPitch = MathExt.sin(pitch);
        double cosYaw = MathExt.cos(yaw);
        double sinYaw = MathExt.sin(yaw);

        // For any pitch and yaw the three axes have unit length and are pairwise orthogonal, e.g.
        // xaxis·yaxis = cosYaw·sinYaw·sinPitch − sinYaw·cosYaw·sinPitch = 0, so the rotation rows
        // stay orthonormal.
        Vector3d xaxis = new Vector3d();
        xaxis.set(cosYaw, 0, -sinYaw);
        Vector3d yaxis = new Vector3d();
        yaxis.set(sinYaw * sinPitch, cosPitch, cosYaw * sinPitch);
        Vector3d zaxis = new Vector3d();
        zaxis.set(sinYaw * cosPitch, -sinPitch, cosPitch * cosYaw);

        Matrix4d matrix = new Matrix4d();
        /*
		viewMatrix = 
		[  xaxis.x          xaxis.y          xaxis.z         -dot(xaxis, eye)] 
		[  yaxis.x          yaxis.y          yaxis.z         -dot(yaxis, eye)] 
		[  zaxis.x          zaxis.y          zaxis.z         -dot(zaxis, eye)] 
		[  0                0                0               1               ]
         */
        matrix.m00 = xaxis.x;
        matrix.m01 = xaxis.y;
        matrix.m02 = xaxis.z;
        // With pitch = yaw = 0 the axes are the unit x, y and z, the rotation part is the identity
        // and the translation is −eye, e.g. eye (1, 2, 3) gives (−1, −2, −3).
        matrix.m03 = -xaxis.dot(eye);

        matrix.m10 = yaxis.x;
        matrix.m11 = yaxis.y;
        matrix.m12 = yaxis.z;
        matrix.m13 = -yaxis.dot(eye);

        matrix.m20 = zaxis.x;
        matrix.m21 = zaxis.y;
        matrix.m22 = zaxis.z;
        matrix.m23 = -zaxis.dot(eye);

        matrix.m30 = 0;
        matrix.m31 = 0;
        matrix.m32 = 0;
        matrix.m33 = 1;

        return matrix;
    }

    public static void doMove(Matrix4d matrix, Double[] amount) {

        //Creates the transformation matrix
        Matrix4d transformationMatrix = new Matrix4d();
        // setTranslation fills column 3, and pre-multiplying adds amount to the translation when
        // the bottom row is (0, 0, 0, 1); e.g. translation (1, 2, 3) moved by (0.5, 0, 0) gives
        // (1.5, 2, 3) with the rotation part kept.
        transformationMatrix.setIdentity();

        //fills matrix
        Vector3d moveVector = new Vector3d();
        moveVector.x = amount[0];
        moveVector.y = amount[1];
        moveVector.z = amount[2];

        transformationMatrix.setTranslation(moveVector);
        matrix.mul(transformationMatrix, matrix);
    }

    public static void doScale(Matrix4d matrix, Float scale) {
        //Creates the transformation matrix
        Matrix4d transformationMatrix = new Matrix4d();
        transformationMatrix.setIdentity();
        // set(scale) makes a uniform scale matrix; multiplied on the left it scales the upper
        // three rows, so the translation scales too: scale 2 turns translation (1, 2, 3) into (2,
        // 4, 6).
        transformationMatrix.set(scale);

        matrix.mul(transformationMatrix, matrix);
    }

    public static void setCenterOfRotation(Matrix4d matrix, Float[] centerArray) {
        //Point where the camera looks at
        Point3d center = new Point3d();
        center.x = centerArray[0];
        center.y = centerArray[1];
        center.z = centerArray[2];

        Vector3d translation = new Vector3d();
        // The camera location is read from the translation column before the matrix is overwritten
        // below, so this step must come first.
        getTranslation(translation, matrix);

        //      Point where camera is located
        Point3d location = new Point3d();
        location.set(translation.x,
                translation.y,
                translation.z);

        MatrixUtils matUtils = new MatrixUtils();
        Matrix4d lookatTmp = new Matrix4d();
        lookatTmp.setIdentity();

        //Up vector
        Vector3d vector = new Vector3d();
        vector.x = 0.;
        vector.y = 1.;
        vector.z = 0.;

        // The new orientation ignores the old rotation and scale entirely: it looks from the
        // stored location toward the center with the fixed up vector (0, 1, 0).
        matUtils.lookAt(location, center, vector, lookatTmp);
        matrix.set(lookatTmp);

        //invert eyematrix
        MatrixUtils ut = new MatrixUtils();
        // Inverted in place as in the look-at command with invert set, so both paths leave
        // matrices of the same kind.
        ut.inverse(matrix, matrix);
        // MatrixUtils.inverse gives the inverse transposed
        matrix.transpose(matrix);
    }

    /**
     * Copies rows 0 to 2 of column 3; the bottom row is ignored, so no division by m33 takes
     * place.
     */
    public static void getTranslation(Vector3d trans, Matrix4d matrix) {
        trans.x = matrix.m03;
        trans.y = matrix.m13;
        trans.z = matrix.m23;
    }

    /**
     * Entry i goes to row i / 4 and column i % 4, e.g. index 7 goes to m13, the y translation; at
     * least 16 entries are needed and any beyond them are ignored.
     */
    public static Matrix4d getMatrixFromArray(double[] matrix4dArray) {
        Matrix4d matrix = new Matrix4d();
        matrix.m00 = matrix4dArray[0];
        matrix.m01 = matrix4dArray[1];
        matrix.m02 = matrix4dArray[2];
        matrix.m03 = matrix4dArray[3];

        matrix.m10 = matrix4dArray[4];
        matrix.m11 = matrix4dArray[5];
        matrix.m12 = matrix4dArray[6];
        matrix.m13 = matrix4dArray[7];

        matrix.m20 = matrix4dArray[8];
        matrix.m21 = matrix4dArray[9];
        matrix.m22 = matrix4dArray[10];
        matrix.m23 = matrix4dArray[11];

        matrix.m30 = matrix4dArray[12];
        matrix.m31 = matrix4dArray[13];
        matrix.m32 = matrix4dArray[14];
        matrix.m33 = matrix4dArray[15];

        return matrix;
    }

    public static Double[] getArrayFromMatrix(Matrix4d matrix2) {
        // Uses the same row-major order as getMatrixFromArray, so a round trip reproduces the
        // matrix exactly, and each call returns a new array the caller may keep or change.
        Double[] matrix4fArray = new Double[16];
        matrix4fArray[0] = matrix2.m00;
        matrix4fArray[1] = matrix2.m01;
        matrix4fArray[2] = matrix2.m02;
        matrix4fArray[3] = matrix2.m03;

        matrix4fArray[4] = matrix2.m10;
        matrix4fArray[5] = matrix2.m11;
        matrix4fArray[6] = matrix2.m12;
        matrix4fArray[7] = matrix2.m13;

        matrix4fArray[8] = matrix2.m20;
        matrix4fArray[9] = matrix2.m21;
        matrix4fArray[10] = matrix2.m22;
        matrix4fArray[11] = matrix2.m23;

        matrix4fArray[12] = matrix2.m30;
        matrix4fArray[13] = matrix2.m31;
        matrix4fArray[14] = matrix2.m32;
        matrix4fArray[15] = matrix2.m33;

        return matrix4fArray;
    }
}
