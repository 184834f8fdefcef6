/*
 * Keeps one client link to a server, either as a persistent stream or, when opening the stream
 * throws IOException, as polling that uses a session id obtained from a "?s" request. connect
 * picks the mode and starts run on its own thread. That thread reads framed packets from the
 * stream, or polls every five seconds, and adds received packets to a shared vector that callers
 * drain through pollEntry and removeEntry. Outgoing packets pass from send to a Sender thread that
 * delivers them in order. The static idle flag tells the reader whether reconnect asked for the
 * disconnect, and running lets reconnect wait for the reader to stop before connecting again.
 */
import java.io.IOException;
import java.util.Vector;

public final class PollingConnection implements Runnable{

    /**
     * Set true when run starts and false when its loop ends; reconnect spins on it.
     */
    public static boolean running = false;
    private static PollingConnection instance;
    /**
     * Set false after every connect attempt, including one that throws, and set true by reconnect;
     * while true, a read failure ends the reader loop without calling disconnect.
     */
    public static boolean idle = true;
    /**
     * Guarded by locking the vector itself, not this object, so the reader thread can add packets
     * while send, disconnect or reconnect hold this object's monitor.
     */
    private final Vector queue;
    private Sender sender;
    private boolean connected;
    private boolean active;
    public boolean useStream = false;
    /**
     * Raw reply to the "?s" request, used only in polling mode.
     */
    private byte[] sessionBytes;
    private String sessionId;
    private String pollUrl;

    private PollingConnection(){
        this.queue = new Vector();
        this.connected = false;
        this.active = false;
    }

    public final boolean isReady(){
        // Stream mode needs the connected flag; polling mode needs a session id, which disconnect
        // clears.
        return((this.useStream && this.connected) || (!this.useStream && this.sessionId != null));
    }

    /**
     * Returns the first packet in state -3 and parses it, but leaves it queued; the caller must
     * call removeEntry or the same packet comes back on the next call. A packet whose parse throws
     * is removed, and null is returned.
     */
    public final Packet pollEntry(){
        Packet packet = null;
        try{
            synchronized(this.queue){
                for(int i = 0; i < this.queue.size(); ++i){
                    packet = (Packet)this.queue.elementAt(i);
                    if(packet != null && packet.state == -3){
                        packet.parse();
                        return packet;
                    }
                }

                return null;
            }
        } catch(Exception ex){
            // A packet that cannot be parsed is dropped, so the ones behind it still come through.
            this.removeEntry(packet);
            return null;
        }
    }

    public final void clearQueue(){
        synchronized(this.queue){
            this.queue.removeAllElements();
        }
    }

    public final void removeEntry(Packet packet){
        synchronized(this.queue){
            this.queue.removeElement(packet);
        }
    }

    private void addEntry(Packet packet){
        synchronized(this.queue){
            this.queue.addElement(packet);
        }
    }

    /**
     * When not ready, dialog 7 is shown and the packet is dropped; it is also dropped without
     * notice if run has not yet created the sender.
     */
    public final synchronized void send(Packet packet){
        if(!this.isReady()){
            MainCanvas.getInstance().armyScreen.showDialogType(7);
        } else{
            if(this.sender != null && packet != null){
                this.sender.enqueue(packet);
            }

        }
    }

    /**
     * Tries the stream first and falls back to polling; a null session reply throws a
     * RuntimeException that propagates after the finally block resets the flags.
     */
    public final void connect() {
        MainCanvas.connecting = true;

        try {
            try {
                Connection.open();
                this.useStream = true;
                this.connected = true;
            } catch (IOException ex) {
                this.sessionBytes = Connection.request("?s");
                if (this.sessionBytes == null) {
                    throw new RuntimeException("Не удалось установить соединение с сервером. Проверьте настройки телефона для подключения к интернету.\nУбедитесь, что подключена и настроена услуга Internet-GPRS. Для подключения услуги и получения настроек обратитесь к своему оператору сотовой связи.Для абонентов МТС: отправьте сообщение \"Internet\" на номер 1234. Сообщение бесплатно.\nДля абонентов Мегафон: получите информацию по телефону 5077777\n");
                }

                this.sessionId = new String(this.sessionBytes);
                this.pollUrl = "?r&sid=" + this.sessionId;
                this.useStream = false;
            }

            // Removes packets left from a previous session before the new reader starts.
            this.clearQueue();
            Thread thread = new Thread(this);
            // Must be set before start, or the reader loop would exit at once.
            this.active = true;
            thread.start();
        } finally {
            MainCanvas.connecting = false;
            idle = false;
        }

    }

