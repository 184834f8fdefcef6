import ui.widgets.MultiTapField;

/**
 * Collection of small static helpers used across the game.
 */
public final class AppUtils {

    /**
     * Sleeps current thread for the given amount of milliseconds.
     */
    public static void sleep(long millis) {
        // An interrupt ends the sleep early and is swallowed, so the thread's interrupted status
        // is not restored.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Passes an error message for the given throwable to the main canvas.
     */
    public static void reportError(Throwable e) {
        // Builds a user-facing message by error kind, then hands it to a blank canvas and leaves
        // the game.
        String message;
        if (e instanceof OutOfMemoryError) {
            // Collects garbage and pauses before any string is built, so the message allocation
            // below has a chance to succeed after an out-of-memory error.
            gcAndSleep(500L);
            message = "\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044e \u043d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043f\u0430\u043c\u044f\u0442\u0438 \u0434\u043b\u044f \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0440\u0435\u0441\u0443\u0440\u0441\u043e\u0432.\n\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439 \u043e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0430\u043d\u0438\u043c\u0430\u0446\u0438\u044e \u0438 \u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u044c \u0438\u0433\u0440\u0443 \u0441\u043d\u043e\u0432\u0430.";
        } else if (e instanceof NullPointerException || e instanceof IllegalArgumentException || e instanceof ArrayIndexOutOfBoundsException) {
            message = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0440\u0435\u0441\u0443\u0440\u0441\u043e\u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f";
        } else {
            // A throwable with no message appends the text "null", because StringBuffer.append
            // writes null as those four letters.
            message = new StringBuffer().append("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f.\n").append(e.getMessage()).toString();
        }
        MainCanvas canvas = MainCanvas.getInstance();
        canvas.errorText = message;
        // The text is set before the flag and before leaving, so whatever reads pendingError
        // already finds errorText filled in.
        canvas.pendingError = true;
        canvas.leaveGame();
    }

    /**
     * Forces garbage collection and sleeps briefly.
     */
    public static void gcAndSleep(long millis) {
        System.gc();
        sleep(millis);
    }

    /**
     * Writes the low 16 bits of value into a buffer in big-endian order.
     */
    public static void writeShort(byte[] buffer, int offset, int value) {
        // Only the low 16 bits survive. For example, 0x12345 is stored as 0x23 then 0x45.
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
    }

    /**
     * Reads a big-endian short from a buffer, inverse of writeShort.
     */
    public static short readShort(byte[] buffer, int offset) {
        // The result is signed, so bytes 0xFF 0xFF read back as -1 and not 65535.
        return (short) (((buffer[offset] & 255) << 8) | (buffer[offset + 1] & 255));
    }

    /**
     * Returns 0 if value has none of the mask bits set, otherwise the flag value.
     */
    public static int maskValue(int value, int mask, int flag) {
        // Any overlap with the mask counts. For example, value 6 with mask 3 returns flag.
        if ((value & mask) == 0) {
            return 0;
        }
        return flag;
    }

    /**
     * Returns the sign of the integer.
     */
    public static int sign(int value) {
        if (value == 0) {
            return 0;
        }
        // Gives -1 or 1 for non-zero input, for example -7 gives 7 / -7 = -1.
        return Math.abs(value) / value;
    }

    /**
     * Replaces placeholder &1 with the given value; &2 and &3 are removed.
     */
    public static String format(String format, String first) {
        // The &2 and &3 markers are still consumed and replaced with empty strings.
        return fillPlaceholders(format, first, "", "");
    }

    /** Generic placeholder replacer for &1, &2 and &3. */
    public static String fillPlaceholders(String format, String first, String second, String third) {
        StringBuffer out = new StringBuffer();
        int length = format.length();
        for (int i = 0; i < length; i++) {
            char current = format.charAt(i);
            // An '&' in the last position cannot start a marker and is copied as is.
            if (current == '&' && i < length - 1) {
                // Only the digits 1, 2 and 3 are markers. Any other character after '&', such as
                // "&4", leaves the '&' in place, and the next character is copied on the next
                // pass.
                switch (format.charAt(i + 1)) {
                    case '1':
                        out.append(first);
                        // Skips the digit so it is not copied after the substituted value.
                        i++;
                        continue;
                    case '2':
                        out.append(second);
                        i++;
                        continue;
                    case '3':
                        out.append(third);
                        i++;
                        continue;
                }
            }
            out.append(current);
        }
        return out.toString();
    }

    /**
     * Sends SMS message and shows result banner.
     */
    public static boolean sendSms(String to, String message) {
        try {
            // Paused stays set for the whole send, and the finally block clears it on success and
            // on failure alike.
            MainCanvas.paused = true;
            Connection.send(to, message);
            MainCanvas.getInstance().armyScreen.showPanel(InfoPanel.createNotice("\u0421\u041e\u041e\u0411\u0429\u0415\u041d\u0418\u0415", "SMS-\u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e.\n\u0415\u0433\u043e \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435 \u0438 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0430 \u043c\u043e\u0436\u0435\u0442 \u0437\u0430\u043d\u044f\u0442\u044c \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0435 \u0432\u0440\u0435\u043c\u044f, \u0432 \u0437\u0430\u0432\u0438\u0441\u0438\u043c\u043e\u0441\u0442\u0438 \u043e\u0442 \u043a\u0430\u0447\u0435\u0441\u0442\u0432\u0430 \u0443\u0441\u043b\u0443\u0433 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0430 \u0441\u043e\u0442\u043e\u0432\u043e\u0439 \u0441\u0432\u044f\u0437\u0438.", false));
            return true;
        } catch (Exception e) {
            MainCanvas.getInstance().armyScreen.showPanel(InfoPanel.createNotice("\u041e\u0428\u0418\u0411\u041a\u0410", new StringBuffer().append("SMS-\u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043d\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e.\n\u041f\u0440\u0438\u0447\u0438\u043d\u0430: ").append(e.getMessage()).toString(), false));
            return false;
        } finally {
            MainCanvas.paused = false;
        }
    }

    /**
     * Appends two key codes depending on the multi-tap mode, returns updated index.
     */
    public static int writeCodes(int[] target, int index) {
        // Nothing is written unless showModeCodes is set and mode is 1, 2 or 3. In that case exactly
        // two codes are written, so target needs two free slots from index on.
        if (MultiTapField.showModeCodes) {
            switch (MultiTapField.mode) {
                case 1:
                    // Each mode writes the two codes from 71, 72 and 73 that differ from its own.
                    target[index++] = 72;
                    target[index++] = 73;
                    break;
                case 2:
                    target[index++] = 71;
                    target[index++] = 73;
                    break;
                case 3:
                    target[index++] = 71;
                    target[index++] = 72;
                    break;
            }
        }
        return index;
    }
}
