package com.melrelia.causetree.element.factory.provider.text2d;

/**
 * Notified when a text's activation changes, together with its name and texts.
 */
public interface TextObserver {
    /**
     * Called when a text gets activated or deactivated.
     */
    public void textActivating(boolean isCursorActive, String textName, String[] allTexts);

}
