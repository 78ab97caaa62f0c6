package io.moderne.dx;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;
import reactor.netty.http.Http11SslContextSpec;
import reactor.netty.http.client.HttpClient;

public final class WebClientHelpers {

    private WebClientHelpers() {
    }

    /**
     * Makes the clients this builder builds trust any server certificate, for a service whose
     * certificate no one signed.
     */
    public static void applySkipSsl(WebClient.Builder builder) {
        HttpClient httpClient = HttpClient.create().secure(ssl -> ssl.sslContext(Http11SslContextSpec.forClient()
                .configure(context -> context.trustManager(InsecureTrustManagerFactory.INSTANCE))));
        builder.clientConnector(new ReactorClientHttpConnector(httpClient));
    }
}
