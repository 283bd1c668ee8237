package com.prirelia.chat;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Json's parse and write rules, and its lenient readers. */
public class JsonTest {

    @Test public void parsesValuesKeepingKeyOrder() {
        Map<String, Object> m = Json.obj(Json.parse(
                " {\"z\":1, \"a\":[true,false,null,\"x\\u4e2d\\n\\\"q\\\"\"], \"m\":{\"d\":-2.5e1}, \"big\":12345678901} "));
        assertEquals(Arrays.asList("z", "a", "m", "big"), Arrays.asList(m.keySet().toArray()));
        assertEquals(1L, m.get("z"));
        assertEquals(Arrays.asList(true, false, null, "x中\n\"q\""), m.get("a"));
        assertEquals(-25.0, (Double) Json.obj(m.get("m")).get("d"), 0);
        assertEquals(12345678901L, Json.num(m.get("big")));
    }

    @Test public void rejectsMalformedText() {
        for (String bad : new String[]{"{\"a\":}", "[1,2", "{\"a\" 1}", "\"open", "tru", "{} x", ""}) {
            try { Json.parse(bad); fail("accepted " + bad); } catch (IllegalArgumentException expected) {}
        }
    }

    @Test public void writesIntegralNumbersWithoutFractionAndEscapes() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("n", 3.0); m.put("f", 2.5); m.put("l", 7L); m.put("s", "a\"b\\c\n\u0001");
        m.put("list", Arrays.asList(1, null, true)); m.put("o", new LinkedHashMap<>());
        String w = Json.write(m);
        assertEquals("{\"n\":3,\"f\":2.5,\"l\":7,\"s\":\"a\\\"b\\\\c\\n\\u0001\",\"list\":[1,null,true],\"o\":{}}", w);
        assertEquals(m.get("s"), Json.obj(Json.parse(w)).get("s"));
        assertEquals("\"中\\\"\"", Json.quote("中\""));
    }

    @Test public void readersAreLenient() {
        assertEquals("", Json.str(null));
        assertEquals("1", Json.str(1L));
        assertEquals("2.5", Json.str(2.5));
        assertEquals(0, Json.num(null));
        assertEquals(42, Json.num("42"));
        assertEquals(0, Json.num("x"));
        assertFalse(Json.bool(null));
        assertTrue(Json.bool(1L));
        assertTrue(Json.bool("true"));
        assertTrue(Json.obj(null).isEmpty());
        assertTrue(Json.obj("text").isEmpty());
        List<Object> l = Json.arr(null);
        assertTrue(l.isEmpty());
        assertTrue(Json.arr(Json.parse("{}")).isEmpty());
    }
}
