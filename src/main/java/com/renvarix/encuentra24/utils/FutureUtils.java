package com.renvarix.encuentra24.utils;

import java9.util.concurrent.CompletableFuture;
import java9.util.function.BiConsumer;
import java9.util.function.Consumer;

public class FutureUtils {

    /**
     * Turns a callback-style producer into a future: the producer gets a success callback, which
     * completes the future with its value, and a failure callback, which completes it with the
     * error. An exception thrown by the producer itself also fails the future.
     */
    public static <T> CompletableFuture<T> composeFuture(BiConsumer<Consumer<T>, Consumer<Throwable>> producer) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            producer.accept(future::complete, future::completeExceptionally);
        } catch (RuntimeException e) {
            future.completeExceptionally(e);
        }
        return future;
    }
}
