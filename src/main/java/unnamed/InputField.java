package unnamed;

/**
 * A KeypadTextField with a length limit that the page places itself, through setBounds.
 */
public final class InputField extends KeypadTextField {
    /** Whether an empty value is accepted. */
    public boolean allowEmpty;

    public InputField(String label, byte inputType, FormCanvas canvas, int maxLength) {
        super(label, inputType);
        setMaxLength(maxLength);
    }

    /**
     * Fixes the field at (x, y); the canvas keeps it there. stretch widens it to the right margin,
     * otherwise it is just wide enough for maxLength digits.
     */
    public final void setBounds(int x, int y, boolean stretch) {
        fixedPosition = true;
        width = stretch ? FormCanvas.width - VContainer.margin / 2 - x
                : font.stringWidth("0") * maxLength + font.stringWidth("||") + (padding << 1);
        setPosition(x, y);
    }
}
