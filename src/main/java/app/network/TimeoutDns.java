/*
 * Resolves host names for OkHttp within a time limit. Each lookup runs the system resolver on a
 * new thread and waits at most the configured timeout for it.
 */
package app.network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

public class TimeoutDns implements Dns {

    private TimeUnit timeUnit;
    private long timeout;

    public TimeoutDns(long timeout, TimeUnit timeUnit) {
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // Dns.lookup may only throw UnknownHostException, so null is rejected here before any
        // thread is started.
        if (hostname == null) throw new UnknownHostException("hostname == null");
        try {
            Callable<List<InetAddress>> callable = new Callable<List<InetAddress>>() {
                @Override
                public List<InetAddress> call() throws UnknownHostException {
                    return Arrays.asList(InetAddress.getAllByName(hostname));
                }
            };
            FutureTask<List<InetAddress>> task = new FutureTask<List<InetAddress>>(callable);
            Thread thread = new Thread(task);
            thread.start();
            // Blocks for at most timeout in timeUnit and throws TimeoutException if the resolver
            // has not returned by then.
            return task.get(this.timeout, this.timeUnit);
        } catch (Exception e) {
            // A timeout, an interruption or a resolver error (which arrives wrapped in
            // ExecutionException) all become UnknownHostException, with the original exception
            // kept as the cause.
            UnknownHostException unknownHostException = new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
            unknownHostException.initCause(e);
            throw unknownHostException;
        }
    }

}
