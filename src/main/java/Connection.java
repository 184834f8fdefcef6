import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Static transport to the game server: a socket stream, or HTTP requests when the socket cannot be
 * opened; also sends SMS and gives the price line of the purchase dialogs. The server's addresses
 * come from the application properties Server-Socket and Server-Url (JAD or manifest).
 */
public final class Connection {

    /**
     * Upper-case hex digits for the %XX escapes built in request.
     */
    private static final String HEX = "0123456789ABCDEF";

    private static MIDlet midlet;
    private static String socketUrl;
    private static String baseUrl;
    private static SocketConnection socket;
    private static InputStream input;
    private static OutputStream output;

    /**
     * Keeps the MIDlet and reads the server's addresses from its application properties.
     */
    public static void init(MIDlet owner) {
        midlet = owner;
        socketUrl = owner.getAppProperty("Server-Socket");
        baseUrl = owner.getAppProperty("Server-Url");
    }

    /**
     * Opens the socket and its two streams. Throws IOException when Server-Socket is not set or the
     * socket cannot be opened, so the caller falls back to HTTP.
     */
    public static void open() throws IOException {
        // An unset or empty property throws before any connection is tried, so the caller takes
        // the HTTP path.
        if (socketUrl == null || socketUrl.length() == 0) {
            throw new IOException("Server-Socket is not set");
        }
        socket = (SocketConnection) Connector.open(socketUrl);
        // Only the input is wrapped in FullStream; writes go straight to the socket's own stream.
        input = new FullStream(socket.openInputStream());
        output = socket.openOutputStream();
    }

    public static InputStream getInputStream() {
        return input;
    }

    public static OutputStream getOutputStream() {
        return output;
    }

    /**
     * Closes the streams and the socket; a reader blocked on the input stream gets an exception.
     */
    public static void close() throws IOException {
        try {
            // Each close is skipped when its field is null, so a second close() in a row does
            // nothing.
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (socket != null) {
                socket.close();
            }
        } finally {
            // Cleared even when a close throws, so the getters return null and a later open starts
            // from nothing.
            input = null;
            output = null;
            socket = null;
        }
    }

    /**
     * HTTP GET of Server-Url + query. Characters from 0x80 up are sent as %XX of their low byte.
     * Returns the body, or null on any failure or a status other than 200.
     */
    public static byte[] request(String query) {
        HttpConnection http = null;
        InputStream in = null;
        try {
            // Nothing is inserted between Server-Url and the query. A missing Server-Url makes
            // this throw, and the catch turns that into null.
            StringBuffer url = new StringBuffer(baseUrl);
            for (int i = 0; i < query.length(); i++) {
                char c = query.charAt(i);
                // Only the low 8 bits are escaped. 'é' (0xE9) becomes %E9, and 0x0410 becomes %10.
                // Characters below 0x80, spaces included, go out as they are.
                if (c >= 0x80) {
                    url.append('%').append(HEX.charAt((c >> 4) & 15)).append(HEX.charAt(c & 15));
                } else {
                    url.append(c);
                }
            }
            http = (HttpConnection) Connector.open(url.toString());
            http.setRequestMethod(HttpConnection.GET);
            if (http.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = http.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Reads to the end of the stream in 512-byte chunks; no length header is used.
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer, 0, buffer.length)) != -1) {
                body.write(buffer, 0, n);
            }
            return body.toByteArray();
        } catch (Throwable e) {
            // Catching Throwable also covers runtime errors such as a malformed URL, so callers
            // only ever see null.
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (http != null) {
                    http.close();
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Hands the SMS to the device; throws when the device cannot handle an sms: request.
     */
    public static void send(String to, String text) throws ConnectionNotFoundException {
        // to and text go into the sms: URI as given, without escaping.
        midlet.platformRequest("sms:" + to + "?body=" + text);
    }

    /**
     * The price line of a purchase by SMS to the given number: the application property
     * SMS-Price-[number], or a generic line when it is not set.
     */
    public static String getPriceText(String number) {
        // Example: number 1234 reads the property SMS-Price-1234.
        String price = midlet.getAppProperty("SMS-Price-" + number);
        if (price == null || price.length() == 0) {
            return "Стоимость SMS зависит от тарифа оператора.";
        }
        return "Стоимость SMS: " + price;
    }

    /**
     * The socket's input stream; read(b, off, len) returns only once len bytes are in, and -1 if
     * the stream ends first, so a packet header is always read whole.
     */
    private static final class FullStream extends InputStream {

        private final InputStream in;

        FullStream(InputStream in) {
            this.in = in;
        }

        public int read() throws IOException {
            return in.read();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            int done = 0;
            // Loops because one read may return fewer bytes than asked. If the stream ends
            // partway, the bytes already read are dropped and -1 is returned. A len of 0 returns
            // 0.
            while (done < len) {
                int n = in.read(b, off + done, len - done);
                if (n == -1) {
                    return -1;
                }
                done += n;
            }
            return done;
        }

        public void close() throws IOException {
            in.close();
        }
    }
}