    public final void run(){
        // Created on the reader thread, so sender stays null until run begins, and each connect
        // replaces the previous sender.
        this.sender = new Sender();
        running = true;

        while(this.active) {
            if(!this.useStream){
                // Polling mode leaves this loop only after disconnect clears active, checked after
                // each sleep and poll.
                AppUtils.gcAndSleep(5000L);
                this.parseIncoming();
                continue;
            }

            try{
                byte[] header = new byte[4];
                int read = Connection.getInputStream().read(header, 0, 4);

                if(read == -1) {
                    // As in the catch below: during reconnect, which holds this object's monitor,
                    // disconnect() would wait for it forever.
                    if(!idle) this.disconnect();
                    break;
                }

                // Header layout: packet type in bytes 0-1, body length in bytes 2-3.
                short packetType = AppUtils.readShort(header, 0);
                short length = AppUtils.readShort(header, 2);
                boolean terminated = false;
                // A negative length makes this allocation throw, which ends the loop through the
                // catch.
                byte[] body = new byte[length];

                for(int i = 0; i < length; ++i) {
                    int value;
                    if((value = Connection.getInputStream().read()) != -1 && !terminated) {// При невозможности прочитать ставим флаг отключения
                        body[i] = (byte)value;
                        // After a 126 byte in a packet of positive type, any further byte within
                        // the declared length takes the else branch and disconnects; a 126 in the
                        // last position is accepted.
                        if(value == 126 && packetType > 0) {
                            terminated = true;
                        }
                    } else {
                        if(!idle) this.disconnect();
                        break;
                    }
                }

                Packet packet = new Packet(packetType, body);
                // Packets whose type field is 0 are not queued.
                if(packet.type != 0){
                    this.addEntry(packet);
                }
            } catch(Throwable ex){
                if(!idle){   // если отключение вызвали не мы, закрываем соединение
                    this.disconnect();
                }
                break;
            }
        }

        running = false;
    }

    // ответ сервера: последовательность пакетов вида <тип>*<данные>~
    public final void parseIncoming(){
        byte[] data;
        if((data = Connection.request(this.pollUrl)) != null && data.length != 0){
            byte current;
            short packetType = 0;
            int start = 0;
            boolean expectType = true;

            for(int i = 0; i < data.length; ++i){
                if((current = data[i]) == '*' && expectType){
                    try{
                        packetType = Short.parseShort(new String(data, start, i - start));
                    } catch(NumberFormatException ex){
                        // Type text that is not a number becomes 0, and such packets are not
                        // queued.
                        packetType = 0;
                    }

                    expectType = false;
                    start = i + 1;
                }

                if(current == 126){
                    byte[] body;
                    System.arraycopy(data, start, body = new byte[i - start], 0, i - start);
                    Packet packet = new Packet(packetType, body);
                    // Only packets with a positive type field are queued.
                    if(packet.type > 0){
                        this.addEntry(packet);
                    }

                    start = i + 1;
                    expectType = true;
                }
            }

        }
    }

    public final synchronized void disconnect() {
        // The reader loop sees this at its next check.
        this.active = false;
        this.connected = false;

        try {
            if (this.sender != null) {
                this.sender.shutdown();
            }

            if (this.useStream) {
                Connection.close();
            } else {
                // Clearing the session makes isReady false in polling mode, so send refuses
                // packets.
                this.sessionId = null;
            }
        } catch (Exception ignored) {
        }

    }

    public final synchronized boolean reconnect() {
        try {
            // Holding this monitor, reconnect would deadlock if the ending reader called the
            // synchronized disconnect, so idle stops it from doing so.
            idle = true; // устанавливаем флаг, что прерывание было по нашему желанию
            this.disconnect();

            // If no reader thread was started, running is already false and this loop is skipped.
            while(running) {  // после вызова disconnect() переменная running должна вскоре принять значение false
                AppUtils.sleep(200L);
            }

            this.connect();
            return true;
        } catch (Exception ex) {
            // A failed connect is reported and turned into a false result, not thrown.
            AppUtils.reportError(ex);
            return false;
        }
    }

    /**
     * Lazily created single instance; the lock on the class keeps two threads from each creating
     * one.
     */
    public static synchronized PollingConnection getInstance(){
        if(instance == null){
            instance = new PollingConnection();
        }

        return instance;
    }

    static String getSessionId(PollingConnection connection){
        return connection.sessionId;
    }

    /**
     * Writer thread started by its own constructor; it lives until shutdown or a write failure.
     */
    private class Sender extends Thread {

        private final Vector pending;
        private final PollingConnection owner;
        /**
         * Cleared only by shutdown, which ends the outer loop.
         */
        private boolean alive;

        Sender(){
            this.owner = PollingConnection.this;
            this.pending = new Vector();
            this.alive = true;
            this.start();
        }

        public final synchronized void enqueue(Packet packet){
            this.pending.addElement(packet);
            // Wakes run if it is waiting for work.
            this.notify();
        }

        /**
         * The whole loop holds this object's monitor. wait() releases it so that enqueue and
         * shutdown can get in. A failure leaves the monitor before disconnect(), which takes the
         * connection's and then calls shutdown().
         */
        public final void run() {
            try {
                synchronized(this) {
                    while(true) {
                        while(this.alive) {
                            while(this.pending.size() > 0) {
                                Packet packet;
                                // Only packets in state -2 are sent and then marked 0; every head
                                // packet is removed whether it was sent or not.
                                if((packet = (Packet)this.pending.elementAt(0)).state == -2) {
                                    if(PollingConnection.this.useStream) {
                                        Connection.getOutputStream().write(packet.toBytes());
                                        Connection.getOutputStream().flush();
                                    } else {
                                        // In polling mode each packet becomes its own request
                                        // carrying the session id and the encoded packet.
                                        Connection.request("?sid=" + PollingConnection.getSessionId(this.owner) + "&c=" + packet.toEncodedString());
                                    }

                                    packet.state = 0;
                                }

                                this.pending.removeElementAt(0);
                            }

                            // Sleeps until enqueue or shutdown notifies; after shutdown alive is
                            // false and the loop returns.
                            this.wait();
                        }

                        return;
                    }
                }
            } catch (Exception ex) {
                this.owner.disconnect();
                return;
            }
        }

        public final synchronized void shutdown() {
            this.alive = false;
            // Unsent packets are discarded.
            this.pending.removeAllElements();
            this.notify();
        }
    }
}
