/*
 * Holds one protocol message: a short type plus either text fields or raw bytes. Outgoing messages
 * come from create, createWithString or createLogin, get fields through addString and addInt, and
 * are serialized by toEncodedString or toBytes, which both join the fields with joinParts and map
 * each char to one byte with encodeChar. Incoming messages are built with the public constructor
 * from a type and payload, and parse must run before getPart, getIntPart or getExtra return their
 * data. Parse either splits the payload into text fields through decodeChar or, for a negative
 * type, copies it as raw bytes into extra.
 */
import java.util.Vector;

public final class Packet {

    /**
     * Written as decimal text by toEncodedString and as a big-endian short by toBytes; a negative
     * value makes parse treat the payload as raw bytes.
     */
    public short type;
    /**
     * The public constructor sets -3 and the builder constructor sets -2; nothing in this class
     * reads it afterwards.
     */
    public int state;
    /**
     * Received bytes; only parse reads them, so a packet from the builder constructor has none.
     */
    private byte[] payload;
    /**
     * Filled by parse only for negative types; getExtra hides the null case.
     */
    private byte[] extra;
    /**
     * Holds String elements when built through the add methods and StringBuffer elements after
     * parse; it stays null in a packet from the public constructor until parse runs.
     */
    private Vector parts;

    /**
     * For incoming data: parts stays null here, so getPart would fail until parse has filled it.
     */
    public Packet(short type, byte[] payload) {
        state = -3;
        this.type = type;
        this.payload = payload;
    }

    /**
     * Private so that outgoing packets are made only through the static create methods, which all
     * start with an empty field list.
     */
    private Packet(short type) {
        state = -2;
        this.type = type;
        parts = new Vector();
    }

    /**
     * A null value is skipped entirely rather than stored as an empty field, so every later field
     * moves up one index.
     */
    public final void addString(String value) {
        if (value != null) {
            parts.addElement(value);
        }
    }

    /**
     * Stored as decimal text, for example -12 becomes "-12", so getIntPart can read it back.
     */
    public final void addInt(int value) {
        parts.addElement(Integer.toString(value));
    }

    public static Packet create(short type) {
        return new Packet(type);
    }

    public static Packet createWithString(short type, String value) {
        Packet packet = new Packet(type);
        packet.addString(value);
        return packet;
    }

    /**
     * Seven fields in fixed order; if password, token or the platform property is null
     * (getProperty returns null for an undefined key), addString drops it and the later fields
     * shift forward.
     */
    public static Packet createLogin(short type, String password, String token) {
        Packet packet = new Packet(type);
        packet.addString(AppInfo.productId);
        packet.addString(AppInfo.buildId);
        packet.addString("7");
        packet.addString("1");
        packet.addString(password);
        packet.addString(token);
        packet.addString(System.getProperty("microedition.platform"));
        return packet;
    }

    /**
     * Produces "type*field1*field2..." with every space turned into %20; for example type 5 with
     * fields "a b" and "7" gives "5*a%20b*7" before byte mapping.
     */
    public final String toEncodedString() {
        StringBuffer text = joinParts();
        StringBuffer raw = new StringBuffer();
        raw.append(type);
        raw.append('*');
        int length1 = text.length();
        for (int i = 0; i < length1; i++) {
            char val;
            if ((val = text.charAt(i)) == ' ') {
                raw.append("%20");
            } else {
                raw.append(val);
            }
        }

        // Each char becomes one byte through encodeChar, and new String then decodes those bytes
        // with the platform default charset.
        byte[] data = new byte[raw.length()];
        for (int i = 0; i < data.length; i++) {
            data[i] = encodeChar(raw.charAt(i));
        }
        return new String(data);
    }

    /**
     * Layout is a 4-byte header (type, then field text length, both big-endian shorts) followed by
     * one encoded byte per char; for example type 300 with the single field "ab" gives 01 2C 00 02
     * 61 62.
     */
    public final byte[] toBytes() {
        StringBuffer text = joinParts();
        int length1 = text.length();
        byte[] data = new byte[length1 + 4];
        AppUtils.writeShort(data, 0, type);
        // The char count equals the body byte count because encodeChar yields exactly one byte per
        // char.
        AppUtils.writeShort(data, 2, length1);
        for (int i = 0; i < length1; i++) {
            data[i + 4] = encodeChar(text.charAt(i));
        }
        return data;
    }

    /**
     * An index at or past the end yields an empty string instead of an exception; text is returned
     * upper-cased, and after parse index 0 is the type itself.
     */
    public final String getPart(int index) {
        if (index >= parts.size()) {
            return "";
        }
        return parts.elementAt(index).toString().toUpperCase();
    }

