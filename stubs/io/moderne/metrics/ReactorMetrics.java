/*
 * Stand-in for the maker's outside metrics helper of the same name, which this project cannot
 * have, holding only the members that the organization services call. Each function passes every
 * signal on and, when the stream ends (complete, error or cancel), stops the sample on the timer
 * that the builder registers in the global registry.
 */
package io.moderne.metrics;

import io.micrometer.core.instrument.LongTaskTimer;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.util.function.Function;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public final class ReactorMetrics {

    private ReactorMetrics() {
    }

    public static <T> Function<Flux<T>, Flux<T>> recordFluxMetrics(Timer.Sample sample, Timer.Builder timer) {
        return flux -> flux.doFinally(signal -> sample.stop(timer.register(Metrics.globalRegistry)));
    }

    public static <T> Function<Mono<T>, Mono<T>> recordMonoMetrics(Timer.Sample sample, Timer.Builder timer) {
        return mono -> mono.doFinally(signal -> sample.stop(timer.register(Metrics.globalRegistry)));
    }

    public static <T> Function<Mono<T>, Mono<T>> recordMonoMetrics(Timer.Sample sample, Timer.Builder timer,
                                                                  LongTaskTimer.Sample inProgress) {
        return mono -> mono.doFinally(signal -> {
            sample.stop(timer.register(Metrics.globalRegistry));
            inProgress.stop();
        });
    }
}
