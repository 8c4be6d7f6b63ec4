/*
 * JSON text of the product's objects for caches and page parameters. The class of each object is
 * written with it, so an object read back gets its own classes again, including the ones behind
 * interface-typed fields.
 */
package kd.tmc.fpm.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class FpmSerializeUtil {

    private static final ParserConfig PARSER_CONFIG = new ParserConfig();

    static {
        PARSER_CONFIG.addAccept("kd.tmc.fpm.");
        PARSER_CONFIG.addAccept("kd.sdk.tmc.fpm.");
    }

    private FpmSerializeUtil() {
    }

    public static String serializeJson(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.WriteClassName);
    }

    public static <T> T deserialize(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz, PARSER_CONFIG, Feature.SupportAutoType);
    }
}
