/*
 * Wraps one shared Gson instance for converting between JSON text and objects, including lists
 * whose element class is known only at runtime. fromJsonList builds a ParameterizedType for a List
 * of the given class, so Gson builds elements of that class.
 */
package app.util;

import com.google.gson.Gson;
import com.google.gson.JsonNull;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public abstract class JsonUtils {
    private static Gson gson = new Gson();

    /**
     * Describes List<elementClass> to Gson; the owner type is null because List is a top-level
     * type.
     */
    static class ListParameterizedType implements ParameterizedType {
        private Class elementClass;

        public ListParameterizedType(Class elementClass) {
            super();
            this.elementClass = elementClass;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{elementClass};
        }

        @Override
        public Type getOwnerType() {
            return null;
        }

        @Override
        public Type getRawType() {
            return List.class;
        }
    }

    public static Object fromJson(String json, Class clz) {
        return gson.fromJson(json, (Type) clz);
    }

    public static Object fromJsonType(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public static List fromJsonList(String json, Class cls) {
        return (List) gson.fromJson(json, new JsonUtils.ListParameterizedType(cls));
    }

    /**
     * A null object is serialised through JsonNull, giving the JSON text null.
     */
    public static String toJson(Object obj) {
        if (obj == null) {
            return gson.toJson(JsonNull.INSTANCE);
        }
        return gson.toJson(obj);
    }
}
