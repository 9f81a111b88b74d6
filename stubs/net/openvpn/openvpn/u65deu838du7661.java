package net.openvpn.openvpn;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the OpenVPN library's profile, which no registry serves: it keeps its keys and
 * values. Only the members the app calls are here.
 */
public class u65deu838du7661 {
    private final Map<String, Object> values = new HashMap<>();

    /** Whether the key is there. */
    public boolean 肌緭(String key) {
        return values.containsKey(key);
    }

    /** Puts a string. */
    public void 镐藻(String key, String value) {
        values.put(key, value);
    }

    /** Puts a boolean. */
    public void 祴嚚橺谋肬鬧舘(String key, boolean value) {
        values.put(key, value);
    }
}
