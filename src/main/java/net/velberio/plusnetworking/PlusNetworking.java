/*
 * Sends signed JSON POST requests through OkHttp, rebuilding the strings it needs (media type, app
 * key and secret, URL prefixes, header names) at run time from encoded data. The static block and
 * the constructor decode their strings first. The constructor then builds a RequestSigner from the
 * decoded key and secret, and an OkHttpClient with optional certificate pins. post picks a URL
 * prefix by environment, adds a token header, a fixed header and an authorization header carrying
 * the signature, and enqueues the call. decodePair and decodeLong share static keys and counters,
 * and call helper methods through ReflectionCache, which caches each Method under a fixed integer
 * id.
 */
package net.velberio.plusnetworking;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.AudioTrack;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.lang.reflect.Method;
import java.util.UUID;

import net.velberio.plusnetworking.signing.RequestSigner;

import runtime.LongDecodeState;
import runtime.PairDecodeState;
import runtime.ReflectionCache;

import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class PlusNetworking {
    /**
     * Mixed with a fixed constant in decodeLong to unmask every value read from its input; set by
     * initKeys.
     */
    private static long longKey;
    /**
     * Lookup table for decodePair; each entry is passed through a reflective helper before use, so
     * the stored chars are not the values the decoder indexes.
     */
    private static char[] charTable;
    /**
     * Converted by the same helper as the table entries, it gives the row width decodePair uses to
     * turn a row and column into a position, row * width + column.
     */
    private static char tableKey;
    /**
     * Read by decodeName, which subtracts successive entries from a running value to produce name
     * bytes.
     */
    public static final byte[] NAME_TABLE = {};
    public static final int NAME_SEED;
    /**
     * Every update assigns (other counter + constant) % 128, so these four stay in 0..127 as long
     * as they start non-negative; in the decoders only their parity chooses a branch.
     */
    private static int decodeCounter;
    private static int decodeStep;
    private static int callCounter;
    private static int callStep;
    /**
     * Decoded once when the class loads and used as the content type of every POST body.
     */
    private static final MediaType MEDIA_TYPE;
    /**
     * Decoded in the constructor and handed to RequestSigner together with appSecret; neither is
     * used elsewhere in the shown code.
     */
    private String appKey;
    private String appSecret;
    private String baseUrl;
    /**
     * Built once per instance and shared by every post call, so all requests reuse its pins and
     * connection pool.
     */
    private OkHttpClient httpClient;
    protected Ambiente environment;
    /**
     * A random UUID fixed for the life of the instance; it appears both in the authorization
     * header and in the signed text.
     */
    private String sessionId;
    private String authToken;

    private RequestSigner signer;

    static {
        NAME_SEED = 72;
        decodeCounter = 0;
        decodeStep = 1;
        callCounter = 0;
        callStep = 1;
        // Must run before the first decodePair, which reads charTable and tableKey; reordering
        // these lines would decode with unset keys.
        initKeys();
        // The byte cast keeps only the low eight bits of the sum, so the shift is always in
        // -128..127.
        byte shift = (byte) ((byte) KeyEvent.getModifierMetaStateMask() + 117);
        char[] encoded = {};
        int length = TextUtils.getCapsMode("", 0, 0) + 31;
        Object[] out = new Object[1];
        decodePair(shift, encoded, length, out);
        // intern returns the canonical pooled instance, so each decoded string equal to an
        // existing one shares that copy.
        MEDIA_TYPE = MediaType.parse(((String) out[0]).intern());
        int step = callStep + 65;
        callCounter = step % 128;
    }

    /**
     * Creates a client without certificate pinning by passing null rules to the private
     * constructor.
     */
    public PlusNetworking(String baseUrl, String authToken, Ambiente environment) {
        this(baseUrl, authToken, environment, null, (byte) 0);
    }

    /**
     * Same as above, but each rule's host pattern and pins are installed on the HTTP client.
     */
    public PlusNetworking(String baseUrl, String authToken, Ambiente environment, CertificatePinningRule[] certificatePinRules) {
        this(baseUrl, authToken, environment, certificatePinRules, (byte) 0);
    }

    /**
     * The trailing byte only gives this constructor a distinct signature; its value is never read.
     */
    private PlusNetworking(String baseUrl, String authToken, Ambiente environment, CertificatePinningRule[] certificatePinRules, byte ignored) {
        byte keyShift = (byte) (44 - (ViewConfiguration.getDoubleTapTimeout() >> 16));
        char[] keyChars = {};
        float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
        // The ternary reduces the fraction to its sign, -1, 0 or 1, so the decoded key is 10, 11
        // or 12 characters long.
        int keyLength = (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1) + 11;
        Object[] keyOut = new Object[1];
        decodePair(keyShift, keyChars, keyLength, keyOut);
        this.appKey = ((String) keyOut[0]).intern();
        byte secretShift = (byte) (View.getDefaultSize(0, 0) + 87);
        char[] secretChars = {};
        long zoomTimeout = ViewConfiguration.getZoomControlsTimeout();
        // As above, the timeout is reduced to its sign, so the secret's length is 69, 70 or 71.
        int secretLength = 70 - (zoomTimeout < 0L ? -1 : zoomTimeout == 0L ? 0 : 1);
        Object[] secretOut = new Object[1];
        decodePair(secretShift, secretChars, secretLength, secretOut);
        this.appSecret = ((String) secretOut[0]).intern();
        this.baseUrl = baseUrl;
        this.authToken = authToken;
        this.environment = environment;
        this.sessionId = UUID.randomUUID().toString();
        // The key and secret must be decoded before this line, because the signer receives them
        // here and post later reads the signer's keyId.
        this.signer = new RequestSigner(this.appKey, this.appSecret);
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // null means no pinning at all; an empty array still installs a pinner, but one that holds
        // no pins.
        if (certificatePinRules != null) {
            CertificatePinner.Builder certificatePinnerBuilder = new CertificatePinner.Builder();
            for (CertificatePinningRule rule : certificatePinRules) {
                // Each call adds one host pattern with its pins; repeated patterns accumulate
                // rather than replace each other.
                certificatePinnerBuilder.add(rule.pattern, rule.pins);
                int step = callCounter + 23;
                callStep = step % 128;
            }
            httpClientBuilder.certificatePinner(certificatePinnerBuilder.build());
            int step = callCounter + 83;
            callStep = step % 128;
        }
        // The pinner has to be set before build, because the built client keeps the settings the
        // builder had at that moment.
        this.httpClient = httpClientBuilder.build();
    }

    /**
     * Sets the three keys that decodePair and decodeLong read; the static block calls it before
     * any string is decoded.
     */
    static void initKeys() {
        charTable = new char[]{};
        tableKey = '\u4d24';
        longKey = 5582459326455671808L;
    }

    /**
     * Returns right after enqueueing; OkHttp calls the callback on one of its own threads with
     * either the response or the failure.
     */
    public final void post(String action, JSONObject body, Callback callback) {
        Request.Builder requestBuilder = new Request.Builder();
        StringBuilder urlBuilder = new StringBuilder();
        String urlPrefix;
        // A null environment makes this enum switch throw NullPointerException before any request
        // is built.
        switch (this.environment) {
            case Test: {
                long zoomTimeout = ViewConfiguration.getZoomControlsTimeout();
                // The sign of the timeout shifts the key to 37311, 37312 or 37313.
                int key = (zoomTimeout < 0L ? -1 : zoomTimeout == 0L ? 0 : 1) + 37312;
                char[] encoded = {};
                Object[] out = new Object[1];
                decodeLong(key, encoded, out);
                urlPrefix = ((String) out[0]).intern();
                break;
            }
            case Stage: {
                // Shifting the velocity right by 16 discards its low bits, and the byte cast then
                // wraps the sum into -128..127.
                byte shift = (byte) ((ViewConfiguration.getMaximumFlingVelocity() >> 16) + 91);
                char[] encoded = {};
                int length = Gravity.getAbsoluteGravity(0, 0) + 53;
                Object[] out = new Object[1];
                decodePair(shift, encoded, length, out);
                urlPrefix = ((String) out[0]).intern();
                break;
            }
            case Prod: {
                int step = callCounter + 83;
                callStep = step % 128;
                byte shift = (byte) (ImageFormat.getBitsPerPixel(0) + 9);
                char[] encoded = {};
                int length = 50 - (ViewConfiguration.getScrollDefaultDelay() >> 16);
                Object[] out = new Object[1];
                decodePair(shift, encoded, length, out);
                urlPrefix = ((String) out[0]).intern();
                break;
            }
            default: {
                int step = callCounter + 83;
                callStep = step % 128;
                int nextStep = callStep + 41;
                callCounter = nextStep % 128;
                if ((nextStep % 2 != 0 ? 68 : 80) != 80) {
                    int failure = 76 / 0;
                }
                urlPrefix = "";
                break;
            }
        }
        // The prefix and the action are joined with no separator between them, so any slash has to
        // be part of one of the two.
        Request.Builder builder = requestBuilder.url(urlBuilder.append(urlPrefix).append(action).toString());
        long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
        byte tokenShift = (byte) ((packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 98);
        char[] tokenChars = {};
        int tokenLength = TextUtils.indexOf("", "", 0, 0) + 6;
        Object[] tokenOut = new Object[1];
        decodePair(tokenShift, tokenChars, tokenLength, tokenOut);
        // header replaces any earlier value stored under the same name, so each name set here ends
        // up with exactly one value.
        Request.Builder tokenBuilder = builder.header(((String) tokenOut[0]).intern(), this.authToken);
        int headerKey = 13291 - (ViewConfiguration.getDoubleTapTimeout() >> 16);
        char[] headerNameChars = {};
        Object[] headerNameOut = new Object[1];
        decodeLong(headerKey, headerNameChars, headerNameOut);
        String headerName = ((String) headerNameOut[0]).intern();
        byte headerShift = (byte) (android.os.Process.getGidForName("") + 117);
        char[] headerValueChars = {};
        int headerLength = 31 - (ViewConfiguration.getScrollBarSize() >> 8);
        Object[] headerValueOut = new Object[1];
        decodePair(headerShift, headerValueChars, headerLength, headerValueOut);
        // Both the name and the value of this header are decoded strings; only the token header
        // takes its value from a field.
        Request.Builder headerBuilder = tokenBuilder.header(headerName, ((String) headerValueOut[0]).intern());
        RequestSigner requestSigner = this.signer;
        // baseUrl is passed to sign as its second argument and is not used in building the request
        // URL.
        String signingKey = this.baseUrl;
        String currentSessionId = this.sessionId;
        // Milliseconds since the epoch as a decimal string; the header and the signed text use
        // this same value.
        String timestamp = "" + System.currentTimeMillis();
        String keyId = requestSigner.keyId;
        byte firstShift = (byte) (118 - TextUtils.indexOf("", "", 0));
        char[] firstChars = {'\u363c'};
        // Color.rgb(0, 0, 0) is opaque black, 0xFF000000, which is -16777216 as an int, so the
        // length comes to 1.
        int firstLength = Color.rgb(0, 0, 0) + 16777217;
        Object[] firstOut = new Object[1];
        decodePair(firstShift, firstChars, firstLength, firstOut);
        String firstSeparator = ((String) firstOut[0]).intern();
        // Thread priorities run from -20 to 19, so adding 20 gives 0..39, shifting right by 6
        // gives 0, and the shift stays 118, the same as the first separator's.
        byte secondShift = (byte) (118 - (android.os.Process.getThreadPriority(0) + 20 >> 6));
        char[] secondChars = {'\u363c'};
        int secondLength = 1 - KeyEvent.normalizeMetaState(0);
        Object[] secondOut = new Object[1];
        decodePair(secondShift, secondChars, secondLength, secondOut);
        String secondSeparator = ((String) secondOut[0]).intern();
        byte thirdShift = (byte) (TextUtils.indexOf("", "", 0, 0) + 118);
        char[] thirdChars = {'\u363c'};
        int thirdLength = Gravity.getAbsoluteGravity(0, 0) + 1;
        Object[] thirdOut = new Object[1];
        decodePair(thirdShift, thirdChars, thirdLength, thirdOut);
        // The header text is keyId, sep, sessionId, sep, timestamp, sep; each separator comes from
        // the same one-char input and shift.
        String authorization = keyId + firstSeparator + currentSessionId + secondSeparator + timestamp
                + ((String) thirdOut[0]).intern();
        // The signed text joins keyId, session id and timestamp without separators, so those
        // separators appear only in the header.
        String signature = requestSigner.sign(requestSigner.keyId + currentSessionId + timestamp, signingKey);
        float minVolume = AudioTrack.getMinVolume();
        // The sign of the minimum volume moves the key to 15438, 15439 or 15440.
        int signatureKey = 15439 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1);
        char[] signatureChars = {};
        Object[] signatureOut = new Object[1];
        decodeLong(signatureKey, signatureChars, signatureOut);
        // The signature is appended straight after the authorization text, and the body is the
        // JSON object's string form.
        Request request = headerBuilder.header(((String) signatureOut[0]).intern(), authorization + signature)
                .post(RequestBody.create(MEDIA_TYPE, body.toString())).build();
        this.httpClient.newCall(request).enqueue(callback);
    }

    // Decodes a string stored as character pairs against the lookup table.
    private static void decodePair(byte shift, char[] input, int length, Object[] out) {
        // Every failure, including checked exceptions rethrown from reflective helpers, leaves
        // through sneakyThrow without being declared.
        try {
            PairDecodeState state = new PairDecodeState();
            char[] table = PlusNetworking.charTable;
            int oddMarker;
            // With a null table the chars are used as stored; otherwise a new converted copy is
            // built and charTable itself is left unchanged.
            if (table != null) {
                int step = decodeStep + 93;
                decodeCounter = step % 128;
                int tableLength;
                char[] decodedTable;
                // Both branches allocate the same array; the parity test only differs in how the
                // counter was advanced.
                if (step % 2 != 0) {
                    tableLength = table.length;
                    decodedTable = new char[tableLength];
                } else {
                    tableLength = table.length;
                    decodedTable = new char[tableLength];
                }
                int index = 0;
                while (index < tableLength) {
                    char encodedChar = table[index];
                    char decodedChar;
                    try {
                        Object[] args = {(int) encodedChar};
                        // The Method is looked up once and cached under 2045064767; the width
                        // conversion below uses the same id, so both share one cache entry.
                        Object method = ReflectionCache.methods.get(2045064767);
                        if (method == null) {
                            method = ((Class) ReflectionCache.loadClass(16
                                    - (ViewConfiguration.getFadingEdgeLength() >> 16), 638 - View.getDefaultSize(0, 0),
                                    (char) (39026 - Color.blue(0)))).getMethod("", int.class);
                            ReflectionCache.methods.put(2045064767, method);
                        }
                        decodedChar = (Character) ((Method) method).invoke(null, args);
                    } catch (Throwable e) {
                        // Reflection wraps a helper's exception in InvocationTargetException;
                        // rethrowing the cause lets the helper's own exception escape, while
                        // failures with no cause are rethrown as they are.
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                    decodedTable[index] = decodedChar;
                    index++;
                    int loopStep = decodeStep + 69;
                    decodeCounter = loopStep % 128;
                }
                oddMarker = 69;
                table = decodedTable;
            } else {
                oddMarker = 69;
            }
            // The width is converted the same way as the table entries, so every position computed
            // below uses the converted value.
            char encodedWidth = PlusNetworking.tableKey;
            char width;
            try {
                Object[] args = {(int) encodedWidth};
                Object method = ReflectionCache.methods.get(2045064767);
                if (method == null) {
                    method = ((Class) ReflectionCache.loadClass(16 - TextUtils.indexOf("", "", 0, 0),
                            (ViewConfiguration.getFadingEdgeLength() >> 16) + 638,
                            (char) (TextUtils.getOffsetAfter("", 0) + 39026))).getMethod("", int.class);
                    ReflectionCache.methods.put(2045064767, method);
                }
                width = (Character) ((Method) method).invoke(null, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            char[] result = new char[length];
            int pairLength;
            // An even length yields marker 69, not 70, and every char is decoded in pairs; an odd
            // length such as 31 pairs chars 0..29 and only shifts char 30.
            if ((length % 2 != 0 ? 70 : oddMarker) != 70) {
                pairLength = length;
            } else {
                // an odd length leaves a last character that is only shifted
                pairLength = length - 1;
                result[pairLength] = (char) (input[pairLength] - shift);
            }
            // With length 1, as for the three separators in post, pairLength is 0 and no pair is
            // decoded.
            if (pairLength > 1) {
                state.index = 0;
                while (state.index < pairLength) {
                    int step = decodeCounter + 123;
                    decodeStep = step % 128;
                    pair: {
                        if (step % 2 == 0) {
                            state.first = input[state.index];
                            state.second = input[state.index * 0];
                            if ((state.first == state.second ? 79 : 38) == 79) {
                                result[state.index] = (char) (state.first - shift);
                                result[state.index + 1] = (char) (state.second - shift);
                                break pair;
                            }
                        } else {
                            // When both chars of a pair are equal, each is only shifted and the
                            // table is not consulted.
                            state.first = input[state.index];
                            state.second = input[state.index + 1];
                            if (state.first == state.second) {
                                result[state.index] = (char) (state.first - shift);
                                result[state.index + 1] = (char) (state.second - shift);
                                break pair;
                            }
                        }
                        int rowMarker = 4;
                        int columnCheck;
                        try {
                            Object[] args = {state, state, (int) width, state, state, (int) width, state, state,
                                    (int) width, state, state, (int) width, state};
                            // Nothing in this method sets the rows and columns on state before
                            // this call, so the values read afterwards are the ones left by the
                            // helper.
                            Object method = ReflectionCache.methods.get(2089341879);
                            if (method == null) {
                                int classKey = 3 - Color.alpha(0);
                                double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                                Class owner = (Class) ReflectionCache.loadClass(classKey,
                                        404 - (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1),
                                        (char) ((ViewConfiguration.getPressedStateDuration() >> 16) + 38149));
                                byte nameIndex = 0;
                                byte nameStart = (byte) (nameIndex + 2);
                                Object[] name = new Object[1];
                                // decodeName builds the method name at run time; once cached under
                                // 2089341879, later pairs skip the lookup.
                                decodeName(nameIndex, nameStart, (byte) (nameStart - 3), name);
                                method = owner.getMethod((String) name[0], Object.class, Object.class, int.class,
                                        Object.class, Object.class, int.class, Object.class, Object.class, int.class,
                                        Object.class, Object.class, int.class, Object.class);
                                ReflectionCache.methods.put(2089341879, method);
                            }
                            columnCheck = (Integer) ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            Throwable cause = e.getCause();
                            if (cause != null) {
                                throw cause;
                            }
                            throw e;
                        }
                        // A result that differs from secondColumn takes the row-based cases; an
                        // equal result lets a second helper compute the first char's position.
                        if ((columnCheck == state.secondColumn ? 0 : 1) != 0) {
                            if (state.firstRow != state.secondRow) {
                                rowMarker = 41;
                            }
                            if (rowMarker != 41) {
                                // same row: both columns move back by one
                                state.firstColumn = (state.firstColumn + width - 1) % width;
                                state.secondColumn = (state.secondColumn + width - 1) % width;
                                int firstPosition = state.firstRow * width + state.firstColumn;
                                int secondPosition = state.secondRow * width + state.secondColumn;
                                result[state.index] = table[firstPosition];
                                result[state.index + 1] = table[secondPosition];
                            } else {
                                // different rows: the columns are swapped
                                int firstPosition = state.firstRow * width + state.secondColumn;
                                int secondPosition = state.secondRow * width + state.firstColumn;
                                result[state.index] = table[firstPosition];
                                result[state.index + 1] = table[secondPosition];
                            }
                        } else {
                            int columnStep = decodeCounter + 73;
                            decodeStep = columnStep % 128;
                            int shiftedPosition;
                            try {
                                Object[] args = {state, state, (int) width, (int) width, state, state, (int) width,
                                        (int) width, state, (int) width, state};
                                Object method = ReflectionCache.methods.get(-617300326);
                                if (method == null) {
                                    method = ((Class) ReflectionCache.loadClass((ViewConfiguration.getFadingEdgeLength()
                                            >> 16) + 34, android.os.Process.getGidForName("") + 541,
                                            (char) KeyEvent.normalizeMetaState(0)))
                                            .getMethod("", Object.class, Object.class, int.class, int.class,
                                            Object.class, Object.class, int.class, int.class, Object.class, int.class,
                                            Object.class);
                                    ReflectionCache.methods.put(-617300326, method);
                                }
                                shiftedPosition = (Integer) ((Method) method).invoke(null, args);
                            } catch (Throwable e) {
                                Throwable cause = e.getCause();
                                if (cause != null) {
                                    throw cause;
                                }
                                throw e;
                            }
                            // Only the first char's position comes from the helper; the second
                            // uses its row and column unchanged.
                            int secondPosition = state.secondRow * width + state.secondColumn;
                            result[state.index] = table[shiftedPosition];
                            result[state.index + 1] = table[secondPosition];
                        }
                    }
                    // Pairs never overlap; the odd trailing char, when there is one, was already
                    // written before this loop.
                    state.index += 2;
                }
            }
            int endStep = decodeStep + 89;
            decodeCounter = endStep % 128;
            // Every char, including the odd trailing one, is XORed with the same constant after
            // pairing, so this step runs last.
            for (int position = 0; position < length; position++) {
                result[position] ^= 0x359a;
            }
            out[0] = new String(result);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Decodes a string whose characters are stored as keyed long values.
    private static void decodeLong(int key, char[] input, Object[] out) {
        // Decoding happens in two phases. The first reads each input char through a helper and
        // unmasks it with longKey; the second keeps the low 16 bits of each result as a char.
        try {
            LongDecodeState state = new LongDecodeState();
            // The key parameter is used only by being stored on state, where the helpers it is
            // passed to can read it.
            state.key = key;
            int length = input.length;
            long[] decoded = new long[length];
            state.index = 0;
            int step = decodeStep + 69;
            decodeCounter = step % 128;
            while (true) {
                // This method's own code never advances state.index; both loops rely on the
                // helpers that receive state to move it forward.
                if ((state.index < input.length ? 1 : 0) != 1) {
                    char[] result = new char[length];
                    state.index = 0;
                    while (state.index < input.length) {
                        // The cast through int keeps only the low 16 bits of each unmasked long.
                        result[state.index] = (char) (int) decoded[state.index];
                        try {
                            Object[] args = {state, state};
                            // The same id and lookup are used in both phases, so one cached Method
                            // serves every step.
                            Object method = ReflectionCache.methods.get(1677074601);
                            if (method == null) {
                                Class owner = (Class) ReflectionCache.loadClass(3 - Color.blue(0),
                                        KeyEvent.keyCodeFromString("") + 413,
                                        (char) (MotionEvent.axisFromString("") + 1));
                                byte nameIndex = 0;
                                byte nameStart = (byte) (nameIndex + 1);
                                Object[] name = new Object[1];
                                decodeName(nameIndex, nameStart, (byte) -nameStart, name);
                                method = owner.getMethod((String) name[0], Object.class, Object.class);
                                ReflectionCache.methods.put(1677074601, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            Throwable cause = e.getCause();
                            if (cause != null) {
                                throw cause;
                            }
                            throw e;
                        }
                        int copyStep = decodeCounter + 105;
                        decodeStep = copyStep % 128;
                    }
                    out[0] = new String(result);
                    return;
                }
                int readStep = decodeCounter + 55;
                decodeStep = readStep % 128;
                int position = state.index;
                // The position is saved before the helper runs, so the value is stored at the
                // index just read even if the helper moves state.index.
                char encodedChar = input[state.index];
                long value;
                try {
                    Object[] args = {(int) encodedChar, state, state};
                    Object method = ReflectionCache.methods.get(1882203027);
                    if (method == null) {
                        int classKey = (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 12;
                        long cpuTime = android.os.Process.getElapsedCpuTime();
                        Class owner = (Class) ReflectionCache.loadClass(classKey,
                                (cpuTime < 0L ? -1 : cpuTime == 0L ? 0 : 1) + 388,
                                (char) (-1 - TextUtils.lastIndexOf("", '0', 0, 0)));
                        byte nameIndex = 0;
                        byte nameStart = nameIndex;
                        Object[] name = new Object[1];
                        decodeName(nameIndex, nameStart, (byte) (nameStart - 1), name);
                        method = owner.getMethod((String) name[0], int.class, Object.class, Object.class);
                        ReflectionCache.methods.put(1882203027, method);
                    }
                    value = (Long) ((Method) method).invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // XOR with the combined mask; each value is unmasked the same way regardless of
                // its position.
                decoded[position] = value ^ (longKey ^ 0x9ce608f2ec4af23aL);
                try {
                    Object[] args = {state, state};
                    Object method = ReflectionCache.methods.get(1677074601);
                    if (method == null) {
                        int classKey = Color.rgb(0, 0, 0) + 16777219;
                        long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
                        Class owner = (Class) ReflectionCache.loadClass(classKey,
                                413 - (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1),
                                (char) TextUtils.indexOf("", "", 0, 0));
                        byte nameIndex = 0;
                        byte nameStart = (byte) (nameIndex + 1);
                        Object[] name = new Object[1];
                        decodeName(nameIndex, nameStart, (byte) -nameStart, name);
                        method = owner.getMethod((String) name[0], Object.class, Object.class);
                        ReflectionCache.methods.put(1677074601, method);
                    }
                    ((Method) method).invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Builds a reflective method name from the name table.
    private static void decodeName(int index, byte start, short offset, Object[] out) {
        // The first byte is start + 98, and the string has 1 - 2 * index bytes, so with index 0 it
        // is a single byte and the table is never read.
        int value = start + 98;
        byte[] table = NAME_TABLE;
        int position = offset + 4;
        int size = 1 - index * 2;
        byte[] bytes = new byte[size];
        int last = size - 1;
        int current;
        // With a null table the first byte is lowered by last; for the one-byte names built here
        // last is 0, so the byte is unchanged.
        if (table == null) {
            current = 0;
            value = -last + value;
        } else {
            current = 0;
        }
        while (true) {
            bytes[current] = (byte) value;
            if (current == last) {
                // The String(byte[], int) constructor puts the given high byte, here 0, above each
                // byte, so every char is the byte's low eight bits.
                out[0] = new String(bytes, 0);
                return;
            }
            position++;
            current++;
            // Each following byte is the previous value minus the next table entry.
            value = -table[position] + value;
        }
    }

    /**
     * The cast to T has no effect at run time, so a checked Throwable is thrown without a throws
     * clause; the declared return type lets callers write throw sneakyThrow(...) so that the
     * compiler treats the catch block as one that never completes.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
