/*
 * Wraps another SSLSocketFactory. Each createSocket overload lets the delegate build the socket,
 * then passes it through noSSLv3. That method drops "SSLv3" from the enabled protocols and keeps
 * the rest in the delegate's order. Cipher-suite queries go straight to the delegate.
 */
package android.taxi.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory whose sockets never offer SSLv3.
 */
public class NoSSLv3SocketFactory extends SSLSocketFactory {

    /**
     * Builds every socket; this class only changes the protocol list afterwards.
     */
    private final SSLSocketFactory delegate;

    public NoSSLv3SocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the existing socket s; autoClose decides whether closing the returned
        // socket also closes s.
        return noSSLv3(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return noSSLv3(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return noSSLv3(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return noSSLv3(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return noSSLv3(delegate.createSocket(address, port, localAddress, localPort));
    }

    private static Socket noSSLv3(Socket socket) {
        // Sockets that are not SSLSockets come back unchanged. Example: enabled {"SSLv3", "TLSv1",
        // "TLSv1.2"} becomes {"TLSv1", "TLSv1.2"}; the match is exact and case-sensitive.
        if (socket instanceof SSLSocket) {
            List<String> protocols = new ArrayList<>();
            for (String protocol : ((SSLSocket) socket).getEnabledProtocols())
                if (!protocol.equals("SSLv3"))
                    protocols.add(protocol);
            ((SSLSocket) socket).setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }
}
