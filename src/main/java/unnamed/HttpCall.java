/*
 * One class carrying several unrelated roles, chosen by kind, in four untyped Object fields whose
 * meaning depends on the kind. Kind 2 wraps a Socket with a source, a sink and a counter, and
 * cancel closes the socket. Kind 3 is a dispatcher: ready calls wait in extra, running calls sit
 * in holder, and a lazily created thread pool lives in target. Kind 1 reads pairs out of a
 * PairArrayMap. Kind 4 holds the helpers used to locate the flutter library file, and kind 5
 * builds a request with a method and headers. Each method casts the fields for one kind, so
 * calling it on another kind fails with ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import io.flutter.embedding.engine.FlutterJNI;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Array;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class HttpCall implements StreamConnection {
    public final int kind;
    /**
     * These four fields are reused with kind-specific types; check the constructor for the kind
     * before casting them.
     */
    public Object extra;
    public Object holder;
    public Object owner;
    public Object target;

    public HttpCall(int kind) {
        this.kind = kind;
        switch (kind) {
            // Dispatcher setup: extra is the ready queue and holder the running queue, as
            // promoteCalls uses them.
            case 3:
                this.extra = new ArrayDeque();
                this.holder = new ArrayDeque();
                this.owner = new ArrayDeque();
                return;
            case 4:
                // Kind 4 stores a loader in extra, an installer in holder and an empty set in
                // target.
                SharedObject loader = new SharedObject(14);
                SharedComponent installer = new SharedComponent(18);
                this.target = new HashSet();
                this.extra = loader;
                this.holder = installer;
                return;
            case 5:
                // Request defaults: method "GET" and an empty header container in holder.
                this.owner = SharedComponent.EMPTY;
                this.target = "GET";
                this.holder = new SharedContainer(7);
                return;
            // Any other kind leaves all four fields null.
            default:
                return;
        }
    }

    /**
     * Kind 2: the source and sink receive this object; extra starts as a zero counter.
     */
    public HttpCall(Socket socket) throws IOException {
        this.kind = 2;
        this.target = socket;
        this.extra = new AtomicInteger();
        this.holder = new SocketSource(this);
        this.owner = new SocketSink(this);
    }

    /**
     * Kind 1 only needs the map; the element and array helpers read it through owner.
     */
    public HttpCall(PairArrayMap map) {
        this.kind = 1;
        this.owner = map;
    }

    public HttpCall(String text, String url, String localeTag, AttributeData attributes) {
        this.kind = 6;
        this.target = text;
        this.holder = url;
        this.extra = localeTag;
        this.owner = attributes;
    }

    /**
     * This also sets kind 5, but leaves every field null, unlike new HttpCall(5), which fills in
     * the request defaults.
     */
    public HttpCall(boolean z) {
        kind = 5;
    }

    /**
     * Equal size plus containsAll means equal. A containsAll that throws NullPointerException or
     * ClassCastException counts as unequal, and any non-Set object is unequal.
     */
    public static boolean setEquals(Set set, Object object) {
        if (set == object) {
            return true;
        }
        if (object instanceof Set) {
            Set other = (Set) object;
            try {
                if (set.size() == other.size() && set.containsAll(other)) {
                    return true;
                }
            } catch (NullPointerException | ClassCastException unused) {
            }
        }
        return false;
    }

    /**
     * Dispatcher step. Bit 1 of the mask clears the new call and bit 4 clears the finished call,
     * so the mask 3 used below means "retire finishedCall, add nothing". Under the lock it retires
     * the finished call, queues the new one and picks calls to start. It starts them only after
     * the lock is released, so executor work never runs while this dispatcher is locked.
     */
    public static void promoteCalls(HttpCall dispatcher, CallbackRunnable newCall, CallbackRunnable finishedCall, int mask) {
        List list;
        if ((mask & 1) != 0) {
            newCall = null;
        }
        if ((mask & 4) != 0) {
            finishedCall = null;
        }
        Objects.requireNonNull(dispatcher);
        // Shutdown is read once, before locking, so the whole pass makes the same choice between
        // failing calls and running them.
        boolean isShutdown = dispatcher.executorService().isShutdown();
        synchronized (dispatcher) {
            if (finishedCall != null) {
                finishedCall.callsPerHost.decrementAndGet();
                // Decrementing the per-host counter and removing the call from the running queue
                // must go together; a call that is not running throws.
                if (!((ArrayDeque) dispatcher.holder).remove(finishedCall)) {
                    throw new IllegalStateException("Call wasn't in-flight!");
                }
            }
            if (newCall != null) {
                ((ArrayDeque) dispatcher.extra).add(newCall);
            }
            if (isShutdown) {
                // Once shut down, every ready call is taken out at once to be failed below.
                list = HeaderUtil.toList((ArrayDeque) dispatcher.extra);
                ((ArrayDeque) dispatcher.extra).clear();
            } else {
                list = new ArrayList();
                Iterator it = ((ArrayDeque) dispatcher.extra).iterator();
                while (it.hasNext()) {
                    CallbackRunnable readyCall = (CallbackRunnable) it.next();
                    // The global cap of 64 running calls ends the scan, but a host already at 5
                    // only skips that call, so later calls for other hosts can still start.
                    if (((ArrayDeque) dispatcher.holder).size() >= 64) {
                        break;
                    } else if (readyCall.callsPerHost.get() < 5) {
                        it.remove();
                        readyCall.callsPerHost.incrementAndGet();
                        list.add(readyCall);
                        ((ArrayDeque) dispatcher.holder).add(readyCall);
                    }
                }
            }
        }
        // Runs outside the synchronized block, using the list captured under the lock.
        for (int index = 0; index < list.size(); index++) {
            CallbackRunnable readyCall = (CallbackRunnable) list.get(index);
            if (isShutdown) {
                // After shutdown each promoted call fails with an "executor rejected"
                // InterruptedIOException that has no cause.
                InterruptedIOException interruptedIOException = new InterruptedIOException("executor rejected");
                interruptedIOException.initCause(null);
                readyCall.call.recordFailure(interruptedIOException);
                RealWebSocket.fail((RealWebSocket) readyCall.responseCallback.delegate, interruptedIOException, null, 6);
            } else {
                ExecutorService executorService = dispatcher.executorService();
                RealCall call = readyCall.call;
                Objects.requireNonNull(call.client.dispatcher);
                InterruptedIOException rejected;
                try {
                    try {
                        executorService.execute(readyCall);
                        // The executor now owns the call, so continue skips the retire step below.
                        continue;
                    } catch (RejectedExecutionException e) {
                        rejected = new InterruptedIOException("executor rejected");
                        rejected.initCause(e);
                        readyCall.call.recordFailure(rejected);
                        RealWebSocket.fail((RealWebSocket) readyCall.responseCallback.delegate, rejected, null, 6);
                    }
                } catch (Throwable t) {
                    promoteCalls(call.client.dispatcher, null, readyCall, 3);
                    throw t;
                }
                // A rejected call is finished here so the dispatcher can move on.
                promoteCalls(call.client.dispatcher, null, readyCall, 3);
            }
        }
    }

    @Override
    public final ByteSink getSink() {
        return (SocketSink) this.owner;
    }

    @Override
    public final ByteSource getSource() {
        return (SocketSource) this.holder;
    }

    /**
     * Builds styled text from target, or returns null when target is null. Each TextSpan in owner
     * is styled by the ordinal of its type: 0 adds a verbatim TtsSpan, 1 adds a LocaleSpan from
     * the span's tag, and any other value is skipped. A non-empty URL string in holder or a locale
     * tag in extra then covers the whole text, so text "Hi" gets those spans over 0..2.
     */
    public final SpannableString buildSpannable() {
        if (this.target == null) {
            return null;
        }
        SpannableString spannableString = new SpannableString((String) this.target);
        List list = (List) this.owner;
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                TextSpan span = (TextSpan) it.next();
                switch (Ordinals.ordinalOf(span.type)) {
                    case 0:
                        spannableString.setSpan(new TtsSpan.Builder<>(TtsSpan.TYPE_VERBATIM).build(), span.start, span.end, 0);
                        break;
                    case 1:
                        spannableString.setSpan(new LocaleSpan(Locale.forLanguageTag(((LocaleTextSpan) span).localeTag)), span.start, span.end, 0);
                        break;
                    default:
                        break;
                }
            }
        }
        String url = (String) this.holder;
        if (url != null && !url.isEmpty()) {
            spannableString.setSpan(new URLSpan(url), 0, ((String) this.target).length(), 0);
        }
        String localeTag = (String) this.extra;
        if (!(localeTag == null || localeTag.isEmpty())) {
            spannableString.setSpan(new LocaleSpan(Locale.forLanguageTag(localeTag)), 0, ((String) this.target).length(), 0);
        }
        return spannableString;
    }

    /**
     * Closing the socket ends any blocked reads or writes on it; a failure is rethrown unchecked
     * with its original type.
     */
    @Override
    public final void cancel() {
        try {
            ((Socket) this.target).close();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Pairs are stored side by side in one array, so offset picks the first or second member:
     * index 3 with offset 1 reads entries[7].
     */
    public final Object getElement(int index, int offset) {
        return ((PairArrayMap) this.owner).entries[(index << 1) + offset];
    }

    public final void removeAt(int index) {
        ((PairArrayMap) this.owner).removeAt(index);
    }

    /**
     * Created once on first use; synchronized, so concurrent first calls share one pool. It has no
     * core threads, no thread limit and a SynchronousQueue, so each submission goes straight to an
     * idle or new thread, and threads idle for 60 seconds exit.
     */
    public final synchronized ExecutorService executorService() {
        if (this.target == null) {
            this.target = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue(),
                    new NamedThreadFactory(Timeouts.NAME + " Dispatcher", false));
        }
        return (ThreadPoolExecutor) this.target;
    }

    /**
     * The file name comes from System.mapLibraryName("flutter"), inside the app-private "lib"
     * directory that Context.getDir opens.
     */
    public final File getNativeLibraryFile(Context context) {
        Objects.requireNonNull((SharedObject) this.extra);
        return new File(context.getDir("lib", Context.MODE_PRIVATE), System.mapLibraryName("flutter"));
    }

    /**
     * Checks the name and the value, then removes every existing header with that name, so a
     * second call with the same name replaces the value instead of adding to it.
     */
    public final void addHeader(String name, String value) {
        SharedContainer headers = (SharedContainer) this.holder;
        Objects.requireNonNull(headers);
        Closer.checkName(name);
        Closer.checkValue(value, name);
        headers.removeAll(name);
        Closer.addLenient(headers, name, value);
    }

    /**
     * Formatting with Locale.US keeps numbers the same on every device locale; the text is only
     * passed on when owner is set.
     */
    public final void log(String format, Object... values) {
        String message = String.format(Locale.US, format, values);
        if (this.owner != null) {
            FlutterJNI.log(message);
        }
    }

    /**
     * This setter takes no body, so methods that need one always throw; "DELETE" is accepted and
     * "POST" throws.
     */
    public final void setMethod(String method) {
        if (method.length() > 0) {
            if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH") || method.equals("PROPPATCH")
                    || method.equals("QUERY") || method.equals("REPORT")) {
                throw new IllegalArgumentException("method " + method + " must have a request body.");
            }
            this.target = method;
            return;
        }
        Logger.throwIllegalArgument("method.isEmpty() == true");
    }

    /**
     * Follows the toArray(T[]) pattern. A too-small array is replaced by a new one of the same
     * component type. A larger array gets null just past the last element: size 2 into length 4
     * fills slots 0 and 1, sets slot 2 to null and leaves slot 3.
     */
    public final Object[] toArray(Object[] array, int offset) {
        int size = ((PairArrayMap) this.owner).size;
        if (array.length < size) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        }
        for (int i = 0; i < size; i++) {
            array[i] = getElement(i, offset);
        }
        if (array.length > size) {
            array[size] = null;
        }
        return array;
    }

    /**
     * Only the socket kind has its own text; every other kind uses Object's default.
     */
    @Override
    public final String toString() {
        switch (kind) {
            case 0:
                return super.toString();
            case 1:
                return super.toString();
            case 2:
                return this.target.toString();
            case 3:
                return super.toString();
            case 4:
                return super.toString();
            default:
                return super.toString();
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
