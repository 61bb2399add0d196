/*
 * Wraps an InteractiveText2D that owns the Text2D geometry, and exposes that one Text2D to the
 * scene graph as geometry, node component and scene graph object. Configuration values of the
 * TEXT2D bundle are first stored in fields by setConfigValue. allConfigValuesSet then pushes them
 * into the InteractiveText2D and builds a Text2D when needed. callMessage changes text, font or
 * cursor, or edits the text. The font message rebuilds the Text2D and hands it to the parent
 * Shape3DElements that parentAdded and parentRemoved track. textActivating, called back by the
 * InteractiveText2D, sends a text event message out.
 */
package com.melrelia.causetree.element.factory.provider.text2d;

import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.factory.provider.AElement;
import com.melrelia.causetree.element.factory.provider.Abstract3DElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.NodeComponentElement;
import com.melrelia.causetree.element.factory.provider.geometry.IGeometryElement;
import com.melrelia.causetree.element.factory.provider.shape3d.Shape3DElement;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.j3d.aviatrix3d.Geometry;
import org.j3d.aviatrix3d.NodeComponent;
import org.j3d.aviatrix3d.SceneGraphObject;
import org.j3d.renderer.aviatrix3d.geom.Text2D;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Text2DElement extends Abstract3DElement implements IGeometryElement, NodeComponentElement, TextObserver {
    private static final Logger LOGGER = LoggerFactory.getLogger(Text2DElement.class);

    /**
     * Bundle name that setConfigValue requires; values of any other bundle are rejected there.
     */
    public final static VName TEXT2D = buildValueName("text2d");
    public final static VName TEXT_NAME = buildValueName("text-name");
    public final static VName SHOW_BOUNDINGBOX = buildValueName("show-boundingbox");


    /**
     * Value and message names: TEXT_COMMAND, TEXT_FONT_COMMAND, TEXT_CURSOR_COMMAND and
     * TEXT_CHANGE_COMMAND are matched in callMessage, and TEXT_EVENT names the message that
     * textActivating sends.
     */
    public final static VName TEXT = AElement.buildValueName("text");
    public final static VName TEXT_FONT_COMMAND = AElement.buildValueName("text-font-message");
    public final static VName TEXT_EVENT = AElement.buildValueName("text-event");
    public final static VName TEXT_COMMAND = AElement.buildValueName("text-command");
    public final static VName TEXT_CURSOR_COMMAND = AElement.buildValueName("text-cursor-command");
    public final static VName TEXT_CHANGE_COMMAND = AElement.buildValueName("text-change-command");
    public final static VName ADD_TEXT = AElement.buildValueName("add-text");
    /**
     * Holds the count that TEXT_CHANGE_COMMAND passes to backspace.
     */
    public final static VName BACKSPACE_COUNT = AElement.buildValueName("remove-text");
    public final static VName MAX_LINES = AElement.buildValueName("max-lines");
    public final static VName FLATNESS = AElement.buildValueName("flatness");
    public final static VName HORIZONTAL = AElement.buildValueName("horizontal");
    public final static VName V_JUSTIFICATION = AElement.buildValueName("vertical-justification");
    public final static VName H_JUSTIFICATION = AElement.buildValueName("horizontal-justification");
    public final static VName LEFT_TO_RIGHT = AElement.buildValueName("left-to-right");
    public final static VName TOP_TO_BOTTOM = AElement.buildValueName("top-to-bottom");
    public final static VName SPACING = AElement.buildValueName("spacing");
    public final static VName FONT_STYLE = AElement.buildValueName("font-style");
    public final static VName FONT_NAME = AElement.buildValueName("font-name");
    public final static VName FONT_SIZE = AElement.buildValueName("font-size");
    public final static VName CURSOR_ACTIVABLE = AElement.buildValueName("cursor-activable");
    public final static VName CURSOR_ACTIVE = AElement.buildValueName("cursor-active");
    public final static VName CURSOR_FREQUENZ = AElement.buildValueName("cursor-frequenz");
    public final static VName ACTIVE_TEXT = AElement.buildValueName("active-text");
    public final static VName ACTIVE_VISUALIZATION = AElement.buildValueName("active-visualization");

    /**
     * Parent shapes that receive this element's geometry, kept free of duplicates by parentAdded
     * and read by updateGeometryAtShape3DElement.
     */
    private List<Shape3DElement> shape3DElementList;
    // The label text
    private InteractiveText2D interactiveText2D = null;

    /**
     * Configured copies, filled by setConfigValue and pushed on in allConfigValuesSet; unset
     * numeric fields stay 0 and unset booleans false.
     */
    private Boolean showBoundingBox;
    private String fontStyle;
    private String fontName;
    /**
     * Compared with the interactive text's flatness in buildNewText2D to decide on a rebuild,
     * together with fontName and fontStyle.
     */
    private double flatness;
    private String[] text = { "Hello World" };
    /**
     * Integer.MAX_VALUE unless configured, so the line count is unlimited by default.
     */
    private int maxLines = Integer.MAX_VALUE;
    private String verticalJustification;
    private String horizontalJustification;
    private boolean isLeftToRight;
    private boolean isTopToBottom;
    private float spacing;
    private float fontSize;
    private boolean isCursorActive;
    private float cursorFrequenz;
    private boolean horizontal;
    private boolean isCursorActivable;
    private String[] activeVisualization;

    /**
     * No element object is given, so the Text2D is first built in allConfigValuesSet.
     */
    public Text2DElement(ElementFactoryImpl elementFactory, ElementPath _elementPath, ElementType _elementType) {
        super(elementFactory, _elementPath, _elementType, null);
        initText2DElement();
    }

    public Text2DElement(ElementFactoryImpl elementFactory, ElementPath _elementPath, ElementType _elementType, Object _elementObject) {
        super(elementFactory, _elementPath, _elementType, _elementObject);
        // Must run before setText2D below, since that call uses interactiveText2D; a non-Text2D
        // element object is ignored.
        initText2DElement();
        if (_elementObject != null) {
            if (_elementObject instanceof Text2D) {
                this.setText2D((Text2D) _elementObject);
            }
        }
    }

    /**
     * The element name becomes the InteractiveText2D's name, and this element is passed as its
     * TextObserver. The font defaults set here are what buildNewText2D compares against.
     */
    private void initText2DElement() {
        this.shape3DElementList = new ArrayList<Shape3DElement>(1);
        interactiveText2D = new InteractiveText2D(this.getName().toString(), this);
        this.fontName = "helvetica";
        this.fontStyle = "plain";
        this.flatness = 0.01;
    }

    /**
     * Returns true only for a TEXT2D value with a known name and the expected type; a wrong type
     * or null logs an error, leaves the field unchanged and returns false. FLATNESS arrives as a
     * Float and widens to the double field, so 0.5f is stored as 0.5.
     */
    @Override
    protected boolean setConfigValue(VName valueBundleName, VName valueName, Serializable value) {
        if (valueBundleName.equals(TEXT2D)) {
            if (valueName.equals(SHOW_BOUNDINGBOX)) {
                if (value != null && value instanceof Boolean) {
                    showBoundingBox = (Boolean) value;
                    return true;
                } else {
                    LOGGER.error(SHOW_BOUNDINGBOX + " valueDefinition is invalid");
                }
            } else if (valueName.equals(TEXT)) {
                if (value != null && value instanceof String[]) {
                    this.text = (String[]) value;
                    return true;
                } else {
                    LOGGER.error(TEXT + " valueDefinition is invalid");
                }
            } else if (valueName.equals(FLATNESS)) {
                if (value != null && value instanceof Float) {
                    this.flatness = (Float) value;
                    return true;
                } else {
                    LOGGER.error(FLATNESS + " valueDefinition is invalid");
                }
            } else if (valueName.equals(MAX_LINES)) {
                if (value != null && value instanceof Integer) {
                    this.maxLines = (Integer) value;
                    return true;
                } else {
                    LOGGER.error(MAX_LINES + " valueDefinition is invalid");
                }
            } else if (valueName.equals(HORIZONTAL)) {
                if (value != null && value instanceof Boolean) {
                    this.horizontal = (Boolean) value;
                    return true;
                } else {
                    LOGGER.error(HORIZONTAL + " valueDefinition is invalid");
                }
            } else if (valueName.equals(V_JUSTIFICATION)) {
                if (value != null && value instanceof String) {
                    this.verticalJustification = (String) value;
                    return true;
                } else {
                    LOGGER.error(V_JUSTIFICATION + " valueDefinition is invalid");
                }
            } else if (valueName.equals(H_JUSTIFICATION)) {
                if (value != null && value instanceof String) {
                    this.horizontalJustification = (String) value;
                    return true;
                } else {
                    LOGGER.error(H_JUSTIFICATION + " valueDefinition is invalid");
                }
            } else if (valueName.equals(LEFT_TO_RIGHT)) {
                if (value != null && value instanceof Boolean) {
                    this.isLeftToRight = (Boolean) value;
                    return true;
                } else {
                    LOGGER.error(LEFT_TO_RIGHT + " valueDefinition is invalid");
                }
            } else if (valueName.equals(TOP_TO_BOTTOM)) {
                if (value != null && value instanceof Boolean) {
                    this.isTopToBottom = (Boolean) value;
                    return true;
                } else {
                    LOGGER.error(TOP_TO_BOTTOM + " valueDefinition is invalid");
                }
            } else if (valueName.equals(SPACING)) {
                if (value != null && value instanceof Float) {
                    this.spacing = (Float) value;
                    return true;
                } else {
                    LOGGER.error(SPACING + " valueDefinition is invalid");
                }
            } else if (valueName.equals(FONT_STYLE)) {
                if (value != null && value instanceof String) {
                    this.fontStyle = (String) value;
                    return true;
                } else {
                    LOGGER.error(FONT_STYLE + " valueDefinition is invalid");
                }
            } else if (valueName.equals(FONT_NAME)) {
                if (value != null && value instanceof String) {
                    this.fontName = (String) value;
                    return true;
                } else {
                    LOGGER.error(FONT_NAME + " valueDefinition is invalid");
                }
            } else if (valueName.equals(FONT_SIZE)) {
                if (value != null && value instanceof Float) {
                    this.fontSize = (Float) value;
                    return true;
                } else {
                    LOGGER.error(FONT_SIZE + " valueDefinition is invalid");
                }
            } else if (valueName.equals(CURSOR_ACTIVE)) {
                if (value != null && value instanceof Boolean) {
                    this.isCursorActive = (Boolean) value;
                    return true;
                } else {
                    LOGGER.error(CURSOR_ACTIVE + " valueDefinition is invalid");
                }
            } else if (valueName.equals(CURSOR_ACTIVABLE)) {
                if (value != null && value instanceof Boolean) {
                    this.isCursorActivable = (Boolean) value;
                    return true;
                } else {
                    LOGGER.error(CURSOR_ACTIVABLE + " valueDefinition is invalid");
                }
            } else if (valueName.equals(CURSOR_FREQUENZ)) {
                if (value != null && value instanceof Float) {
                    this.cursorFrequenz = (Float) value;
                    return true;
                } else {
                    LOGGER.error(CURSOR_FREQUENZ + " valueDefinition is invalid");
                }
            } else if (valueName.equals(ACTIVE_VISUALIZATION)) {
                if (value != null && value instanceof String[]) {
                    this.activeVisualization = (String[]) value;
                    return true;
                } else {
                    LOGGER.error(ACTIVE_VISUALIZATION + " valueDefinition is invalid");
                }
            }
        }
        // Reached for another bundle, an unknown value name or an invalid value.
        return false;
    }

    @Override
    protected void allConfigValuesSet() {
        // Data is pushed first, so buildNewText2D and the Text2D it may create work with the
        // configured values.
        this.setText2DData();
        this.buildNewText2D();
    }

    /**
     * Builds a TEXT_EVENT bundle with the selected texts, their name and the active flag, and
     * sends it through messageHandler.
     */
    @Override
    public void textActivating(boolean active, String selectedTextName, String[] selectedText) {
        Map<VName, Serializable> valueMap = new HashMap<VName, Serializable>(3);
        ValueDefinitionBundle valueDefinitionBundle = valueHandler.getMessageDefinitionMap().getValueDefinitionBundle(TEXT_EVENT);
        valueMap.put(TEXT, selectedText);
        valueMap.put(TEXT_NAME, selectedTextName);
        valueMap.put(ACTIVE_TEXT, active);
        ValueBundle valueBundle = new ValueBundle(valueDefinitionBundle, valueMap);
        messageHandler.sendMessage(valueBundle);
    }

    /**
     * Dispatches on the message name; messages with no matching branch go straight to the base
     * class.
     */
    @Override
    public MessageStatusEnum callMessage(Message message) {
        ValueBundle valueBundle = message.getValueBundle();
        ValueDefinitionBundle valueBundleDefinition = valueBundle.getValueDefinitionBundle();
        LOGGER.debug("call message '" + valueBundleDefinition.getName() + "' at element '" + this.getName() + "'");

        ValueDefinition vd;
        VName messageName = valueBundleDefinition.getName();
        // Replaces the text only; the Text2D is not rebuilt and the parents are not updated. A
        // missing TEXT value ends the call with NO_REQUIRED_PARAM before the base class is
        // reached.
        if (messageName.equals(TEXT_COMMAND)) {
            String[] textsToAdd = null;
            vd = valueBundleDefinition.getValueDefinition(TEXT);
            if (vd != null) {
                textsToAdd = (String[]) valueBundle.getValue(vd);
            }
            if (textsToAdd == null) {
                return MessageStatusEnum.NO_REQUIRED_PARAM;
            }
            LOGGER.debug("text:" + Arrays.toString(textsToAdd));
            interactiveText2D.setText(textsToAdd);
        } else if (messageName.equals(TEXT_FONT_COMMAND)) {
            String[] textsToAdd = null;
            vd = valueBundleDefinition.getValueDefinition(TEXT);
            if (vd != null) {
                textsToAdd = (String[]) valueBundle.getValue(vd);
            }
            LOGGER.debug("text:" + Arrays.toString(textsToAdd));
            String fontName = null;
            vd = valueBundleDefinition.getValueDefinition(FONT_NAME);
            if (vd != null) {
                fontName = (String) valueBundle.getValue(vd);
            }
            LOGGER.debug("font name:" + fontName);
            String fontStyle = null;
            vd = valueBundleDefinition.getValueDefinition(FONT_STYLE);
            if (vd != null) {
                fontStyle = (String) valueBundle.getValue(vd);
            }
            LOGGER.debug("font style:" + fontStyle);
            // 0 marks an absent size, so an explicit size of 0 is never applied: with FONT_SIZE
            // missing, fontSize stays 0 and setFontSize is skipped.
            float fontSize = 0;
            vd = valueBundleDefinition.getValueDefinition(FONT_SIZE);
            if (vd != null && valueBundle.getValue(vd) != null) {
                fontSize = (Float) valueBundle.getValue(vd);
            }
            LOGGER.debug("font size:" + fontSize);
            // Read as Double here; a missing or 0 value is later replaced by the current flatness.
            double flatness = 0;
            vd = valueBundleDefinition.getValueDefinition(FLATNESS);
            if (vd != null && valueBundle.getValue(vd) != null) {
                flatness = (Double) valueBundle.getValue(vd);
            }
            LOGGER.debug("flatness:" + flatness);
            // 0 marks an absent count, so MAX_LINES 0 leaves the current limit in place.
            int maxLines = 0;
            vd = valueBundleDefinition.getValueDefinition(MAX_LINES);
            if (vd != null && valueBundle.getValue(vd) != null) {
                maxLines = (Integer) valueBundle.getValue(vd);
            }
            LOGGER.debug("maxLines:" + maxLines);
            if (textsToAdd != null) {
                interactiveText2D.setText(textsToAdd);
            }
            if (fontSize != 0) {
                interactiveText2D.setFontSize(fontSize);
            }
            if (maxLines != 0) {
                interactiveText2D.setMaxLines(maxLines);
            }

            // values not given in the message keep the current ones
            if (flatness == 0) {
                flatness = interactiveText2D.getFlatness();
            }
            if (fontName == null) {
                fontName = interactiveText2D.getFontName();
            }
            if (fontStyle == null) {
                fontStyle = interactiveText2D.getFontStyle();
            }
            // This branch always rebuilds the Text2D, even when only the text changed, and the
            // parent shapes get the new one.
            interactiveText2D.buildNewText2D(fontName, fontStyle, flatness);
            // Registers the new Text2D with the base class, then pushes it to every parent shape.
            this.setSceneGraphObject(interactiveText2D.getText2D());
            this.updateGeometryAtShape3DElement();
        } else if (messageName.equals(TEXT_CURSOR_COMMAND)) {
            vd = valueBundleDefinition.getValueDefinition(CURSOR_ACTIVABLE);
            isCursorActivable = (Boolean) valueBundle.getValue(vd);
            LOGGER.debug("cursor activable:" + isCursorActivable);
            vd = valueBundleDefinition.getValueDefinition(CURSOR_ACTIVE);
            isCursorActive = (Boolean) valueBundle.getValue(vd);
            LOGGER.debug("cursor active:" + isCursorActive);
            vd = valueBundleDefinition.getValueDefinition(CURSOR_FREQUENZ);
            cursorFrequenz = (Float) valueBundle.getValue(vd);
            LOGGER.debug("cursor frequenz:" + cursorFrequenz);
            interactiveText2D.setCursorActivable(isCursorActivable);
            interactiveText2D.setCursorActive(isCursorActive);
            interactiveText2D.setCursorFrequenz(cursorFrequenz);
        } else if (messageName.equals(TEXT_CHANGE_COMMAND)) {
            vd = valueBundleDefinition.getValueDefinition(ADD_TEXT);
            String textToAdd = (String) valueBundle.getValue(vd);
            LOGGER.debug("add text:" + textToAdd);
            vd = valueBundleDefinition.getValueDefinition(BACKSPACE_COUNT);
            int backspaceCount = (Integer) valueBundle.getValue(vd);
            LOGGER.debug("backspace count:" + backspaceCount);
            if (backspaceCount > 0) {
                interactiveText2D.backspace(backspaceCount);
            }
            if (textToAdd != null) {
                interactiveText2D.addText(textToAdd);
            }
        }

        // Every handled message is also passed on to the base class, whose status is returned.
        return super.callMessage(message);
    }

    /**
     * Font name, style and flatness are not pushed here; buildNewText2D builds a new Text2D with
     * them.
     */
    private void setText2DData() {
        // Guards the push, although initText2DElement always creates the instance.
        if (interactiveText2D == null) {
            LOGGER.error("interactive text2d is null");
            return;
        }
        interactiveText2D.setText(this.text);
        interactiveText2D.setMaxLines(this.maxLines);
        // An unset fontSize or spacing is passed on as 0 here, unlike the message path, which
        // skips a 0 size.
        interactiveText2D.setFontSize(this.fontSize);
        interactiveText2D.setSpacing(this.spacing);
        interactiveText2D.setHorizontal(this.horizontal);
        interactiveText2D.setLeftToRight(this.isLeftToRight);
        interactiveText2D.setTopToBottom(this.isTopToBottom);
        interactiveText2D.setHorizontalJustification(this.horizontalJustification);
        interactiveText2D.setVerticalJustification(this.verticalJustification);
        interactiveText2D.setCursorActivable(isCursorActivable);
        interactiveText2D.setCursorActive(isCursorActive);
        interactiveText2D.setCursorFrequenz(cursorFrequenz);
    }

    /**
     * A Text2D is built when none exists yet or the configured font differs from its font. It is
     * then registered as scene graph object, so the base class refers to the same instance.
     */
    private void buildNewText2D() {
        String actFontName = interactiveText2D.getFontName();
        String actFontStyle = interactiveText2D.getFontStyle();
        double actFlatness = interactiveText2D.getFlatness();
        // Rebuilds when there is no Text2D yet or when font name, style or flatness differ. For
        // example, with the defaults "helvetica", "plain" and 0.01 equal on both sides and a
        // Text2D present, nothing is built. Parents are not updated here; branchComposing does
        // that.
        if (this.getText2D() == null || !actFontName.equals(fontName) || !actFontStyle.equals(fontStyle) || actFlatness != flatness) {
            interactiveText2D.buildNewText2D(fontName, fontStyle, flatness);
            this.setSceneGraphObject(interactiveText2D.getText2D());
        }
    }

    /**
     * Check if valParent is a Shape3DElement, then add as parent. <br>
     * Only Shape3DElement as parent supported.
     */
    @Override
    public void parentAdded(Element valParent) {
        // Parents of any other type are ignored and get no geometry.
        if (valParent instanceof Shape3DElement) {
            LOGGER.debug("parentAdded() '" + valParent.getName() + "'");
            if (!shape3DElementList.contains((Shape3DElement) valParent)) {
                shape3DElementList.add((Shape3DElement) valParent);
            }
        }
    }

    /**
     * Remove valParent from shape3DElementList.
     */
    @Override
    public void parentRemoved(Element valParent) {
        if (valParent instanceof Shape3DElement) {
            LOGGER.debug("parentRemoved() '" + valParent.getName() + "'");
            // Removing a parent that is not in the list has no effect.
            shape3DElementList.remove((Shape3DElement) valParent);
        }
    }

    /**
     * Updates the geometry at all parent Shape3DElements, then composes the branch.
     */
    @Override
    public void branchComposing() throws BranchCompositionException {
        LOGGER.debug("branch composing element: " + getTreeElement().getElementPath());
        // The parents get the current geometry before the base class composes the branch.
        this.updateGeometryAtShape3DElement();
        super.branchComposing();
    }

    @Override
    public void branchDecomposing() throws BranchCompositionException {
        LOGGER.debug("branch decomposing");
        // Clears the Text2D held by interactiveText2D before the parents are updated, because
        // getGeometry reads it from there.
        interactiveText2D.setText2D(null);
        this.updateGeometryAtShape3DElement();
        super.branchDecomposing();
    }

    /**
     * Each parent reads the geometry back from this element through updateGeometryElement.
     */
    private void updateGeometryAtShape3DElement() {
        for (Shape3DElement shape3DElement : shape3DElementList) {
            shape3DElement.updateGeometryElement(this);
        }
    }

    @Override
    protected void getApplicationUpdateObserverMap(Map<String, ApplicationUpdateObserver> applicationUpdateObserverMap) {
        // The element path string is the key, so another entry with the same path replaces this
        // one.
        applicationUpdateObserverMap.put(treeElement.getElementPath().toString(), interactiveText2D);
    }

    public Text2D getText2D() {
        // Same instance as getGeometry, getSceneGraphObject and getNodeComponent return.
        return interactiveText2D.getText2D();
    }

    public void setText2D(Text2D val) {
        // A Text2D reaches interactiveText2D through setSceneGraphObject as well. A null val is
        // ignored there, yet the next line still clears the interactive text's Text2D.
        this.setSceneGraphObject(val);
        interactiveText2D.setText2D(val);
    }

    @Override
    public Geometry getGeometry() {
        return interactiveText2D.getText2D();
    }

    @Override
    public void setGeometry(Geometry value) {
        // Non-Text2D values, null included, are ignored.
        if (value instanceof Text2D) {
            this.setSceneGraphObject(value);
            interactiveText2D.setText2D((Text2D) value);
        }
    }

    @Override
    public SceneGraphObject getSceneGraphObject() {
        return interactiveText2D.getText2D();
    }

    @Override
    public void setSceneGraphObject(SceneGraphObject sceneGraphObject) {
        // Only a Text2D is accepted, so the base class and interactiveText2D always share the same
        // instance; other objects and null leave both unchanged.
        if (sceneGraphObject instanceof Text2D) {
            super.setSceneGraphObject(sceneGraphObject);
            interactiveText2D.setText2D((Text2D) sceneGraphObject);
        }
    }

    @Override
    public NodeComponent getNodeComponent() {
        return interactiveText2D.getText2D();
    }

    @Override
    public void setNodeComponent(NodeComponent value) {
        // Non-Text2D values, null included, are ignored.
        if (value instanceof Text2D) {
            this.setSceneGraphObject(value);
            interactiveText2D.setText2D((Text2D) value);
        }
    }

}
