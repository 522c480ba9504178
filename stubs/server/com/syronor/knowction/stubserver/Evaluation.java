// Stand-in for the app's backend server (the real one can't be had): one evaluation of an answerer, and the evaluation tags.
package com.syronor.knowction.stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Evaluation {
    /** The tag groups of klabel/evaluate/feature: iswell 0 satisfied, 1 not; option key -> tag text. */
    static final List<Map<String, Object>> FEATURES = Arrays.asList(
            group(0, "满意", "a", "解答清晰", "b", "速度很快", "c", "耐心细致", "d", "思路巧妙"),
            group(1, "不满意", "e", "答非所问", "f", "过程不全", "g", "态度敷衍", "h", "速度太慢"));

    public String fromuser, touser, issueid;
    public int anonymity, iswell;
    /** the chosen option keys */
    public List<String> keys;
    public long time = System.currentTimeMillis();

    public Evaluation(String fromuser, String touser, String issueid, int anonymity, int iswell, List<String> keys) {
        this.fromuser = fromuser;
        this.touser = touser;
        this.issueid = issueid;
        this.anonymity = anonymity;
        this.iswell = iswell;
        this.keys = keys;
    }

    private static Map<String, Object> group(int iswell, String desc, String... kv) {
        List<Map<String, Object>> options = new ArrayList<>();
        for (int i = 0; i < kv.length; i += 2) options.add(StubServer.map("key", kv[i], "value", kv[i + 1]));
        return StubServer.map("iswell", iswell, "desc", desc, "optionals", options);
    }

    /** Each tag the user was given, in the features' order, with how often: {key, value, evaluate}. */
    static List<Map<String, Object>> tagsOf(List<Evaluation> all, String username) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Evaluation e : all) {
            if (!username.equals(e.touser)) continue;
            for (String k : e.keys) counts.merge(k, 1, Integer::sum);
        }
        List<Map<String, Object>> tags = new ArrayList<>();
        for (Map<String, Object> g : FEATURES) {
            for (Object o : (List<?>) g.get("optionals")) {
                Map<?, ?> option = (Map<?, ?>) o;
                Integer n = counts.get(option.get("key"));
                if (n != null) tags.add(StubServer.map("key", option.get("key"), "value", option.get("value"), "evaluate", n));
            }
        }
        return tags;
    }
}
