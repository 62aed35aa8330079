/*
 * Tests Messages on its own, without the emulator: the typed helper feeds each character of the
 * key string as its key code, so '7' arrives as 55 and maps to key 7, and each test then checks
 * the committed text and the pending letter.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The multi-tap rules of the options screen's name field. */
public class MessagesTest {

    private static Messages typed(String start, int max, String keys) {
        Messages field = new Messages(max, start);
        for (int i = 0; i < keys.length(); i++) {
            field.appendDigit(keys.charAt(i));
        }
        return field;
    }

    @Test
    public void repeatedKeyCyclesThePendingLetter() {
        Messages field = typed("", 6, "777");
        assertEquals("", field.getText());
        assertEquals('R', field.getPendingChar());
        field.appendDigit('7');
        field.appendDigit('7');
        assertEquals('7', field.getPendingChar());
        field.appendDigit('7');
        assertEquals('P', field.getPendingChar());
    }

    @Test
    public void anotherKeyOrIdleTicksCommit() {
        // "44" leaves H pending, the first 3 commits H and starts D, and the second 3 cycles D to
        // E; idle ticks then commit E on the 25th tick.
        Messages field = typed("", 6, "4433");
        assertEquals("H", field.getText());
        assertEquals('E', field.getPendingChar());
        for (int i = 0; i < 100 && field.getPendingChar() != '\0'; i++) {
            field.tick();
        }
        assertEquals("HE", field.getText());
        assertEquals('\0', field.getPendingChar());
        // Once committed, the same key starts a new letter.
        field.appendDigit('3');
        assertEquals('D', field.getPendingChar());
        assertEquals("HE", field.getText());
    }

    @Test
    public void zeroDeletesPendingLetterThenText() {
        // The first '0' drops only the pending A; the next three remove B, then A, and then find
        // the text already empty and leave it so.
        Messages field = typed("AB", 6, "2");
        field.appendDigit('0');
        assertEquals('\0', field.getPendingChar());
        assertEquals("AB", field.getText());
        field.appendDigit('0');
        field.appendDigit('0');
        field.appendDigit('0');
        assertEquals("", field.getText());
        assertEquals("", field.getName());
    }

    @Test
    public void fullFieldTakesNoNewLetter() {
        // With a limit of 4, '2' may still start A after "ABC"; '3' commits it, and at length 4 no
        // D is started.
        Messages field = typed("ABC", 4, "23");
        assertEquals("ABCA", field.getText());
        assertEquals('\0', field.getPendingChar());
        // '0' frees a place by removing the last A, so 9 can start W.
        field.appendDigit('0');
        field.appendDigit('9');
        assertEquals('W', field.getPendingChar());
    }

    @Test
    public void clearCommitsAndKeepsText() {
        // "66" leaves N pending; clear commits it, and a second clear finds nothing pending and
        // keeps "ABN".
        Messages field = typed("AB", 6, "66");
        field.clear();
        assertEquals("ABN", field.getText());
        assertEquals('\0', field.getPendingChar());
        field.clear();
        assertEquals("ABN", field.getText());
    }
}
