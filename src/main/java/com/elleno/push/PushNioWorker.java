/*
 * Runs one end of a non-blocking socket link in one of three roles, chosen by linker: a listening
 * server (linker null), an outgoing client (linker gives the host), or a peer for one accepted
 * connection (linker is its SelectionKey). start() opens a selector and runs run() on a dispatcher
 * thread, and run() binds or connects and then loops in select() or polling(). handle() reads each
 * ready channel and splits its bytes into flag-ended segments, and dispatch() acts on each flag
 * against that channel's PushAttaches. Peers own no selector or thread: they are read on their
 * server's thread, share its authorizer and receiver, and are registered in PushManager under
 * their own key.
 */
package com.elleno.push;

import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;

public class PushNioWorker implements PushService, Runnable {

    public final static Logger log = new Logger(PushNioWorker.class);

    /**
     * Name under which this worker is registered in PushManager; for peers start() replaces it
     * with "anonymous" plus the remote address, and a FLAG_USER message may change it later.
     */
    protected String key;
    /**
     * Role selector: null makes a server, a SelectionKey makes a peer, and any other object's
     * toString() is used as the host to connect to.
     */
    protected Object linker;
    /**
     * Listening port for a server, remote port for a client, and 0 for peers.
     */
    protected int port;
    protected PushReceiver receiver;
    protected PushAuthorizer authorizer;
    /**
     * True from start() until close(); the select and polling loops stop as soon as it is false.
     */
    protected boolean loaded;
    /**
     * Gate for send(): set once bound, once finishConnect succeeds for a client, or at start() for
     * a peer.
     */
    protected boolean ready;
    /**
     * When set, run() uses the non-blocking polling loop instead of a blocking select.
     */
    protected PushPolling polling;
    /**
     * Text mode: input lines may end in whitespace, "^n" stands for flag byte n, and outgoing
     * messages end in a newline.
     */
    protected boolean telnet;
    /**
     * While true, dispatch routes every segment to the raw chunk case until a "CHUNK" terminator
     * arrives.
     */
    protected boolean chunk;

    protected Selector selector;
    /**
     * 1024-byte buffer allocated in start(); a server uses it to read all its peers' channels, and
     * send() stages outgoing bytes in it; close() drops it.
     */
    protected ByteBuffer buffer;
    protected SelectionKey selection; // bind to server or client

    protected String parentKey; // parent key of client
    protected SocketChannel client;
    protected ServerSocketChannel server;

    /**
     * Set only for server and client workers; run() clears it on exit and close() interrupts it to
     * end a blocked wait.
     */
    protected Thread thread;

    public PushNioWorker(){
        // nothing
    }

    public PushNioWorker(String key, Object linker, int port) {
        this.key = key;
        this.linker = linker;
        this.port = port;
    }

