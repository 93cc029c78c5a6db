/*
 * Serves LocalServerSocket(FileDescriptor) from the JDK channel that ShadowLocalSocket.bind filed
 * under that same descriptor object. Each accepted JDK connection is handed out as a new
 * LocalSocket.
 */
package net.meldemex.testing;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The host's part: listens on the JDK channel that ShadowLocalSocket bound for the descriptor.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel server;

    @Implementation
    protected void __constructor__(FileDescriptor descriptor) {
        // A descriptor not bound through ShadowLocalSocket leaves server null.
        server = ShadowLocalSocket.BOUND.get(descriptor);
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).channel = server.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        // The BOUND entry stays until the bound LocalSocket itself is closed.
        server.close();
    }
}
