/*
 * Edits one string in a caller-owned array in place, so the caller reads the result from its own
 * array slot rather than from a return value. Numeric input is normalised before it is stored, and
 * an optional EditableItem is told to re-wrap.
 */
package unnamed;

import com.huawei.mread.midlet.MReadMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A text box that edits values[textIndex] in place. OK stores the text, and both commands
 * return to the home screen.
 */
public final class ContentRequest extends TextBox
    implements CommandListener {

    private Command cancelCommand;
    private Command okCommand;
    private EditableItem callback;
    private String values[];
    private int textIndex;
    private int constraints;

    /**
     * values[textIndex] must exist here, because it seeds the box text.
     */
    public ContentRequest(String title, String values[], int textIndex, int maxSize, int constraints, EditableItem callback) {
        super(title, values[textIndex], maxSize, constraints);
        cancelCommand = null;
        okCommand = null;
        this.callback = callback;
        this.constraints = constraints;
        this.values = values;
        this.textIndex = textIndex;
        cancelCommand = new Command("\u53D6\u6D88", Command.BACK, 1);
        okCommand = new Command("\u786E\u8BA4", Command.OK, 1);
        addCommand(cancelCommand);
        addCommand(okCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if(command == okCommand) {
            String result = getString();
            // Under NUMERIC constraints, any text holding a minus sign becomes "1", and other
            // non-blank text is reparsed so leading zeros drop, e.g. "007" is stored as "7". Blank
            // text is stored as it is.
            if(constraints == TextField.NUMERIC) {
                if(result.indexOf("-") != -1)
                    result = "1";
                if(result != null && result.trim().length() > 0)
                    result = String.valueOf(Integer.parseInt(result));
            }
            values[textIndex] = result;
            // Clearing wrappedLines and setting dirty makes the item re-wrap and repaint the new
            // value. A null callback, as the page box opened from Toast passes, skips this.
            if(callback != null) {
                callback.wrappedLines = null;
                callback.dirty = true;
            }
            MReadMIDlet.showHome();
        } else
        if(command == cancelCommand)
            MReadMIDlet.showHome();
    }
}
