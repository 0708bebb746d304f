package clusterlist.gui.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field's document that takes only the characters of its filter, up to a length.
 */
@SuppressWarnings("serial")
public class AnkDocument extends PlainDocument {
    /** Digits only. */
    public static final int FILTER_NUMBER = 1;

    private final int filter;
    private final int maxLength;

    public AnkDocument(int filter, int maxLength) {
        this.filter = filter;
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        if (str == null || getLength() + str.length() > maxLength) {
            return;
        }
        if (filter == FILTER_NUMBER && !str.chars().allMatch(c -> c >= '0' && c <= '9')) {
            return;
        }
        super.insertString(offset, str, attr);
    }
}
