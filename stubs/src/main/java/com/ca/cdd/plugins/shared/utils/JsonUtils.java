// STAND-IN for the maker's shared plug-in library, not served by any registry (see README: stubs/).
package com.ca.cdd.plugins.shared.utils;

import com.ca.cdd.plugins.shared.exceptions.PluginNonJsonException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.Filter;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Stand-in for the shared plug-in library's JSON helpers: json-simple parsing, json-path reads
 * and mapping of the read elements to model classes.
 */
public class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static JSONObject jsonObjectFromInputStream(InputStream inputStream) throws IOException {
        return parse(inputStream, JSONObject.class);
    }

    public static JSONArray jsonArrayFromInputStream(InputStream inputStream) throws IOException {
        return parse(inputStream, JSONArray.class);
    }

    private static <T> T parse(InputStream inputStream, Class<T> shape) throws IOException {
        String text = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        Object parsed;
        try {
            parsed = new JSONParser().parse(text);
        } catch (ParseException e) {
            throw new PluginNonJsonException("The response is not JSON", e);
        }
        if (!shape.isInstance(parsed)) {
            throw new PluginNonJsonException("The response is not a JSON " + shape.getSimpleName(), null);
        }
        return shape.cast(parsed);
    }

    public static <T> List<T> listFromJson(Object json, String jsonPath, Filter filter, Class<T> type) {
        DocumentContext context = JsonPath.parse(JSONValue.toJSONString(json));
        List<?> elements = filter == null ? context.read(jsonPath, List.class) : context.read(jsonPath, filter);
        List<T> result = new ArrayList<>();
        for (Object element : elements) {
            result.add(MAPPER.convertValue(element, type));
        }
        return result;
    }

    public static String extractStringFromJsonObjectByPathJson(String json, String path) {
        try {
            Object value = JsonPath.read(json, path);
            return value == null ? null : value.toString();
        } catch (PathNotFoundException e) {
            return null;
        }
    }
}
