/*
 * Streams the plug-in config with an XmlPullParser and returns one Plugin per plugin element, in
 * document order. Each Plugin holds its raw attribute strings and the param key/value pairs nested
 * under it. Attributes stay as strings, or null when absent; turning pluginType into PluginType
 * bits is done outside parse.
 */
package com.lanveria.godsdk.core;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads assets/GodSDKPlugins.xml:
 * <pre>
 * &lt;GodSDKPlugins&gt;
 *     &lt;plugin className="..." pluginType="7" cardType="1,3"&gt;
 *         &lt;param key="..." value="..."/&gt;
 *     &lt;/plugin&gt;
 * &lt;/GodSDKPlugins&gt;
 * </pre>
 * pluginType is the sum of PluginType bits; cardType (operator ids) may be left out.
 */
public class GodSDKConfigParser {

    public static class Plugin {
        private final String className;
        /**
         * Raw attribute text such as "7"; null when the attribute is missing.
         */
        private final String pluginType;
        private final String cardType;
        private final Map<String, String> params = new HashMap<String, String>();

        Plugin(String className, String pluginType, String cardType) {
            this.className = className;
            this.pluginType = pluginType;
            this.cardType = cardType;
        }

        public String getClassName() {
            return className;
        }

        public String getPluginType() {
            return pluginType;
        }

        public String getCardType() {
            return cardType;
        }

        public Map<String, String> getParams() {
            return params;
        }
    }

    public static List<Plugin> parse(InputStream in, String encoding) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, encoding);
        List<Plugin> plugins = new ArrayList<Plugin>();
        Plugin plugin = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Only START_TAG events matter; end tags, text and the root tag are skipped.
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if ("plugin".equals(parser.getName())) {
                plugin = new Plugin(parser.getAttributeValue(null, "className"),
                        parser.getAttributeValue(null, "pluginType"), parser.getAttributeValue(null, "cardType"));
                plugins.add(plugin);
            } else if ("param".equals(parser.getName()) && plugin != null) {
                plugin.params.put(parser.getAttributeValue(null, "key"), parser.getAttributeValue(null, "value"));
            }
        }
        // parse closes the stream it was given, so callers must not reuse it.
        in.close();
        return plugins;
    }
}