    /**
     * A missing or non-numeric field reads as 0, so callers cannot tell a literal 0 from bad
     * input.
     */
    public final int getIntPart(int index) {
        try {
            return Integer.parseInt(getPart(index));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the stored array itself, not a copy, so writes by the caller change this packet's
     * data.
     */
    public final byte[] getExtra() {
        if (extra == null) {
            return new byte[0];
        }
        return extra;
    }

    /**
     * Fields are separated by '*', so any '*' inside a field becomes 'x' and any '~' becomes '-',
     * keeping parse from reading them as a separator or terminator; a null list gives an empty
     * buffer.
     */
    private StringBuffer joinParts() {
        StringBuffer result = new StringBuffer();
        for (int i = 0; parts != null && i < parts.size(); i++) {
            if (i > 0) {
                result.append('*');
            }
            String value = ((String) parts.elementAt(i)).replace('*', 'x');
            result.append(value.replace('~', '-'));
        }
        return result;
    }

    public final void parse() {
        char val;
        // Negative types carry binary data that is copied whole and never split into fields.
        if (type < 0) {
            extra = new byte[payload.length];
            System.arraycopy(payload, 0, extra, 0, payload.length);
            return;
        }
        parts = new Vector();
        // Element 0 is the type as text, so payload fields start at index 1.
        parts.addElement(String.valueOf(type));
        StringBuffer partB = new StringBuffer();
        for (int i = 0; i < payload.length; i++) {
            // A byte of -1 decodes to char 65535 and ends parsing just like '~'; bytes after
            // either are ignored.
            if ((val = decodeChar(payload[i])) == 65535) {
                break;
            } else if (val == '~') {
                break;
            } else if (val == '*') {
                parts.addElement(partB);
                partB = new StringBuffer();
            } else {
                partB.append(val);
            }
        }

        // The last field is always added even when empty, so payload "A*" gives parts [type, "A",
        // ""] and an empty payload gives [type, ""].
        parts.addElement(partB);
    }

    // Maps Cyrillic characters to the single-byte encoding used in packets.
    private static byte encodeChar(char c) {
        // Carriage return is sent as a space; the listed Cyrillic letters get fixed negative byte
        // values, and any other char keeps only its low 8 bits through the cast, so 'A' becomes
        // 65.
        switch (c) {
            case '\r':
                return 32;
            case '\u0401':
                return (byte) -86; //Ё
            case '\u0410':
                return (byte) -92; //А
            case '\u0411':
                return (byte) -91; //Б
            case '\u0412':
                return (byte) -90; //В
            case '\u0413':
                return (byte) -89; //Г
            case '\u0414':
                return (byte) -88; //Д
            case '\u0415':
                return (byte) -87; //Е
            case '\u0416':
                return (byte) -85; //Ж
            case '\u0417':
                return (byte) -84; //З
            case '\u0418':
                return (byte) -83; //И
            case '\u0419':
                return (byte) -82; //Й
            case '\u041a':
                return (byte) -81; //К
            case '\u041b':
                return (byte) -80; //Л
            case '\u041c':
                return (byte) -79; //М
            case '\u041d':
                return (byte) -78; //Н
            case '\u041e':
                return (byte) -77; //О
            case '\u041f':
                return (byte) -76; //П
            case '\u0420':
                return (byte) -75; //Р
            case '\u0421':
                return (byte) -74; //С
            case '\u0422':
                return (byte) -73; //Т
            case '\u0423':
                return (byte) -72; //У
            case '\u0424':
                return (byte) -71; //Ф
            case '\u0425':
                return (byte) -70; //Х
            case '\u0426':
                return (byte) -69; //Ц
            case '\u0427':
                return (byte) -68; //Ч
            case '\u0428':
                return (byte) -67; //Ш
            case '\u0429':
                return (byte) -66; //Щ
            case '\u042a':
                return (byte) -65; //Ъ
            case '\u042b':
                return (byte) -64; //Ы
            case '\u042c':
                return (byte) -63; //Ь
            case '\u042d':
                return (byte) -62; //Э
            case '\u042e':
                return (byte) -61; //Ю
            case '\u042f':
                return (byte) -60; //Я
            case '\u0430':
                return (byte) -125; //а
            case '\u0431':
                return (byte) -124; //б
            case '\u0432':
                return (byte) -123; //в
            case '\u0433':
                return (byte) -122; //г
            case '\u0434':
                return (byte) -121; //д
            case '\u0435':
                return (byte) -120; //е
            case '\u0436':
                return (byte) -118; //ж
            case '\u0437':
                return (byte) -117; //з
            case '\u0438':
                return (byte) -116; //и
            case '\u0439':
                return (byte) -115; //й
            case '\u043a':
                return (byte) -114; //к
            case '\u043b':
                return (byte) -113; //л
            case '\u043c':
                return (byte) -112; //м
            case '\u043d':
                return (byte) -111; //н
            case '\u043e':
                return (byte) -110; //о
            case '\u043f':
                return (byte) -109; //п
            case '\u0440':
                return (byte) -108; //р
            case '\u0441':
                return (byte) -107; //с
            case '\u0442':
                return (byte) -106; //т
            case '\u0443':
                return (byte) -105; //у
            case '\u0444':
                return (byte) -104; //ф
            case '\u0445':
                return (byte) -103; //х
            case '\u0446':
                return (byte) -102; //ц
            case '\u0447':
                return (byte) -101; //ч
            case '\u0448':
                return (byte) -100; //ш
            case '\u0449':
                return (byte) -99; //щ
            case '\u044a':
                return (byte) -98; //ъ
            case '\u044b':
                return (byte) -97; //ы
            case '\u044c':
                return (byte) -96; //ь
            case '\u044d':
                return (byte) -95; //э
            case '\u044e':
                return (byte) -94; //ю
            case '\u044f':
                return (byte) -93; //я
            case '\u0451':
                return (byte) -119; //ё
            default:
                return (byte) c;
        }
    }

    /**
     * Inverse of encodeChar for the listed bytes; byte 13 also reads as a space, and unlisted
     * bytes fall through to a plain cast, which sign-extends negatives.
     */
    private static char decodeChar(byte b) {
        switch (b) {
            case 13:
                return 32;
            case -86:
                return '\u0401'; //Ё
            case -92:
                return '\u0410'; //А
            case -91:
                return '\u0411'; //Б
            case -90:
                return '\u0412'; //В
            case -89:
                return '\u0413'; //Г
            case -88:
                return '\u0414'; //Д
            case -87:
                return '\u0415'; //Е
            case -85:
                return '\u0416'; //Ж
            case -84:
                return '\u0417'; //З
            case -83:
                return '\u0418'; //И
            case -82:
                return '\u0419'; //Й
            case -81:
                return '\u041a'; //К
            case -80:
                return '\u041b'; //Л
            case -79:
                return '\u041c'; //М
            case -78:
                return '\u041d'; //Н
            case -77:
                return '\u041e'; //О
            case -76:
                return '\u041f'; //П
            case -75:
                return '\u0420'; //Р
            case -74:
                return '\u0421'; //С
            case -73:
                return '\u0422'; //Т
            case -72:
                return '\u0423'; //У
            case -71:
                return '\u0424'; //Ф
            case -70:
                return '\u0425'; //Х
            case -69:
                return '\u0426'; //Ц
            case -68:
                return '\u0427'; //Ч
            case -67:
                return '\u0428'; //Ш
            case -66:
                return '\u0429'; //Щ
            case -65:
                return '\u042a'; //Ъ
            case -64:
                return '\u042b'; //Ы
            case -63:
                return '\u042c'; //Ь
            case -62:
                return '\u042d'; //Э
            case -61:
                return '\u042e'; //Ю
            case -60:
                return '\u042f'; //Я
            case -125:
                return '\u0430'; //а
            case -124:
                return '\u0431'; //б
            case -123:
                return '\u0432'; //в
            case -122:
                return '\u0433'; //г
            case -121:
                return '\u0434'; //д
            case -120:
                return '\u0435'; //е
            case -119:
                return '\u0451'; //ё
            case -118:
                return '\u0436'; //ж
            case -117:
                return '\u0437'; //з
            case -116:
                return '\u0438'; //и
            case -115:
                return '\u0439'; //й
            case -114:
                return '\u043a'; //к
            case -113:
                return '\u043b'; //л
            case -112:
                return '\u043c'; //м
            case -111:
                return '\u043d'; //н
            case -110:
                return '\u043e'; //о
            case -109:
                return '\u043f'; //п
            case -108:
                return '\u0440'; //р
            case -107:
                return '\u0441'; //с
            case -106:
                return '\u0442'; //т
            case -105:
                return '\u0443'; //у
            case -104:
                return '\u0444'; //ф
            case -103:
                return '\u0445'; //х
            case -102:
                return '\u0446'; //ц
            case -101:
                return '\u0447'; //ч
            case -100:
                return '\u0448'; //ш
            case -99:
                return '\u0449'; //щ
            case -98:
                return '\u044a'; //ъ
            case -97:
                return '\u044b'; //ы
            case -96:
                return '\u044c'; //ь
            case -95:
                return '\u044d'; //э
            case -94:
                return '\u044e'; //ю
            case -93:
                return '\u044f'; //я
        }
        return (char) b;
    }

}
