import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

// Bluetooth (JSR-82) session of a two-player game: the host offers a service, the guest joins it
public final class MatchLink implements Runnable {
    // The service both sides look for.
    private static final String SERVICE = "5A1F0C3E9B7D4E2A8C6B1D3F5E7A9C0B";
    /** True once the streams are open. */
    boolean ready;
    /** True when this device hosts the game. */
    boolean host;
    /** Set by the canvas before close() when it leaves network play. */
    boolean closed;
    /** Text shown while waiting: 45 waiting for a player, 46 searching, 47 no connection. */
    short label;
    private StreamConnectionNotifier notifier;
    private StreamConnection connection;
    private InputStream input;
    private OutputStream output;

    public MatchLink(final boolean host) {
        this.host = host;
        this.label = host ? (short)45 : (short)46;
        // Connecting blocks, so it runs on its own thread while the game loop goes on.
        new Thread(this).start();
    }

    public final void run() {
        try {
            final LocalDevice device = LocalDevice.getLocalDevice();
            if (this.host) {
                device.setDiscoverable(DiscoveryAgent.GIAC);
                this.notifier = (StreamConnectionNotifier)Connector.open(new StringBuffer().append("btspp://localhost:").append(SERVICE).append(";name=Pairs").toString());
                if (this.closed) {
                    this.close();
                    return;
                }
                this.connection = this.notifier.acceptAndOpen();
            }
            else {
                // null when nobody hosts the game.
                final String url = device.getDiscoveryAgent().selectService(new UUID(SERVICE, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                if (url == null) {
                    this.label = 47;
                    return;
                }
                this.connection = (StreamConnection)Connector.open(url);
            }
            this.input = this.connection.openInputStream();
            this.output = this.connection.openOutputStream();
            if (this.closed) {
                this.close();
                return;
            }
            this.ready = true;
            // The canvas's waiting panel closes once the players are connected.
            PairsCanvas.instance.panelClosing[7] = true;
            PairsCanvas.instance.panelTimer[7] = 10;
        }
        catch (Exception ex) {
            // No Bluetooth stack, or the connection failed.
            this.label = 47;
        }
    }

    // Send the whole buffer to the other side
    public final void send(final byte[] buffer) throws IOException {
        this.output.write(buffer);
        this.output.flush();
    }

    // Fill the whole buffer from the other side; blocks until it is full
    public final void receive(final byte[] buffer) throws IOException {
        int count = 0;
        while (count < buffer.length) {
            final int read = this.input.read(buffer, count, buffer.length - count);
            if (read < 0) {
                throw new IOException();
            }
            count += read;
        }
    }

    // 1 when a whole message from the other side filled the buffer, otherwise 0 at once
    public final int exchange(final byte[] buffer) throws IOException {
        if (this.ready && this.input.available() >= buffer.length) {
            this.receive(buffer);
            return 1;
        }
        return 0;
    }

    // End connecting and the streams
    public final void close() {
        this.ready = false;
        try {
            if (this.input != null) {
                this.input.close();
            }
            if (this.output != null) {
                this.output.close();
            }
            if (this.connection != null) {
                this.connection.close();
            }
            if (this.notifier != null) {
                this.notifier.close();
            }
        }
        catch (IOException ex) {}
    }
}
