package unnamed;

/**
 * Puts a request id and one more value into a request under the given keys.
 */
public final class RequestParams {
    public static void putIds(int requestId, JsonRequest request, String requestIdKey, String valueKey, Object value) {
        request.put(requestIdKey, requestId);
        request.put(valueKey, value);
    }
}
