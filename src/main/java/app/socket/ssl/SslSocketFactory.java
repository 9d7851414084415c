package app.socket.ssl;

import javax.net.ssl.SSLSocketFactory;

public class SslSocketFactory {

    /**
     * The platform's default TLS socket factory, for wss addresses.
     */
    public static SSLSocketFactory getSocketFactory() {
        // getDefault is declared to return a plain SocketFactory, hence the cast.
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
}
