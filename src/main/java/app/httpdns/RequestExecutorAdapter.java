/*
 * Lets the cloud config code send requests through the center's RequestDispatcher. It returns the
 * dispatcher's response as is and lets any exception out unchanged.
 */
package app.httpdns;

import app.cloudconfig.net.ExecRequest;
import app.cloudconfig.net.ExecResponse;
import app.cloudconfig.net.RequestExecutor;
import app.common.Components.RequestDispatcher;

//请求执行器适配器
public final class RequestExecutorAdapter implements RequestExecutor {
    final RequestDispatcher dispatcher;

    RequestExecutorAdapter(RequestDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public ExecResponse execute(ExecRequest request) {
        try {
            return dispatcher.doRequest(request);
        } catch (Throwable throwable) {
            // sneakyThrow never returns; the throw here only gives the method a statement that
            // ends it.
            throw sneakyThrow(throwable);
        }
    }

    // 不经包装地重新抛出doRequest声明的受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so it never fails and the original throwable leaves
        // unwrapped.
        throw (T) thrown;
    }
}