    public String getParentKey() {
        return parentKey;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getLinker() {
        return linker;
    }

    public void setLinker(Object linker) {
        this.linker = linker;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public PushReceiver getReceiver() {
        return receiver;
    }

    public void setReceiver(PushReceiver receiver) {
        this.receiver = receiver;
    }

    public PushAuthorizer getAuthorizer() {
        return authorizer;
    }

    public void setAuthorizer(PushAuthorizer authorizer) {
        this.authorizer = authorizer;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isReady() {
        return ready;
    }

    public PushPolling getPolling() {
        return polling;
    }

    public void setPolling(PushPolling polling) {
        this.polling = polling;
    }

    public boolean isTelnet() {
        return telnet;
    }

    public void setTelnet(boolean telnet) {
        this.telnet = telnet;
    }

    public boolean isChunk() {
        return chunk;
    }

    public void setChunk(boolean chunk) {
        this.chunk = chunk;
    }

    public Selector getSelector() {
        return selector;
    }

    public SelectionKey getSelection() {
        return selection;
    }

    public SocketChannel getClient() {
        return client;
    }

    public ServerSocketChannel getServer() {
        return server;
    }

    public Thread getThread() {
        return thread;
    }

    /**
     * For a server this is the PushAttaches made in bind(); for a peer it is the one the server
     * attached on accept.
     */
    public PushAttaches getAttaches(){
        return this.selection != null
                ? (PushAttaches) this.selection.attachment()
                : null;
    }

    /**
     * Needs the selector opened by start(); registers for accept events and publishes this worker
     * under key so peers can later be found by that key.
     */
    private void bind() throws Exception {
        ServerSocketChannel socket = ServerSocketChannel.open();
        socket.configureBlocking(false);
        socket.socket().bind(new InetSocketAddress(port));
        // attach to selection
        this.selection = socket.register(selector, SelectionKey.OP_ACCEPT, new PushAttaches(key, this));
        this.server = socket;
        PushManager.add(key, this);
    }

    /**
     * The connect is non-blocking, so it finishes later in handle() via finishConnect; until then
     * ready stays false and send() refuses.
     */
    private void connect() throws Exception {
        SocketChannel socket = SocketChannel.open();
        socket.configureBlocking(false);
        socket.connect(new InetSocketAddress(linker.toString(), port));
        // attach to selection
        this.selection = socket.register(selector,
                SelectionKey.OP_CONNECT | SelectionKey.OP_READ, new PushAttaches(key, this));
        this.client = socket;
        PushManager.add(key, this);
    }

    /**
     * Blocks until keys are ready; it returns only when handle() reports the worker closed, and
     * any exception goes to run().
     */
    private void select() throws Exception {
        int count = 0;
        while (this.loaded) {
            count = this.selector.select();
            if (count <= 0) continue;
            if (handle()) return;
        }
    }

    /**
     * Each round does a non-blocking selectNow, then lets polling.polling() do work; a true result
     * loops at once, otherwise the thread waits on the polling object for its timeout or until
     * notified. An interrupt from close() makes the wait throw and ends the loop.
     */
    private void polling() throws Exception {
        int count = 0;
        while (this.loaded) {
            count = this.selector.selectNow();
            if (count > 0 && handle()) return;
            if (!this.loaded) return;
            if (this.polling.polling()) continue;
            if (!this.loaded) return;
            try {
                synchronized (polling) {
                    polling.wait(polling.getTimeout());
                }
            } catch (Exception e) {
                log.d("polling is interrupted");
                return;
            }
        }
    }

    /**
     * Processes every selected key and returns true as soon as a key's handling closed this
     * worker, so the caller stops looping; the set is cleared afterwards so the same keys are not
     * handled again after the next select.
     */
    public boolean handle() throws Exception {
        Set<SelectionKey> selects = this.selector.selectedKeys();
        for (SelectionKey select: selects) {
            if (select.isValid()) {
                handle(select);
            }
            if (!this.loaded) {
                return true;
            }
        }
        selects.clear();
        return false;
    }

    /**
     * Runs on the selecting worker's thread. For a key belonging to an accepted connection the
     * attachment's service is the peer worker, while this is the server whose buffer, authorizer
     * and receiver are used.
     */
    protected void handle(SelectionKey selection)
            throws Exception {
        if (selection.isReadable()) {
            PushAttaches attaches = (PushAttaches) selection.attachment();
            SocketChannel client = (SocketChannel) selection.channel();
            int count = 0;
            try {
                // Clearing first makes the new bytes start at index 0; one read takes at most 1024
                // bytes, so longer messages arrive in several reads and are joined in attaches.
                this.buffer.clear();
                count = client.read(this.buffer);
            }catch (Exception e) {
                log.d(attaches.getKey() + " is lost");
                // A read failure is treated the same as end of stream, closing the peer below.
                count = -1;
            }
            if (count > 0) {
                byte[] data = this.buffer.array();
                if (this.telnet) {
                    // check [enter]
                    if (count > 1) {
                        // Example: "abc^2\r\n" has count 7; trimming bytes of value 32 or less
                        // leaves "abc^2", count 5.
                        while (count > 0 && data[count - 1] <= 32) {
                            count--; // ignore [enter][space]
                        }
                    }
                    if (count > 0) {
                        if (count > 1) {
                            // check ^n at the end
                            if (data[count - 2] == '^') {
                                // convert ^n flag to byte
                                data[count - 2] = (byte) (data[count - 1] - '0');
                                // Continuing the example, data[3] becomes byte 2 and count becomes
                                // 4, so "abc" plus flag 2 is dispatched; a line with no "^" is
                                // dispatched as is and its last character, not being a flag, lands
                                // in the default case and is buffered.
                                count--; // ignore ^n
                            }
                            dispatch(selection, attaches, client, data, 0, count);
                        }else if (data[0] == '^') {
                            // single ^ dispatches the buffered data
                            if(attaches.size() > 0) {
                                // A lone "^" ends a message whose flag digit was buffered earlier
                                // as text, so its last byte is turned from a digit character into
                                // the flag byte.
                                byte[] chunk = attaches.read();
                                // convert ^n flag to byte
                                chunk[chunk.length - 1] = (byte) (chunk[chunk.length - 1] - '0');
                                dispatch(selection, attaches, client, chunk, 0, chunk.length);
                            }
                        }
                    }else{
                        // Reached when the line held only whitespace.
                        log.d(attaches.getKey() + " is keep alive");
                        // keep alive, ignore
                    }
                }else{
                    // Binary mode: example "ab",7,"cd" with count 5 dispatches offset 0 length 3
                    // with flag 7, sets dispos to 3, then dispatches the trailing "cd", which the
                    // default case buffers until a later flag.
                    int dispos = 0;
                    for (int i = 0; i < count; i++) {
                        // bytes 1..12 are flags ending a segment
                        if (data[i] >= 1 && data[i] <= 12) {
                            if (!dispatch(selection, attaches, client, data, dispos, i + 1 - dispos)) {
                                // dispatch returns false after FIN or a failed send, and the rest
                                // of this read is dropped.
                                return;
                            }
                            dispos = i + 1;
                        }
                    }
                    if (dispos < count) {
                        dispatch(selection, attaches, client, data, dispos, count - dispos);
                    }
                }
            }else if (count == -1) { // lost
                ((PushNioWorker)attaches.getService()).close();
            }
        }else if (selection.isConnectable()) {
            // Client side: complete the connection, mark ready, then let onConnect decide whether
            // to skip the default step of asking the authorizer for a key and sending it as
            // FLAG_USER.
            SocketChannel client = (SocketChannel) selection.channel();
            if (client.isConnectionPending()) {
                client.finishConnect();
                this.ready = true;
                log.d(key + " connect to " + client.socket().getRemoteSocketAddress());
                if(onConnect()) return;
                if(this.authorizer != null){ // check authorize
                    String key = this.authorizer.authorize("certificate");
                    if (key != null) {
                        send(key, PushManager.FLAG_USER);
                    }
                }
            }
        }else if (selection.isAcceptable()) {
            // The new channel joins this server's selector, so its reads are handled here. The
            // peer gets the key as linker and port 0; subclasses are created by reflection, so
            // they need a public (String, Object, int) constructor.
            SocketChannel client = this.server.accept();
            client.configureBlocking(false);
            // attach to selection
            PushAttaches attaches = new PushAttaches();
            SelectionKey acc = client.register(this.selector,
                    SelectionKey.OP_READ, attaches);

            PushNioWorker peek;
            if(this.getClass() == PushNioWorker.class){
                peek = new PushNioWorker(key, acc, 0);
            }else{
                Constructor<?> cotr = this.getClass().getConstructor(new Class[]{String.class, Object.class, int.class});
                peek = (PushNioWorker) cotr.newInstance(new Object[]{key, acc, 0});
            }
            peek.telnet = this.telnet;
            // start() takes the SelectionKey path: no thread, key becomes "anonymous" plus the
            // remote address, and the peer is added to PushManager.
            peek.start();

            // Filled after start() so the attachment carries the peer's anonymous key; no read for
            // this channel can run before handle() returns.
            attaches.setKey(peek.getKey());
            attaches.setService(peek);
            log.d(key + " accept from " + client.socket().getRemoteSocketAddress());
            if (onAccept(peek)) return;
            if (this.telnet) {
                // Telnet clients are sent the flag list as a greeting unless onAccept returned
                // true.
                peek.send(PushManager.getFlags());
            }
        }
    }

    /**
     * The segment's last byte is its flag and the bytes before it are payload, which most cases
     * append to attaches first. current is the worker owning the channel, while this is the one
     * selecting. Returns false only when reading of the current buffer must stop.
     */
    protected boolean dispatch(SelectionKey selection, PushAttaches attaches, SocketChannel client,
                               byte[] data, int dispos, int count) throws Exception {

        byte flag = data[dispos + count - 1];
        PushNioWorker current = (PushNioWorker) attaches.getService();

        // In chunk mode the flag is ignored and the raw-data case 128 handles every segment.
        switch (current.chunk ? 128 : flag){
            case PushManager.FLAG_LIVE: {
                // A live signal drops any partly buffered data and lets PushManager check its
                // cache for this key.
                attaches.clear();
                String key = attaches.getKey();
                log.d(key + " is live");
                PushManager.checkCache(key);
                break;
            }
            case PushManager.FLAG_FIN: {
                current.close();
                return false; // break the reading...
            }
            case PushManager.FLAG_FLIP: {
                if (count > 1) attaches.write(data, dispos, count - 1);
                // Echoes the buffered text back to the same connection.
                String str = LangUtil.string(attaches.flip(), 0, 0);
                if (!current.send(str)) return false; // send failed, close channel
                break;
            }
            case PushManager.FLAG_POST: {
                // Non-empty data is stored in the cache under this key with FLAG_DATA appended; an
                // empty POST only logs any cached content already there.
                if (count > 1) attaches.write(data, dispos, count - 1);
                if (attaches.size() > 0) {
                    attaches.write(PushManager.FLAG_DATA);
                    PushManager.writeCache(attaches.getKey(), attaches.read());
                }else{
                    byte[] cache = PushManager.readCache(attaches.getKey());
                    if(cache != null && cache.length > 0){
                        String str = LangUtil.string(cache, 0, -1);
                        log.d(attaches.getKey() + " ignore cache: " + str);
                    }
                }
                break;
            }
            case PushManager.FLAG_USER: {
                if (count > 1) attaches.write(data, dispos, count - 1);
                // Key change request. On a server the authorizer maps the requested key to a
                // granted one and the reply sends it back, or "anonymous" on refusal; on a client
                // (server null) the text is the server's reply and is authorized locally.
                String newKey = LangUtil.string(attaches.read(), 0, 0).trim();

                String oldKey = attaches.getKey();
                if (newKey.length() == 0) {
                    log.d(oldKey + " NOT allow empty key");
                    break; // forbid empty key
                }

                if (this.authorizer != null) {
                    if (this.server != null) {
                        String key2 = this.authorizer.authorize(newKey);
                        if (key2 == null) {
                            log.d(oldKey + " authorize failed with " + newKey);
                            if(!current.send("anonymous",  PushManager.FLAG_USER)){
                                return false; // send failed, close channel
                            }
                            break; // forbidden changing key
                        }
                        attaches.setAuthorize(true);
                        if(!current.send(key2,  PushManager.FLAG_USER)){
                            return false; // send failed, close channel
                        }
                        newKey = key2;
                    }else{
                        newKey = this.authorizer.authorize(newKey);
                        if (newKey == null) {
                            log.d(oldKey + " authorize failed from server");
                            break; // forbidden changing key
                        }
                        attaches.setAuthorize(true);
                    }
                }

                //// Operate newKey ////
                if (newKey.equals(oldKey)) {
                    log.d(oldKey + " equal new key");
                }else{ // first change key or changed
                    // Moves the registration from the old key to the new one, then updates both
                    // the worker and the attachment so later lookups and logs agree.
                    PushManager.replace(oldKey, current, newKey);
                    current.setKey(newKey);
                    attaches.setKey(newKey);
                    log.d(oldKey + " change to " + newKey);
                }
                PushManager.checkCache(newKey);
                break;
            }
            case PushManager.FLAG_SEND: {
                if (count > 1) attaches.write(data, dispos, count - 1);
                // Only connections marked authorized by a successful FLAG_USER may forward data
                // through PushManager.send; otherwise the data is read out and logged.
                if (attaches.isAuthorize()) {
                    if (attaches.size() > 0) {
                        PushManager.send(attaches.read());
                    }
                }else{
                    String str = LangUtil.string(attaches.read(), 0, 0);
                    log.d(attaches.getKey() + " NOT authorized! Ignore: " + str);
                }
                break;
            }
            case PushManager.FLAG_DATA: {
                if (count > 1) attaches.write(data, dispos, count - 1);
                // Complete data goes to the selecting worker's receiver, so all peers of one
                // server share it.
                this.receive(attaches);
                break;
            }
            case PushManager.FLAG_CHUNK: {
                if (count > 1) {
                    attaches.write(data, dispos, count - 1);
                }
                // Toggles chunk mode on the owning worker; once on, later segments take case 128.
                current.chunk = !current.chunk;
                break; // flip switch and ignore self
            }
            case PushManager.FLAG_TELNET: {
                if (count > 1) {
                    attaches.write(data, dispos, count - 1);
                }
                current.telnet = !current.telnet;
                break; // flip switch and ignore self
            }
            case 128: { // chunk 数据接收状态
                // In chunk mode only a segment ending in the FLAG_CHUNK byte can end the transfer;
                // the buffered content must then end with the five characters "CHUNK", which are
                // stripped before chunk mode is switched off.
                if(data[dispos + count - 1] == PushManager.FLAG_CHUNK){ // 是否是结束符[4]
                    if(count > 1)  attaches.write(data, dispos, count - 1);
                    if(attaches.size() >= 5){
                        // 判断是否是chunk数据接收完毕的标记
                        byte[] flags = attaches.flip();
                        String flag8 = LangUtil.string(flags, flags.length - 5, 5);
                        if(flag8.equals("CHUNK")){ // data ends with CHUNK[4]
                            attaches.clear();
                            attaches.write(flags, 0, flags.length - 5);
                            current.chunk = false;
                            break;
                        }
                    }
                    // current data is normal data end with [4]
                    attaches.write(data[dispos + count - 1]);
                }else{
                    attaches.write(data, dispos, count);
                }
                break;
            }

            case PushManager.FLAG_HEAD: {
                if (count > 1) attaches.write(data, dispos, count - 1);
                // Reports this connection's telnet and chunk state and buffered size back to it.
                String sta = "telnet: " + current.telnet +
                        ", chunk: " + current.chunk +
                        ", size: " + attaches.size();
                log.d(attaches.getKey() + " -> " + sta);
                if (!current.send(sta)) return false; // send failed, close channel
                break;
            }
            case PushManager.FLAG_OPTION: {
                if (count > 1) attaches.write(data, dispos, count - 1);
                // Replies with PushManager's flag list, as also sent to new telnet peers.
                String flags = PushManager.getFlags();
                log.d(attaches.getKey() + " -> " + flags);
                if (!current.send(flags)) return false; // send failed, close channel
                break;
            }
            case PushManager.FLAG_CLEAR: {
                String key = attaches.getKey();
                // The buffered data is read out of attaches only to log it.
                String str = attaches.size() > 0
                        ? ": " + attaches.size() + ", data: " + LangUtil.string(attaches.read(), 0, 0) : "";
                log.d(key + " clear" + str);
                break;
            }
            default: {
                // Any byte that is not a known flag means the segment is partial, so all of it,
                // including that byte, is buffered.
                attaches.write(data, dispos, count);
            }
        }
        return true;
    }

    ///////////////////////////////////   Polling Runnable  ///////////////////////////////////

    public void run() {
        try {
            // If bind or connect throws, selection stays null, the loops are skipped and the
            // worker is closed below.
            if (this.linker == null) { // is server
                bind();
                ready = true;
            } else if (this.linker != null) { // linker
                connect();
            }
            log.d("connection is running");
        } catch (Exception e) {
            log.d("connection create error", e);
        }
        try {
            if(selection != null){
                if (this.polling != null) {
                    polling();
                } else { // nio selector
                    select();
                }
            }
        }catch (Exception e) {
            // Interrupts come from close() and are logged without a stack trace.
            log.d("connection is closed", e instanceof InterruptedException ? null : e);
        }
        this.thread = null;
        // Closes only if the loop ended without close() having run, such as after an exception.
        if(this.loaded) {
            this.close();
        }
    }

    /**
     * Hook for subclasses: returning true skips the telnet greeting to the new peer.
     */
    protected boolean onAccept(PushNioWorker peek) throws Exception {
        return false;
    }

    /**
     * Hook for subclasses: returning true skips sending the authorizer's key.
     */
    protected boolean onConnect() throws Exception {
        return false;
    }

    ///////////////////////////////////   Public Control  ///////////////////////////////////

    public void receive(PushAttaches a) {
        if (this.receiver != null) {
            try {
                // Errors from the receiver are logged so one bad message does not end the select
                // loop.
                this.receiver.receive(a);
            }catch (Exception e){
                log.d(a.getKey() + " receive error", e);
            }
            // Data the receiver left in place is dropped so the next message starts empty.
            if(a.isAvailable() && a.size() > 0) { // reset when keep data
                a.clear();
            }
        } else {
            // Without a receiver the data is read out and logged under this worker's key.
            byte[] data2 = a.read();
            log.d(key + ": " + LangUtil.string(data2, 0, 0));
        }
    }

    public void start() {
        // Repeated calls do nothing while loaded.
        if (this.loaded) return;
        if(this.buffer == null){
            this.buffer = ByteBuffer.allocate(1024);
        }
        // Peer path: the channel comes from the accepted key, the server's key is kept as
        // parentKey, and no selector or thread is made since the server's thread reads it.
        if (this.linker instanceof SelectionKey) {
            selection = (SelectionKey) this.linker;
            this.client = (SocketChannel) selection.channel();
            this.parentKey = this.key;
            this.key = "anonymous"; // peek worker
            try {
                this.key += this.client.socket().getRemoteSocketAddress();
                log.d(key + " connect to " + parentKey);
            } catch (Exception e) {
                log.d("anonymous address unavailable");
            }
            PushManager.add(this.key, this);
            this.loaded = true;
            this.ready = true;
        } else {
            try{
                if(this.selector == null){
                    this.selector = Selector.open();
                }
                // Set before the thread starts because run()'s loops exit as soon as it is false.
                this.loaded = true;
                this.thread = TaskDispatcher.start(this, "Push-" +
                        (this.linker == null ? "Server" : "Client") + "@" + this.port);
            } catch (Exception e) {
                // If the selector or thread cannot be created the worker stays unloaded.
                this.loaded = false;
                log.d("selector create error", e);
            }
        }
    }

    public boolean send(byte[] buff) {
        if(!this.loaded || !this.ready) return false;
        // A server sends nothing itself; it forwards the bytes to every peer registered under its
        // key.
        if(this.server != null){
            for(PushService peek : PushManager.getAll(key)){
                 PushManager.send(peek.getKey(), buff);
            }
            return true;
        }
        try {
            // Locking the channel keeps concurrent sends from interleaving their bytes.
            synchronized (this.client) {
                if (this.telnet) {
                    //  telnet format, replace end byte to \n
                    buff[buff.length - 1] = 10;
                }
                int size = this.buffer.capacity();
                int write = 0;
                while (write < buff.length) {
                    this.buffer.clear();
                    // Copies in pieces of the buffer's capacity, e.g. 2500 bytes go as 1024, 1024
                    // and 452.
                    int count = Math.min(buff.length - write, size);
                    this.buffer.put(buff, write, count);
                    this.buffer.flip();
                    while (this.buffer.hasRemaining()) {
                        // A non-blocking write may take only part of the buffer, so it repeats
                        // until the piece is drained.
                        this.client.write(this.buffer);
                    }
                    write += count;
                }
                return true;
            }
        } catch (Exception e) {
            log.d("client write error", e);
            // A failed write closes this worker, and the false result makes dispatch stop reading.
            this.close();
            return false;
        }
    }

    public boolean send(String str, int flag) {
        byte[] buff = PushManager.wrap(str, flag);
        // When wrap returns null nothing is sent and the call counts as successful.
        return buff == null || send(buff);
    }

    public boolean send(String str) {
        return this.send(str, PushManager.FLAG_DATA);
    }

    public boolean send(int flag) {
        // Sends only the flag, with no text.
        return this.send(null, flag);
    }

    public void close() {
        // Safe to call twice: the loaded check makes later calls return at once.
        if(!this.loaded) return;
        this.loaded = false;
        this.ready = false;
        if(this.server != null || this.client != null){
            // Unregisters before the resources go away so PushManager no longer hands this worker
            // out.
            PushManager.remove(this.key, this);
        }
        if (this.client != null) {
            try {
                this.client.socket().close();
                this.client.close();
            } catch (Exception e) {
                log.d("client close error", e);
            }
            this.client = null;
        }
        if (this.selection != null) {
            try {
                ((PushAttaches)this.selection.attachment()).close();
                this.selection.cancel();
            } catch (Exception e) {
                log.d("selection close error", e);
            }
            this.selection = null;
        }
        if(this.thread != null){
            try{
                // Wakes a thread blocked in select or in the polling wait so run() can finish.
                this.thread.interrupt();
            }catch (Exception e){
                log.d("thread close error", e);
            }
        }
        if (this.server != null) {
            try {
                this.server.socket().close();
                this.server.close();
            } catch (Exception e) {
                log.d("server close error", e);
            }
            this.server = null;
            // A closing server also closes every peer registered under its key.
            for(PushService peek : PushManager.getAll(key)){
                peek.close();
            }
        }
        if (this.selector != null) {
            try{
                this.selector.close();
            }catch (Exception e){
                log.d("selector close error", e);
            }
            this.selector = null;
        }
        this.buffer = null;
        log.d(key + " is closed");
    }

    public void dump(JsonModal call) {
        // Writes parent key, own key and socket addresses into the current JSON object; a server
        // has only a local address.
        if(this.parentKey != null){
            call.put("parent", this.parentKey);
        }
        call.put("key", this.key);
        if(this.client != null) {
            call.put("local", this.client.socket().getLocalAddress().toString());
            call.put("remote", this.client.socket().getRemoteSocketAddress().toString());
        }else if(this.server != null){
            call.put("local", this.server.socket().getLocalSocketAddress().toString());
        }
    }

    /**
     * Each worker is written as its own object between push and pop; a group is expanded into its
     * members.
     */
    public static void dumpAll(JsonModal call) {
        Boolean first = false;
        for(PushService server : PushManager.getAll()){
            if(server instanceof PushGroup){ // dump the server
                for(PushService peek : (PushGroup) server) {
                    call.push(first);
                    ((PushNioWorker) peek).dump(call);
                    call.pop();
                }
            }else{
                call.push(first);
                ((PushNioWorker) server).dump(call);
                call.pop();
            }
        }
    }

    /**
     * For a group, each member is written; for a server, itself and then all peers under devkey;
     * for a client or peer, itself and then its parent server if that is still registered.
     */
    public static void dumpAll(String devkey, JsonModal call) {
        Boolean first = false;
        PushService peek = PushManager.get(devkey);
        if(peek instanceof PushGroup){
            for (PushService peek2 : (PushGroup) peek) {
                call.push(first);
                ((PushNioWorker) peek2).dump(call);
                call.pop();
            }
        }else if(peek != null) {
            PushNioWorker worker = (PushNioWorker) peek;
            if (worker.getLinker() == null) { // when server
                call.push(first);
                worker.dump(call);
                call.pop();
                // dump all clients
                for (PushService peek3 : PushManager.getAll(devkey)) {
                    call.push(first);
                    ((PushNioWorker) peek3).dump(call);
                    call.pop();
                }
            } else { // current is client, dump server
                call.push(first);
                worker.dump(call);
                call.pop();
                if(worker.getParentKey() != null){
                    PushNioWorker server = (PushNioWorker) PushManager.get(worker.getParentKey());
                    if(server != null) {
                        call.push(first);
                        server.dump(call);
                        call.pop();
                    }
                }
            }
        }
    }

}
