/*
 * Holds RDS character tables. Each CharTable keeps its list of key/value pairs and a lookup map;
 * rebuildMap fills the map from the list, and getValue answers lookups from the map, so lookups
 * see only entries present at the last rebuild.
 */
package com.android.fmradio;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class RdsTextChars {
    public List<CharTable> tables;

    public static class CharTable {
        public List<RdsChar> chars;
        //快速查询
        public HashMap<String, String> mKeyValue = new LinkedHashMap<>();
        public String table;

        /**
         * An unknown key, or one missing because rebuildMap has not run, gives an empty string.
         */
        public String getValue(String key) {
            if (mKeyValue.containsKey(key)) {
                return mKeyValue.get(key);
            }
            return "";
        }

        public void rebuildMap() {
            // The map is rebuilt only when its size differs from the list. With duplicate keys,
            // for example 3 chars sharing 2 keys, the sizes stay 2 and 3, so every call rebuilds;
            // an empty list leaves the map as it was.
            if (!chars.isEmpty() && mKeyValue.size() != chars.size()) {
                mKeyValue.clear();
                for (RdsChar c : chars) {
                    mKeyValue.put(c.key, c.value);
                }
            }
        }

        @Override
        public String toString() {
            return "title: " + table + " size :" + chars.size() + " chars:" + mKeyValue.toString();
        }
    }

    public static class RdsChar {
        public String key;
        public String value;

        @Override
        public String toString() {
            return "RdsChar{" +
                    "key='" + key + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
}
