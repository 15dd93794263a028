package tv.melsadex.network;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import tv.melsadex.network.okhttp.OkHttpNetworkClient;
import tv.melsadex.network.okhttp.OkHttpNetworkRequest;

/**
 * A factory class that is used to build {@link NetworkClient} and {@link tv.melsadex.network.NetworkRequest.Builder}
 * objects.
 */
public class NetworkFactory {

    private static Class<? extends NetworkClient> clientClass;
    private static Class<? extends NetworkRequest.Builder> requestBuilderClass;

    /**
     * Creates an instance of {@link NetworkClient} with the {@link #getClientClass()}.
     *
     * @return a new instance of a {@link NetworkClient} class.
     */
    public NetworkClient createClient() {
        try {
            Constructor<?> constructor = getClientClass().getConstructors()[0];

            return (NetworkClient) constructor.newInstance();
        } catch (InstantiationException e) {
            new InstantiationException("Unable to instantiate the " + NetworkClient.class.getSimpleName()).printStackTrace();
        } catch (IllegalAccessException e) {
            new InstantiationException("Unable to instantiate the " + NetworkClient.class.getSimpleName()).printStackTrace();
        } catch (InvocationTargetException e) {
            new InstantiationException("Unable to instantiate the " + NetworkClient.class.getSimpleName()).printStackTrace();
        } catch (ClassCastException e) {
            new InstantiationException("Unable to cast the given client to "
                    + NetworkClient.class.getSimpleName()).printStackTrace();
        } catch (Exception e) {
            // any other failure silently yields null
        }

        return null;
    }

    /**
     * Creates an instance of {@link NetworkRequest.Builder} with the {@link #getRequestBuilderClass()}.
     *
     * @return a new instance of a {@link NetworkRequest.Builder} class.
     */
    public NetworkRequest.Builder createRequestBuilder() {
        try {
            Constructor<?> constructor = getRequestBuilderClass().getConstructors()[0];

            return (NetworkRequest.Builder) constructor.newInstance();
        } catch (InstantiationException e) {
            new InstantiationException("Unable to instantiate the " + NetworkRequest.Builder.class.getSimpleName()).printStackTrace();
        } catch (IllegalAccessException e) {
            new InstantiationException("Unable to instantiate the " + NetworkRequest.Builder.class.getSimpleName()).printStackTrace();
        } catch (InvocationTargetException e) {
            new InstantiationException("Unable to instantiate the " + NetworkRequest.Builder.class.getSimpleName()).printStackTrace();
        } catch (ClassCastException e) {
            new InstantiationException("Unable to cast the given client to "
                    + NetworkRequest.Builder.class.getSimpleName()).printStackTrace();
        } catch (Exception e) {
            // any other failure silently yields null
        }

        return null;
    }

    /**
     * Returns the class that will be instantiated by {@link #createClient()}, by default
     * the default implementation {@link tv.melsadex.network.okhttp.OkHttpNetworkClient} is used.
     * @return a class extending the interface {@link NetworkClient}
     */
    public Class<? extends NetworkClient> getClientClass() throws ClassNotFoundException {
        if (clientClass == null) {
            clientClass = OkHttpNetworkClient.class;
        }
        return clientClass;
    }

    /**
     * Returns the class that will be instantiated by {@link #createRequestBuilder()}. Must be a class extending {@link tv.melsadex.network.NetworkRequest.Builder}.
     *
     * @return a class extending {@link tv.melsadex.network.NetworkRequest.Builder}
     */
    public Class<? extends NetworkRequest.Builder> getRequestBuilderClass() throws ClassNotFoundException {
        if (requestBuilderClass == null) {
            requestBuilderClass = OkHttpNetworkRequest.Builder.class;
        }
        return requestBuilderClass;
    }
}
