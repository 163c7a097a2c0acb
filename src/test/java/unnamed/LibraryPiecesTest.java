/*
 * Robolectric tests of the no-proxy selector, accessible text, the engine
 * helpers, the timing pieces and the small value types.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;

import io.flutter.embedding.engine.FlutterEngine;

import java.io.File;
import java.net.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** No proxy, accessible text, engine helpers, timing and values. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Test
    public void noProxySelectorGoesDirectAndRefusesNullUri() {
        // For a URI, select answers a one-element list holding NO_PROXY; a null URI throws
        // IllegalArgumentException instead.
        assertEquals(Arrays.asList(Proxy.NO_PROXY), NoProxySelector.INSTANCE.select(URI.create("https://localhost/")));
        assertThrows(IllegalArgumentException.class, () -> NoProxySelector.INSTANCE.select(null));
    }

    @Test
    public void buildSpannablePlacesSpansFromItsFields() {
        // Offsets index into "Hi 42 there": 3-5 covers "42" and 6-11 covers "there", which runs to
        // the end of the 11-character text.
        AttributeData attributes = new AttributeData();
        attributes.add(new TextSpan(3, 5, TextSpan.Type.SPELL_OUT));
        attributes.add(new LocaleTextSpan(6, 11, "fr-FR"));
        // The constructor takes text, a URL, a locale tag and the spans; the URL and the locale
        // tag cover the whole text, and each span covers only its own range.
        SpannableString s = new HttpCall("Hi 42 there", "https://localhost/a", "de", attributes).buildSpannable();

        TtsSpan[] tts = s.getSpans(0, s.length(), TtsSpan.class);
        assertEquals(1, tts.length);
        // The SPELL_OUT span comes out as a TtsSpan of type TYPE_VERBATIM.
        assertEquals(TtsSpan.TYPE_VERBATIM, tts[0].getType());
        assertArrayEquals(new int[] {3, 5}, new int[] {s.getSpanStart(tts[0]), s.getSpanEnd(tts[0])});
        URLSpan[] urls = s.getSpans(0, s.length(), URLSpan.class);
        assertEquals("https://localhost/a", urls[0].getURL());
        assertArrayEquals(new int[] {0, 11}, new int[] {s.getSpanStart(urls[0]), s.getSpanEnd(urls[0])});
        List<String> locales = new ArrayList<>();
        for (LocaleSpan span : s.getSpans(0, s.length(), LocaleSpan.class)) {
            locales.add(span.getLocale().toLanguageTag() + "@" + s.getSpanStart(span) + "-" + s.getSpanEnd(span));
        }
        // Sorted so the check doesn't depend on the order in which getSpans returns the two locale
        // spans.
        locales.sort(null);
        assertEquals(Arrays.asList("de@0-11", "fr-FR@6-11"), locales);

        // No spans, an empty url and an empty locale add nothing; no text gives no result.
        assertEquals(0, new HttpCall("x", "", "", null).buildSpannable().getSpans(0, 1, Object.class).length);
        assertNull(new HttpCall(null, null, null, null).buildSpannable());
    }

    @Test
    public void engineHelpersFindLibraryAndLogThroughEngine() {
        Context context = RuntimeEnvironment.getApplication();
        // The native library is looked up as libflutter.so in the app's private "lib" directory.
        File library = new HttpCall(4).getNativeLibraryFile(context);
        assertEquals(new File(context.getDir("lib", Context.MODE_PRIVATE), "libflutter.so"), library);

        Locale previous = Locale.getDefault();
        // German formatting would write 2.5 as 2,5, so the logged "2.5" shows the message is
        // formatted without the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            HttpCall log = new HttpCall(0);
            // It logs once before owner is set and once after, yet only one flutter entry appears,
            // so the call without an owner writes nothing.
            log.log("%d frames in %.1f ms", 3, 2.5);
            log.owner = new Logger();
            log.log("%d frames in %.1f ms", 3, 2.5);
        } finally {
            Locale.setDefault(previous);
        }
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("flutter");
        assertEquals(1, items.size());
        assertEquals("3 frames in 2.5 ms", items.get(0).msg);

        Messenger messenger = new FlutterEngine(context).getDartExecutor();
        SettingsChannel settings = new SettingsChannel(messenger);
        // The settings channel sits on the engine's messenger under the name flutter/settings and
        // uses the shared JsonCodec.
        assertSame(messenger, settings.channel.messenger);
        assertEquals("flutter/settings", settings.channel.name);
        assertSame(JsonCodec.INSTANCE, settings.channel.codec);
    }

    @Test
    public void timingPiecesReadTheirClocks() {
        List<Object> timing = new ArrayList<>();
        KeySession session = new KeySession();
        session.startTime = 100L;
        // The KeyEvent's down time is 10 and its event time 250; the callback receives false, the
        // session's start time 100, the 200 passed in, and 250, not 10.
        KeyEvent event = new KeyEvent(10, 250, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0);
        new KeyEventTask((handled, start, timestamp, eventTime) -> timing.addAll(Arrays.asList(handled, start, timestamp, eventTime)),
                session, 200, event, 0).run();
        assertEquals(Arrays.asList(false, 100L, 200L, 250L), timing);

        AtomicInteger reads = new AtomicInteger();
        Clock clock = () -> {
            reads.incrementAndGet();
            return 42L;
        };
        // value answers the clock's 42, or -1 when false is passed; the two sources read the clock
        // twice in all.
        assertEquals(42, new ElapsedTimeSource("elapsed", clock).value());
        assertEquals(-1, new ElapsedTimeSource("elapsed", false, clock).value());
        assertEquals(2, reads.get());

        long before = System.currentTimeMillis();
        // The function's value must fall between two System.currentTimeMillis reads taken before
        // and after it.
        long now = (Long) CurrentTimeMillisFunction.CURRENT_TIME_MILLIS.invoke();
        assertTrue(before <= now && now <= System.currentTimeMillis());

        ChannelBufferSegment previous = new ChannelBufferSegment(1, null, "channel", 0);
        // CREATE_SEGMENT(id, prev) builds a segment with that id, linked back to prev and carrying
        // prev's channel; passing SENTINEL as prev throws NullPointerException.
        ChannelBufferSegment next = (ChannelBufferSegment) CreateSegmentFunction.CREATE_SEGMENT.apply(2L, previous);
        assertEquals(2, next.id);
        assertSame(previous, next.prev);
        assertSame("channel", next.channel);
        assertThrows(NullPointerException.class, () -> CreateSegmentFunction.CREATE_SEGMENT.apply(3, ChannelSegments.SENTINEL));
    }

    @Test
    public void valuesCompareAndShowThemselves() throws InterruptedException {
        // Equality compares the lists by content and order, so a copy is equal and the reversed
        // order is not; a plain list never equals the info.
        WindowLayoutInfo info = new WindowLayoutInfo(Arrays.asList("a", "b"));
        WindowLayoutInfo same = new WindowLayoutInfo(new ArrayList<>(Arrays.asList("a", "b")));
        assertEquals(info, same);
        assertEquals(info.hashCode(), same.hashCode());
        assertNotEquals(info, new WindowLayoutInfo(Arrays.asList("b", "a")));
        assertNotEquals(info, Arrays.asList("a", "b"));
        assertEquals("WindowLayoutInfo{ DisplayFeatures[a, b] }", info.toString());

        Waiter waiter = new Waiter() {
            @Override
            public String toString() {
                return "w";
            }
        };
        // WaiterHolder prints as WaiterEB(...) wrapped around the waiter's own toString.
        assertEquals("WaiterEB(w)", new WaiterHolder(waiter).toString());

        // The holder keeps its value but lets its call be collected.
        Object value = new Object();
        // Up to 50 collections, 10 ms apart, give the weak reference time to clear, since nothing
        // else refers to the CallHandle.
        WeakHolder holder = new WeakHolder(new CallHandle(), value);
        for (int i = 0; i < 50 && holder.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(holder.get());
        assertSame(value, holder.value);

        // A table of size 2 starts with two null values and two null entries.
        HandlerTable table = new HandlerTable(2, new HandlerOwner());
        assertArrayEquals(new Object[2], table.values);
        assertArrayEquals(new HandlerEntry[2], table.entries);

        // Building a ReflectiveMember for ValuePair throws NoSuchMethodException, the checked
        // exception of a reflective lookup that finds no match.
        assertThrows(NoSuchMethodException.class, () -> new ReflectiveMember(ValuePair.class));
    }
}
