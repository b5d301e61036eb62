/*
 * Implements a small push-based stream: an Observable holds an OnSubscribe source and a list of
 * observers, and subscribeObserver registers an observer, runs the source against it and returns a
 * Disposable that removes it again. Producers push through notifyNext and notifyError, which walk
 * the shared subscriber list. map, observeOn and subscribeOn each build a new Observable whose
 * source subscribes to this one and forwards values, keeping the upstream Disposables so the new
 * observable's onDispose hook can release them. The scheduler field marks an observable returned
 * by observeOn and is consulted by the operators applied after it.
 */
package rx.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.JvmOverloads;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Observable<T> {

    /**
     * Holds the factory and the null-skipping delivery helper, reached through the static
     * companion field.
     */
    public static final class ObservableCompanion {
        private ObservableCompanion() {
        }

        @JvmOverloads
        @NotNull
        public final <T> Observable<T> create(@NotNull OnSubscribe<T> onSubscribe,
                                              @Nullable Function0<Unit> onDispose) {
            Intrinsics.checkParameterIsNotNull(onSubscribe, "onSubscribe");
            // The null marker selects the constructor that reaches the private one; a null
            // onDispose means nothing runs when subscribers leave.
            return new Observable<>(onSubscribe, onDispose, null);
        }

        /**
         * Static bridge used by notifyNext and every operator, so each delivery goes through
         * invokeIfNotNull.
         */
        public static final void emit(ObservableCompanion companion, Function1 subscriber, Object t) {
            companion.invokeIfNotNull(subscriber, t);
        }

        private final <T> void invokeIfNotNull(@Nullable Function1<? super T, Unit> subscriber, T t) {
            // A null value or a null subscriber skips the call entirely; for example, a map
            // transformer returning null delivers nothing downstream.
            if (t != null && subscriber != null) {
                subscriber.invoke(t);
            }
        }

        public ObservableCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private Observable(OnSubscribe<T> source,
                       @Nullable Function0<Unit> onDispose) {
        this.source = source;
        this.onDispose = onDispose;
        // A CopyOnWriteArrayList lets notifyNext and notifyError iterate a snapshot, so a
        // subscriber that disposes itself during delivery does not disturb the loop.
        this.subscribers = new CopyOnWriteArrayList();
    }

    public Observable(OnSubscribe onSubscribe, Function0 onDispose, DefaultConstructorMarker marker) {
        this((OnSubscribe<T>) onSubscribe, (Function0<Unit>) onDispose);
    }

    /**
     * Non-null only on observables returned by observeOn; it makes a second observeOn throw and
     * makes map and subscribeOn re-apply it.
     */
    private Scheduler scheduler;
    private final OnSubscribe<T> source;
    private final List<Observer<T>> subscribers;
    @Nullable
    private final Function0<Unit> onDispose;

    @NotNull
    public final Disposable subscribe(@NotNull Function1<? super T, Unit> subscriber) {
        Intrinsics.checkParameterIsNotNull(subscriber, "subscriber");
        // Mask 2 marks immediateDispose as not supplied, so it becomes false and the subscription
        // lasts until its Disposable is called.
        return subscribeObserver$default(this, new CallbackSubscriber<>(subscriber, null), false, 2, null);
    }

    @NotNull
    public final Disposable subscribe(@NotNull Function1<? super T, Unit> subscriber,
                                      @Nullable Function1<? super Throwable, Unit> onError) {
        Intrinsics.checkParameterIsNotNull(subscriber, "subscriber");
        return subscribeObserver$default(this, new CallbackSubscriber<>(subscriber, onError), false, 2, null);
    }

    @NotNull
    public final Disposable subscribeObserver(@NotNull final Observer<T> subscriber,
                                              boolean immediateDispose) {
        Intrinsics.checkParameterIsNotNull(subscriber, "subscriber");
        // The contains check prevents a second list entry, but source.subscribe below still runs
        // on every call, so subscribing the same observer twice runs the source twice.
        if (subscribers.contains(subscriber)) {
            // Nothing to do ..
        } else {
            subscribers.add(subscriber);
        }
        try {
            // Observer extends Function1, so the observer itself is handed to the source;
            // operator-built sources wire it straight to upstream values, bypassing notifyNext.
            source.subscribe(subscriber);
        } catch (Exception e) {
            // The failure goes through notifyError and so reaches every current subscriber, not
            // only the one being added.
            notifyError(e);
        }
        Disposable disposable = new Disposable() {
            @Override
            public void dispose() {
                // Removing an absent observer changes nothing, so repeated dispose calls leave the
                // list intact; the emptiness check below runs outside the lock.
                synchronized (subscribers) {
                    if (subscribers.indexOf(subscriber) >= 0) {
                        subscribers.remove(subscriber);
                    }
                    Unit unit = Unit.INSTANCE;
                }
                // The hook runs on every dispose call that finds the list empty; for
                // operator-built observables that releases their upstream subscriptions.
                if (subscribers.isEmpty()) {
                    if (onDispose != null) {
                        onDispose.invoke();
                    }
                }
            }
        };
        // A CallbackSubscriber keeps the handle and unsubscribes after its first value or error;
        // any other observer is removed as soon as the source call returns, so it sees only what
        // the source pushed synchronously.
        if (immediateDispose) {
            if (subscriber instanceof CallbackSubscriber) {
                ((CallbackSubscriber) subscriber).setDisposable(disposable);
            } else {
                disposable.dispose();
            }
        }
        return disposable;
    }

    public static Disposable subscribeObserver$default(Observable observable, Observer observer, boolean immediateDispose, int mask, Object marker) {
        // Bit 2 of the mask replaces immediateDispose with false; other bits and the marker are
        // ignored.
        if ((mask & 2) != 0) {
            immediateDispose = false;
        }
        return observable.subscribeObserver(observer, immediateDispose);
    }

    public final void dispose() {
        // Drops every observer without calling their Disposables, and runs onDispose even when the
        // list was already empty.
        subscribers.clear();
        if (onDispose != null) {
            onDispose.invoke();
        }
    }

    public final void notifyError(@NotNull Throwable e) {
        Intrinsics.checkParameterIsNotNull(e, "e");
        // Each CallbackSubscriber holding a disposable removes itself inside onError, which the
        // snapshot iteration tolerates.
        for (Observer observer : subscribers) {
            observer.onError(e);
        }
    }

    public final boolean notifyNext(@NotNull Object result) {
        Intrinsics.checkParameterIsNotNull(result, "result");

        // This is the live list itself, but its iterator walks a snapshot taken when the loop
        // starts.
        List safeList = subscribers;
        for (Object it : safeList) {
            Observer subscriber = (Observer) it;
            // The cast holds because every Observer is a Function1; result was checked non-null
            // above, so emit always invokes.
            ObservableCompanion.emit(companion, (Function1) subscriber, result);
        }
        // Checked after delivery, so it reports whether any subscriber remains; a lone
        // CallbackSubscriber set to dispose immediately removes itself during delivery, and the
        // method returns false.
        return !safeList.isEmpty();
    }

    @NotNull
    public final Observable<T> observeOn(@NotNull final Scheduler scheduler) {
        Intrinsics.checkParameterIsNotNull(scheduler, "scheduler");
        boolean unset = this.scheduler == null;
        // Called on an observable that observeOn returned, this throws IllegalArgumentException,
        // even with the same scheduler. The scheduler is kept on the returned observable, so
        // other consumers of this one may choose their own.
        if (!unset) {
            throw new IllegalArgumentException("you already had set target scheduler for subscriber!!".toString());
        }
        // Gets one upstream Disposable per downstream subscription; the returned observable's
        // onDispose releases them.
        final List<Disposable> upstream = new CopyOnWriteArrayList<>();
        Observable<T> t = companion.create(
                new OnSubscribe<T>() {
                    @Override
                    public void subscribe(@NotNull final Function1<? super T, Unit> subscriber) {
                        Intrinsics.checkParameterIsNotNull(subscriber, "subscriber");
                        // Each downstream subscriber opens its own upstream subscription, so this
                        // observable's source runs once per downstream subscriber.
                        upstream.add(Observable.this.subscribe(new Function1<T, Unit>() {
                                                      @Override
                                                      public Unit invoke(T obj) {
                                                          accept(obj);
                                                          return Unit.INSTANCE;
                                                      }

                                                      public final void accept(final T t) {
                                                          // The scheduler this observeOn was given.
                                                          Scheduler targetScheduler = scheduler;
                                                          if (targetScheduler == null) {
                                                              Intrinsics.throwNpe();
                                                              throw null;
                                                          }
                                                          // A main-thread scheduler runs the delivery inline
                                                          // or posts it; a worker scheduler hands it to the
                                                          // five-thread pool, so consecutive values may run
                                                          // concurrently and their order is not fixed.
                                                          targetScheduler.getDispatcher().dispatch(new Runnable() {
                                                              @Override
                                                              public final void run() {
                                                                  ObservableCompanion.emit(companion, subscriber, t);
                                                              }
                                                          });
                                                      }
                                                  }
                                , new Function1<Throwable, Unit>() {
                                    @Override
                                    public Unit invoke(Throwable obj) {
                                        accept(obj);
                                        return Unit.INSTANCE;
                                    }

                                    public final void accept(@NotNull Throwable error) {
                                        Intrinsics.checkParameterIsNotNull(error, "it");
                                        // Errors are not dispatched: they reach the subscriber on
                                        // the raising thread, and only when it is an
                                        // ErrorListener, which every Observer is; a plain function
                                        // never sees them.
                                        if (subscriber instanceof ErrorListener) {
                                            ((ErrorListener) subscriber).onError(error);
                                        }
                                    }
                                }));
                    }
                }, new Function0<Unit>() {
                    @Override
                    public final Unit invoke() {
                        // Disposing downstream ends only the upstream subscriptions this chain
                        // added.
                        disposeAll(upstream);
                        return Unit.INSTANCE;
                    }
                });
        // Only the returned observable is marked; this one stays free for other observeOn calls.
        t.scheduler = scheduler;
        return t;
    }

    private static void disposeAll(List<Disposable> upstream) {
        // Each dispose removes a forwarding CallbackSubscriber from this observable and may fire
        // this observable's own onDispose; clearing lets a later downstream subscription start
        // with an empty list.
        for (Disposable disposable : upstream) {
            disposable.dispose();
        }
        upstream.clear();
    }

    @NotNull
    public final Observable<T> subscribeOn(@NotNull Scheduler scheduler) {
        Intrinsics.checkParameterIsNotNull(scheduler, "scheduler");
        // The upstream subscribe runs on the caller's thread; only the delivery of each value is
        // dispatched to the scheduler.
        final List<Disposable> upstream = new CopyOnWriteArrayList<>();
        Observable t = companion.create(
                new OnSubscribe<T>() {
                    @Override
                    public void subscribe(@NotNull final Function1<? super T, Unit> subscriber) {
                        Intrinsics.checkParameterIsNotNull(subscriber, "subscriber");
                        upstream.add(Observable.this.subscribe(new Function1<T, Unit>() {
                                                      @Override
                                                      public Unit invoke(T obj) {
                                                          accept(obj);
                                                          return Unit.INSTANCE;
                                                      }

                                                      public final void accept(final T t) {
                                                          // The scheduler parameter was null-checked on entry,
                                                          // so it is used directly here.
                                                          scheduler.getDispatcher().dispatch(new Runnable() {
                                                              @Override
                                                              public final void run() {
                                                                  ObservableCompanion.emit(companion, subscriber, t);
                                                              }
                                                          });
                                                      }
                                                  }
                                , new Function1<Throwable, Unit>() {
                                    @Override
                                    public Unit invoke(Throwable obj) {
                                        accept(obj);
                                        return Unit.INSTANCE;
                                    }

                                    public final void accept(@NotNull Throwable error) {
                                        Intrinsics.checkParameterIsNotNull(error, "it");
                                        if (subscriber instanceof ErrorListener) {
                                            ((ErrorListener) subscriber).onError(error);
                                        }
                                    }
                                }));
                    }
                }, new Function0<Unit>() {
                    @Override
                    public final Unit invoke() {
                        disposeAll(upstream);
                        return Unit.INSTANCE;
                    }
                });
        // Carries an earlier observeOn scheduler to the new observable, so delivery keeps the
        // target thread; the result stays open to an observeOn of its own.
        if (this.scheduler != null) {
            Scheduler sch = this.scheduler;
            if (sch != null) {
                t = t.observeOn(sch);
                t.scheduler = null;
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        return t;
    }


    @NotNull
    public final <R> Observable<R> map(@NotNull final Function1<? super T, ? extends R> transformer) {
        Intrinsics.checkParameterIsNotNull(transformer, "transformer");
        // Upstream handles for the mapped observable, released by its onDispose like in observeOn.
        final List<Disposable> upstream = new CopyOnWriteArrayList<>();
        Observable t = companion.create(
                new OnSubscribe<R>() {
                    @Override
                    public void subscribe(@NotNull final Function1<? super R, Unit> subscriber) {
                        Intrinsics.checkParameterIsNotNull(subscriber, "subscriber");
                        upstream.add(Observable.this.subscribe(new Function1<T, Unit>() {
                                                      @Override
                                                      public Unit invoke(T obj) {
                                                          accept(obj);
                                                          return Unit.INSTANCE;
                                                      }

                                                      public final void accept(T t) {
                                                          // The transformer runs on whatever thread delivered
                                                          // the upstream value, and a null result is dropped
                                                          // by emit.
                                                          ObservableCompanion.emit(companion, subscriber, transformer.invoke(t));
                                                      }
                                                  }
                                , new Function1<Throwable, Unit>() {
                                    @Override
                                    public Unit invoke(Throwable obj) {
                                        accept(obj);
                                        return Unit.INSTANCE;
                                    }

                                    public final void accept(@NotNull Throwable error) {
                                        Intrinsics.checkParameterIsNotNull(error, "it");
                                        if (subscriber instanceof ErrorListener) {
                                            ((ErrorListener) subscriber).onError(error);
                                        }
                                    }
                                }));
                    }
                }, new Function0<Unit>() {
                    @Override
                    public final Unit invoke() {
                        disposeAll(upstream);
                        return Unit.INSTANCE;
                    }
                });
        // Same carry-over as in subscribeOn: mapped values hop to the earlier observeOn scheduler,
        // and the result may still take its own observeOn.
        if (this.scheduler != null) {
            Scheduler sch = this.scheduler;
            if (sch != null) {
                t = t.observeOn(sch);
                t.scheduler = null;
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        return t;
    }

    /**
     * Returns the live list rather than a copy, so callers who change it change who receives
     * values.
     */
    public static final List getSubscribers(Observable $this) {
        return $this.subscribers;
    }

    /**
     * Exposes the hook, which may be null.
     */
    public static final Function0 getOnDispose(Observable $this) {
        return $this.onDispose;
    }

    /**
     * Shared companion instance through which create and emit are reached.
     */
    public static final ObservableCompanion companion = new ObservableCompanion(null);

}
