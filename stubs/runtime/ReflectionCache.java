package runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the runtime of the tool that hid PlusNetworking's strings. The hidden data and the
 * classes that decode it are not part of this build, so loadClass always throws.
 */
public final class ReflectionCache {
    public static final Map<Integer, Object> methods = new HashMap<>();

    public static Object loadClass(int key, int offset, char seed) {
        throw new UnsupportedOperationException(
                "The hidden string decoder of PlusNetworking is not part of this build");
    }
}
