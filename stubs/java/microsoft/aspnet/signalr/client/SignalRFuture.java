/*
 * Stand-in for the SignalR Java client (not served by any registry these machines reach): the
 * result of an operation that ends later; done() actions run once it is set, or at once if it is.
 */
package microsoft.aspnet.signalr.client;

import java.util.ArrayList;
import java.util.List;

public class SignalRFuture<V> {
    private final List<Action<V>> doneActions = new ArrayList<>();
    private boolean isDone;
    private V result;

    public SignalRFuture<V> done(Action<V> action) {
        synchronized (this) {
            if (!isDone) {
                doneActions.add(action);
                return this;
            }
        }
        runAction(action);
        return this;
    }

    public void setResult(V result) {
        List<Action<V>> actions;
        synchronized (this) {
            this.result = result;
            isDone = true;
            actions = new ArrayList<>(doneActions);
            doneActions.clear();
        }
        for (Action<V> action : actions) {
            runAction(action);
        }
    }

    private void runAction(Action<V> action) {
        try {
            action.run(result);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
