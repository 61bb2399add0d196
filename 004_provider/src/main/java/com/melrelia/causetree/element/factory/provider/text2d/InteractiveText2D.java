package com.melrelia.causetree.element.factory.provider.text2d;

import java.awt.Font;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.j3d.aviatrix3d.InvalidWriteTimingException;
import org.j3d.aviatrix3d.NodeUpdateListener;
import org.j3d.aviatrix3d.rendering.BoundingVolume;
import org.j3d.geom.CharacterCreator;
import org.j3d.renderer.aviatrix3d.geom.Text2D;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represent a text2d using {@link Text2D} for usage within SceneChildren.
 * <p>
 * There is an autonomous class that maintains itself; but it allows to set all
 * members of Text2D that has no getter by Text2D itself.
 * <p>
 * -use {@link #buildNewText2D(String, String, double)} to create new Text2D
 * -use {@link #getText2D()} to get Text2D back
 * -set fontName, fontStyle and flatness using {@link #buildNewText2D(String, String, double)}.
 * If one of them has been changed then buildNewText2D have to been called
 * -set horizontal using {@link #setHorizontal(boolean)}. default is true
 * -set varticalJustification using {@link #setVerticalJustification(String)}.
 * default is 'first'
 * -set horizontalJustification using
 * {@link #setHorizontalJustification(String)}. default is 'first'
 * -set leftToRight using {@link #setLeftToRight(boolean)}. default is true
 * -set topToBottom using {@link #setTopToBottom(boolean)}. default is true
 * -set spacing using {@link #setSpacing(float)}. default is 1
 * -set fontSize using {@link #setFontSize(float)}. default is 32
 * -maximal lines using {@link #setMaxLines(int)}. default is MAX_INT.
 * 0 or 1 are also allowed values but results to disabling new lines
 * <p>
 * The component contains an internal timer for the cursor.
 * It starts with {@link #setCursorActive(boolean)} and cancel with the same method
 * <p>
 * {@link #updateNodeBoundsChanges(Object)} to update text2D if changes has
 * occurred. call from application thread.
 * <p>
 * {@link #updateNodeDataChanges(Object)} logs only.
 * <p>
 * {@link #updateSceneGraph()} to update the Text2D Object in the SceneGraph
 * <p>
 * {@link #appShutdown()} logs only; the cursor timer is canceled by
 * {@link #setCursorActive(boolean)}
 */
public class InteractiveText2D implements ApplicationUpdateObserver, NodeUpdateListener {

    public InteractiveText2D(String name) {
        this.name = name;
        init();
    }

    public InteractiveText2D(String name, TextObserver textObserver) {
        this.name = name;
        this.textObserver = textObserver;
        init();
    }

    private void init() {

        // set defaults

        logger.debug("initiate InternalText2D: " + this.name);
        // The text starts as a single line holding the name.
        this.text = new String[1];
        this.text[0] = this.name;
        this.fontSize = DEFAULT_FONT_SIZE;
        this.horizontal = true;
        this.horizontalJustification = "first";
        this.verticalJustification = "first";
        this.leftToRight = true;
        this.topToBottom = true;
        this.spacing = 1.0f;
        this.flatness = DEFAULT_FLATNESS;

        buildNewText2D(DEFAULT_FONT_NAME, DEFAULT_FONT_STYLE, this.flatness);
        // The initial text and size are written straight to the node instead of waiting for the
        // bounds callback.
        this.text2d.setText(this.text, this.text.length);
        this.text2d.setSize(fontSize);
        this.time = DEFAULT_TIME;
    }

    private static final Logger logger = LoggerFactory
            .getLogger(InteractiveText2D.class);

    // constants
    public static final String DEFAULT_FONT_NAME = "helvetica";
    public static final String DEFAULT_FONT_STYLE = "plain";
    public static final float DEFAULT_FONT_SIZE = 32;
    public static final long DEFAULT_TIME = 500L;
    /**
     * Every edit removes this string from the text, so an underscore entered as text is removed as
     * well.
     */
    public static final String CURSOR = "_";
    public static final double DEFAULT_FLATNESS = 0.01;

    // new font properties
    private String name;                    // debug
    private Font font;
    private float fontSize;
    private double flatness;
    private boolean horizontal;
    private String verticalJustification;
    private String horizontalJustification;
    private boolean leftToRight;
    private boolean topToBottom;
    private float spacing;

    // new text data
    private String text[];

    // scene object
    private Text2D text2d;

    // creator
    private CharacterCreator characterCreator;

    // update
    private Timer cursorTimer;
    private long time;
    /**
     * Written under this object's lock but read by the timer task without it.
     */
    private volatile boolean isCursorActive;
    private boolean cursorVisible;
    /**
     * Only newLine and setText consult this; setMaxLines does not trim text already present.
     */
    private int maxLines = Integer.MAX_VALUE;    // 0 and 1 work also
    private int currentLine;
    private boolean isTextNew;
    private boolean isTextDataNew;
    private boolean isCursorActivable;
    private TextObserver textObserver;

    /**
     * TimerTasks that switch the cursor on and off if necessary
     *
     */
    class Task extends TimerTask {
        /**
         * Runs on the timer thread and locks the task, not this object. isCursorActive is volatile
         * so it can be read here without the outer lock; switchCursor then takes the outer lock
         * for the toggle.
         */
        public synchronized void run() {
            if (isCursorActive) {
                switchCursor();
            }
        }
    }


    /**
     * generates new text2d with new font, pass parameter to CharacterCreator's
     * {@link CharacterCreator#CharacterCreator(Font font, double flatness)}
     * and Text2D's
     * {@link Text2D#Text2D(CharacterCreator creator)}
     * Parameter cannot be empty or null.
     *
     *
     * @param fontName  name of font, pass to
     *                  {@link CharacterCreator#CharacterCreator(Font font, double)}.
     * @param fontStyle style of font, get from {@link #getFontStyle(int)}
     * @param flatness  flatness, pass to
     *                  CharacterCreator's {@link CharacterCreator#CharacterCreator(Font font, double flatness)}
     */
    public synchronized void buildNewText2D(
            String fontName,
            String fontStyle,
            double flatness) {

        if (fontName == null || fontName.equals("")) {
            logger.error("font name is null or empty");
            return;
        }
        if (fontStyle == null || fontStyle.equals("")) {
            logger.error("font style is null or empty");
            return;
        }
        // Only exactly 0 is rejected. Every early return keeps the previous font and Text2D.
        if (flatness == 0) {
            logger.error("flatness is 0");
            return;
        }

        // Size 1 only; the visible size is set through text2d.setSize.
        font = new Font(
                fontName,
                getFontStyle(fontStyle),
                1);
        characterCreator = new CharacterCreator(font, flatness);
        // setText2D marks text and layout as new, so the new node gets both on the next bounds
        // callback.
        setText2D(new Text2D(characterCreator));
    }


    /**
     * Turns the cursor on or off depending on cursorVisible
     */
    private synchronized void switchCursor() {
        if (cursorVisible) {
            cursorVisible = false;
        } else {
            cursorVisible = true;
        }
        isTextNew = true;
    }


    /**
     * reports if cursor is active
     *
     * @return true if cursor is active
     */
    public synchronized boolean isCursorActive() {
        return isCursorActive;
    }


    /**
     * activate or deactivate cursor. if no
     * {@link #setCursorActivable(boolean)} set to true already, this method
     * returns with error
     *
     * @param activate true: cursor given parameter cursors frequence
     *                 false: cursor is switched off
     */
    public synchronized void setCursorActive(boolean activate) {

        if (!(isCursorActivable) && activate) {
            logger.error("cursor is not activable");
            return;
        }

        // Activating twice keeps the running timer, and deactivating without a timer only updates
        // the flags.
        if (cursorTimer == null && activate) {
            cursorTimer = new Timer();
            TimerTask task = new Task();
            // time serves as both the first delay and the period. It is read only here, so a new
            // frequency takes effect on the next activation.
            cursorTimer.scheduleAtFixedRate(task, time, time);
        } else if (cursorTimer != null && !activate) {
            cursorTimer.cancel();
            cursorTimer = null;
        }
        if (textObserver != null){
            // Called even when the state does not change, and it gets the internal text array, not
            // a copy.
            textObserver.textActivating(activate, name, text);
        }

        isCursorActive = activate;
        isTextNew = true;
    }


    /**
     * sets the cursor frequency
     *
     * @param frequenz values from 0.1 to 10
     */
    public synchronized void setCursorFrequenz(float frequenz) {

        if (frequenz < 0.1 || frequenz > 10.0f) {
            logger.error("cursor frequenz '" + frequenz + "'" +
                    " has a value wrong; will set to '1'");
            frequenz = 1;
        }
        // Period in milliseconds: 2 gives 1 / 2 * 500 = 250, 0.1 gives 5000, 10 gives 50. A value
        // out of range gives 500.
        time = (long) (1.0f / frequenz * DEFAULT_TIME);
    }


    /**
     * reports the cursor frequency
     *
     * @return frequence of cursor from 0.1 to 10.0
     */
    public synchronized float getCursorFrequenz() {
        // Inverse of setCursorFrequenz, e.g. 500 / 250 = 2.
        return (float) DEFAULT_TIME / (float) time;
    }


    /**
     * reports the current edit line
     *
     * @return the current line
     */
    public synchronized int getCurrentLine() {
        return currentLine;
    }


    /**
     * inserts a new text at the end of the string at the current line of text
     *
     * @param string the text to insert
     */
    public synchronized void addText(String string) {

        // New text always goes to the last line, whatever currentLine held before.
        currentLine = text.length - 1;

        // delete [\n] or [\r]
        string = string.replaceAll("[\n\r]", "");

        // without cursor
        text[currentLine] = text[currentLine].replace(CURSOR, "");

        // add new text
        text[currentLine] += string;

        isTextNew = true;

    }


    /**
     * add a new line of text
     */
    public synchronized void newLine() {

        // Lines 0 to maxLines - 1 are allowed; with maxLines 3, no line is added once currentLine
        // is 2. With 0 or 1, no line is ever added.
        if (currentLine >= maxLines - 1) {
            return;
        }

        // line does not contain text
        if (text[currentLine].equals("")) {
            // A new line needs text on the current one, so newLine never creates two empty lines
            // in a row.
            return;
        }

        // delete cursor from text
        text[currentLine] = text[currentLine].replace(CURSOR, "");

        // fill in new line
        currentLine = text.length;
        // The array grows by one and its new empty last element becomes the current line.
        text = Arrays.copyOf(text, text.length + 1);
        text[currentLine] = "";
    }


    /**
     * if there is a char then delete it
     * if there is no char then delete the last line
     *
     * @param chars number of chars to delete
     */
    public synchronized void backspace(int chars) {

        currentLine = text.length - 1;

        // delete cursor from text
        text[currentLine] = text[currentLine].replace(CURSOR, "");

        // A removed line break does not use up a char. With ["ab", "c"] and 3 chars, "c" is
        // dropped, leaving 2, and "ab" becomes "". With 5 chars, "c" is dropped, leaving 4, then
        // "ab" leaves 2 and line 0 is cleared.
        while (text[currentLine].length() < chars) {
            // chars to delete is greater than current line length

            // delete current line of string
            chars -= text[currentLine].length();

            // The first line is emptied instead of removed, so the array always has at least one
            // element.
            if (currentLine == 0 && chars >= 0) {
                // do not delete first line
                text[currentLine] = "";
                isTextNew = true;
                return;
            }

            // shortens array by one
            text = Arrays.copyOf(text, currentLine);
            // currentLine follows the shortened array and points to its new last line.
            currentLine--;
        }

        // chars to delete is smaller than current line length:
        // deletes character

        text[currentLine] = text[currentLine].substring(
                0, text[currentLine].length() - chars);

        isTextNew = true;
    }


    /**
     * converts {@link Font}'s static int from {@link Font#getStyle()} to
     * String format
     *
     * @param fontStyle
     * @return style as java.lang.String
     */
    public static String getFontStyle(int fontStyle) {

        // 0, 1 and 2 are Font.PLAIN, Font.BOLD and Font.ITALIC. Bold italic (3) is reported as
        // "plain".
        switch (fontStyle) {
            case Font.PLAIN:
                return "plain";

            case Font.BOLD:
                return "bold";

            case Font.ITALIC:
                return "italic";

            default:
                logger.error("font style '" + fontStyle + "'" +
                        " not suppoted; will set to 'plain'");
                return "plain";
        }
    }


    /**
     * converts {@link Font}'s String from {@link #getFontStyle(int)} to {@link Font}'s
     * static int
     *
     * @param fontStyle
     * @return style as {@link Font}'s static int
     */
    public static int getFontStyle(String fontStyle) {

        int retStyle = 0;

        // Case sensitive. Callers must pass non-null; buildNewText2D checks this before calling.
        if (fontStyle.equals("bold")) {
            retStyle = Font.BOLD;

        } else if (fontStyle.equals("italic")) {
            retStyle = Font.ITALIC;

        } else if (fontStyle.equals("plain")) {
            retStyle = Font.PLAIN;

        } else {
            logger.error("font style '" + fontStyle + "'" +
                    " not suppoted; will set to 'plain'");
        }

        return retStyle;
    }


    /**
     * converts a justification String to Text2D's justification int
     *
     * @param fontJustification 'end', 'begin', 'middle' or 'first';
     *                          another String is logged as error
     * @return int, representing justification;
     * returns 0 ('first') if the requested justification does not exist
     */
    public static int getFontJustification(String fontJustification) {

        // These numbers are what updateNodeBoundsChanges passes to Text2D's justification setters.
        int retStyle = 0;

        if (fontJustification.equals("end")) {
            retStyle = 3;

        } else if (fontJustification.equals("begin")) {
            retStyle = 1;

        } else if (fontJustification.equals("middle")) {
            retStyle = 2;

        } else if (fontJustification.equals("first")) {
            retStyle = 0;

        } else {
            logger.error("font justification '" + fontJustification + "'" +
                    " not suppoted; will set to 'first'");
        }

        return retStyle;
    }


    /**
     * sets new text with new lines used as text to create
     * <p>
     * if text is null or has no data then the text is ""
     *
     * @param text string array, where every element is a new line
     */
    public synchronized void setText(String text[]) {

        if (text == null || text.length == 0) {
            text = new String[1];
            text[0] = "";
        }

        // delete cursor
        for (int l = 0; l < text.length; l++) {
            // The cursor is stripped in the caller's array itself, before the copy is made.
            text[l] = text[l].replace(CURSOR, "");
        }

        // filter, if according to maxLines
        if (!(text.length > maxLines)) {
            // Copied, so later edits do not write into the caller's array.
            this.text = text.clone();
        } else {
            // Only the first maxLines lines are kept, at least one: 5 lines with maxLines 3 keep lines 0 to 2.
            this.text = Arrays.copyOf(text, Math.max(maxLines, 1));
        }

        // Editing continues on the last line.
        currentLine = this.text.length - 1;   // border

        isTextNew = true;
    }


    /**
     * build text2d according to text if necessary
     *
     * @param obj the node updated.
     */
    public synchronized void updateNodeBoundsChanges(Object obj) {

        logger.debug("updateNodeBoundsChanges:" + this.name);

        // only handle Text2D nodes
        if (obj instanceof Text2D) {
            try {
                // Layout values are pushed only after a setter marked them as changed.
                if (isTextDataNew) {
                    text2d.setSize(this.fontSize);
                    text2d.setHorizontal(this.horizontal);
                    text2d.setHorizontalJustification(getFontJustification(this.horizontalJustification));
                    text2d.setVerticalJustification(getFontJustification(this.verticalJustification));
                    text2d.setLeftToRight(this.leftToRight);
                    text2d.setTopToBottom(this.topToBottom);
                    text2d.setSpacing(this.spacing);

                    isTextDataNew = false;
                }

                // The text array keeps the cursor character between updates, which is why every
                // editing method strips CURSOR first. Here it is removed and appended again, so
                // there is at most one cursor, at the end of the current line.
                if (isTextNew) {
                    // delete cursor from text
                    text[currentLine] = text[currentLine].replace(CURSOR, "");

                    // insert cursor at current line, if active
                    if (isCursorActive) {
                        if (cursorVisible) {
                            text[currentLine] += CURSOR;
                        }
                    }
                    text2d.setText(text, text.length);

                    // The flags are cleared only after the node accepted the values. If an
                    // exception is thrown, they stay set and the next updateSceneGraph asks for
                    // another callback.
                    isTextNew = false;
                }

            } catch (InvalidWriteTimingException iwte) {
                logger.error("InvalidWriteTimingException: ", iwte);
            } catch (Exception e) {
                logger.error("Exception: ", e);
            }

        }
    }


    /**
     * log only
     *
     * @param obj the node updated.
     */
    public synchronized void updateNodeDataChanges(Object obj) {
        logger.debug("updateNodeDataChanges:" + this.name);
    }


    /**
     * calls Text2D's boundsChanged to update the text2d if text or text data changed
     */
    public synchronized void updateSceneGraph() {

        if (text2d == null) {
            logger.warn("text2d is null");
            return;
        }

        try {
            // If the node is not live, the flags stay set, so the change is applied by a later
            // call once the node is live.
            if (text2d.isLive()) {

                if (isTextNew || isTextDataNew) {
                    logger.debug("call text2d's boundsChanged method");
                    // Registers this object with the scene graph, which later calls
                    // updateNodeBoundsChanges; Text2D is changed only inside that callback.
                    text2d.boundsChanged(this);
                }

            } else {
                logger.warn("no text2d update, because it is not live at text2d '" + this.name + "'");
            }
        } catch (Exception e) {
            logger.error("Exception:", e);
        }
    }


    /**
     * called on application shutdown; log only
     */
    public synchronized void appShutdown() {
        logger.debug("appShutdown: " + this.name);
    }


    /**
     * reports scene graph bounding volume
     *
     * @return scene graph bounding volume
     */
    public synchronized BoundingVolume getBoundingVolume() {

        if (text2d == null) {
            return null;
        }

        return text2d.getBounds();
    }


    /**
     * returns flatness' value used to make round objects flat
     *
     * @return value of flatness
     */
    public synchronized double getFlatness() {
        return flatness;
    }


    /**
     * sets flatness' value used to make round objects flat
     *
     * @param flatness value of flatness
     */
    public synchronized void setFlatness(double flatness) {
        // Only stored. buildNewText2D takes flatness as its own parameter, and this field is read
        // only by init.
        this.flatness = flatness;
    }


    /**
     * reports, if text is laid out horizontally (default is true)
     *
     * @return true, if text is laid out horizontally
     */
    public synchronized boolean isHorizontal() {
        return horizontal;
    }


    /**
     * sets, if text is laid out horizontally (default is true)
     *
     * @param horizontal  true, if text is laid out horizontally
     */
    public synchronized void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
        this.isTextDataNew = true;
    }


    /**
     * reports the vertical justification
     *
     * @return vertical justification
     */
    public synchronized String getVerticalJustification() {
        return verticalJustification;
    }


    /**
     * sets the vertical justification
     *
     * @param verticalJustification 'first', 'end', 'middle' or 'begin';
     *                              another String is logged as error and
     *                              handled as 'first'
     */
    public synchronized void setVerticalJustification(String verticalJustification) {

        // Not checked here; an unknown value is logged and handled as 'first' when applied to the
        // node.
        this.verticalJustification = verticalJustification;
        this.isTextDataNew = true;
    }


    /**
     * reports the horizontal justification
     *
     * @return horizontal justification
     */
    public synchronized String getHorizontalJustification() {
        return horizontalJustification;
    }


    /**
     * sets the horizontal justification.
     *
     * @param horizontalJustification 'first', 'end', 'middle' or 'begin';
     *                                another String is logged as error and
     *                                handled as 'first'
     */
    public synchronized void setHorizontalJustification(String horizontalJustification) {
        this.horizontalJustification = horizontalJustification;
        this.isTextDataNew = true;
    }


    /**
     * reports, if text direction is from left to right
     *
     * @return true, if text direction is from left to right
     */
    public synchronized boolean isLeftToRight() {
        return leftToRight;
    }


    /**
     * sets text direction to be left to right
     *
     * @param leftToRight true, if text direction is from left to right
     */
    public synchronized void setLeftToRight(boolean leftToRight) {
        this.leftToRight = leftToRight;
        this.isTextDataNew = true;
    }


    /**
     * reports, if text direction is from top to bottom
     *
     * @return true, if text direction is from top to bottom
     */
    public synchronized boolean isTopToBottom() {
        return topToBottom;
    }


    /**
     * sets text direction to be from top to bottom
     *
     * @param topToBottom true, if text direction is from top to bottom
     */
    public synchronized void setTopToBottom(boolean topToBottom) {
        this.topToBottom = topToBottom;
        this.isTextDataNew = true;
    }


    /**
     * reports the line spacing of text2d; default is 1
     *
     * @return line spacing of text2d
     */
    public synchronized float getSpacing() {
        return spacing;
    }


    /**
     * set the line spacing of text2d; default is 1.
     * If spacing is <= 0 then an error is logged and 1 is set
     *
     * @param spacing line spacing of text2d
     */
    public synchronized void setSpacing(float spacing) {

        // A negative or zero spacing becomes 1.
        if (spacing <= 0) {
            logger.error("line spacing '" + spacing + "'" +
                    " has a wrong value; will set to '1'");
            spacing = 1;
        }

        this.spacing = spacing;
        this.isTextDataNew = true;
    }


    /**
     * reports the font size of text2d; default is 32
     *
     * @return font size of text2d
     */
    public synchronized float getFontSize() {
        return fontSize;
    }


    /**
     * set the font size of text2d; default is 32
     *
     * @param fontSize font size of text2d
     */
    public synchronized void setFontSize(float fontSize) {

        // Unlike the other setters, only a different value marks the layout as changed.
        if (this.fontSize != fontSize) {
            this.fontSize = fontSize;
            this.isTextDataNew = true;
        }
    }


    /**
     * @return reports the font's style
     */
    public synchronized String getFontStyle() {
        // font is set by init's buildNewText2D, which always succeeds with the defaults.
        return getFontStyle(font.getStyle());
    }


    /**
     * @return reports the font's name
     */
    public synchronized String getFontName() {
        return font.getFontName();
    }


    /**
     * reports text itself
     *
     * @return text as String array
     */
    public synchronized String[] getText() {
        // A copy, so callers cannot change the edited text.
        return text.clone();
    }


    /**
     * reports the Text2D scene object
     *
     * @return the Text2D
     */
    public synchronized Text2D getText2D() {
        return text2d;
    }


    /**
     * set Text2D from outside
     *
     * @param text2d Text2D to set
     */
    public synchronized void setText2D(Text2D text2d) {
        this.text2d = text2d;
        this.isTextNew = true;
        this.isTextDataNew = true;
    }


    /**
     * returns true if cursor can activate
     *
     * @return true cursor can activate
     */
    public synchronized boolean isCursorActivable() {
        return isCursorActivable;
    }


    /**
     * set true, if cursor should be allowed to activate
     *
     * @param isCursorActivable true cursor may activate
     */
    public synchronized void setCursorActivable(boolean isCursorActivable) {
        // Clearing this does not stop a cursor that is already active.
        this.isCursorActivable = isCursorActivable;
    }


    /**
     * returns maximal lines can be edited on this panel
     *
     * @return maximal lines
     */
    public synchronized int getMaxLines() {
        return maxLines;
    }


    /**
     * sets maximal lines can be edited on this panel; 0 and 1 does not allow to add new lines
     *
     * @param maxLines maximal lines
     */
    public synchronized void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }
}
