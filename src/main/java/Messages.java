/**
 * The player name field of the options screen, typed on the phone keypad (multi-tap). Pressing
 * the same digit again cycles the pending letter of that key; another key, or COMMIT_TICKS ticks
 * without a key, commits it. Key '0' removes the pending letter, or else the last character.
 */
public class Messages {
    /**
     * Indexed by digit: each key's letters in cycle order, then the digit itself. Key 0 has none
     * because it deletes, and key 1 gives only "1".
     */
    private static final String[] keyLetters = {
        "", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
    };
    private static final int COMMIT_TICKS = 25;

    private final int maxLength;
    private final StringBuffer text;
    private int pendingKey = -1;
    private int pendingIndex;
    private int idleTicks;

    public Messages(int maxLength, String text) {
        this.maxLength = maxLength;
        this.text = new StringBuffer(text);
    }

    /** @return the committed text, without the pending letter. */
    public String getText() {
        return text.toString();
    }

    /** @return the name to show on the scoreboard; "" when none was typed. */
    public String getName() {
        return getText();
    }

    /** @return the letter still being chosen, or '\0' when there is none. */
    public char getPendingChar() {
        if (pendingKey == -1) {
            return '\0';
        }
        return keyLetters[pendingKey].charAt(pendingIndex);
    }

    /** @param keyCode a digit key code, 48..57. */
    public void appendDigit(int keyCode) {
        // Key code 48 is '0', so key runs 0..9.
        int key = keyCode - 48;
        // Any key press restarts the idle count, so a letter commits only COMMIT_TICKS ticks after
        // the last press.
        idleTicks = 0;
        if (key == 0) {
            if (pendingKey != -1) {
                pendingKey = -1;
            } else if (text.length() > 0) {
                text.setLength(text.length() - 1);
            }
            return;
        }
        if (key == pendingKey) {
            // Wraps after the digit: "PQRS7" has 5 entries, so the sixth press of 7 shows 'P'
            // again.
            pendingIndex = (pendingIndex + 1) % keyLetters[key].length();
            return;
        }
        // Commits before the length check, so the letter of another key is kept even when it fills
        // the field.
        commit();
        // A full field takes no new letter.
        if (text.length() < maxLength) {
            pendingKey = key;
            pendingIndex = 0;
        }
    }

    /** Ends the pending entry by committing its letter; the text itself is kept. */
    public void clear() {
        commit();
    }

    /** Called once a frame; commits the pending letter after COMMIT_TICKS idle frames. */
    public void tick() {
        // Idle ticks are counted only while a letter is pending.
        if (pendingKey != -1 && ++idleTicks >= COMMIT_TICKS) {
            commit();
        }
    }

    private void commit() {
        if (pendingKey != -1) {
            text.append(getPendingChar());
            pendingKey = -1;
        }
    }
}
