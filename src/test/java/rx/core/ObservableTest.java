/*
 * Tests the rx.core Observable. create takes a producer that is handed the subscriber callback,
 * plus an optional dispose action. map, observeOn, subscribeOn and subscribe chain on it, and
 * notifyNext pushes a value to the current subscribers. The tests check delivery, error routing,
 * disposal and which thread delivers. Latches with 5-second waits carry results back from the io
 * scheduler's threads.
 */
package rx.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.junit.Test;

public class ObservableTest {
    @Test
    public void mapDeliversAndDisposeReachesTheSource() {
        List<Integer> got = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        boolean[] disposed = {false};
        // The producer emits "21" and then null; got holding only 42 shows the null emission adds
        // no entry.
        Observable<String> source = Observable.companion.create(subscriber -> {
            subscriber.invoke("21");
            subscriber.invoke(null);
        }, () -> {
            disposed[0] = true;
            return Unit.INSTANCE;
        });
        // "21" parses to 21 and map doubles it to 42.
        Disposable disposable = source.map(s -> Integer.parseInt(s) * 2).subscribe(v -> {
            got.add(v);
            return Unit.INSTANCE;
        });
        assertEquals(Arrays.asList(42), got);
        disposable.dispose();
        // Disposing the mapped chain must reach the dispose action given to the source.
        assertTrue(disposed[0]);

        Observable<String> failing = Observable.companion.create(subscriber -> {
            // An exception thrown by the producer goes to the error callback with its message
            // intact.
            throw new IllegalStateException("boom");
        }, null);
        failing.subscribe(v -> Unit.INSTANCE, e -> {
            errors.add(e.getMessage());
            return Unit.INSTANCE;
        });
        assertEquals(Arrays.asList("boom"), errors);
    }

    @Test
    public void eachObserveOnChainHasItsOwnSchedulerAndSubscription() throws Exception {
        List<String> direct = new ArrayList<>();
        // The producer emits nothing, so values come only from notifyNext.
        Observable<String> source = Observable.companion.create(subscriber -> {
        }, null);
        source.subscribe(v -> {
            direct.add(v);
            return Unit.INSTANCE;
        });
        CountDownLatch both = new CountDownLatch(2);
        Disposable first = source.observeOn(Scheduler.getIo()).subscribe(v -> {
            both.countDown();
            return Unit.INSTANCE;
        });
        source.observeOn(Scheduler.getIo()).subscribe(v -> {
            both.countDown();
            return Unit.INSTANCE;
        });
        // "a" reaches the direct subscriber and both observeOn chains, and each chain counts the
        // latch down once.
        source.notifyNext("a");
        assertTrue(both.await(5, TimeUnit.SECONDS));
        first.dispose();
        // After first is disposed, "b" must still reach the direct subscriber; only the direct
        // list is checked.
        source.notifyNext("b");
        assertEquals(Arrays.asList("a", "b"), direct);

        // map and subscribeOn after an observeOn leave their results open to an observeOn.
        CountDownLatch later = new CountDownLatch(2);
        Observable<String> observed = Observable.companion.create(subscriber -> subscriber.invoke("v"), null);
        // The result is discarded, and the later chains on observed must still deliver.
        observed.observeOn(Scheduler.getIo());
        observed.map(v -> v + "!").observeOn(Scheduler.getIo()).subscribe(v -> {
            later.countDown();
            return Unit.INSTANCE;
        });
        observed.subscribeOn(Scheduler.getIo()).observeOn(Scheduler.getIo()).subscribe(v -> {
            later.countDown();
            return Unit.INSTANCE;
        });
        // Each chain counts down once, for "v!" and "v" respectively.
        assertTrue(later.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void subscribeOnDeliversOnTheIoPool() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        String[] thread = new String[1];
        Observable.companion.create(subscriber -> subscriber.invoke("v"), null)
                .subscribeOn(Scheduler.getIo())
                .subscribe(name -> {
                    thread[0] = Thread.currentThread().getName();
                    latch.countDown();
                    return Unit.INSTANCE;
                });
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        // A thread name other than the test thread's shows delivery left the calling thread.
        assertTrue(!thread[0].equals(Thread.currentThread().getName()));
    }
}
