/*
 * Builds one Aviatrix3D texture unit from a TextureUnitDescription. The constructor loads the
 * texture components for the described images, fills a TextureAttributes and a Texture2D from the
 * description's settings, and then links both into a TextureUnit. Components must be loaded before
 * the texture step, because the texture takes its sources, format and depth from that array.
 * update re-runs one of these steps, chosen by the runtime type of its argument. Errors while
 * writing texture or attribute values are logged and swallowed, while a missing component array
 * throws.
 */
package com.melrelia.causetree.element.factory.provider.texture;

import com.melrelia.causetree.element.factory.provider.utils.TextureComponentManager;

import java.util.Comparator;

import org.j3d.aviatrix3d.ImageTextureComponent2D;
import org.j3d.aviatrix3d.InvalidWriteTimingException;
import org.j3d.aviatrix3d.Texture;
import org.j3d.aviatrix3d.Texture2D;
import org.j3d.aviatrix3d.TextureAttributes;
import org.j3d.aviatrix3d.TextureComponent;
import org.j3d.aviatrix3d.TextureUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextureUnitBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(TextureUnitBuilder.class);

    // -------------------------------------------------------- Nested Classes

    public class TextureUnitBuilderComparator implements Comparator<TextureUnitBuilder> {

        /**
         * Orders builders by number, highest first, so a builder numbered 3 sorts before one
         * numbered 1; equal numbers fall back to comparing the texture units themselves.
         */
        public int compare(TextureUnitBuilder b1, TextureUnitBuilder b2) {
            if (b1.getNumber() == b2.getNumber())
                return b1.getTextureUnit().compareTo(b2.getTextureUnit());
            else if (b1.getNumber() > b2.getNumber())
                return -1;
            else
                return 1;
        }

    }

    // ---------------------------------------------------------------- Fields

    private TextureUnitDescription textureUnitDescription;

    /**
     * sources of the texture data
     */
    private TextureComponent[] textureComponents;

    /**
     * These objects are created once in the constructor and never reassigned; update only rewrites
     * their values, so the getters always return the same instances.
     */
    private TextureUnit textureUnit;
    private Texture2D texture;
    private TextureAttributes textureAttributes;

    /**
     * Ordering key read by the comparator; it stays 0 until setNumber is called.
     */
    private int number;

    // --------------------------------------------------------- Constructors

    public TextureUnitBuilder(TextureUnitDescription textureUnitDescription) {
        if (textureUnitDescription == null)
            throw new NullPointerException("texture unit description is null");

        this.textureUnitDescription = textureUnitDescription;
        texture = new Texture2D();
        textureUnit = new TextureUnit();
        // Tags the unit with the description name, which is the image paths joined by commas, so
        // the unit can be traced back to its files.
        textureUnit.setUserData(textureUnitDescription.getName());
        textureAttributes = new TextureAttributes();

        // Must run first, because setTextureValues reads textureComponents and would only log an
        // error if they were still null; this call throws instead when the manager yields no
        // array.
        setImageTextureComponent2DValues();
        setTextureUnitAttributesValues();
        setTextureValues();
        setTextureUnitValues();
    }

    // ----------------------------------------------------------- Update Methods

    public void update(Object object) {
        // A TextureUnit argument relinks the unit, a Texture resets sources and filters,
        // TextureAttributes reapplies blend and combine settings, and an ImageTextureComponent2D
        // reloads the component array; any other object is ignored. Reloading does not push the
        // new components into the texture, so a Texture update must follow before they take
        // effect.
        if (object instanceof TextureUnit)
            setTextureUnitValues();
        else if (object instanceof Texture)
            setTextureValues();
        else if (object instanceof TextureAttributes)
            setTextureUnitAttributesValues();
        else if (object instanceof ImageTextureComponent2D)
            setImageTextureComponent2DValues();
    }

    private void setTextureUnitValues() {
        LOGGER.debug("setTextureUnitValues");
        textureUnit.setTexture(texture);
        textureUnit.setTextureAttributes(textureAttributes);
    }

    private void setTextureValues() {
        LOGGER.debug("setTextureValues");

        // With a null array or any null entry the method logs and returns, and the texture keeps
        // its previous sources and filters.
        if (textureComponents == null || hasNullTextureSource()) {
            LOGGER.error("texture sources array is null or at least one item is null");
            return;
        }

        try {
            // The format comes from the first component and the opacity-map flag only; the formats
            // of the other components are not checked.
            int format = TextureDataUtils.getTextureSourceFormat(textureComponents[0], textureUnitDescription.isOpacityMap());
            int modeLevel = TextureDataUtils.getModeLevel(textureUnitDescription.isMipMap());

            // The component count is passed as the depth, e.g. three components give depth 3.
            texture.setSources(modeLevel, format, textureComponents, textureComponents.length);

            texture.setMinFilter(textureUnitDescription.getMinFilter());
            texture.setMagFilter(textureUnitDescription.getMagFilter());
            texture.setBoundaryModeS(textureUnitDescription.getBoundaryModeS());
            texture.setBoundaryModeT(textureUnitDescription.getBoundaryModeT());

        } catch (InvalidWriteTimingException ex) {
            // Errors are logged and not rethrown; if a setter fails partway, the texture keeps the
            // values written before it.
            LOGGER.error("InvalidWriteTimingException: ", ex);

        } catch (Exception ex) {
            LOGGER.error("Exception: ", ex);
        }
    }

    private void setTextureUnitAttributesValues() {
        LOGGER.debug("setTextureUnitAttributesValues");
        try {
            // Indices 0 to 3 are read, so a shorter array raises ArrayIndexOutOfBoundsException
            // before the texture mode is set, and the generic catch below logs it.
            float[] blendColor = textureUnitDescription.getBlendColor();
            textureAttributes.setBlendColor(blendColor[0], blendColor[1], blendColor[2], blendColor[3]);

            int textureMode = textureUnitDescription.getTextureMode();
            textureAttributes.setTextureMode(textureMode);

            // combine (GL_COMBINE)
            if (textureMode == 34160) {
                // alpha
                int[] combineOperandAlpha = textureUnitDescription.getCombineOperandAlpha();
                // Operands and sources are paired by index, so slot c gets operand c and source c;
                // with the default one-element arrays only slot 0 is set.
                int[] combineSourceAlpha = textureUnitDescription.getCombineSourceAlpha();
                // A length mismatch returns from the whole method, so the color combine settings
                // below are skipped as well.
                if (combineOperandAlpha.length != combineSourceAlpha.length) {
                    LOGGER.error("Combine Operand Alpha values ({}) are different as the Combine Source Alpha values ({})!", combineOperandAlpha.length, combineSourceAlpha.length);
                    return;
                }
                for (int c = 0; c < combineOperandAlpha.length; c++) {
                    textureAttributes.setCombineMode(true, textureUnitDescription.getCombineModeAlpha());
                    textureAttributes.setCombineOperand(true, c, combineOperandAlpha[c]);
                    textureAttributes.setCombineSource(true, c, combineSourceAlpha[c]);
                }
                // The scale is applied once per channel, after all slots are set; true selects
                // alpha here, and false below selects color.
                textureAttributes.setCombineScale(true, textureUnitDescription.getCombineScaleAlpha());

                // color
                int[] combineOperandColor = textureUnitDescription.getCombineOperandColor();
                int[] combineSourceColor = textureUnitDescription.getCombineSourceColor();
                if (combineOperandColor.length != combineSourceColor.length) {
                    LOGGER.error("Combine Operand Color values ({}) are different as the Combine Source Color values ({})!", combineOperandColor.length, combineSourceColor.length);
                    return;
                }
                for (int c = 0; c < combineOperandColor.length; c++) {
                    textureAttributes.setCombineMode(false, textureUnitDescription.getCombineModeColor());
                    textureAttributes.setCombineOperand(false, c, combineOperandColor[c]);
                    textureAttributes.setCombineSource(false, c, combineSourceColor[c]);
                }
                textureAttributes.setCombineScale(false, textureUnitDescription.getCombineScaleColor());
            }

        } catch (InvalidWriteTimingException ex) {
            LOGGER.error("InvalidWriteTimingException: ", ex);

        } catch (Exception ex) {
            LOGGER.error("Exception: ", ex);
        }
    }

    private void setImageTextureComponent2DValues() {
        LOGGER.debug("setImageTextureComponent2DValues");

        // Only the array reference is replaced; the Texture2D keeps its previous sources until
        // setTextureValues runs.
        textureComponents = TextureComponentManager.getInstance().getTextureComponents(
                textureUnitDescription.getImageDescriptionArray());

        // Thrown rather than logged, so a failure inside the constructor aborts building the unit.
        if (textureComponents == null)
            throw new NullPointerException("texture sources array is null");
    }

    // ---------------------------------------------------------------- Getter and Setter

    public boolean hasNullTextureSource() {
        // Returns true at the first null entry; a null array counts as having no null source, so
        // callers must check the array separately, as setTextureValues does.
        if (textureComponents != null) {
            for (TextureComponent textureSource : textureComponents) {
                if (textureSource == null)
                    return true;
            }
        } else
            return false;

        return false;
    }

    public TextureComponent[] getTextureSources() {
        // Shallow copy: callers cannot replace entries in the builder's array, but the components
        // themselves are shared.
        return textureComponents.clone();
    }

    public TextureUnit getTextureUnit() {
        return textureUnit;
    }

    public Texture2D getTexture() {
        return texture;
    }

    public TextureAttributes getTextureAttributes() {
        return textureAttributes;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

}
