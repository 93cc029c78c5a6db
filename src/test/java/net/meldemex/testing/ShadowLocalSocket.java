/*
 * Backs LocalSocket with JDK Unix-domain channels. bind opens a listening channel and files it in
 * BOUND under this shadow's own descriptor, which getFileDescriptor hands out for
 * ShadowLocalServerSocket to look up. A socket accepted there has channel set directly, and its
 * streams read and write that channel.
 */
package net.meldemex.testing;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: Robolectric creates no AF_UNIX socket, so a bound LocalSocket is a JDK
 * Unix-domain server channel here, and a connected one a JDK Unix-domain channel.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /**
     * The map is keyed by the FileDescriptor object itself, since FileDescriptor does not override
     * equals. Only the instance from getFileDescriptor finds the channel.
     */
    static final Map<FileDescriptor, ServerSocketChannel> BOUND = new ConcurrentHashMap<>();
    private final FileDescriptor descriptor = new FileDescriptor();
    /**
     * Set by ShadowLocalServerSocket.accept; it stays null on a socket that was only bound.
     */
    SocketChannel channel;

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        // A unix socket path has at most 107 bytes, and Robolectric's data dirs are longer: the
        // socket is bound through a short link to its folder.
        Path path = Paths.get(address.getName());
        // The address name must be a file path with a folder. The socket file is created in that
        // real folder, reached through the short link.
        Path link = Files.createTempDirectory("ls").resolve("d");
        Files.createSymbolicLink(link, path.getParent());
        server.bind(UnixDomainSocketAddress.of(link.resolve(path.getFileName())));
        BOUND.put(descriptor, server);
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return descriptor;
    }

    @Implementation
    protected InputStream getInputStream() {
        return Channels.newInputStream(channel);
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected void close() throws IOException {
        // Removing first means a second close finds nothing to close, and the descriptor no longer
        // resolves to a channel.
        ServerSocketChannel server = BOUND.remove(descriptor);
        if (server != null) {
            server.close();
        }
        if (channel != null) {
            channel.close();
        }
    }
}
